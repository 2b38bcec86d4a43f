/*
 * Drives the molecule editor with no window. The helpers set a pointer position in model
 * coordinates and issue the gesture commands, and each test picks a sketch mode with edit(5, mode)
 * before gesturing. Results are read back from the editor's molecule and document, through undo
 * and redo, from written molfile, MRV and SMILES text, or by painting into an image and counting
 * pixels. setUp builds a new painter and editor before each test, so no state carries over between
 * tests. A press must come before its drags, and the release completes the edit that undo then
 * reverts.
 */
package beldetia.marvin.sketch;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import beldetia.formats.MolInputStream;
import beldetia.marvin.util.MolImportIface;
import beldetia.marvin.util.MolLoader;
import beldetia.marvin.util.MolPainter;
import beldetia.marvin.util.MolPainterCommon;
import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MPoint;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.RxnMolecule;
import beldetia.struc.graphics.MAtomSetPoint;
import beldetia.struc.graphics.MEFlow;
import beldetia.struc.graphics.MPolyline;
import beldetia.struc.graphics.MTextBox;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The editor model driven as the sketch canvases drive it: pointer moves, then the mouse
 * gesture commands (5 press, 2 drag, 7 release) and the edit commands.
 */
public class SketchEditorTest {

    private MolEditor editor;

    @BeforeEach
    void setUp() {
        MolPainter painter = new MolPainter(new MolPainterCommon(), 0, 0, 0, 0);
        // The scale affects how large the painted pictures are, so the pixel-count thresholds
        // below depend on it.
        painter.setScale(30);
        // The callback answers every request with null, so the editor gets nothing back from
        // outside.
        editor = new MolEditor(painter, (name, arg) -> null);
    }

    private void press(double x, double y) {
        // The position is set before each command because the gesture commands act at the last
        // pointer position.
        editor.setPointerPos(new DPoint3(x, y, 0));
        editor.command(5, 0);
    }

    private void dragTo(double x, double y) {
        editor.setPointerPos(new DPoint3(x, y, 0));
        editor.command(2, 0);
    }

    private void release() {
        editor.command(7, 0);
    }

    private void drawBond(double x1, double y1, double x2, double y2) {
        press(x1, y1);
        // Two drag steps, the first at the midpoint: from (0, 0) to (1.5, 0) they are (0.75, 0)
        // and then (1.5, 0).
        dragTo((x1 + x2) / 2, (y1 + y2) / 2);
        dragTo(x2, y2);
        release();
    }

    @Test
    void drawnBondsAreUndoneAndRedone() {
        // BondSM with type 1 draws single bonds.
        editor.edit(5, new BondSM(editor, 1));
        drawBond(0, 0, 1.5, 0);
        // a second bond starting on the end of the first one continues the chain
        drawBond(1.5, 0, 2.5, 1.2);
        Molecule mol = editor.getMol();
        assertEquals(3, mol.getAtomCount());
        assertEquals(2, mol.getBondCount());
        assertEquals(6, mol.getAtom(0).getAtno());

        // Each drawn bond is one undo step: the first undo removes the second bond and its new
        // atom, leaving 2 atoms.
        assertTrue(editor.undo());
        assertEquals(2, editor.getMol().getAtomCount());
        assertTrue(editor.undo());
        assertTrue(editor.getMol().isEmpty());
        // With nothing left to undo, undo returns false.
        assertFalse(editor.undo());
        assertTrue(editor.redo());
        assertTrue(editor.redo());
        assertEquals(3, editor.getMol().getAtomCount());
        // Two redos bring back both bonds, leaving nothing to redo.
        assertFalse(editor.isRedoEnabled());
    }

    @Test
    void clickingABondRaisesItsOrder() {
        editor.edit(5, new BondSM(editor, 1));
        drawBond(0, 0, 1.5, 0);
        MolBond b = editor.getMol().getBond(0);
        // A press and release with no drag, at the bond's midpoint (0.75, 0).
        press(0.75, 0);
        release();
        assertEquals(2, editor.getMol().getBond(0).getType());
        // It is still the same bond object; only its type changed from 1 to 2.
        assertTrue(b == editor.getMol().getBond(0));
    }

    @Test
    void selectAllThenDeleteEmptiesAndUndoRestores() {
        editor.edit(5, new BondSM(editor, 1));
        drawBond(0, 0, 1.5, 0);
        // After edit(13) everything is selected; edit(18) then empties the molecule and clears the
        // selection.
        assertTrue(editor.edit(13));
        assertTrue(editor.isAllSelected());
        assertTrue(editor.edit(18));
        assertTrue(editor.getMol().isEmpty());
        assertFalse(editor.hasSelection());
        assertTrue(editor.undo());
        assertEquals(2, editor.getMol().getAtomCount());
    }

    @Test
    void atomToolClickPlacesAnAtomAndChangesOneClickedOn() {
        editor.edit(5, new AtomSM(editor, new MolAtom(7)));
        press(0, 0);
        release();
        assertEquals(1, editor.getMol().getAtomCount());
        assertEquals(7, editor.getMol().getAtom(0).getAtno());

        editor.edit(5, new AtomSM(editor, new MolAtom(8)));
        // (0.05, 0.05) lies close to the nitrogen at the origin, so the click turns it into oxygen
        // instead of adding an atom.
        press(0.05, 0.05);
        release();
        assertEquals(1, editor.getMol().getAtomCount());
        assertEquals(8, editor.getMol().getAtom(0).getAtno());
    }

    @Test
    void atomToolDragDrawsABondToANewAtom() {
        editor.edit(5, new AtomSM(editor, new MolAtom(6)));
        drawBond(0, 0, 1.6, 0.1);
        // The second drag starts at (1.54, 0), near the atom the first drag made at (1.6, 0.1), so
        // it goes on from that atom: three atoms and two bonds.
        drawBond(1.54, 0, 2.5, 1.3);
        assertEquals(3, editor.getMol().getAtomCount());
        assertEquals(2, editor.getMol().getBondCount());
    }

    @Test
    void ringTemplateIsPlacedWhereClicked() {
        Molecule ring = new Molecule();
        MolAtom[] a = new MolAtom[6];
        for (int i = 0; i < 6; i++) {
            // Six carbons at 60° steps on a circle of radius 1.54 around the origin; the modulo in
            // the bond loop closes atom 5 back to atom 0.
            double t = Math.PI / 3 * i;
            a[i] = new MolAtom(6, 1.54 * Math.cos(t), 1.54 * Math.sin(t), 0);
            ring.add(a[i]);
        }
        for (int i = 0; i < 6; i++) {
            ring.add(new MolBond(a[i], a[(i + 1) % 6], 1));
        }
        editor.edit(5, editor.createSM(ring, true, null));
        editor.command(3, 0);
        // The template is centred on the origin, and clicking at (5, 5) must bring its centre
        // there.
        press(5, 5);
        release();
        Molecule mol = editor.getMol();
        assertEquals(6, mol.getAtomCount());
        assertEquals(6, mol.getBondCount());
        DPoint3 c = mol.calcCenter();
        assertEquals(5, c.x, 1e-6);
        assertEquals(5, c.y, 1e-6);
    }

    @Test
    void explicitHydrogensAreAddedAndRemoved() {
        editor.edit(5, new AtomSM(editor, new MolAtom(6)));
        press(0, 0);
        release();
        // On a lone carbon, edit(11, true) brings the count to 5, the carbon and four hydrogens;
        // edit(11, false) takes it back to 1.
        assertTrue(editor.edit(11, true));
        assertEquals(5, editor.getMol().getAtomCount());
        assertTrue(editor.edit(11, false));
        assertEquals(1, editor.getMol().getAtomCount());
    }

    @Test
    void typedSymbolChangesThePointedAtom() {
        editor.edit(5, new BondSM(editor, 1));
        drawBond(0, 0, 1.5, 0);
        // The pointer at (1.5, 0) rests on the second atom; edit(6, ...) acts on the atom under
        // the pointer, which becomes chlorine.
        editor.setPointerPos(new DPoint3(1.5, 0, 0));
        assertTrue(editor.edit(6, new AtomSM(editor, new MolAtom(17))));
        assertEquals(17, editor.getMol().getAtom(editor.indexOf(
            (MolAtom)editor.getObjectAtPointer())).getAtno());
    }

    @Test
    void selectionIsMovedByDraggingIt() {
        editor.edit(5, new BondSM(editor, 1));
        drawBond(0, 0, 1.5, 0);
        editor.edit(13);
        editor.edit(5, new SelectSM(editor));
        DPoint3 before = editor.getMol().getAtom(0).getLocation();
        // The press on the selected atom at (1.5, 0) and the last drag to (3.5, 2) give a shift of
        // (2, 2), applied to every selected atom, atom 0 included.
        press(1.5, 0);
        dragTo(2.5, 1);
        dragTo(3.5, 2);
        release();
        DPoint3 after = editor.getMol().getAtom(0).getLocation();
        assertEquals(before.x + 2, after.x, 1e-6);
        assertEquals(before.y + 2, after.y, 1e-6);
        assertTrue(editor.isUndoEnabled());
    }

    @Test
    void chargeIsSetThroughTheAtomCommand() {
        editor.edit(5, new AtomSM(editor, new MolAtom(7)));
        press(0, 0);
        release();
        // abEdit(21, 0, 1) sets atom 0's charge to 1; the same call again returns false.
        assertTrue(editor.abEdit(21, 0, 1));
        assertEquals(1, editor.getMol().getAtom(0).getCharge());
        assertFalse(editor.abEdit(21, 0, 1));
    }

    @Test
    void drawnReactionArrowMakesAReaction() {
        // the React tool draws with an arrow bond
        editor.edit(5, new BondSM(editor, 1));
        drawBond(0, 0, 1.5, 0);
        editor.edit(5, new BondSM(editor, MolBond.ARROW));
        drawBond(3, 0, 6, 0);
        editor.edit(5, new BondSM(editor, 1));
        drawBond(8, 0, 9.5, 0);
        RxnMolecule rxn = RxnMolecule.getReaction(editor.getMol());
        assertEquals(1, rxn.getReactantCount());
        assertEquals(1, rxn.getProductCount());
        // Two carbons on each side make four atoms; the arrow's ends are not counted among them.
        assertEquals(4, rxn.getAtomCount());
    }

    /** Black pixels of the editor's picture of the structure as the loader reads it. */
    private int blackPixelsOf(String cxsmiles) throws Exception {
        // No format is given, so the CXSMILES is detected.
        MolImportIface imp = MolLoader.createImporter(new MolInputStream(
            new ByteArrayInputStream(cxsmiles.getBytes())), null);
        Molecule mol = imp.createMol();
        assertTrue(imp.readMol(mol));
        // The loaded molecule replaces the main graph of the editor's document before a 400×150
        // picture is painted on white.
        editor.getDocument().setMainMoleculeGraph(mol);
        BufferedImage im = new BufferedImage(400, 150, BufferedImage.TYPE_INT_RGB);
        editor.paint(im.getGraphics(), new Dimension(400, 150), 0, false, false, 1, Color.white, null);
        int n = 0;
        for (int y = 0; y < 150; y++) {
            for (int x = 0; x < 400; x++) {
                // The pixel is masked to its RGB bits, and only pure black counts.
                n += (im.getRGB(x, y) & 0xffffff) == 0 ? 1 : 0;
            }
        }
        return n;
    }

    @Test
    void loadedReactionShowsItsArrow() throws Exception {
        // the importer gives the reaction as the root of an R-group molecule
        String coords = " |(1,-2,;2.5,-2,;7,-2,;8.5,-2,)|";
        // Both structures use the same four atom positions, so the reaction must paint more than
        // 30 extra black pixels, which the arrow between its parts supplies.
        assertTrue(blackPixelsOf("CC>>CC" + coords) > blackPixelsOf("CC.CC" + coords) + 30);
    }

    @Test
    void centredPieceLandsWhereClicked() {
        Molecule piece = new Molecule();
        // Three atoms along y = 4 at x = 1.5, 3 and 4.5, centred at (3, 4).
        MolAtom[] a = {new MolAtom(6, 1.5, 4, 0), new MolAtom(6, 3, 4, 0), new MolAtom(8, 4.5, 4, 0)};
        for (int i = 0; i < 3; i++) {
            piece.add(a[i]);
        }
        piece.add(new MolBond(a[0], a[1], 1));
        piece.add(new MolBond(a[1], a[2], 1));
        // as SketchPanel.setSketchMode(center) does: the location set at the centre, then moved
        // with the piece to the origin
        SketchMode sm = editor.createSM(piece, true, null);
        CTransform3D t = new CTransform3D();
        // Moving by (-3, -4) brings the centre (3, 4) to the origin after the mode was made; the
        // click at (5, 5) must then land the centre there.
        t.setTranslation(-3, -4, 0);
        piece.transform(t);
        editor.edit(5, sm);
        editor.command(3, 0);
        press(5, 5);
        release();
        DPoint3 p = editor.getMol().calcCenter();
        assertEquals(5, p.x, 1e-6);
        assertEquals(5, p.y, 1e-6);
    }

    /** Pixels of the editor's picture that are not white. */
    private int inkOf(MolEditor ed) {
        BufferedImage im = new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB);
        ed.paint(im.getGraphics(), new Dimension(400, 300), 0, false, false, 1, Color.white, null);
        int n = 0;
        for (int y = 0; y < 300; y++) {
            for (int x = 0; x < 400; x++) {
                // Any pixel that is not white counts, unlike the black-only count above.
                n += (im.getRGB(x, y) & 0xffffff) != 0xffffff ? 1 : 0;
            }
        }
        return n;
    }

    @Test
    void newTextBoxHoldsAndShowsWhatIsTyped() {
        // as the Insert/Text menu item does
        MObjectPlugger plugger = new MObjectPlugger();
        plugger.setLocaleList(null);
        editor.setMObjectPlugger(plugger);
        // The mode comes from the plugger's "insertText" command description, as the menu item
        // loads it.
        editor.edit(5, editor.loadSM(plugger.getCommandDescription("insertText"), null));
        // away from the picture's corner, where a second offset would still land on the box
        press(3, -3);
        release();
        // The box that the click created holds the focus, so typed keys go into it.
        MTextBox box = editor.getFocusedMTextBox();
        // Ink is measured with the empty box; typing "Heat" must add more than 100 pixels.
        int empty = inkOf(editor);
        KeyboardInput keys = new KeyboardInput(editor);
        for (char c : "Heat".toCharArray()) {
            keys.onKeyTyped(c, null);
        }
        assertEquals("Heat", box.getText());
        assertTrue(inkOf(editor) > empty + 100);
    }

    @Test
    void selectionBesideAnElectronFlowIsCopied() {
        editor.edit(5, new BondSM(editor, 1));
        drawBond(0, 0, 1.5, 0);
        drawBond(1.5, 0, 2.5, 1.2);
        Molecule mol = editor.getMol();
        // The flow runs from atom 2 to the bond between atoms 0 and 1; afterwards only atom 0 is
        // selected.
        editor.getDocument().addObject(new MEFlow(new MAtomSetPoint(new MolAtom[] {mol.getAtom(2)}),
            new MAtomSetPoint(new MolAtom[] {mol.getAtom(0), mol.getAtom(1)}), MEFlow.E_SOURCE));
        MolEditor.addAtomTo(mol.getAtom(0), editor.getSelectionMolecule());
        editor.selectionChanged();
        // what a drag of the selection takes
        Molecule sel = editor.getMolSelection();
        assertEquals(1, sel.getAtomCount());
        // Although only one atom is selected, the copied selection carries the flow as one
        // document object.
        assertEquals(1, sel.getDocument().getObjectCount());
    }

    @Test
    void chargeButtonClickedOnAnAtomChargesIt() {
        editor.edit(5, new AtomSM(editor, new MolAtom(7)));
        press(0, 0);
        release();
        // An atom with atomic number 0 and charge +1 works as the charge tool: clicked near the
        // nitrogen, it changes only the charge.
        MolAtom plus = new MolAtom(0);
        plus.setCharge(1);
        editor.edit(5, new AtomSM(editor, plus));
        press(0.05, 0.05);
        release();
        assertEquals(1, editor.getMol().getAtomCount());
        assertEquals(1, editor.getMol().getAtom(0).getCharge());
        assertTrue(editor.undo());
        // Undoing the charge click brings the charge back to 0.
        assertEquals(0, editor.getMol().getAtom(0).getCharge());
    }

    /** Two bonds drawn apart, the atoms of the first selected. */
    private Molecule twoBondsFirstSelected() {
        editor.edit(5, new BondSM(editor, 1));
        drawBond(0, 0, 1.5, 0);
        drawBond(5, 0, 6.5, 0);
        Molecule mol = editor.getMol();
        // Atoms 0 and 1 are the first bond; atoms 2 and 3, from the second bond, stay unselected.
        MolEditor.addAtomTo(mol.getAtom(0), editor.getSelectionMolecule());
        MolEditor.addAtomTo(mol.getAtom(1), editor.getSelectionMolecule());
        return mol;
    }

    @Test
    void createdGroupsAreSaved() {
        Molecule mol = twoBondsFirstSelected();
        // edit(10, "Et") makes a superatom group named Et from the selected atoms; each later
        // group is made after one more atom is added to the selection.
        assertTrue(editor.edit(10, "Et"));
        MolEditor.addAtomTo(mol.getAtom(2), editor.getSelectionMolecule());
        // The data group's fields are passed as one delimited string that names the data pKa.
        assertTrue(editor.edit(12, "false\u9999 7\u9999true\u99990\u99991\u9999pKa\u9999none"
            + "\u9999\u9999 \u9999false\u9999\u9998"));
        MolEditor.addAtomTo(mol.getAtom(3), editor.getSelectionMolecule());
        assertTrue(editor.edit(11, "3"));
        String molfile = editor.getMol().toFormat("mol");
        // The STY line lists three groups in the order they were made: superatom, data, multiple.
        assertTrue(molfile.contains("M  STY  3   1 SUP   2 DAT   3 MUL"), molfile);
        assertTrue(molfile.contains("M  SMT   1 Et") && molfile.contains("pKa"), molfile);
        // the repeating unit is written three times
        assertTrue(molfile.contains("M  SPA   3  1"), molfile);
        assertTrue(molfile.contains("M  SAL   3  3"), molfile);
        String mrv = editor.getMol().toFormat("mrv");
        assertTrue(mrv.contains("SuperatomSgroup") && mrv.contains("DataSgroup")
            && mrv.contains("role=\"MultipleSgroup\" title=\"3\""), mrv);
    }

    @Test
    void drawnEquilibriumArrowIsSaved() {
        editor.edit(5, new BondSM(editor, 1));
        drawBond(0, 0, 1.5, 0);
        // the React menu's fourth arrow
        editor.edit(5, new BondSM(editor, MolBond.ARROW | 3));
        drawBond(3, 0, 6, 0);
        assertTrue(editor.getMol().toFormat("mrv").contains("arrowType=\"EQUILIBRIUM\""));
    }

    @Test
    void drawnStructuresAreSavedWithTheirCoordinates() {
        editor.edit(5, new AtomSM(editor, new MolAtom(8)));
        press(0, 0);
        release();
        editor.edit(5, new BondSM(editor, 1));
        // The bond starts on the oxygen placed at the origin.
        drawBond(0, 0, 1.5, 0);
        assertTrue(editor.getMol().toFormat("mrv").contains("x2="));
        // The molfile's second header line must end in "2D".
        assertTrue(editor.getMol().toFormat("mol").split("\n")[1].endsWith("2D"));
        // a reaction drawn around its arrow
        editor.edit(5, new BondSM(editor, MolBond.ARROW));
        drawBond(3, 0, 6, 0);
        editor.edit(5, new BondSM(editor, 1));
        drawBond(8, 0, 9.5, 0);
        String mrv = editor.getMol().toFormat("mrv");
        // Splitting on "x2=" gives one more piece than there are occurrences, so exactly two
        // occurrences are required once the reaction exists.
        assertEquals(2, mrv.split("x2=").length - 1, mrv);
    }

    @Test
    void electronFlowEndsBetweenAnAtomAndAnUnbondedOne() {
        editor.edit(5, new BondSM(editor, 1));
        drawBond(0, 0, 1.5, 0);
        editor.edit(5, new AtomSM(editor, new MolAtom(8)));
        press(4.5, 0);
        release();
        editor.edit(5, editor.loadSM("EFlowSM", null));
        // from the second carbon to the middle between it and the oxygen
        press(1.5, 0);
        dragTo(2.5, 0.6);
        // The release at (3, 0.05) is near the midpoint of the carbon at (1.5, 0) and the oxygen
        // at (4.5, 0), so the flow ends on that atom pair rather than on one atom.
        dragTo(3, 0.05);
        release();
        MEFlow flow = (MEFlow)editor.getDocument().getObject(editor.getDocument().getObjectCount() - 1);
        // Point 1 of the flow is its end.
        MolAtom[] end = ((MAtomSetPoint)flow.getPointRef(1)).getAtoms();
        assertTrue(end.length == 2 && end[0] == editor.getMol().getAtom(1)
            && end[1] == editor.getMol().getAtom(2));
        String mrv = editor.getMol().toFormat("mrv");
        // MRV atom ids count from 1, so atoms 1 and 2 are a2 and a3.
        assertTrue(mrv.contains("atomRefs=\"m1.a2 m1.a3\""), mrv);
    }

    @Test
    void groupBracketIsClickedAndDataLabelDragged() {
        Molecule mol = twoBondsFirstSelected();
        // edit(11, "3") makes a repeat-3 group of the first bond's atoms.
        assertTrue(editor.edit(11, "3"));
        // detached data at the atom + (0.5, -0.5), below the bond
        MolEditor.addAtomTo(mol.getAtom(2), editor.getSelectionMolecule());
        assertTrue(editor.edit(12, "true\u99994.2\u9999true\u99990\u99990\u9999pKa\u9999none"
            + "\u9999\u9999 \u9999false\u9999\u9998"));
        // Only the painting happens here; the pixel count is discarded.
        inkOf(editor);
        editor.edit(5, new SelectSM(editor));
        // the left side of the bracket, away from the atoms
        press(-0.45, 0.4);
        release();
        assertTrue(mol.getAtom(0).isSelected() && mol.getAtom(1).isSelected());
        assertTrue(editor.hasContractableOrExpandableSgroup(false), "the contracted group expands");
        // The label sits at atom 2's position (5, 0) plus (0.5, -0.5), that is (5.5, -0.5), and
        // the press at (5.7, -0.6) lands on it.
        press(5.7, -0.6);
        assertSame(mol.getSgroup(1), editor.getCurrentDataSgroup(), "the pointed label's data");
        // Dragging by (1, -1) moves only the label; atom 2 must stay at x = 5.
        dragTo(6.2, -1.1);
        dragTo(6.7, -1.6);
        release();
        assertTrue(mol.toFormat("mol").contains("M  SDD   2     3.4821   -0.8036    DA"),
            mol.toFormat("mol"));
        assertEquals(5, mol.getAtom(2).getX(), 1e-9);
    }

    @Test
    void erasingAGroupBracketRemovesTheGroupWithItsAtoms() {
        editor.edit(5, new BondSM(editor, 1));
        drawBond(0, 0, 1.5, 0);
        drawBond(1.5, 0, 3, 0);
        drawBond(5, 0, 6.5, 0);
        Molecule mol = editor.getMol();
        // the first bond's atoms, the second also bonded outside the group
        MolEditor.addAtomTo(mol.getAtom(0), editor.getSelectionMolecule());
        MolEditor.addAtomTo(mol.getAtom(1), editor.getSelectionMolecule());
        assertTrue(editor.edit(11, "3"));
        inkOf(editor);
        // The rubber is pressed on the bracket's left side at (-0.45, 0.4), left of the atom at
        // the origin.
        editor.edit(5, new RubberSM(editor));
        press(-0.45, 0.4);
        release();
        assertEquals(2, mol.getAtomCount());
        assertEquals(0, mol.getSgroupCount());
        assertEquals("CC", mol.toFormat("smiles").trim());
    }

    @Test
    void attachedDataValueIsPainted() {
        editor.edit(5, new BondSM(editor, 1));
        drawBond(0, 0, 1.5, 0);
        // Ink before the data group is added, for comparison.
        int before = inkOf(editor);
        MolEditor.addAtomTo(editor.getMol().getAtom(0), editor.getSelectionMolecule());
        assertTrue(editor.edit(12, "false\u99994.2\u9999false\u99990\u99990\u9999pKa\u9999none"
            + "\u9999\u9999 \u9999false\u9999\u9998"));
        // The attached data value must add more than 20 painted pixels.
        assertTrue(inkOf(editor) > before + 20);
    }

    @Test
    void selectedGraphicsObjectAloneIsFlipped() {
        editor.edit(5, new BondSM(editor, 1));
        drawBond(0, 0, 1.5, 0);
        // The line runs from x = 4 to x = 6; flipping it about its own centre at x = 5 swaps the
        // ends, while atom 0 outside the selection stays at x = 0.
        MPolyline line = new MPolyline(new MPoint(4, 0, 0), new MPoint(6, 1, 0));
        editor.getDocument().addObject(line);
        // The line is put in both the document and the selection document, and selectionChanged
        // then tells the editor.
        editor.getSelectionDocument().addObject(line);
        editor.selectionChanged();
        assertTrue(editor.edit(16));
        assertEquals(6, line.getPointRef(0).getLocation().x, 1e-9);
        assertEquals(4, line.getPointRef(1).getLocation().x, 1e-9);
        assertEquals(0, editor.getMol().getAtom(0).getX(), 1e-9);
    }
}
