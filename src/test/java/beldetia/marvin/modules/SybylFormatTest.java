/*
 * Checks the Sybyl MOL writer and reader on a round trip of an aromatic molecule, and the Mol2
 * reader on a two-record input. The round trip builds a molfile with helpers shared with other
 * tests, names it, writes it as "sybyl", then reads it back with format detection and compares the
 * two molecules. The Mol2 test reads records one after another into the same molecule object until
 * readMol returns false.
 */
package beldetia.marvin.modules;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import beldetia.marvin.util.MolImportIface;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import java.io.IOException;

import org.junit.jupiter.api.Test;

/**
 * Sybyl MOL export and import, and Tripos Mol2 import.
 */
class SybylFormatTest {

    /** Two molecules; the first has a SUBSTRUCTURE section after its bonds. */
    static final String MOL2 = "@<TRIPOS>MOLECULE\nformamide\n 3 2 1 0 0\nSMALL\nNO_CHARGES\n\n"
        + "@<TRIPOS>ATOM\n"
        + "      1 C1          0.0000    0.0000    0.0000 C.2       1  LIG1        0.0000\n"
        + "      2 O1          1.2000    0.0000    0.1000 O.2       1  LIG1        0.0000\n"
        + "      3 N1         -0.7000    1.2000    0.0000 N.am      1  LIG1        0.0000\n"
        + "@<TRIPOS>BOND\n     1     1     2    2\n     2     1     3    am\n"
        + "@<TRIPOS>SUBSTRUCTURE\n     1 LIG1        1 GROUP\n"
        + "@<TRIPOS>MOLECULE\nchlorine\n 1 0 0 0 0\nSMALL\nNO_CHARGES\n\n"
        + "@<TRIPOS>ATOM\n      1 Cl1         0.0000    0.0000    0.0000 Cl\n";

    @Test
    void sybylWritesAndReadsBack() throws IOException {
        // pyridine with aromatic bonds, and a methyl
        Molecule mol = MrvExportTest.read(MrvExportTest.molfile(new String[] {
            "    0.0000    1.5400    0.0000 N", "    1.3337    0.7700    0.0000 C",
            "    1.3337   -0.7700    0.0000 C", "    0.0000   -1.5400    0.0000 C",
            "   -1.3337   -0.7700    0.0000 C", "   -1.3337    0.7700    0.0000 C",
            "    2.6674    1.5400    0.0000 C"}, new String[] {
            "  1  2  4", "  2  3  4", "  3  4  4", "  4  5  4", "  5  6  4", "  6  1  4", "  2  7  1"}), null);
        mol.setName("2-picoline");
        String syb = mol.toFormat("sybyl");
        // The header line starts with the counts; picoline has seven atoms and seven bonds, and
        // the name follows.
        assertTrue(syb.startsWith("   7 MOL    7 2-picoline\n"), syb);
        // MolfileTest.read detects the format, which must come out as "sybyl".
        Molecule back = MolfileTest.read(syb);
        assertEquals("sybyl", back.getInputFormat());
        MrvExportTest.assertSameMolecule(mol, back);
        // Bond type 4 in the source molfile comes back as aromatic after the round trip.
        assertEquals(MolBond.AROMATIC, back.getBond(0).getType());
    }

    @Test
    void mol2MoleculesAreRead() throws IOException {
        // A null format makes the importer detect Mol2 from the record markers.
        MolImportIface importer = MrvExportTest.importer(MOL2, null);
        Molecule mol = importer.createMol();
        assertTrue(importer.readMol(mol));
        assertEquals("sybyl2", mol.getInputFormat());
        assertEquals("formamide", mol.getName());
        assertEquals(3, mol.getDim());
        assertEquals(8, mol.getAtom(1).getAtno());
        assertEquals(0.1, mol.getAtom(1).getZ(), 1e-9);
        assertEquals(2, mol.getBond(0).getType());
        assertEquals(1, mol.getBond(1).getType()); // amide bond
        // The same molecule object is reused, and the second record replaces the formamide,
        // leaving no bonds.
        assertTrue(importer.readMol(mol));
        assertEquals("chlorine", mol.getName());
        assertEquals(17, mol.getAtom(0).getAtno());
        assertEquals(0, mol.getBondCount());
        // After the last record, readMol returns false.
        assertFalse(importer.readMol(mol));
    }
}
