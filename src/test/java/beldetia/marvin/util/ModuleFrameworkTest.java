/*
 * Checks module lookup by name through MarvinModule.load and MolExportModule.loadMarvinModule, and
 * that export options passed to Molecule.toFormat act on a copy of the molecule. The read helper
 * parses molfile text with the importer from MolLoader: createMol gives an empty molecule and
 * readMol then fills it, in that order.
 */
package beldetia.marvin.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import beldetia.formats.MolInputStream;
import beldetia.marvin.common.swing.modules.MolSelectionSmi;
import beldetia.marvin.modules.MolExport;
import beldetia.marvin.modules.SmilesExport;
import beldetia.struc.Molecule;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import org.junit.jupiter.api.Test;

/**
 * Module lookup by name and the export option parsing.
 */
class ModuleFrameworkTest {

    /**
     * text.getBytes() uses the platform default charset, which is enough for the plain ASCII
     * molfiles used here.
     */
    private static Molecule read(String text) throws IOException {
        MolImportIface importer = MolLoader.createImporter(
            new MolInputStream(new ByteArrayInputStream(text.getBytes())), null);
        Molecule mol = importer.createMol();
        importer.readMol(mol);
        return mol;
    }

    @Test
    void modulesAreFoundByName() {
        // The short name "common.swing.MolSelectionSmi" must resolve to the class in
        // beldetia.marvin.common.swing.modules, and an unknown name must give null rather than
        // throw.
        assertTrue(MarvinModule.load("common.swing.MolSelectionSmi", null) instanceof MolSelectionSmi);
        assertNull(MarvinModule.load("NoSuchModule", null));
        // Format strings may carry options after a colon: "cssdf:V3" must give MolExport, "SMILES"
        // SmilesExport, and an unknown format null.
        assertTrue(MolExportModule.loadMarvinModule("cssdf:V3") instanceof MolExport);
        assertTrue(MolExportModule.loadMarvinModule("SMILES") instanceof SmilesExport);
        assertNull(MolExportModule.loadMarvinModule("nosuch"));
    }

    @Test
    void optionsAreAppliedToACopy() throws IOException {
        // V2000 benzene with six carbons and bonds alternating double (type 2) and single (type
        // 1), starting with a double bond between atoms 1 and 2.
        String benzene = "benzene\n\n\n  6  6  0  0  0  0  0  0  0  0999 V2000\n"
            + "    0.0000    0.8250    0.0000 C   0  0\n"
            + "    0.7145    0.4125    0.0000 C   0  0\n"
            + "    0.7145   -0.4125    0.0000 C   0  0\n"
            + "    0.0000   -0.8250    0.0000 C   0  0\n"
            + "   -0.7145   -0.4125    0.0000 C   0  0\n"
            + "   -0.7145    0.4125    0.0000 C   0  0\n"
            + "  1  2  2\n  2  3  1\n  3  4  2\n  4  5  1\n  5  6  2\n  6  1  1\nM  END\n";
        Molecule mol = read(benzene);
        String aromatic = mol.toFormat("mol:a");
        // Bond type 4 on the 1-2 bond line shows the aromatic form; the bond block never starts
        // the text, so a result above 0 means it was found.
        assertTrue(aromatic.indexOf("  1  2  4") > 0, aromatic);
        assertEquals(2, mol.getBond(0).getType()); // the caller's molecule is unchanged
        // Round trip: the aromatic text is read back, written with "-a" to undo aromatization,
        // then read again; a Kekulé benzene must come out with exactly three of its six bonds
        // double.
        Molecule kekule = read(read(aromatic).toFormat("sdf:-a"));
        int doubles = 0;
        for (int i = 0; i < 6; ++i) {
            doubles += kekule.getBond(i).getType() == 2 ? 1 : 0;
        }
        assertEquals(3, doubles);
        // An option letter that toFormat does not accept, here Q after "mol:", must throw
        // IllegalArgumentException instead of being ignored.
        assertThrows(IllegalArgumentException.class, () -> mol.toFormat("mol:Q"));
    }
}
