/*
 * Converts molfiles built with MrvExportTest.molfile to InChI and compares the first output line
 * with fixed identifiers, reads an InChI with its AuxInfo line back into a molecule, and checks
 * that a malformed AuxInfo line fails with an IOException whose message starts with a fixed
 * prefix.
 */
package beldetia.marvin.modules;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import beldetia.struc.Molecule;

import java.io.IOException;

import org.junit.jupiter.api.Test;

/**
 * InChI export and import through the native InChI glue (stubs/native/inchi.c).
 */
class InchiExportTest {
    static String inchiOf(String molfile) throws IOException {
        String s = MrvExportTest.read(molfile, null).toFormat("inchi");
        // Only the InChI line is compared; if the output had no newline, indexOf would return -1
        // and substring would throw.
        return s.substring(0, s.indexOf('\n'));
    }

    @Test
    void ethanolAndBenzeneGiveTheStandardInchi() throws IOException {
        String ethanol = MrvExportTest.molfile(new String[] {
            "    0.0000    0.0000    0.0000 C",
            "    1.3000    0.7500    0.0000 C",
            "    2.6000    0.0000    0.0000 O"},
            new String[] {"  1  2  1", "  2  3  1"});
        assertEquals("InChI=1S/C2H6O/c1-2-3/h3H,2H2,1H3", inchiOf(ethanol));
        String benzene = MrvExportTest.molfile(new String[] {
            "    0.0000    1.5000    0.0000 C",
            "    1.3000    0.7500    0.0000 C",
            "    1.3000   -0.7500    0.0000 C",
            "    0.0000   -1.5000    0.0000 C",
            "   -1.3000   -0.7500    0.0000 C",
            "   -1.3000    0.7500    0.0000 C"},
            new String[] {"  1  2  2", "  2  3  1", "  3  4  2", "  4  5  1", "  5  6  2", "  6  1  1"});
        assertEquals("InChI=1S/C6H6/c1-2-4-6-5-3-1/h1-6H", inchiOf(benzene));
    }

    @Test
    void inchiReadsInAsItsMolecule() throws IOException {
        // The AuxInfo line carries the atom coordinates, and the null format leaves the choice of
        // importer to the text itself.
        Molecule mol = MrvExportTest.read("InChI=1S/C2H6O/c1-2-3/h3H,2H2,1H3\n"
            + "AuxInfo=1/0/N:1,2,3/rA:3nCCO/rB:s1;s2;/rC:;1.5,0,0;2.25,1.3,0;\n", null);
        assertEquals(3, mol.getAtomCount());
        assertEquals(2, mol.getBondCount());
        assertEquals(8, mol.getAtom(2).getAtno());
        // The oxygen at index 2 gets its one hydrogen as an implicit count, since the input lists
        // heavy atoms only.
        assertEquals(1, mol.getAtom(2).getImplicitHcount());
        // Writing the re-read molecule back must reproduce the same identifier it was read from.
        assertTrue(mol.toFormat("inchi").startsWith("InChI=1S/C2H6O/c1-2-3/h3H,2H2,1H3\n"));
    }

    @Test
    void badInchiIsAnError() {
        IOException e = assertThrows(IOException.class,
            () -> MrvExportTest.read("InChI=1S/C2H6O/c1-2-3\nAuxInfo=1/0/xx\n", null));
        assertTrue(e.getMessage().startsWith("Error in InChI format"), e.getMessage());
    }
}
