/*
 * Lets a table cell be edited through a view canvas that serves as the table's cell editor. When
 * editing starts, the table position is mapped to a view cell, and that cell's center, painter and
 * document are loaded into this canvas. When editing stops, the listeners are notified and the
 * canvas's center is written back to the view handler for that cell.
 */
package beldetia.marvin.view.swing.modules;

import beldetia.marvin.util.MolPainter;
import beldetia.marvin.view.swing.ViewCanvas;
import beldetia.marvin.view.swing.ViewHandler;
import beldetia.marvin.view.swing.ViewPanel;
import beldetia.struc.MDocument;

import java.awt.Component;
import java.util.EventObject;

import javax.swing.JTable;
import javax.swing.event.CellEditorListener;
import javax.swing.event.ChangeEvent;
import javax.swing.event.EventListenerList;
import javax.swing.table.TableCellEditor;

/**
 * Edits the molecule cells of a table.
 */
public class MoleculeCellEditor
            extends ViewCanvas implements TableCellEditor {
    /**
     * Registered editor listeners, held in Swing's layout of class and listener pairs.
     */
    private EventListenerList listenerList = new EventListenerList();
    private ChangeEvent changeEvent = new ChangeEvent(this);

    public MoleculeCellEditor(ViewPanel pan) {
				super(pan);
		}

    public void addCellEditorListener(CellEditorListener l) {
        listenerList.add(CellEditorListener.class, l);
    }

    public void removeCellEditorListener(CellEditorListener l) {
        listenerList.remove(CellEditorListener.class, l);
    }

    protected void fireEditingStopped() {
	Object[] listeners = listenerList.getListenerList();
	// The list alternates class and listener, so a match at i has its listener at i+1.
	for (int i = 0; i < listeners.length; i++) {
	    if (listeners[i] == CellEditorListener.class) {
		((CellEditorListener)
		      listeners[i+1]).editingStopped(changeEvent);
	    }
	}
    }

    protected void fireEditingCanceled() {
	Object[] listeners = listenerList.getListenerList();
	for (int i = 0; i < listeners.length; i++) {
	    if (listeners[i] == CellEditorListener.class) {
		((CellEditorListener)
		      listeners[i+1]).editingCanceled(changeEvent);
	    }
	}
    }

	public void cancelCellEditing() {
		fireEditingCanceled();
	}

	public boolean stopCellEditing() {
		fireEditingStopped();
		// The edited center is stored back for this canvas's cell, and MoleculeCellRenderer reads
		// centers from the view handler.
		panel.getViewHandler().
			setCenter(this.getCellIndex(), this.getCenter());
		return true;
	}

	public boolean isCellEditable(EventObject anEvent) {
		return true;
	}

	public boolean shouldSelectCell(EventObject anEvent) {
		return true;
	}

	/**
	 * Returns the document shown at the moment, as set in getTableCellEditorComponent.
	 */
	public Object getCellEditorValue() {
		return getDocument();
	}

	public Component getTableCellEditorComponent(
			JTable table,
			Object value,
			boolean isSelected,
			int row,
			int column) {

		initCellRendering();
		// Cells are numbered row by row, so row 2, column 1 of a 3-column table gives 7; the view
		// handler then maps that number to a cell index.
		int molIndex = row*table.getModel().getColumnCount()+column;
		ViewHandler vh = panel.getViewHandler();
		int index = vh.getIndex(molIndex);
		setCenter(vh.getCenter(index));
		MolPainter painter = vh.getPainter(index);
		panel.setSelectedCellIndex(index);

		// turn this off always!
		panel.setWinmode(0, index);

		// Editing is disabled when the cell already has a frame of its own.
		setEnabled(vh.getFrame(index) == null);

		// render the molecule; use value
                if (value == null) {
                    // A null value clears the canvas; a value that is neither null nor an
                    // MDocument leaves the previous document in place.
                    setDocument(null, painter, index);
                } else if (value instanceof MDocument) {
                    setDocument((MDocument)value, painter, index);
                }

		return this;
    }
}
