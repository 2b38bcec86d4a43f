/*
 * Edits a table cell as multi-line text: the table receives this text area wrapped in a new
 * JScrollPane, and the edited value is simply its text. Listeners registered through
 * add/removeCellEditorListener are told when editing stops or is cancelled, all with the same
 * ChangeEvent instance.
 */
package beldetia.marvin.view.swing.modules;

import java.awt.Component;
import java.util.EventObject;

import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.event.CellEditorListener;
import javax.swing.event.ChangeEvent;
import javax.swing.event.EventListenerList;
import javax.swing.table.TableCellEditor;

public class TextCellEditor extends JTextArea implements TableCellEditor {
	private EventListenerList listenerList = new EventListenerList();
	private ChangeEvent changeEvent = new ChangeEvent(this);


	public TextCellEditor() {
		super();
		setEditable(true);
	}


	public void addCellEditorListener(CellEditorListener cel) {
		listenerList.add(CellEditorListener.class, cel);
	}

	public void removeCellEditorListener(CellEditorListener cel) {
		listenerList.remove(CellEditorListener.class, cel);
	}

	protected void fireEditingStopped() {
		// Guaranteed to return a non-null array
		Object[] listeners = listenerList.getListenerList();
		// Notify the listeners that are interested in this event
		for (int i = 0; i < listeners.length; i++) {
			// EventListenerList stores class and listener in alternating slots, so the listener
			// for a matching class entry sits at i+1.
			if (listeners[i] == CellEditorListener.class) {
			 	((CellEditorListener)listeners[i+1]).editingStopped(changeEvent);
			}
		}
	}

	protected void fireEditingCanceled() {
		// Guaranteed to return a non-null array
		Object[] listeners = listenerList.getListenerList();
		// Notify the listeners that are interested in this event
		for (int i = 0; i < listeners.length; i++) {
			if (listeners[i] == CellEditorListener.class) {
			 	((CellEditorListener)listeners[i+1]).editingCanceled(changeEvent);
			}
		}
	}

	public void cancelCellEditing() {
		fireEditingCanceled();
	}

	/**
	 * Any text is accepted: listeners are notified and editing always stops.
	 */
	public boolean stopCellEditing() {
		fireEditingStopped();
		return true;
	}

	public boolean isCellEditable(EventObject anEvent) {
		return true;
	}

	public boolean shouldSelectCell(EventObject anEvent) {
		return true;
	}

	public Object getCellEditorValue() {
		return this.getText();
	}

	public Component getTableCellEditorComponent(
		JTable table, Object value, boolean isSelected, int row, int column)
	{
		// A null value starts the editor empty instead of showing "null".
		this.setText(value != null ? value.toString() : "");
		return new JScrollPane(this);
	}
}
