package com.t4l.table;

import com.t4l.swing.ColorWell;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.util.EventObject;

import javax.swing.JTable;

/**
 * <p>
 * A color selector, for use as a table cell editor.
 * 
 */
public class TableCellColorWell extends TableCellComponent {
	/**
	 * <p>
	 * The color well to show when editing a table cell.
	 */
	ColorWell colorWell = new ColorWell(Color.black);

	/**
	 * <p>
	 * The color well for the display of non-editable values.
	 */
	ColorWell renderColorWell = new ColorWell(Color.black);

	/**
	 * <p>
	 * Used to find the row and column of the table cell currently being edited.
	 */
	JTable table;

	/**
	 * <p>
	 * The index of the row corresponding to the currently being edited table
	 * location.
	 */
	int currentEditingRow = -1;

	/**
	 * <p>
	 * The index of the column corresponding to the currently being edited table
	 * location.
	 */
	int currentEditingColumn = -1;

	/**
	 * <p>
	 * This variable is used to flag the fact that the value of the selected
	 * colorWell is being adjusted programatically, and so events in the
	 * colorWell should not affect the underlying table value.
	 */
	boolean adjustingValue = false;

	/**
	 * <p>
	 * Programatically update the editable color well's color to the provided
	 * color.
	 * 
	 * @param c
	 *            the color to show in the editing color well
	 */
	public void setEditingColor(final Color c) {
		adjustingValue = true;
		colorWell.setColor(c);
		adjustingValue = false;
	}

	/**
	 * <p>
	 * Construct a table cell color well.
	 * 
	 * @param table
	 *            the table to display the color wells.
	 */
	public TableCellColorWell(final JTable table) {
		this.table = table;
		colorWell.addActionListener(new ActionListener() {
			public void actionPerformed(final ActionEvent e) {
				// Programmatic changes made while adjustingValue is true are ignored.
				if (adjustingValue) {
					return;
				}
				final JTable table = TableCellColorWell.this.table;
				// The row and column stay at -1 until an editor component has been requested, so
				// nothing is written before then.
				if (currentEditingRow >= 0 && currentEditingColumn >= 0
						&& !table.getValueAt(currentEditingRow,
								currentEditingColumn).equals(
								colorWell.getColor())) {
					table.setValueAt(colorWell.getColor(), currentEditingRow,
							currentEditingColumn);
					table.repaint();
				}
			}
		});
		final int i = table.getRowHeight();
		// Grows the table's row height so the well fits; the table never gets shorter.
		if (i < colorWell.getPreferredSize().height) {
			table.setRowHeight(colorWell.getPreferredSize().height);
		}
	}

	/**
	 * <p>
	 * UI-related method. Gets the preferred width which this cell would like
	 * for its column's width.
	 * 
	 * @return the preferred width for this column
	 */
	public int getPreferredWidth() {
		return colorWell.getPreferredSize().width;
	}

	public Object getCellEditorValue() {
		return colorWell.getColor();
	}

	public boolean isCellEditable(final EventObject obj) {
		// Editing starts only from a mouse or key event; other triggers, such as a programmatic
		// edit, are refused.
		if (!(obj instanceof MouseEvent) && !(obj instanceof KeyEvent)) {
			return false;
		}
		return true;
	}

	public boolean shouldSelectCell(final EventObject obj) {
		if (!(obj instanceof MouseEvent) && !(obj instanceof KeyEvent)) {
			return false;
		}
		return true;
	}

	public void cancelCellEditing() {
		colorWell.deactivate();
		fireCellEditorListeners(true, table);
	}

	public boolean stopCellEditing() {
		colorWell.deactivate();
		fireCellEditorListeners(false, table);
		return true;
	}

	public Component getTableCellEditorComponent(final JTable table,
			final Object value, final boolean isSelected, final int row,
			final int column) {
		adjustingValue = true;
		colorWell.setEnabled(table.isEnabled());
		// The value must be a Color; other types throw ClassCastException.
		colorWell.setColor((Color) value);
		adjustingValue = false;
		currentEditingRow = row;
		currentEditingColumn = column;
		return colorWell;
	}

	public Component getTableCellRendererComponent(final JTable table,
			final Object value, final boolean isSelected, final boolean hasFocus,
			final int row, final int column) {
		adjustingValue = true;
		renderColorWell.setEnabled(table.isEnabled());
		renderColorWell.setColor((Color) value);
		adjustingValue = false;
		return renderColorWell;
	}
}
