package com.t4l.table;

import com.t4l.swing.BetterSlider;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.MouseEvent;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.EventObject;

import javax.swing.JSlider;
import javax.swing.JTable;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.MouseInputAdapter;
import javax.swing.event.TableColumnModelEvent;
import javax.swing.event.TableColumnModelListener;
import javax.swing.plaf.basic.BasicSliderUI;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

/**
 * <p>
 * Implements a table cell slider for a certain number range.
 * 
 */
public class TableCellNumberSlider extends TableCellComponent {
	/**
	 * <p>
	 * The slider widget.
	 */
	final public JSlider slider;

	/**
	 * <p>
	 * The slider which will be used to render data which is not currently being
	 * edited.
	 */
	JSlider renderSlider;

	/**
	 * <p>
	 * The minimum value to assign the table slider
	 */
	final public Number minimum;

	/**
	 * <p>
	 * The maximum value to assign the table slider
	 */
	final public Number maximum;

	/**
	 * <p>
	 * The type of number which this slider represents (e.g. Integer, Long,
	 * etc.).
	 */
	final public Class numberClass;

	/**
	 * <p>
	 * This number is used to prevent value changes which have been made
	 * programatically from being written back to the table by the
	 * ChangeListener.
	 */
	int adjustingValue = 0;

	/**
	 * <p>
	 * We need to be able to pull the number from the table directly in order to
	 * save the value to the proper row. This number is the column which is
	 * currently being edited, to be used by the ChangeListener when setValue
	 * has been activated.
	 */
	int currentEditingColumn = -1;

	/**
	 * <p>
	 * We need to be able to pull the number from the table directly in order to
	 * save the value to the proper row. This number is the row which is
	 * currently being edited, to be used by the ChangeListener when setValue
	 * has been activated.
	 */
	int currentEditingRow = -1;

	/**
	 * <p>
	 * Used to find the row and column of the table cell currently being edited.
	 */
	JTable table;

	/**
	 * <p>
	 * Programatically move the table editor slider to the specified value.
	 * 
	 * @param n
	 *            the value to assign to the slider, of type corresponding to
	 *            the numberClass
	 * @see #numberClass
	 */
	public void setEditingValue(final Number n) {
		// A counter rather than a boolean, so nested programmatic updates stay suppressed until
		// the outermost one ends.
		adjustingValue++;
		try {
			setSliderValue(n, slider);
		} finally {
			adjustingValue--;
		}
	}

	/**
	 * <p>
	 * Construct a TableCellNumberSlider based on the two supplied number
	 * parameters. This will implicitly create an editor as well.
	 * 
	 * @param minimum
	 *            the minimum for the slider, of an allowed type (Float, Double,
	 *            Integer, Byte, Short, Long, BigInteger, BigDecimal).
	 * @param maximum
	 *            the maximum for the slider, which must be of the same type as
	 *            the minimum
	 */
	public TableCellNumberSlider(final JTable table, final Number minimum,
			final Number maximum) {
		super();
		// Only the classes are compared, so min above max or equal bounds are not rejected; equal
		// bounds divide by zero when the value is mapped.
		if (!minimum.getClass().equals(maximum.getClass())) {
			throw new IllegalArgumentException(
					"The minimum and maximum values for a TableCellNumberSlider must be "
							+ "of the same class.  minimum.getClass()=\""
							+ minimum.getClass().getName()
							+ "\", maximum.getClass()=\"" + maximum.getClass()
							+ "\".");
		}
		this.table = table;
		// The widget always uses a 0 to 100 scale; values are mapped to it proportionally, so
		// there are 101 possible steps.
		slider = new BetterSlider(0, 100);
		renderSlider = new BetterSlider(0, 100);
		final Dimension d = slider.getPreferredSize();
		final MouseInputAdapter mouseListener = new MouseInputAdapter() {
			public void mouseDragged(final MouseEvent e) {
				final int value = ((BasicSliderUI) TableCellNumberSlider.this.slider
						.getUI()).valueForXPosition(e.getPoint().x);
				TableCellNumberSlider.this.slider.setValue(value);
			}

			public void mouseReleased(final MouseEvent e) {
				// Both listeners remove themselves on the first mouse release and are never added
				// again, so only the first drag is handled by valueForXPosition.
				TableCellNumberSlider.this.slider.removeMouseMotionListener(this);
				TableCellNumberSlider.this.slider.removeMouseListener(this);
			}
		};
		slider.addMouseMotionListener(mouseListener);
		slider.addMouseListener(mouseListener);
		slider.addChangeListener(new ChangeListener() {
			public void stateChanged(final ChangeEvent e) {
				// Skips writes caused by programmatic updates and intermediate drag values, so the
				// table gets only the value where the slider settles.
				if (adjustingValue > 0
						|| slider.getModel().getValueIsAdjusting()) {
					return;
				}
				final Object obj = getCellEditorValue();
				final JTable table = TableCellNumberSlider.this.table;
				if (!obj.equals(table.getValueAt(currentEditingRow,
						currentEditingColumn))) {
					table.setValueAt(obj, currentEditingRow, currentEditingColumn);
				}
			}
		});
		slider.setOpaque(true);
		renderSlider.setOpaque(true);
		numberClass = minimum.getClass();
		this.minimum = minimum;
		this.maximum = maximum;
		final int i = table.getRowHeight();
		if (i < d.height) {
			table.setRowHeight(d.height);
		}
		table.getColumnModel().addColumnModelListener(
				new TableColumnModelListener() {
					public void columnAdded(final TableColumnModelEvent e) {
						fixSliderSizes();
					}

					public void columnMarginChanged(final ChangeEvent e) {
						fixSliderSizes();
					}

					public void columnMoved(final TableColumnModelEvent e) {
						fixSliderSizes();
					}

					public void columnRemoved(final TableColumnModelEvent e) {
						fixSliderSizes();
					}

					public void columnSelectionChanged(final ListSelectionEvent e) {
						fixSliderSizes();
					}
				});
	}

	/**
	 * <p>
	 * Set the slider value to correspond to the supplied number. This method
	 * will throw an exception if the number is not of the proper class.
	 * 
	 * @param number
	 *            the number to set for this slider.
	 * @param slider
	 *            the slider to modify
	 */
	public void setSliderValue(final Number number, final JSlider slider) {
		// The class must match exactly; for example, an Integer is rejected by a Long slider.
		if (!number.getClass().equals(numberClass)) {
			throw new IllegalArgumentException("Was expecting an object of type "
					+ '"' + numberClass.getName() + '"'
					+ ", but I was given an object of type " + '"'
					+ number.getClass().getName() + '"' + '.');
		}
		// Example: minimum 10, maximum 30 and value 15 give 0.25, so the slider is set to 25.
		final double percent = (number.doubleValue() - minimum.doubleValue())
				/ (maximum.doubleValue() - minimum.doubleValue());
		// Programmatic moves are wrapped as adjusting so the change listener does not write them
		// back.
		slider.setValueIsAdjusting(true);
		// The cast truncates toward zero; values outside the range give positions outside 0 to
		// 100, which JSlider clamps.
		slider.setValue((int) (slider.getMinimum() + (slider.getMaximum() - slider
				.getMinimum())
				* percent));
		slider.setValueIsAdjusting(false);
	}

	/**
	 * Inverse of setSliderValue. Example: slider 25 with minimum 10 and maximum 30 gives 0.25 * 20
	 * + 10 = 15.
	 */
	public Object getCellEditorValue() {
		final double percent = (slider.getValue() - slider.getMinimum())
				/ ((double) (slider.getMaximum() - slider.getMinimum()));
		if (numberClass.equals(Short.class)) {
			// For Short and Byte, the difference is computed as an int and then narrowed after
			// scaling.
			return new Short((short) ((percent * (maximum.shortValue() - minimum
					.shortValue())) + minimum.shortValue()));
		}
		if (numberClass.equals(Byte.class)) {
			return new Byte((byte) ((percent * (maximum.byteValue() - minimum
					.byteValue())) + minimum.byteValue()));
		}
		if (numberClass.equals(Integer.class)) {
			return new Integer((int) ((percent * (maximum.intValue() - minimum
					.intValue())) + minimum.intValue()));
		}
		if (numberClass.equals(Long.class)) {
			return new Long((long) ((percent * (maximum.longValue() - minimum
					.longValue())) + minimum.longValue()));
		}
		if (numberClass.equals(Float.class)) {
			return new Float((float) ((percent * (maximum.floatValue() - minimum
					.floatValue())) + minimum.floatValue()));
		}
		if (numberClass.equals(Double.class)) {
			return new Double((percent * (maximum.doubleValue() - minimum
					.doubleValue())) + minimum.doubleValue());
		}
		if (numberClass.equals(BigInteger.class)) {
			final BigDecimal max = new BigDecimal((BigInteger) maximum);
			final BigDecimal min = new BigDecimal((BigInteger) minimum);
			final BigDecimal difference = max.subtract(min);
			final BigDecimal delta = difference
					.multiply(new BigDecimal(percent));
			final BigDecimal result = min.add(delta);
			return result.toBigInteger();
		}
		if (numberClass.equals(BigDecimal.class)) {
			final BigDecimal difference = ((BigDecimal) maximum)
					.subtract((BigDecimal) minimum);
			final BigDecimal delta = difference
					.multiply(new BigDecimal(percent));
			return ((BigDecimal) minimum).add(delta);
		}
		throw new RuntimeException(
				"The TableCellNumberSlider class needs to work with Floats, "
						+ "Bytes, Integer, Longs, Doubles, Shorts, BigIntegers, or "
						+ "BigDecimals.  Unrecognized number type: \""
						+ numberClass.getName() + "\".");
	}

	/**
	 * <p>
	 * The flag behind the method isEnabled() and setEnabled().
	 */
	boolean enabled = true;

	/**
	 * <p>
	 * Gets this TableCellNumberSlider's enabled status, e.g. whether or not the
	 * slider will accept user input.
	 * 
	 * @return the cell's enabled status.
	 * @see #setEnabled
	 */
	public boolean isEnabled() {
		return enabled;
	}

	/**
	 * <p>
	 * Disables user input on the slider. This setting is independent of the
	 * enabled status of the table itself, but the slider must be enabled for
	 * anything to happen with the slider result.
	 * 
	 * @see #isEnabled
	 */
	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
		slider.setEnabled(enabled);
		renderSlider.setEnabled(enabled);
	}

	public boolean isCellEditable(final EventObject obj) {
		// Both sliders are kept in sync with the enabled flag before deciding whether editing may
		// start.
		slider.setEnabled(isEnabled());
		renderSlider.setEnabled(isEnabled());
		if (!isEnabled()) {
			return false;
		}
		// Focus moves to the slider so keyboard input reaches it as soon as editing begins.
		slider.grabFocus();
		return true;
	}

	public boolean shouldSelectCell(final EventObject obj) {
		slider.grabFocus();
		return true;
	}

	public void cancelCellEditing() {
		fireCellEditorListeners(true, table);
	}

	public boolean stopCellEditing() {
		fireCellEditorListeners(false, table);
		return true;
	}

	public Component getTableCellEditorComponent(final JTable table,
			final Object value, final boolean isSelected, final int row,
			final int column) {
		adjustingValue++;
		try {
			setSliderValue((Number) value, slider);
			slider.setEnabled(isEnabled() && table.isEnabled());
		} finally {
			adjustingValue--;
		}
		currentEditingRow = row;
		currentEditingColumn = column;
		return slider;
	}

	// Resizes the render slider to the width of any column that uses this
	// renderer, toggling the track painting to force a relayout.
	public void fixSliderSizes() {
		final TableColumnModel model = table.getColumnModel();
		for (int column = 0; column < model.getColumnCount(); column++) {
			final TableColumn c = model.getColumn(column);
			// Only columns whose renderer is this very instance are resized.
			if (c.getCellRenderer() == this) {
				final int width = table.getColumnModel().getColumn(column)
						.getWidth();
				final Dimension d = new Dimension(width, table.getRowHeight());
				if (!d.equals(renderSlider.getSize())) {
					renderSlider.setBounds(0, 0, d.width, d.height);
					// Turning track painting off and back on returns it to its previous state, but
					// makes the slider redo its layout for the new bounds.
					renderSlider
							.setPaintTrack(!renderSlider.getPaintTrack());
					renderSlider
							.setPaintTrack(!renderSlider.getPaintTrack());
					table.repaint();
				}
			}
		}
	}

	public Component getTableCellRendererComponent(final JTable table,
			final Object value, final boolean isSelected, final boolean hasFocus,
			final int row, final int column) {
		// The counter is raised even though the render slider has no change listener.
		adjustingValue++;
		try {
			setSliderValue((Number) value, renderSlider);
			renderSlider.setEnabled(isEnabled() && table.isEnabled());
		} finally {
			adjustingValue--;
		}
		return renderSlider;
	}
}
