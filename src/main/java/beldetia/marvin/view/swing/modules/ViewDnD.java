/*
 * Handles drag and drop for one viewer cell, driven by commands from a DnD object that must first
 * arrive through "init", since every other branch reaches the canvas and panel through it. A
 * recognized gesture wraps the cell's main molecule in a MolSelection, saves the canvas transform
 * and marks this DnD as the active drag source; while dragging over the source, the pointer is
 * replayed as mouse drags on the canvas. A drop records this DnD as the transfer owner and either
 * keeps the dragged molecule, loads one from the transferable, or refuses. At the end of the drag,
 * activeDrag and transferOwner decide whether the saved transform is put back, and both are
 * cleared.
 */
package beldetia.marvin.view.swing.modules;

import beldetia.marvin.common.swing.DnD;
import beldetia.marvin.common.swing.modules.MolSelection;
import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.view.swing.ViewCanvas;
import beldetia.marvin.view.swing.ViewPanel;
import beldetia.struc.CGraph;
import beldetia.struc.CTransform3D;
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
import java.awt.event.MouseEvent;

import javax.swing.JOptionPane;

/**
 * Module for drag &amp; drop in the viewer.
 */
public class ViewDnD implements CallbackIface {
	private DnD dnd;
	/**
	 * Canvas transform taken when a drag starts, put back when the molecule leaves for a copy or a
	 * rejected drop.
	 */
	private CTransform3D savedTransform = null;
	private Molecule molecule = null;
	private DnD activeDrag = null;	// drag source
	private DnD transferOwner = null;	// drop target


	/*************************************************************************
	 * CallbackIface implementation
	 *************************************************************************/

	public Object callback(String what, Object arg) {
		if (what.equals("init")) {
			dnd = (DnD)arg;
		} else if (what.equals("dragGestureRecognized")) {
			DragGestureEvent ev = (DragGestureEvent)arg;
			ViewCanvas canvas = getCanvas();
			// Without a main molecule no drag starts and the previous drag state is left as it
			// was.
			molecule = (Molecule)canvas.getDocument().getMainMoleculeGraph();
			if (molecule == null) {
				return null;
			}

			MolSelection selection = new MolSelection(molecule);
			selection.callback("init", new Object[]{
				molecule, new Integer(dnd.getDebugLevel()), getPanel(), canvas.getPainter()
			});
			int natoms = molecule.getNodeCount();

			transferOwner = null;
			activeDrag = null;
			// A drag needs at least one atom and a non-null answer from the canvas to
			// "canbeDnDdrag".
			if (natoms > 0 && canvas.callback("canbeDnDdrag", null) != null) {
				// start a drag operation
				savedTransform = (CTransform3D)canvas.callback("getSavedTransform", null);
				dnd.debug("GESTURE RECOGNIZED, " + natoms + " atoms selected");
				activeDrag = dnd;
				dnd.getDragSource().startDrag(ev, DragSource.DefaultCopyDrop, selection, dnd);
			}
		} else if (what.equals("dragOver")) {
			DropTargetDragEvent ev = (DropTargetDragEvent)arg;
			ViewCanvas canvas = getCanvas();
			// Mouse drags are replayed only on the source canvas, so the molecule follows the
			// pointer there.
			if (dnd == activeDrag) {
				Point pt = ev.getLocation();
				canvas.mouseDragged(new MouseEvent(
					canvas, MouseEvent.MOUSE_DRAGGED, 0, 0, pt.x, pt.y, 0, false
				));
				canvas.repaint();
			}
			ev.acceptDrag(DnDConstants.ACTION_MOVE|DnDConstants.ACTION_COPY);
		} else if (what.equals("dragDropEnd")) {
			DragSourceDropEvent ev = (DragSourceDropEvent)arg;
			ViewCanvas canvas = getCanvas();

			getDropIndex();
			if (ev.getDropSuccess()) {
				// Dropping onto the same DnD keeps the molecule where it was left; a move also
				// keeps it; a copy to another target restores the saved view.
				if (transferOwner == dnd) {
					dnd.debug("SUCCESS (local transfer)");
				} else if (ev.getDropAction() == DnDConstants.ACTION_MOVE) {
					dnd.debug("SUCCESS (move)");
				} else {
					canvas.callback("setTransform", savedTransform);
				}
			} else {
				dnd.debug("REJECTED " + transferOwner + " " + dnd);
				// A rejected drop restores the view only when some target had taken ownership.
				if (transferOwner != null) {
					canvas.callback("setTransform", savedTransform);
				}
			}
			transferOwner = null;
			activeDrag = null;
		} else if (what.equals("drop")) {
			DropTargetDropEvent ev = (DropTargetDropEvent)arg;
			Component canvas = getCanvas();
			ViewPanel vpanel = getPanel();

			int dropIndex = getDropIndex();
			transferOwner = dnd;
			DropTargetContext context = ev.getDropTargetContext();
			Transferable t = ev.getTransferable();
			ev.acceptDrop(ev.getSourceActions());

			CGraph g = null;
			// For a drop from elsewhere, the target cell's existing molecule is looked up; an
			// empty one counts as none.
			if (dnd != activeDrag) {
				g = vpanel.getDocument(dropIndex).getPrimaryMolecule();
			}
			if (g != null) {
				if (g.isEmpty()) {
					g = null;
				} else {
					// A non-empty target molecule is kept unless importing is enabled and the user
					// answers Yes; keeping it ends with dropComplete(false).
					int option = JOptionPane.CLOSED_OPTION;	// default = keep the existing molecule

					if (vpanel.isImportEnabled()) {
						option = JOptionPane.showConfirmDialog(
							vpanel,
							"Replace molecule?",
							"Replace?",
							JOptionPane.YES_NO_OPTION,
							JOptionPane.WARNING_MESSAGE
						);
					}
					if (option == JOptionPane.YES_OPTION) {
						// replace the existing molecule
						g = null;
					}
				}
			}
			if (g == null) {
				Molecule m = null;
				// A drop onto its own source reuses the dragged molecule and reloads nothing, only
				// repainting.
				if (dnd == activeDrag) {
					// dropped onto the source context => use the dragged molecule
					m = molecule;
				} else {
					// dropped from another context => read the molecule from the transferable
					m = MolSelection.moleculeFromTransferable(
						t, dnd.getDebugLevel(), vpanel
					);
				}

				if (m != null) {
					// Insert new molecule
					ev.getLocation();
					if (dnd != activeDrag) {
						// A foreign molecule is valence-checked, loaded into the drop cell, and
						// the panel's file is reset to null.
						m.valenceCheck();
						vpanel.molLoaded(new Molecule[]{ m }, dropIndex);
						vpanel.setFile(null);
					}

					canvas.repaint();
					context.dropComplete(true);
					return null;
				} else {
					JOptionPane.showMessageDialog(
						vpanel, "Cannot import molecule from this object.",
						"Cannot drop", JOptionPane.ERROR_MESSAGE
					);
				}
			}
			context.dropComplete(false);
		}
		return null;
	}


	private ViewCanvas getCanvas() {
		return (ViewCanvas)dnd.getComponent();
	}

	private ViewPanel getPanel() {
		return (ViewPanel)dnd.getPanel();
	}

	/**
	 * Index of the cell this canvas shows, asked from the canvas with "getIndex".
	 */
	private int getDropIndex() {
		return ((Integer)getCanvas().callback("getIndex", null)).intValue();
	}
}
