package beldetia.calculations;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import beldetia.formats.MolInputStream;
import beldetia.marvin.util.MolImportIface;
import beldetia.marvin.util.MolLoader;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;

import java.io.ByteArrayInputStream;

import org.junit.jupiter.api.Test;

/**
 * The micro pKa rules the ionization plugins rest on, and the independent-site model used for
 * molecules with many sites.
 */
class PkaEngineTest {

    static Molecule smiles(String text) throws Exception {
        MolInputStream in = new MolInputStream(new ByteArrayInputStream(text.getBytes()), "smiles", null);
        MolImportIface imp = MolLoader.createImporter(in, null);
        Molecule mol = imp.createMol();
        assertTrue(imp.readMol(mol));
        Molecule m = ((RgMolecule) mol).getRoot();
        m.aromatize(0);
        return m;
    }

    static pKa run(String text) throws Exception {
        pKa calc = new pKa(smiles(text));
        calc.run();
        return calc;
    }

    /**
     * Glycine's four micro pKa values form a closed cycle, and each charged group moves the
     * other group's value by the same amount (about 2 units three bonds away).
     */
    @Test
    void microPkasOfGlycineCloseTheirCycle() throws Exception {
        double acid = run("NCC(=O)O").getAcidPka(4);
        double base = run("NCC(=O)O").getBasicPka(0);
        double acidNextToAmmonium = run("[NH3+]CC(=O)O").getAcidPka(4);
        double baseNextToCarboxylate = run("NCC(=O)[O-]").getBasicPka(0);
        assertEquals(acid + base, acidNextToAmmonium + baseNextToCarboxylate, 1e-9);
        assertEquals(2.0, acid - acidNextToAmmonium, 0.5);
    }

    /** Pyridine 5.2, imidazole 7.0 (NH 14.4), aniline 4.6; an amide N is no site. */
    @Test
    void ringAndAmineSites() throws Exception {
        assertEquals(5.2, run("c1ccncc1").getBasicPka(3), 0.1);
        pKa imidazole = run("c1c[nH]cn1");
        assertEquals(7.0, imidazole.getBasicPka(4), 0.1);
        assertEquals(14.4, imidazole.getAcidPka(2), 0.2);
        assertTrue(Double.isNaN(imidazole.getBasicPka(2)));
        assertEquals(4.6, run("Nc1ccccc1").getBasicPka(0), 0.1);
        pKa amide = run("CC(N)=O");
        assertEquals(0, amide.getIonizationCount());
        assertTrue(Double.isNaN(amide.getBasicPka(2)) && Double.isNaN(amide.getAcidPka(2)));
    }

    /** Glycine as independent sites: macrospecies +1, 0, -1; the neutral form rules at pH 6. */
    @Test
    void macrospeciesDistributionOfGlycine() throws Exception {
        ProteinIonization model = new ProteinIonization();
        model.setMolecule(smiles("NCC(=O)O"));
        model.setPhStep(1.0);
        model.calculate();
        model.calculateDistribution();
        assertEquals(3, model.getStateCount());
        assertEquals(1, model.getStateCharge(0));
        assertEquals(-1, model.getStateCharge(2));
        double[] ph = model.getPhValues();
        for (int j = 0; j < ph.length; j++) {
            double sum = 0;
            for (int s = 0; s < 3; s++) {
                sum += model.getProfileForState(s)[j];
            }
            assertEquals(100.0, sum, 1e-6);
        }
        assertTrue(model.getProfileForState(1)[6] > 99);
        assertEquals(5.97, model.getIsoelectricPoint(), 0.4);
        Molecule atPh12 = model.ionizeAtPh(12.0, smiles("NCC(=O)O"));
        assertEquals(0, atPh12.getAtom(0).getCharge());
        assertEquals(-1, atPh12.getAtom(4).getCharge());
    }
}
