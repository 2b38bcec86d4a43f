/*
 * Writes molecules as CML with toFormat, checks marker text in the output and, for acetate, reads
 * it back through MrvExportTest.read to compare with assertSameMolecule. The "cml:A" option writes
 * atoms in an atomArray with a space-separated id list. The last test also checks that the MRV
 * output does not repeat hydrogenCount.
 */
package beldetia.marvin.modules;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import beldetia.struc.Molecule;

import java.io.IOException;

import org.junit.jupiter.api.Test;

/**
 * CML export, read back by the CML import.
 */
class CmlExportTest {
    @Test
    void moleculeIsReadBackAlike() throws IOException {
        Molecule mol = MrvExportTest.read(MrvExportTest.ACETATE, null);
        String cml = mol.toFormat("cml");
        // indexOf must be above 0, so the marker has to exist and cannot start the text.
        assertTrue(cml.indexOf("<atom id=\"a4\" elementType=\"O\"") > 0, cml);
        MrvExportTest.assertSameMolecule(mol, MrvExportTest.read(cml, "cml"));
    }

    @Test
    void atomArrayOptionIsReadBackAlike() throws IOException {
        Molecule mol = MrvExportTest.read(MrvExportTest.ACETATE, null);
        String cml = mol.toFormat("cml:A");
        assertTrue(cml.indexOf("atomID=\"a1 a2 a3 a4\"") > 0, cml);
        MrvExportTest.assertSameMolecule(mol, MrvExportTest.read(cml, "cml"));
    }

    /** Atom elements carry the hydrogen count as the atomArray does, and MRV writes it once. */
    @Test
    void atomElementsCarryTheHydrogenCount() throws IOException {
        // The bracket atom [CH2] is atom a4, with an explicit hydrogen count of 2.
        Molecule mol = SmilesTest.read("N[C@@H](C)[CH2]", "smiles");
        String cml = mol.toFormat("cml");
        assertTrue(cml.indexOf("<atom id=\"a4\" elementType=\"C\" hydrogenCount=\"2\"") > 0, cml);
        String mrv = mol.toFormat("mrv");
        // Equal first and last positions allow at most one hydrogenCount in the MRV text.
        assertEquals(mrv.indexOf("hydrogenCount"), mrv.lastIndexOf("hydrogenCount"), mrv);
    }
}
