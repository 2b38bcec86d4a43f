/*
 * Runs drag and drop for the sketch canvas through one callback that switches on a command string:
 * "init" stores the DnD module, which every other command needs, so it must come first. A
 * recognized gesture wraps the editor's current selection in a MolSelection and starts a move
 * drag. "dragOver" and "drop" handle the target side, and "dragDropEnd" finishes the source side
 * by editing the source molecule according to where and how the drop ended. The dragSource and
 * dropTarget fields link the two sides, so a drop back into the same sketch is treated as a local
 * transfer rather than an import.
 */
package beldetia.marvin.sketch.swing.modules;

import beldetia.marvin.common.swing.DnD;
import beldetia.marvin.common.swing.modules.MolSelection;
import beldetia.marvin.sketch.MolEditor;
import beldetia.marvin.sketch.swing.SketchCanvas;
import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.util.CallbackIface;
import beldetia.struc.Molecule;

import java.awt.Component;
import java.awt.Point;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragSource;
import java.awt.dnd.DragSourceDropEvent;
import java.awt.dnd.DropTargetContext;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;

import javax.swing.JOptionPane;

/*
 *
 *  callback functions and their parameters used by this class:
 *  callback("init", DnD);
 *  callback("dragGestureRecognized", DragGestureEvent);
 *  callback("dragOver", DropTargetDragEvent);
 *  callback("dragDropEnd", DragSourceDropEvent);
 *  callback("drop", DropTargetDropEvent);
 */

public class SketchDnD implements CallbackIface {

    /**
     * Set only by "init"; getCanvas and getPanel cast its component and panel on each call.
     */
    private DnD dnd;
    private DnD dragSource=null;   // holds the source of the active dragging
    private DnD dropTarget=null;   // holds the target of the active dropping
    private Molecule dragMolecule=null; // holds the selected portion of the molecule that is currently dragged


    public Object callback(String cmd, Object param) {
        if (cmd.equals("init"))
            dnd = (DnD)param;
        else if (cmd.equals("dragGestureRecognized")) {
            //---------------------     generate selected molecule
            DragGestureEvent ev = (DragGestureEvent)param;
            SketchCanvas canvas = getCanvas();
            SketchPanel panel = getPanel();
            dnd.getDragSource();

            MolEditor editor=canvas.getEditor();
            dragMolecule = editor.getMolSelection();
            MolSelection molsel = new MolSelection(dragMolecule);
            // Gives the selection its molecule, the debug level, the panel and the painter, so it
            // can act as the transferable that startDrag receives below.
            molsel.callback("init", new Object[] {dragMolecule, new Integer(dnd.getDebugLevel()), panel, canvas.getPainter()});

            int atomcnt = dragMolecule.getNodeCount();

            // Both links are cleared before each gesture, so values left over from an earlier drag
            // cannot make a new drop look local.
            dropTarget = null;
            dragSource = null;
            // A drag starts only when the selection has at least one atom and the canvas answers
            // "canbeDnDdrag" with a non-null value; otherwise the gesture is ignored.
            if (atomcnt > 0) {
                if (canvas.callback("canbeDnDdrag", null)!=null) {
                    dnd.debug("GESTURE RECOGNIZED, "+atomcnt+" atoms selected");
                    // Set before startDrag so that dragOver and drop on this same module find dnd
                    // == dragSource and treat the drag as internal.
                    this.dragSource = dnd;
                    dnd.getDragSource().startDrag(ev, DragSource.DefaultMoveDrop, molsel, dnd);
                    Point p=ev.getDragOrigin();
                    canvas.setScreenPointerPos(p.x, p.y);
                    editor.command(4, 0);
                }
            }

        } else if (cmd.equals("dragOver")) {
            //---------------------     dragOver
            DropTargetDragEvent ev = (DropTargetDragEvent)param;
            SketchCanvas canvas = getCanvas();
            // The pointer and editor are updated only when this module started the drag, so the
            // dragged selection follows the mouse inside its own canvas.
            if (dnd==dragSource) {
                  Point p=ev.getLocation();
                  canvas.setScreenPointerPos(p.x, p.y);
                  MolEditor editor=canvas.getEditor();
                  editor.command(2, 0);
                  canvas.repaint();
            }
            // Every drag is accepted for copy or move, whether it comes from this sketch or from
            // elsewhere.
            ev.acceptDrag(DnDConstants.ACTION_COPY_OR_MOVE);
            Point p=ev.getLocation();
            canvas.doDragging(p.x, p.y);
            dnd.debug("[Target] dragOver "+p);
        } else if (cmd.equals("dragDropEnd")) {
            //---------------------     end of drag & drop
            DragSourceDropEvent ev = (DragSourceDropEvent)param;
            SketchCanvas canvas = getCanvas();
            SketchPanel panel = getPanel();
            MolEditor editor = canvas.getEditor();

            // There are three success cases, checked in this order: the drop landed in this sketch
            // (dropTarget was set by "drop"), an external move, or an external copy. A rejected
            // drop takes the last branch.
            if (ev.getDropSuccess()) {
                if (dropTarget == dnd) {  // transfer inside Sketch
                    dnd.debug("SUCCESS (local transfer)");
                    editor.edit(10, true);
                } else if (ev.getDropAction()==DnDConstants.ACTION_MOVE) {  // delete selection
                    dnd.debug("SUCCESS (deleting original selection)");
                    editor.edit(18);
                } else {
                    dnd.debug("SUCCESS (copy)");
                    editor.edit(10, false);
                }
                // Runs after each of the three success branches.
                editor.edit(11);
            } else {
                dnd.debug("REJECTED");
                editor.edit(10, false);
            }
            panel.updateControls();
            panel.setScrollbars();
            canvas.repaint();
            // Cleared so the next gesture starts with no source or target recorded.
            dropTarget = null;
            dragSource = null;
        } else if (cmd.equals("drop")) {
            //---------------------     drop
            DropTargetDropEvent ev = (DropTargetDropEvent)param;
            SketchCanvas canvas = getCanvas();
            SketchPanel panel = getPanel();
            int debugLevel = dnd.getDebugLevel();

            // Records that this module received the drop; the source side's "dragDropEnd" compares
            // this field with its own dnd to detect a local transfer.
            dropTarget = dnd;

            DropTargetContext dtc = ev.getDropTargetContext();
            // The drop is accepted with whatever actions the source offers before the transferable
            // is read.
            ev.acceptDrop(ev.getSourceActions());
            Transferable t = ev.getTransferable();

            // receive new molecule
            Molecule mol = (dnd == dragSource ? dragMolecule : MolSelection.moleculeFromTransferable(t, debugLevel, panel));
            if (mol!=null) {  // dropping is accepted
                MolEditor editor = canvas.getEditor();
                Point p = ev.getLocation();
                if (dnd == dragSource) {  // local success
                    canvas.setScreenPointerPos(p.x, p.y);
                } else {
                    mol.valenceCheck();
                    canvas.setScreenPointerPos(p.x, p.y);
                    // The second argument is 0 when the panel's molecule is empty and a different
                    // mode value when it already has content.
                    panel.molLoaded(new Molecule[] {mol},
                                    (panel.getMol().isEmpty() ? 0 : 131073));
                }
                editor.command(4, 0);
                editor.command(3, 0);
                panel.updateControls();
                panel.repaint();
                dtc.dropComplete(true);
            } else { // dropping is rejected
                // The error dialog is parented on the DnD module's callback object, cast to a
                // Component.
                JOptionPane.showMessageDialog((Component)dnd.getCallback(), "Cannot import molecule from this object.", "Cannot drop", JOptionPane.ERROR_MESSAGE);
                dtc.dropComplete(false);
            }
        }
        return null;
    }

    /**
     * Throws ClassCastException if the DnD component is not a SketchCanvas.
     */
    private SketchCanvas getCanvas() {
        return (SketchCanvas)dnd.getComponent();
    }

    private SketchPanel getPanel() {
        return (SketchPanel)dnd.getPanel();
    }

}
