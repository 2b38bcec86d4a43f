/*
 * Sketch mode that delegates rubber band and lasso selection to a SelectUtil bound to the editor.
 * A press is dispatched by name through the editor with the SelectUtil, moves and drags update the
 * selection while a lasso or rubber band is active, and a release either applies it, records an
 * edit and historizes, or restarts it. Serialization writes a version byte followed by the
 * SelectUtil.
 */
package beldetia.marvin.sketch;

import java.awt.Graphics;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Sketch mode with rubber band selection.
 */

public class RubberSM extends SketchMode
{
    private static final long serialVersionUID = -7010050364100540729L;

    /**
     * Null after the no-argument constructor or setEditor(null); the mouse, paint, reset and
     * cancel methods use it directly, so an editor must be set first.
     */
    private SelectUtil selectUtil;

    public RubberSM()
    {
    }

    public RubberSM(MolEditor editor)
    {
        super(editor);
        selectUtil = new SelectUtil(editor);
    }

    /** 
     * Creates a new RubberSM that operates on
     * the cloned of the specified RubberSM's selectUtil.
     */
    public RubberSM(RubberSM other) {
        super(other);
        // Requires the other mode to have a non-null selectUtil, otherwise the clone call throws.
        this.selectUtil = (SelectUtil)other.selectUtil.clone();
    }

    /**
     * Sets the specified editor as the editor of this sketch mode
     * and creates a new selection util for the editor.
     *
     * @param editor the editor to set.
     */
    public void setEditor(MolEditor editor) {
        super.setEditor(editor);
        // A new SelectUtil replaces the old one, so any selection in progress for the previous
        // editor is dropped.
        selectUtil = editor!=null?new SelectUtil(editor):null;
    }

    public boolean isSelecting()
    {
        return true;
    }

    public boolean sameTarget(SketchMode mode) {
        return mode != null && mode instanceof RubberSM;
    }

    public Object clone() {
        return new RubberSM(this);
    }

    public boolean isGroupMode()
    {
        return true;
    }

    public boolean isBondSelectable()
    {
        return true;
    }

    public boolean isDraggable()
    {
        return true;
    }

    public boolean isRotatable()
    {
        return true;
    }

    public int mousePressed(boolean doubleClick, int modifiers)
    {
        MolEditor mol = getEditor();
        // The press result is whatever the named editor call returns; the SelectUtil, the
        // double-click flag and the modifiers are passed as boxed arguments.
        return mol.callInteger("RubberUtil.buttonDown",
            new Object[]{selectUtil, new Boolean(doubleClick), new Integer(modifiers)});
    }

    public int mouseReleased(int modifiers, boolean historize)
    {
        MolEditor mol = getEditor();
        // Since && binds tighter than ||, this is lasso present, or rubber band present and the
        // mouse dragged; a lasso applies even without a drag.
        if (selectUtil.lassoPolygon != null || selectUtil.rubberBand != null && mol.isDragged())
        {
            selectUtil.applySelection();
            mol.edit0(18);
            mol.historize();
        } else
        if (!mol.isDragged()  && selectUtil.rubberBand != null)
            selectUtil.startSelection(0);
        // Cleared on every release, so the next press starts with no drag recorded.
        mol.setDragged(false);
        return 0;
    }

    public boolean mouseMoved(int modifiers)
    {
        MolEditor mol = getEditor();
        boolean modifyhit = false;
        if (selectUtil.lassoPolygon != null)
        {
            // An existing editor selection triggers edit0(14) and counts as a change before the
            // lasso updates.
            if (!mol.getSelectionMolecule().isEmpty())
            {
                mol.edit0(14);
                modifyhit = true;
            }
            modifyhit |= selectUtil.updateSelection();
        }
        return modifyhit;
    }

    public boolean mouseDragged(int modifiers)
    {
        MolEditor mol = getEditor();
        boolean modifyhit = false;
        // Only updates when no fragment is held, so dragging a fragment does not also grow a
        // rubber band.
        if (mol.getCurfrag().isEmpty() && selectUtil.rubberBand != null)
        {
            if (!mol.getSelectionMolecule().isEmpty())
            {
                mol.edit0(14);
                modifyhit = true;
            }
            modifyhit |= selectUtil.updateSelection();
        }
        return modifyhit;
    }

    /**
     * Resets the selection specified by the selection util.
     */
    public void reset() {
        selectUtil.clearSelection();
    }

    public void paint(Graphics g)
    {
        selectUtil.paintSelection(g);
    }

    public void cancel() {
        selectUtil.syncObjectSelection();
    }
    
    /**
     * Returns the selection specified by the selection util of the sketch mode.
     *
     * @return the selection util.
     */
    public SelectUtil getSelection() {
        return selectUtil;
    }

    //-------------------------------------------------------------------------
    // Serialization
    
    private void writeObject(ObjectOutputStream out) throws IOException
    {
        // Version
        out.writeByte(0);
        
        out.writeObject(selectUtil);
    }
    
    private void readObject(ObjectInputStream in)
    throws ClassNotFoundException,IOException
    {
        byte version = in.readByte();
        // Only version 0 is written; any higher byte means a format this code cannot read.
        if (version > 0)
            throw new IOException("Cannot deserialize sketcher object with future version ("+version+")");
        selectUtil = (SelectUtil)in.readObject();
    }
}
