package beldetia.marvin.sketch;

import beldetia.marvin.util.MolPainter;
import beldetia.struc.DPoint3;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;

import java.awt.Graphics;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 *  Defines how the displayed molecule looks like, and
 *  how a list of "pointed objects" for hit test is generated.
 */

public abstract class SketchMode implements Cloneable, Serializable {

	private final static long serialVersionUID = 511717688630484043L;
	/**
	 * Transient, because writeObject writes it explicitly. The copy constructor shares it rather
	 * than copying it.
	 */
	private transient MolEditor editor = null;
    
    protected SketchMode() {
    }

    protected SketchMode(MolEditor editor) {
        setEditor(editor);    
    }

    protected SketchMode(SketchMode sketchMode) {
        this.editor = sketchMode.editor;
    }
    
    public void setEditor(MolEditor editor) {
        this.editor = editor;
    }
    
    protected MolEditor getEditor() {
        return editor;
    }

    /**
     *  Allows to compare two <code>SketchMode</code>s of same kind.
     *  <code>SketchMode</code> of different kind returns false immediately
     */
    public abstract boolean sameTarget(SketchMode sm);

    public abstract Object clone();

    /**
     *  Molecule to be displayed.
     */
    public Molecule toMolecule() {
        // By default there is no molecule of its own to display.
        return null;
    }

    /**
     *  Sets whole molecule. Not supported by default.
     */
    public void setMolecule(Molecule mol) {
        // The default always throws; modes that support this must override it.
        throw new RuntimeException("setting the molecule is not supported for "+getClass());
    }

    /**
     *  Scans which atoms to display on screen. By default returns
     *  all atoms of the given MoleculeGraph.
     */
    public MolAtom[] getAtoms(MoleculeGraph mol) {
        return mol.getAtomArray();
    }

    public boolean isGroupMode() {
        return false;
    }

    public boolean isBondSelectable() {
        return false;
    }

    /**
     * If true, atoms can be dragged with mouse.
     */
    public boolean isDraggable() {
        return false;
    }

    /**
     *  Returns the bonds to allow drawing something different than the
     *  default bond between the atoms.
     */
    public MolBond[] getBonds(MoleculeGraph mol) {
        return mol.getBondArray();
    }

    public boolean isLocked() {
        return false;
    }

    public double getScale() {
        return 1.0;
    }

    public MolAtom[][] getAtomGroups(MoleculeGraph mol) {
        // The default returns an empty array, never null.
        return new MolAtom[0][0];
    }

    public boolean isRotatable() {
        return false;
    }

    public boolean isVisible() {
        return true;
    }

    public boolean isSelecting() {
        return false;
    }

    /**
     *  Special for selection mode: the actual transient selection helper.
     */
    public SelectUtil getSelection() {
        // Null unless a subclass supplies a selection helper.
        return null;
    }

    public void onPoint(DPoint3 jp) {
    }

    /**
     * Handles a mouse press (gesture codes 5 and 6 of MolEditor.command); doubleClick is true
     * for a click count above 1.
     */
    public abstract int mousePressed(boolean doubleClick, int modifiers);

    /**
     *  Handles a mouse release (gesture code 7); history is recorded if historize is true.
     */
    public abstract int mouseReleased(int modifiers, boolean historize);

    /**
     * Handles a mouse move (gesture code 1). If true, the canvas repaints.
     */
    public abstract boolean mouseMoved(int modifiers);

    /**
     * Handles a mouse drag (gesture code 2). If true, the canvas repaints.
     */
    public abstract boolean mouseDragged(int modifiers);

    public int modifiersChanged(int oldModifiers) {
        return 0;
    }

    public void reset() {
    }

    /**
     *  Draws the given join.
     */
    public void drawJoin(MolJoin join, MolPainter painter, MoleculeGraph mol, MoleculeGraph document, double d, Graphics g) {
        join.paint(painter, mol, document, d, g);
    }

    /**
     *  Returns true for sketchModes which can snap to some PointedObject not
     *  under the mouse cursor, during mouse gestures.
     */
    public boolean isSnapping() {
        return false;
    }

    public void paint(Graphics g) {
    }

    public void cancel() {
    }

    /**
     *  If true, the preview on screen is drawn in paintOverlay.
     */
    public boolean isPreviewing() {
        return false;
    }

    public void paintOverlay(Graphics g) {
    }

    /**
     * Layout is version byte 0 followed by the editor. readObject rejects versions above 0.
     */
    private void writeObject(ObjectOutputStream s) throws IOException {
        s.writeByte(0);
        s.writeObject(editor);
    }

    private void readObject(ObjectInputStream s) throws ClassNotFoundException, IOException {
        byte version = s.readByte();

        if (version > 0) {
            throw new IOException("Cannot deserialize sketcher object with future version ("+version+")");
        }

        editor = (MolEditor)s.readObject();
    }
}
