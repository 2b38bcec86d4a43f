/*
 * Holds helpers that other tests call: molfile builds a V2000 connection table from atom and bond
 * line prefixes, importer wraps text in a MolInputStream, and read returns the first structure,
 * through readDocument when the importer picked handles documents. The tests export to MRV, read
 * the text back and compare through assertSameMolecule. Document tests add a polyline arrow, a
 * text box and electron-flow arrows and check object order, geometry and that atom-set points
 * point at atoms of the re-read molecules.
 */
package beldetia.marvin.modules;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import beldetia.formats.MolInputStream;
import beldetia.marvin.util.MDocumentImportIface;
import beldetia.marvin.util.MolImportIface;
import beldetia.marvin.util.MolLoader;
import beldetia.struc.MDocument;
import beldetia.struc.MPoint;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.RxnMolecule;
import beldetia.struc.graphics.MAtomSetPoint;
import beldetia.struc.graphics.MChemicalStruct;
import beldetia.struc.graphics.MEFlow;
import beldetia.struc.graphics.MPolyline;
import beldetia.struc.graphics.MTextBox;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import org.junit.jupiter.api.Test;

/**
 * MRV export and import: molecules and documents with graphics are read back alike.
 */
class MrvExportTest {
    /** Acetate with a wedge, a charge, a name and an SDF property. */
    static final String ACETATE =
        "acetate\n  test\n\n"
        + "  4  3  0  0  0  0  0  0  0  0999 V2000\n"
        + "    0.0000    0.0000    0.0000 C   0  0  0  0  0  0  0  0  0  0  0  0\n"
        + "    1.3000    0.7500    0.0000 C   0  0  0  0  0  0  0  0  0  0  0  0\n"
        + "    2.6000    0.0000    0.0000 O   0  0  0  0  0  0  0  0  0  0  0  0\n"
        + "    1.3000    2.2500    0.0000 O   0  5  0  0  0  0  0  0  0  0  0  0\n"
        + "  1  2  1  0  0  0  0\n"
        + "  2  3  2  0  0  0  0\n"
        + "  2  4  1  1  0  0  0\n"
        + "M  CHG  1   4  -1\n"
        + "M  END\n"
        + "> <note>\nsalt & <ion>\n\n$$$$\n";

    /** A molfile of the given atom lines (coordinates and symbol) and bond lines (atoms, type). */
    static String molfile(String[] atoms, String[] bonds) {
        // The name line is left empty and the program line is fixed.
        StringBuffer sb = new StringBuffer("\n  test\n\n");
        // Three-wide fields for the counts, so 3 atoms and 2 bonds give "  3  2".
        sb.append(String.format("%3d%3d  0  0  0  0  0  0  0  0999 V2000\n", atoms.length, bonds.length));
        for (int i = 0; i < atoms.length; ++i) {
            // Each caller's prefix must fill the coordinate and symbol columns; the twelve zero
            // fields after it set no charge, isotope or other atom property.
            sb.append(atoms[i]).append("   0  0  0  0  0  0  0  0  0  0  0  0\n");
        }
        for (int i = 0; i < bonds.length; ++i) {
            // Bond stereo and the remaining fields are zero, so built bonds have no wedges.
            sb.append(bonds[i]).append("  0  0  0  0\n");
        }
        return sb.append("M  END\n").toString();
    }

    static MolImportIface importer(String text, String format) throws IOException {
        // A null format leaves the choice of importer to MolLoader.
        MolInputStream in = new MolInputStream(new ByteArrayInputStream(text.getBytes()), format, null);
        return MolLoader.createImporter(in, null);
    }

    /** Reads the first structure as MolLoader does: documents through readDocument. */
    static Molecule read(String text, String format) throws IOException {
        MolImportIface imp = importer(text, format);
        if (imp instanceof MDocumentImportIface) {
            return (Molecule) ((MDocumentImportIface) imp).readDocument(null).getMainMoleculeGraph();
        }
        Molecule mol = imp.createMol();
        assertTrue(imp.readMol(mol));
        return mol;
    }

    /** Atoms, bonds, coordinates, charges, the wedge, the name and the property are the same. */
    static void assertSameMolecule(Molecule a, Molecule b) {
        assertEquals(a.getAtomCount(), b.getAtomCount());
        assertEquals(a.getBondCount(), b.getBondCount());
        for (int i = 0; i < a.getAtomCount(); ++i) {
            MolAtom x = a.getAtom(i), y = b.getAtom(i);
            assertEquals(x.getAtno(), y.getAtno());
            assertEquals(x.getCharge(), y.getCharge());
            assertEquals(x.getX(), y.getX(), 1e-4);
            assertEquals(x.getY(), y.getY(), 1e-4);
        }
        for (int i = 0; i < a.getBondCount(); ++i) {
            MolBond x = a.getBond(i), y = b.getBond(i);
            // Atom objects differ between molecules, so bonds are matched by the indices of their
            // end atoms.
            assertEquals(a.indexOf(x.getAtom1()), b.indexOf(y.getAtom1()));
            assertEquals(a.indexOf(x.getAtom2()), b.indexOf(y.getAtom2()));
            // Only the bits in 7 and STEREO1_MASK are compared, so other bond flags may differ.
            assertEquals(x.getFlags() & (7 | MolBond.STEREO1_MASK), y.getFlags() & (7 | MolBond.STEREO1_MASK));
        }
        assertEquals(a.getName(), b.getName());
        assertEquals(a.getProperty("note"), b.getProperty("note"));
    }

    @Test
    void moleculeIsReadBackAlike() throws IOException {
        Molecule mol = read(ACETATE, null);
        // Bond 3 of the molfile has stereo code 1, read as the UP wedge.
        assertEquals(MolBond.UP, mol.getBond(2).getFlags() & MolBond.STEREO1_MASK);
        String mrv = mol.toFormat("mrv");
        // detected as MRV from its XML declaration
        Molecule back = read(mrv, null);
        assertSameMolecule(mol, back);
    }

    @Test
    void documentWithArrowAndTextBoxIsReadBackAlike() throws IOException {
        Molecule mol = read(ACETATE, null);
        MDocument doc = new MDocument(mol);
        MPolyline arrow = new MPolyline(new MPoint(4, 1, 0), new MPoint(8, 1, 0));
        arrow.setArrow(true);
        arrow.setArrowFlags(MPolyline.HEAD, 2);
        arrow.setArrowLength(MPolyline.HEAD, 0.5);
        doc.addObject(arrow);
        MTextBox box = new MTextBox();
        box.setCorners(new MPoint(0, -2, 0), new MPoint(5, -3, 0));
        // The text holds a CDATA terminator, XML special characters, a newline and a non-ASCII
        // letter, so the round trip tests escaping.
        box.setText("yield: 90% ]]> <&>\nin \u00e9ther");
        doc.addObject(box);
        MEFlow flow = new MEFlow(new MAtomSetPoint(new MolAtom[] {mol.getAtom(3)}),
            new MAtomSetPoint(new MolAtom[] {mol.getAtom(1), mol.getAtom(2)}), MEFlow.E_SOURCE);
        doc.addObject(flow);

        String mrv = doc.exportToFormat("mrv");
        MDocumentImportIface imp = (MDocumentImportIface) importer(mrv, null);
        MDocument back = imp.readDocument(null);

        // Four objects: the main structure at index 0, then the arrow, the text box and the flow
        // in the order they were added.
        assertEquals(4, back.getObjectCount());
        Molecule mol2 = (Molecule) back.getMainMoleculeGraph();
        assertSameMolecule(mol, mol2);
        MPolyline arrow2 = (MPolyline) back.getObject(1);
        assertEquals(MPolyline.class, arrow2.getClass());
        assertEquals(2, arrow2.getPointCount());
        assertEquals(8, arrow2.getPoint(1).getX(), 1e-9);
        assertEquals(2, arrow2.getArrowFlags(MPolyline.HEAD));
        assertEquals(0.5, arrow2.getArrowLength(MPolyline.HEAD), 1e-9);
        MTextBox box2 = (MTextBox) back.getObject(2);
        assertEquals(box.getText(), box2.getText());
        assertEquals(-3, box2.getPoint(2).getY(), 1e-9);
        MEFlow flow2 = (MEFlow) back.getObject(3);
        // Equality here is with atoms of the re-read molecule, so the flow's points are
        // reconnected to mol2 rather than left detached.
        assertEquals(mol2.getAtom(3), ((MAtomSetPoint) flow2.getPoint(0)).getAtoms()[0]);
        MolAtom[] sink = ((MAtomSetPoint) flow2.getPoint(1)).getAtoms();
        assertEquals(mol2.getAtom(1), sink[0]);
        assertEquals(mol2.getAtom(2), sink[1]);
    }

    /** An atom of a second structure is referenced in that structure, after the first one. */
    @Test
    void atomSetPointInSecondStructureIsReadBackInPlace() throws IOException {
        Molecule mol = read(ACETATE, null);
        Molecule amine = read(molfile(new String[] {"    6.0000    0.0000    0.0000 C",
            "    7.3000    0.7500    0.0000 N"}, new String[] {"  1  2  1"}), null);
        MDocument doc = new MDocument(mol);
        doc.addObject(new MChemicalStruct(amine));
        doc.addObject(new MEFlow(new MAtomSetPoint(new MolAtom[] {amine.getAtom(1)}),
            new MAtomSetPoint(new MolAtom[] {amine.getAtom(0), amine.getAtom(1)}), MEFlow.E_SOURCE));

        String mrv = doc.exportToFormat("mrv");
        // amine.getAtom(1) is written as m2.a2, the second structure's second atom counted from
        // one.
        assertTrue(mrv.indexOf("atomRefs=\"m2.a2\"") >= 0, mrv);
        MDocument back = ((MDocumentImportIface) importer(mrv, null)).readDocument(null);
        Molecule amine2 = (Molecule) ((MChemicalStruct) back.getObject(1)).getMoleculeGraph();
        MolAtom[] source = ((MAtomSetPoint) back.getObject(2).getPoint(0)).getAtoms();
        // The re-read source atom must belong to the second structure's molecule, not to the main
        // one.
        assertEquals(amine2.getAtom(1), source[0]);
    }

    /** Query bonds read from SMARTS keep their type and topology. */
    @Test
    void smartsQueryBondsAreReadBack() throws IOException {
        // Three SMARTS query bonds: not in a ring, any bond, and single or double.
        String[] smarts = { "C!@C", "C~C", "C-,=C" };
        for (int i = 0; i < smarts.length; ++i) {
            Molecule mol = read(smarts[i], "smarts");
            Molecule back = read(mol.toFormat("mrv"), null);
            assertEquals(mol.getBond(0).getFlags(), back.getBond(0).getFlags(), smarts[i]);
            // trim removes the line ending that toFormat adds.
            assertEquals(smarts[i], back.toFormat("smarts").trim());
        }
    }

    @Test
    void reactionListsAreReadBackInPlace() throws IOException {
        RxnMolecule rxn = new RxnMolecule();
        // The second argument picks the list; list 1 gets its two structures with a list 2 entry
        // added between, so lists must be rebuilt by type rather than by order of addition.
        rxn.addStructure(read(ACETATE, null), 0);
        rxn.addStructure(read(molfile(new String[] {"    3.0000    1.0000    0.0000 N"},
            new String[0]), null), 2);
        rxn.addStructure(read(ACETATE, null), 1);
        rxn.addStructure(read(ACETATE, null), 1);
        RxnMolecule back = (RxnMolecule) read(rxn.toFormat("mrv"), null);
        // 2D, so that a viewer does not lay it out again on loading
        assertEquals(2, back.getDim());
        assertEquals(1, back.getStructureCount(0));
        assertEquals(2, back.getStructureCount(1));
        assertEquals(1, back.getStructureCount(2));
        assertEquals(7, back.getStructure(2, 0).getAtom(0).getAtno());
        // The second structure of list 1 is compared in full, so its place in the list was kept.
        assertSameMolecule(rxn.getStructure(1, 1), back.getStructure(1, 1));
    }
}
