/*
 * Reads a four-atom glycine PDB text through MolfileTest.read, checks its formula and a
 * coordinate, writes it as PDB and reads that back, where bonds come from CONECT records. Another
 * test reads the same text with PDBReader to count the hydrogens of its residue. The last writes a
 * sulfur bonded to six fluorines and checks the CONECT lines of the sulfur.
 */
package beldetia.marvin.modules;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import beldetia.formats.MolInputStream;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import org.junit.jupiter.api.Test;

/**
 * PDB import and export.
 */
class PdbFormatTest {

    static final String GLYCINE =
        "HEADER    PEPTIDE                                 01-JAN-25   1ABC\n"
        + "ATOM      1  N   GLY A   1      -1.195   0.312   0.000  1.00  0.00           N\n"
        + "ATOM      2  CA  GLY A   1       0.000  -0.521   0.000  1.00  0.00           C\n"
        + "ATOM      3  C   GLY A   1       1.257   0.333   0.000  1.00  0.00           C\n"
        + "ATOM      4  O   GLY A   1       1.227   1.559   0.000  1.00  0.00           O\n"
        + "END\n";

    /**
     * Returns the first atom of the given atomic number, or null if there is none.
     */
    private static MolAtom find(Molecule mol, int atno) {
        for (int i = 0; i < mol.getAtomCount(); ++i) {
            if (mol.getAtom(i).getAtno() == atno) {
                return mol.getAtom(i);
            }
        }
        return null;
    }

    @Test
    void pdbReadsAndWritesBack() throws IOException {
        Molecule mol = MolfileTest.read(GLYCINE);
        assertEquals("C2H5NO", mol.getFormula()); // bonds and orders from the residue template
        assertEquals(-1.195, find(mol, 7).getX(), 1e-6);

        String pdb = mol.toFormat("pdb");
        assertTrue(pdb.indexOf("HETATM    3  N   UNK") >= 0, pdb);
        Molecule back = MolfileTest.read(pdb);
        assertEquals(4, back.getAtomCount());
        // Three bonds link the four heavy atoms, so every bond survived the export.
        assertEquals(3, back.getBondCount()); // from the CONECT records
        assertEquals(1.559, find(back, 8).getY(), 1e-6);
    }

    /** The glycine residue carries three hydrogens beside its four heavy atoms. */
    @Test
    void macroMoleculeCountsTheHydrogensOfItsResidues() throws Exception {
        PDBReader reader = new PDBReader();
        reader.setInput(new MolInputStream(new ByteArrayInputStream(GLYCINE.getBytes()), "pdb", null));
        assertEquals(3, reader.read().getHydrogenCount());
    }

    @Test
    void conectRecordsOfAHexavalentAtomHaveOneLength() {
        Molecule mol = new Molecule();
        mol.add(new MolAtom(16));
        // Six single bonds from atom 0, more neighbours than one CONECT record can list.
        for (int i = 0; i < 6; ++i) {
            MolAtom f = new MolAtom(9);
            mol.add(f);
            mol.add(new MolBond(mol.getAtom(0), f, 1));
        }
        String[] lines = mol.toFormat("pdb").split("\n");
        int conect = 0;
        for (String line : lines) {
            // Only the records for serial 1, the sulfur, are checked.
            if (line.startsWith("CONECT    1")) {
                // The PDB format lists at most four bonded serials per CONECT record, so the
                // second line holds two and must still be padded to the same length.
                assertEquals(76, line.length(), line);
                ++conect;
            }
        }
        assertEquals(2, conect);
    }
}
