/*
 * Paints the molecule cells of a table by reusing view canvases as rendering components. A cell
 * given a dedicated canvas through updateCanvas is drawn with it, and all other cells share one
 * default canvas. For each cell, the table position is mapped to a view cell, and that cell's
 * center, painter and document are set before the canvas is returned.
 */
package beldetia.marvin.view.swing.modules;

import beldetia.marvin.util.MolPainter;
import beldetia.marvin.view.swing.ViewCanvas;
import beldetia.marvin.view.swing.ViewHandler;
import beldetia.marvin.view.swing.ViewPanel;
import beldetia.struc.MDocument;

import java.awt.Component;

import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;

/**
 * Renders the molecule cells of a table.
 */
public class MoleculeCellRenderer implements TableCellRenderer {
    private ViewPanel viewPanel;
	private ViewCanvas defaultCanvas;
    /**
     * Dedicated canvases, at most one per cell index, kept in the order they were added.
     */
    private ViewCanvas[] canvases;

	public MoleculeCellRenderer(ViewPanel pan) {
		this.defaultCanvas = new ViewCanvas(pan);
		this.viewPanel = pan;
        this.canvases = new ViewCanvas[0];
    }

	/**
	 * A true flag adds a canvas for the cell if none exists yet, and a false flag removes an
	 * existing one; in the other cases nothing changes.
	 */
	public void updateCanvas(int cellIndex, boolean flag) {
		int len = canvases.length;
		int index = 0;
		boolean found = false;
		// index is incremented after the match as well, so it ends one past the slot that was
		// found.
		for (;index < len && !found; ++ index) {
			found = canvases[index].getCellIndex() == cellIndex;
		}
		if (found) {
			if (flag) {
                return;
			}
            // Example: removing cell 8 from cells 5, 8, 9 ends the loop at index 2; the copies
            // keep cell 5 and move cell 9 into slot 1, leaving 5, 9.
            ViewCanvas[] newCanvases = new ViewCanvas[len-1];
            System.arraycopy(canvases, 0, newCanvases, 0, index-1);
            System.arraycopy(canvases, index, newCanvases, index-1, len-index);
            canvases = newCanvases;
        } else if (flag) {
            ViewCanvas[] newCanvases = new ViewCanvas[len+1];
            System.arraycopy(canvases, 0, newCanvases, 0, len);
            newCanvases[len] = new ViewCanvas(viewPanel);
            // The new canvas gets its own painter, built from viewPanel.painterCommon, and starts
            // with no document.
            MolPainter mp = new MolPainter(viewPanel.painterCommon);
            newCanvases[len].setDocument(null, mp, cellIndex);
            canvases = newCanvases;
        }
    }

    public ViewCanvas findCanvas(int cellIndex) {
        for (int i = 0; i < canvases.length; ++i) {
            ViewCanvas canvas = canvases[i];
            if (canvas.getCellIndex() == cellIndex) {
                return canvas;
            }
         }
         return null;
    }

    public Component getTableCellRendererComponent(
			JTable table,
			Object obj,
			boolean isSelected,
			boolean hasFocus,
            int row,
			int column) {
		
		// Cells are numbered row by row and mapped to a view cell index, as in MoleculeCellEditor.
		int molIndex = row*table.getModel().getColumnCount()+column;
		ViewHandler vh = viewPanel.getViewHandler();
		int index = vh.getIndex(molIndex);

        ViewCanvas vc = findCanvas(index);
        if (vc == null) {
            vc = defaultCanvas;
        }

        vc.initCellRendering();
		vc.setCenter(vh.getCenter(index));
		MolPainter painter = vh.getPainter(index);

		// render the molecule; use obj
		if (obj == null) {
			vc.setDocument(null, painter, index);
		} else if (obj instanceof MDocument) {
			vc.setDocument((MDocument)obj, painter, index);
        }

        // The canvas's window action is enabled only when the panel allows detaching.
        vc.getWindowAction().setEnabled(viewPanel.isDetachable());

        return vc;
    }

}
