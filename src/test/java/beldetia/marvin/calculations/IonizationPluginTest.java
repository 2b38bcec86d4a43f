package beldetia.marvin.calculations;

import static beldetia.marvin.calculations.CalculatorPluginTest.smiles;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import beldetia.calculations.Interaction;
import beldetia.calculations.logP;
import beldetia.marvin.plugin.CalculatorPlugin;
import beldetia.marvin.plugin.CalculatorPluginDisplay;
import beldetia.marvin.plugin.PluginException;
import beldetia.marvin.plugin.PluginFactory;
import beldetia.struc.Molecule;

import java.util.Properties;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The pKa based plugins run as the Tools menu runs them: the record of /xjars/plugins.properties,
 * the defaults of its Parameters.xml panel, the plugin's display, then configure, checkMolecule,
 * calculate and isApplicable. Without a licence key every plugin class has one counted
 * calculation per JVM, so each plugin is calculated once, in one test.
 */
class IonizationPluginTest {

    private static PluginFactory factory;

    @BeforeAll
    static void loadToolsMenu() throws PluginException {
        factory = new PluginFactory();
        factory.loadDefaultPlugins();
    }

    /** The panel defaults of the menu item, overridden by key=value pairs. */
    static CalculatorPlugin run(String menuName, Molecule mol, String... settings) throws Exception {
        int index = factory.indexOfKey(menuName);
        CalculatorPlugin plugin = factory.getPlugin(index);
        CalculatorPluginDisplay display = factory.getPluginDisplay(index);
        Properties props = (Properties) factory.getParameterPanelHandler(index).getProperties().clone();
        for (String s : settings) {
            props.setProperty(s.substring(0, s.indexOf('=')), s.substring(s.indexOf('=') + 1));
        }
        plugin.configure(props);
        display.configure(props);
        plugin.checkMolecule(mol);
        plugin.calculate(mol, true, false);
        assertTrue(plugin.isApplicable(), plugin.getWarning());
        display.addMolecule();
        return plugin;
    }

    /**
     * A carboxylic acid (atom 0, pentanoic acid 4.8), a phenol (atom 10, 3,5-dialkylphenol 10.2)
     * and a primary amine (atom 17, butylamine 10.6) in one molecule; 8 microspecies, at pH 7
     * the zwitterion with the phenol un-ionized.
     */
    @Test
    void pKaAndMicrospeciesDistribution() throws Exception {
        pKaPlugin plugin = (pKaPlugin) run("pKa", smiles("OC(=O)CCCCc1cc(O)cc(CCCCN)c1"), "step=1");
        assertEquals(4.8, plugin.getPkaAt(0), 0.5);
        assertEquals(10.0, plugin.getPkaAt(10), 0.5);
        assertEquals(10.6, plugin.getPkaAt(17), 0.6);
        assertEquals(-1, plugin.getSiteTypeAt(0));
        assertEquals(-1, plugin.getSiteTypeAt(10));
        assertEquals(1, plugin.getSiteTypeAt(17));
        assertTrue(Double.isNaN(plugin.getPkaAt(1)));

        assertEquals(8, plugin.getResultCount());
        double[][] fractions = plugin.getAllFractions();
        int major = 0;
        for (int ph = 0; ph < plugin.getPhList().length; ph++) {
            double sum = 0;
            for (int s = 0; s < fractions.length; s++) {
                sum += fractions[s][ph];
                if (ph == 7 && fractions[s][ph] > fractions[major][ph]) {
                    major = s;
                }
            }
            assertEquals(100.0, sum, 0.01);
        }
        assertTrue(fractions[major][7] > 95);
        Molecule zwitterion = plugin.getStateMolecule(major);
        assertEquals(-1, zwitterion.getAtom(0).getCharge() + zwitterion.getAtom(2).getCharge());
        assertEquals(0, zwitterion.getAtom(10).getCharge());
        assertEquals(1, zwitterion.getAtom(17).getCharge());
        assertEquals("4.62", plugin.getResultMolecule().getAtom(0).getExtraLabel());
    }

    /** Glycine at pH 7: the zwitterion, over 99% of its 4 microspecies. */
    @Test
    void majorMicrospeciesOfGlycine() throws Exception {
        MajorMicrospeciesPlugin plugin = (MajorMicrospeciesPlugin) run("Major Microspecies",
            smiles("NCC(=O)O"), "pH=7", "msdistr=true");
        Molecule major = plugin.getMajorMicrospecies();
        assertEquals(1, major.getAtom(0).getCharge());
        assertEquals(-1, major.getAtom(3).getCharge() + major.getAtom(4).getCharge());
        assertEquals(4, plugin.getMicrospeciesCount());
        double sum = 0;
        for (int i = 0; i < 4; i++) {
            sum += plugin.getDistributionValue(i);
        }
        assertEquals(100.0, sum, 0.01);
        assertTrue(plugin.getDistributionValue(0) > 99);
        assertEquals(1, plugin.getDistributionMolecule(0).getAtom(0).getCharge());
    }

    /** Glycine: pI 5.97 (pKa 2.35 and 9.78); charge +1 at pH 0, -1 at pH 14. */
    @Test
    void isoelectricPointOfGlycine() throws Exception {
        IsoelectricPointPlugin plugin = (IsoelectricPointPlugin) run("Isoelectric Point",
            smiles("NCC(=O)O"));
        assertEquals(5.97, plugin.getIsoelectricPoint(), 0.4);
        double[] charge = plugin.getChargeValues();
        assertEquals(1.0, charge[0], 0.05);
        assertEquals(-1.0, charge[charge.length - 1], 0.05);
    }

    /** Ethanol -0.31 through the plugin; benzene 2.13 through the same engine. */
    @Test
    void logPOfEthanolAndBenzene() throws Exception {
        logPPlugin plugin = (logPPlugin) run("logP", smiles("CCO"));
        assertEquals(-0.31, plugin.getLogPTrue(), 0.5);
        assertEquals("logPTrue", plugin.getInputObjects()[0]);

        Molecule benzene = smiles("c1ccccc1");
        benzene.aromatize(0);
        logP calc = new logP();
        calc.setMolecule(benzene);
        assertEquals(2.13, calc.computeLogDAtPh(), 0.3);
    }

    /** Phenylacetic acid (pKa 4.3, logP 1.41): the anion dominates at pH 7.4. */
    @Test
    void logDOfACarboxylicAcid() throws Exception {
        logDPlugin plugin = (logDPlugin) run("logD", smiles("OC(=O)Cc1ccccc1"));
        double logP = plugin.getLogDValues()[0];
        assertEquals(1.41, logP, 0.4);
        double[] ref = plugin.getReferenceLogDs();
        assertEquals(7.4, plugin.getReferencePhs()[3], 1e-9);
        assertEquals(logP, ref[0], 0.01);
        assertTrue(ref[3] < logP - 2, "logD(7.4) " + ref[3]);
    }

    /** Ethanolamine: donors O-H and N-H2 (3 hydrogens), acceptors O and N. */
    @Test
    void hBondDonorsAndAcceptorsOfEthanolamine() throws Exception {
        HBDAPlugin plugin = (HBDAPlugin) run("H Bond Donor/Acceptor", smiles("NCCO"));
        assertEquals(2, plugin.getDonorCount());
        assertEquals(3, plugin.getDonorSiteCount());
        assertEquals(2, plugin.getAcceptorCount());
        assertEquals(2, plugin.getAcceptorSiteCount());
        assertEquals(2, plugin.getDonorSites(0));
        assertEquals(0, plugin.getAcceptorSites(1));
        assertEquals("D|A", plugin.describeResult("accdon", 3, plugin.getValueAt("accdon", 3)));
    }

    /** The same ethanolamine counted without pH and then at pH 7 on one instance. */
    @Test
    void hBondCountsThenCountsAtPh() throws Exception {
        Interaction interaction = new Interaction();
        interaction.setMolecule(smiles("NCCO"));
        interaction.calculate();
        interaction.calculateAtPh(7.0);
        assertEquals(2, interaction.getAcceptorCount());
    }

    /** 2-Hydroxypyridine and 2-pyridone. */
    @Test
    void tautomersOf2Hydroxypyridine() throws Exception {
        TautomerizationPlugin plugin = (TautomerizationPlugin) run("Tautomers", smiles("Oc1ccccn1"));
        assertEquals(2, plugin.getStructureCount());
        boolean pyridone = false;
        for (int i = 0; i < 2; i++) {
            Molecule m = plugin.getStructure(i);
            pyridone |= m.getAtom(0).getImplicitHcount() == 0 && m.getAtom(6).getImplicitHcount() == 1;
        }
        assertTrue(pyridone);
        assertEquals(2, plugin.formatResult("structures", 0, plugin.getValueAt("structures", 0)).split(" ").length);
    }

    /** Acetate: the charge on either oxygen. */
    @Test
    void resonanceOfAcetate() throws Exception {
        ResonancePlugin plugin = (ResonancePlugin) run("Resonance", smiles("CC(=O)[O-]"), "symfilter=false");
        boolean first = false;
        boolean second = false;
        for (int i = 0; i < plugin.getStructureCount(); i++) {
            Molecule m = plugin.getStructure(i);
            first |= m.getAtom(2).getCharge() == -1 && m.getAtom(3).getCharge() == 0;
            second |= m.getAtom(2).getCharge() == 0 && m.getAtom(3).getCharge() == -1;
        }
        assertTrue(first && second);
    }

    /** Acetic acid at pH 7 is acetate: both oxygens carry the same negative charge. */
    @Test
    void ionChargeOfAceticAcidAtPh7() throws Exception {
        CalculatorPlugin plugin = run("Ion Charge", smiles("CC(=O)O"), "pH=7");
        double q2 = ((Double) plugin.getValueAt("charge", 2)).doubleValue();
        double q3 = ((Double) plugin.getValueAt("charge", 3)).doubleValue();
        assertEquals(q2, q3, 1e-9);
        assertTrue(q2 < -0.4, "q(O) " + q2);
    }
}
