/*
 * Checks the XYZ reader and writer. A water record is read, gets bonds worked out from its
 * geometry, and is written back character for character. A record declaring zero atoms still
 * counts as a record before the next one.
 */
package beldetia.marvin.modules;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import beldetia.formats.MolInputStream;
import beldetia.marvin.util.MolImportIface;
import beldetia.marvin.util.MolLoader;
import beldetia.struc.Molecule;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import org.junit.jupiter.api.Test;

/**
 * XYZ import and export.
 */
class XyzFormatTest {

    static final String WATER = "3\nwater\n"
        + "  O        0.00000        0.00000        0.11730\n"
        + "  H        0.00000        0.75720       -0.46920\n"
        + "  H        0.00000       -0.75720       -0.46920\n";

    @Test
    void xyzReadsAndWritesBack() throws IOException {
        Molecule mol = MolfileTest.read(WATER);
        assertEquals("xyz", mol.getInputFormat());
        assertEquals(3, mol.getAtomCount());
        // The O–H distances are sqrt(0.7572² + 0.5865²) ≈ 0.958 and the H–H distance is 1.5144;
        // only the two O–H pairs become bonds.
        assertEquals(2, mol.getBondCount()); // bonds from the distances
        assertEquals(0.7572, mol.getAtom(1).getY(), 1e-9);
        // The written text must match the input exactly, column widths and five decimals included.
        assertEquals(WATER, mol.toFormat("xyz"));
    }

    @Test
    void emptyRecordIsFollowedByTheNext() throws IOException {
        MolImportIface importer = MolLoader.createImporter(
            new MolInputStream(new ByteArrayInputStream(("0\nnothing\n" + WATER).getBytes()), "xyz", null), null);
        Molecule mol = importer.createMol();
        assertTrue(importer.readMol(mol));
        assertEquals(0, mol.getAtomCount());
        assertTrue(importer.readMol(mol));
        assertEquals(3, mol.getAtomCount());
    }
}
