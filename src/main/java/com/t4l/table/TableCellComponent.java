package com.t4l.table;

import java.util.Vector;

import javax.swing.event.CellEditorListener;
import javax.swing.event.ChangeEvent;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;

/**
 * <p>
 * Implements cell renderers and editors for tables.
 * 
 */
public abstract class TableCellComponent implements TableCellRenderer,
		TableCellEditor {
	/**
	 * <p>
	 * The listeners which are listening for this component.
	 */
	Vector listeners;

	/**
	 * <p>
	 * Adds a cell editor listener to this cell.
	 * 
	 * @param l
	 *            the listener to add
	 */
	public void addCellEditorListener(final CellEditorListener l) {
		// The list is created on first use, so a cell that no listener registers with never
		// allocates it.
		if (listeners == null) {
			listeners = new Vector();
		}
		listeners.add(l);
	}

	/**
	 * <p>
	 * Removes a cell editor listener from the list of listeners which will be
	 * notified when editing has stopped or been cancelled.
	 * 
	 * @param l
	 *            the listener to remove
	 */
	public void removeCellEditorListener(final CellEditorListener l) {
		if (listeners == null) {
			return;
		}
		listeners.remove(l);
	}

	/**
	 * <p>
	 * Fire all listeners which are listening to this cell editor.
	 * 
	 * @param canceled
	 *            determines whether to call editingCanceled or editingStopped on
	 *            the listener
	 * @param source
	 *            the source of the change to report
	 */
	protected void fireCellEditorListeners(final boolean canceled,
			final Object source) {
		if (listeners == null) {
			return;
		}
		// A new ChangeEvent is made for each listener. The list is indexed live, so a listener
		// removed during dispatch can cause the next one to be skipped.
		for (int index = 0; index < listeners.size(); index++) {
			if (canceled) {
				((CellEditorListener) listeners.get(index))
						.editingCanceled(new ChangeEvent(source));
			} else {
				((CellEditorListener) listeners.get(index))
						.editingStopped(new ChangeEvent(source));
			}
		}
	}
}
