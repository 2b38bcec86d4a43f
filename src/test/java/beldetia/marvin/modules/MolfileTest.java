/*
 * Reads molfile-family text through MolLoader.createImporter on a MolInputStream and writes it
 * back with Molecule.toFormat, using a nitromethane connection table with charges and an isotope
 * as the shared fixture. The tests check a line-by-line round trip, data fields across consecutive
 * SDF records, reactions written in both connection-table versions, and that truncated input
 * raises IOException. One test drives MolLoader directly and records which callbacks it fires when
 * run again after cancelAndSetCallback and clear.
 */
package beldetia.marvin.modules;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import beldetia.formats.MolInputStream;
import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.util.MolImportIface;
import beldetia.marvin.util.MolLoader;
import beldetia.struc.Molecule;
import beldetia.struc.RxnMolecule;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Vector;

import org.junit.jupiter.api.Test;

/**
 * Molfile family: read through MolInputStream and the importer MolLoader
 * picks, written through Molecule.toFormat.
 */
class MolfileTest {

    /**
     * Atom numbers in the CHG and ISO lines count from one, so +1 lands on index 1 (N), -1 on
     * index 3 (an O) and mass 13 on the carbon at index 0; every line but the second must come
     * back unchanged, so its spacing matters.
     */
    static final String NITROMETHANE =
        "nitromethane\n"
        + "  Beldetia01012500002D\n"
        + "\n"
        + "  4  3  0  0  0  0  0  0  0  0999 V2000\n"
        + "    0.0000    0.0000    0.0000 C   0  0  0  0  0  0  0  0  0  0  0  0\n"
        + "    0.8250    0.0000    0.0000 N   0  3  0  0  0  0  0  0  0  0  0  0\n"
        + "    1.2375    0.7145    0.0000 O   0  0  0  0  0  0  0  0  0  0  0  0\n"
        + "    1.2375   -0.7145    0.0000 O   0  5  0  0  0  0  0  0  0  0  0  0\n"
        + "  1  2  1  0  0  0  0\n"
        + "  2  3  2  0  0  0  0\n"
        + "  2  4  1  0  0  0  0\n"
        + "M  CHG  2   2   1   4  -1\n"
        + "M  ISO  1   1  13\n"
        + "M  END\n";

    /** Reads the first structure of a text the way the loader does. */
    static Molecule read(String text) throws IOException {
        // No format is given, so the importer is picked from the text.
        MolImportIface importer = MolLoader.createImporter(
            new MolInputStream(new ByteArrayInputStream(text.getBytes())), null);
        Molecule mol = importer.createMol();
        // readMol returns false when no record is left, so this also asserts the text held a
        // structure.
        assertTrue(importer.readMol(mol));
        return mol;
    }

    @Test
    void molfileReadsAndWritesBackTheSame() throws IOException {
        Molecule mol = read(NITROMETHANE);
        assertEquals(1, mol.getAtom(1).getCharge());
        assertEquals(-1, mol.getAtom(3).getCharge());
        assertEquals(13, mol.getAtom(0).getMassno());
        String out = mol.toFormat("mol");
        String[] in = NITROMETHANE.split("\n");
        String[] back = out.split("\n");
        // The whole output is the failure message, which shows what was written when the line
        // counts differ.
        assertEquals(in.length, back.length, out);
        for (int i = 0; i < in.length; ++i) {
            if (i != 1) { // the program and date line
                assertEquals(in[i], back[i]);
            }
        }
    }

    /** With the format given, the first line is peeked and put back, multibyte chars too. */
    @Test
    void nonAsciiTitleIsPutBackWhole() throws IOException {
        // Everything from the first newline on is kept, so only the name line is replaced.
        String text = "Müller's Öl" + NITROMETHANE.substring(NITROMETHANE.indexOf('\n'));
        MolImportIface importer = MolLoader.createImporter(new MolInputStream(
            new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)), "mol", "UTF-8"), null);
        Molecule mol = importer.createMol();
        assertTrue(importer.readMol(mol));
        // A title read back whole shows the peeked bytes were returned undecoded, not split inside
        // a multibyte character.
        assertEquals("Müller's Öl", mol.getName());
        assertEquals(4, mol.getAtomCount());
    }

    /** Charge code 4 in the atom block is a doublet radical, not a charge. */
    @Test
    void chargeCodeFourIsADoubletRadical() throws IOException {
        // The CHG line is dropped because, under molfile rules, any charge property line overrides
        // every atom-block charge field; only the carbon line contains " C   0  0".
        Molecule mol = read(NITROMETHANE.replace(" C   0  0", " C   0  4").replace("M  CHG  2   2   1   4  -1\n", ""));
        assertEquals(0, mol.getAtom(0).getCharge());
        assertEquals(1, mol.getAtom(0).getRadical());
    }

    @Test
    void sdfRecordsKeepTheirDataFields() throws IOException {
        Molecule m1 = read(NITROMETHANE);
        m1.setProperty("ID", "1");
        Molecule m2 = read(NITROMETHANE);
        m2.setName("second");
        m2.setProperty("NOTE", "two\nlines");
        // Each toFormat("sdf") call ends its record, so joining two gives a two-record stream.
        String sdf = m1.toFormat("sdf") + m2.toFormat("sdf");

        MolImportIface importer = MolLoader.createImporter(
            new MolInputStream(new ByteArrayInputStream(sdf.getBytes())), null);
        Molecule r1 = importer.createMol();
        assertTrue(importer.readMol(r1));
        Molecule r2 = importer.createMol();
        assertTrue(importer.readMol(r2));
        // A third read at the end of the stream returns false.
        assertFalse(importer.readMol(importer.createMol()));
        assertEquals("1", r1.getProperty("ID"));
        assertEquals("second", r2.getName());
        // A value spanning two lines must survive as one property.
        assertEquals("two\nlines", r2.getProperty("NOTE"));
        assertEquals(4, r2.getAtomCount());
    }

    @Test
    void reactionKeepsReactantsAndProducts() throws IOException {
        // Drops the name line so each $MOL block supplies its own name, A, B and C.
        String mol = NITROMETHANE.substring(NITROMETHANE.indexOf('\n') + 1);
        // The "  2  1" line gives two reactants and one product, which the three blocks then fill
        // in order.
        String rxn = "$RXN\n\n  test\n\n  2  1\n$MOL\nA\n" + mol + "$MOL\nB\n" + mol
            + "$MOL\nC\n" + mol;
        RxnMolecule r = RxnMolecule.getReaction(read(rxn));
        assertEquals(2, r.getReactantCount());
        assertEquals(1, r.getProductCount());
        // the bond length is scaled to 1.54 once, like in a molecule
        assertEquals(1.54, r.getProduct(0).getAtom(1).getX() - r.getProduct(0).getAtom(0).getX(), 1e-3);

        String out = r.toFormat("rxn");
        assertTrue(out.startsWith("$RXN\n"), out);
        RxnMolecule back = RxnMolecule.getReaction(read(out));
        assertEquals(2, back.getReactantCount());
        assertEquals(1, back.getProductCount());
        assertEquals("C", back.getProduct(0).getName());
        assertEquals(1, back.getProduct(0).getAtom(1).getCharge());

        RxnMolecule v3 = RxnMolecule.getReaction(read(r.toFormat("rxn:V3")));
        assertEquals(2, v3.getReactantCount());
        // The mass number of reactant B's carbon must survive the V3 export as well.
        assertEquals(13, v3.getReactant(1).getAtom(0).getMassno());
    }

    /**
     * The swing panel runs a finished loader again after cancelAndSetCallback, only to report
     * it; after the sketcher's clear() that second run has no one to report to.
     */
    @Test
    void finishedLoaderRunsAgainOnlyToReport() throws IOException {
        // Names of every callback except getDebug are recorded; getDebug is answered with 0 and
        // left out, so only reports show.
        Vector calls = new Vector();
        CallbackIface panel = (name, arg) -> {
            if (name.equals("getDebug")) {
                return Integer.valueOf(0);
            }
            calls.add(name);
            return null;
        };
        MolLoader loader = new MolLoader(null, NITROMETHANE, 0L, panel, null, false);
        loader.run();
        assertEquals(4, loader.getMolecules()[0].getAtomCount());
        loader.cancelAndSetCallback(panel);
        loader.clear();
        loader.run();
        // Exactly one entry, the report of the first run; the run after clear adds nothing.
        assertEquals("[MolLoaderFinished]", calls.toString());
    }

    @Test
    void truncatedMolfileIsAnError() throws IOException {
        // Cut just before the bond block, so the counts line promises bonds that never come.
        String cut = NITROMETHANE.substring(0, NITROMETHANE.indexOf("  1  2  1"));
        assertThrows(IOException.class, () -> read(cut));
        String v3 = read(NITROMETHANE).toFormat("mol:V3");
        // The V3 text is cut before its END CTAB line, so the block is never closed.
        assertThrows(IOException.class, () -> read(v3.substring(0, v3.indexOf("M  V30 END CTAB"))));
    }
}
