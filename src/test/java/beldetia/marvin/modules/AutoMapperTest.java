/*
 * Builds reaction fixtures from molfile text with the MrvExportTest helpers, runs the AutoMapper
 * module and the sketcher's AtomMapper on them, and checks the resulting atom map numbers.
 * addStructure puts a molecule on the reactant side with 0 and on the product side with 1.
 * productAtom finds the single product atom that has a given map number. assertMapped requires
 * each reactant atom to get a nonzero map number that points to a product atom of the same
 * element, and requires bonded carbons to stay bonded. The AtomMapper tests drive mapping through
 * its "mapAtoms" callback on an editor that holds the reaction.
 */
package beldetia.marvin.modules;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import beldetia.marvin.sketch.MolEditor;
import beldetia.marvin.sketch.modules.AtomMapper;
import beldetia.marvin.util.MarvinModule;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.RxnMolecule;

import java.io.IOException;

import org.junit.jupiter.api.Test;

/**
 * Reaction atom mapping: AutoMapper, and the sketcher's AtomMapper that runs it.
 */
class AutoMapperTest {
    /** Acetic acid + ethanol to ethyl acetate + water, reactants left of the products. */
    static RxnMolecule esterification() throws IOException {
        // Acetic acid as atoms C, C, O, O; the bond "2 4 2" makes atom 4 the carbonyl oxygen.
        RxnMolecule rxn = new RxnMolecule();
        rxn.addStructure(MrvExportTest.read(MrvExportTest.molfile(new String[] {
            "    0.0000    0.0000    0.0000 C", "    1.3000    0.7500    0.0000 C",
            "    2.6000    0.0000    0.0000 O", "    1.3000    2.2500    0.0000 O"},
            new String[] {"  1  2  1", "  2  3  1", "  2  4  2"}), null), 0);
        // Ethanol as atoms C, C, O.
        rxn.addStructure(MrvExportTest.read(MrvExportTest.molfile(new String[] {
            "    4.0000    0.0000    0.0000 C", "    5.3000    0.7500    0.0000 C",
            "    6.6000    0.0000    0.0000 O"},
            new String[] {"  1  2  1", "  2  3  1"}), null), 0);
        // Ethyl acetate: methyl C, carbonyl C, =O, ester O, then the ethyl CH2 and CH3 as atoms 5
        // and 6; x from 12 upward puts it right of the reactants.
        rxn.addStructure(MrvExportTest.read(MrvExportTest.molfile(new String[] {
            "   12.0000    0.0000    0.0000 C", "   13.3000    0.7500    0.0000 C",
            "   13.3000    2.2500    0.0000 O", "   14.6000    0.0000    0.0000 O",
            "   15.9000    0.7500    0.0000 C", "   17.2000    0.0000    0.0000 C"},
            new String[] {"  1  2  1", "  2  3  2", "  2  4  1", "  4  5  1", "  5  6  1"}), null), 1);
        // Water, a single oxygen with no bonds.
        rxn.addStructure(MrvExportTest.read(MrvExportTest.molfile(new String[] {
            "   19.0000    0.0000    0.0000 O"}, new String[0]), null), 1);
        return rxn;
    }

    /** The product atom with the map number, checking there is only one. */
    static MolAtom productAtom(RxnMolecule rxn, int map) {
        // found stays null when no product atom has the number, and a second match fails the
        // assertEquals, so a number used twice among the products is caught.
        MolAtom found = null;
        for (int i = 0; i < rxn.getProductCount(); ++i) {
            Molecule p = rxn.getProduct(i);
            for (int j = 0; j < p.getAtomCount(); ++j) {
                if (p.getAtom(j).getAtomMap() == map) {
                    assertEquals(null, found);
                    found = p.getAtom(j);
                }
            }
        }
        return found;
    }

    /** Benzoic acid + ethanol to ethyl benzoate + water: enough carbons for the common structure search. */
    static RxnMolecule benzoateEsterification() throws IOException {
        // Ring atoms 1 to 6 with alternating double bonds, atom 7 the carboxyl carbon, 8 its
        // double-bonded oxygen and 9 the hydroxyl oxygen.
        String[] benzoyl = {
            "    0.0000    1.5000    0.0000 C", "    1.3000    0.7500    0.0000 C",
            "    1.3000   -0.7500    0.0000 C", "    0.0000   -1.5000    0.0000 C",
            "   -1.3000   -0.7500    0.0000 C", "   -1.3000    0.7500    0.0000 C",
            "    0.0000    3.0000    0.0000 C", "    1.3000    3.7500    0.0000 O",
            "   -1.3000    3.7500    0.0000 O"};
        String[] bonds = {"  1  2  2", "  2  3  1", "  3  4  2", "  4  5  1", "  5  6  2", "  6  1  1",
            "  1  7  1", "  7  8  2", "  7  9  1"};
        RxnMolecule rxn = new RxnMolecule();
        rxn.addStructure(MrvExportTest.read(MrvExportTest.molfile(benzoyl, bonds), null), 0);
        // Ethanol here, and water below, come from a newly built esterification reaction.
        rxn.addStructure(esterification().getReactant(1), 0);
        // The ester extends the benzoyl atoms with carbons 10 and 11, bonded through the molfile
        // bonds "9 10" and "10 11" to oxygen 9.
        Molecule ester = MrvExportTest.read(MrvExportTest.molfile(
            concat(benzoyl, new String[] {"   -1.3000    5.2500    0.0000 C", "   -2.6000    6.0000    0.0000 C"}),
            concat(bonds, new String[] {"  9 10  1", " 10 11  1"})), null);
        // Shifting every x by 20 places the ester right of the reactants, as in the plain
        // esterification.
        for (int i = 0; i < ester.getAtomCount(); ++i) {
            ester.getAtom(i).setX(ester.getAtom(i).getX() + 20);
        }
        rxn.addStructure(ester, 1);
        rxn.addStructure(esterification().getProduct(1), 1);
        return rxn;
    }

    /**
     * Returns a new array with all of a followed by all of b.
     */
    static String[] concat(String[] a, String[] b) {
        String[] c = new String[a.length + b.length];
        System.arraycopy(a, 0, c, 0, a.length);
        System.arraycopy(b, 0, c, a.length, b.length);
        return c;
    }

    @Test
    void esterificationPairsEachCarbonAndOxygen() throws IOException {
        assertMapped(esterification());
        assertMapped(benzoateEsterification());
    }

    static void assertMapped(RxnMolecule rxn) {
        // AutoMapper is loaded by name, and modfunc must map the reaction in place and return that
        // same object.
        MarvinModule mapper = (MarvinModule) MarvinModule.load("AutoMapper", null);
        assertSame(rxn, mapper.modfunc(rxn));
        for (int i = 0; i < rxn.getReactantCount(); ++i) {
            Molecule r = rxn.getReactant(i);
            for (int j = 0; j < r.getAtomCount(); ++j) {
                MolAtom a = r.getAtom(j);
                assertNotEquals(0, a.getAtomMap());
                assertEquals(a.getAtno(), productAtom(rxn, a.getAtomMap()).getAtno());
            }
            // the carbon skeleton is kept: bonded carbons stay bonded
            for (int j = 0; j < r.getBondCount(); ++j) {
                MolBond b = r.getBond(j);
                // Only carbon-carbon bonds are checked; for acetic acid, bond C1-C2 must reappear
                // as the acetyl C-C bond of the ester.
                if (b.getAtom1().getAtno() == 6 && b.getAtom2().getAtno() == 6) {
                    MolAtom p1 = productAtom(rxn, b.getAtom1().getAtomMap());
                    MolAtom p2 = productAtom(rxn, b.getAtom2().getAtomMap());
                    // getEdgeTo gives null when the two mapped product atoms are not bonded.
                    assertTrue(p1.getEdgeTo(p2) != null);
                }
            }
        }
    }

    static AtomMapper atomMapper(MolEditor editor) {
        AtomMapper am = new AtomMapper();
        // The "init" callback ties the mapper to the editor, whose document the later "mapAtoms"
        // calls work on.
        am.callback("init", editor);
        return am;
    }

    @Test
    void unmappingRemovesTheMapNumbers() throws IOException {
        RxnMolecule rxn = esterification();
        MolEditor editor = new MolEditor(null, null);
        editor.getDocument().setMainMoleculeGraph(rxn);
        AtomMapper am = atomMapper(editor);
        // A "mapAtoms" call with 23 and then one with 0 must each return TRUE; after the 0 call no
        // atom keeps a map number, and a repeated 0 call returns FALSE.
        assertEquals(Boolean.TRUE, am.callback("mapAtoms", 23));
        assertEquals(Boolean.TRUE, am.callback("mapAtoms", 0));
        for (int i = 0; i < rxn.getAtomCount(); ++i) {
            assertEquals(0, rxn.getAtom(i).getAtomMap());
        }
        assertEquals(Boolean.FALSE, am.callback("mapAtoms", 0));
    }

    @Test
    void onlyTheSelectedPartIsMapped() throws IOException {
        RxnMolecule rxn = esterification();
        MolEditor editor = new MolEditor(null, null);
        editor.getDocument().setMainMoleculeGraph(rxn);
        // acetic acid and the acetyl part of the ester
        Molecule acid = rxn.getReactant(0), ester = rxn.getProduct(0);
        // Selects all four acetic acid atoms and ester atoms 0 to 3, the acetyl part including the
        // ester oxygen.
        for (int i = 0; i < 4; ++i) {
            MolEditor.addAtomToSelection(acid.getAtom(i), editor.getSelectionMolecule());
            MolEditor.addAtomToSelection(ester.getAtom(i), editor.getSelectionMolecule());
        }
        assertEquals(Boolean.TRUE, atomMapper(editor).callback("mapAtoms", 23));
        for (int i = 0; i < 4; ++i) {
            assertNotEquals(0, acid.getAtom(i).getAtomMap());
            assertEquals(acid.getAtom(i).getAtno(), productAtom(rxn, acid.getAtom(i).getAtomMap()).getAtno());
        }
        // The unselected atoms keep map number 0: ethanol's first carbon, the ester's terminal
        // methyl and the water oxygen.
        assertEquals(0, rxn.getReactant(1).getAtom(0).getAtomMap());
        assertEquals(0, ester.getAtom(5).getAtomMap());
        assertEquals(0, rxn.getProduct(1).getAtom(0).getAtomMap());
    }
}
