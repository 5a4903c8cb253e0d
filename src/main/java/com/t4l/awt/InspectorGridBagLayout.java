package com.t4l.awt;

import com.t4l.doc.swing.HeaderLabelFactory;
import com.t4l.doc.swing.Inspector;
import com.t4l.i18n.LocalizedString;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.SwingConstants;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;

/**
 * An {@link InspectorLayout} that lays its rows out in a
 * <code>GridBagLayout</code> on the panel it is given: identifiers in a
 * right-aligned first column, controls in a left-aligned second column.
 */
public class InspectorGridBagLayout implements InspectorLayout {
	final Container panel;
	final Border originalBorder;
	/**
	 * A null factory means the shared standard headers are used.
	 */
	HeaderLabelFactory headerFactory;
	int rowGap = 6;
	/**
	 * The gridy of the next row. Each add moves it on by exactly one.
	 */
	int row = 0;

	public InspectorGridBagLayout(Container panel) {
		this.panel = panel;
		// Replaces whatever layout the panel had.
		panel.setLayout(new GridBagLayout());
		// Read once, before any margin is set, so repeated calls to setBorderInsets wrap the
		// panel's own border instead of stacking margins.
		originalBorder = (panel instanceof JComponent) ? ((JComponent) panel).getBorder() : null;
		setBorderInsets(6, 6, 6, 6);
	}

	/** Sets the empty margin around all the rows. */
	public void setBorderInsets(int top, int left, int bottom, int right) {
		// Containers that are not JComponents get no margin.
		if (!(panel instanceof JComponent))
			return;
		Border margin = new EmptyBorder(top, left, bottom, right);
		((JComponent) panel).setBorder(originalBorder == null ? margin : new CompoundBorder(
				originalBorder, margin));
	}

	public void setHeaderFactory(HeaderLabelFactory headerFactory) {
		this.headerFactory = headerFactory;
	}

	/** @return the vertical space between rows that are added from now on. */
	public int getRowGap() {
		return rowGap;
	}

	/**
	 * Sets the vertical space between rows that are added from now on. An odd
	 * gap puts the extra pixel below the row.
	 */
	public void setRowGap(int pixels) {
		rowGap = pixels;
	}

	/** Puts several components side by side in one transparent panel. */
	public static JComponent bundle(JComponent... components) {
		JPanel p = new JPanel(new FlowLayout(FlowLayout.LEFT, 3, 0));
		p.setOpaque(false);
		for (JComponent c : components) {
			p.add(c);
		}
		return p;
	}

	private Insets rowInsets() {
		// The gap is split above and below. A gap of 7 gives 3 above and 4 below.
		return new Insets(rowGap / 2, 0, rowGap - rowGap / 2, 0);
	}

	/** Scroll panes take the spare height. */
	private static double getWeightY(Component c) {
		// Only scroll panes grow vertically. Other rows stay at their preferred height.
		return (c instanceof JScrollPane) ? 1 : 0;
	}

	private GridBagConstraints constraints(int gridx, int gridwidth) {
		GridBagConstraints c = new GridBagConstraints();
		c.gridx = gridx;
		c.gridy = row;
		c.gridwidth = gridwidth;
		c.insets = rowInsets();
		return c;
	}

	private void addFullRow(Component comp, int anchor, int fill, double weighty, Insets insets) {
		// REMAINDER makes the row span both columns.
		GridBagConstraints c = constraints(0, GridBagConstraints.REMAINDER);
		c.anchor = anchor;
		c.fill = fill;
		c.weightx = 1;
		c.weighty = weighty;
		if (insets != null)
			c.insets = insets;
		panel.add(comp, c);
		row++;
		// Revalidates so rows added to a panel already on screen are laid out.
		panel.revalidate();
	}

	public void addRow(JComponent component, int alignment, boolean stretchToFill) {
		addRow(component, alignment, stretchToFill, null);
	}

	public void addRow(JComponent component, int alignment, boolean stretchToFill, Insets insets) {
		int anchor;
		if (alignment == SwingConstants.LEFT) {
			anchor = GridBagConstraints.WEST;
		} else if (alignment == SwingConstants.RIGHT) {
			anchor = GridBagConstraints.EAST;
		} else if (alignment == SwingConstants.CENTER) {
			anchor = GridBagConstraints.CENTER;
		} else
			throw new IllegalArgumentException("unsupported alignment argument (" + alignment + ")");
		double weighty = getWeightY(component);
		// Stretching fills both ways only for scroll panes, and otherwise only horizontally.
		int fill = stretchToFill ? (weighty > 0 ? GridBagConstraints.BOTH
				: GridBagConstraints.HORIZONTAL) : GridBagConstraints.NONE;
		addFullRow(component, anchor, fill, weighty, insets);
	}

	public void addRow(JComponent identifier, JComponent control, boolean stretchControlToFill) {
		double weighty = getWeightY(control);
		// With a null identifier the first column stays empty, and the control still goes in the
		// second.
		if (identifier != null) {
			GridBagConstraints c = constraints(0, 1);
			// NORTHEAST keeps the label level with the top of a tall scroll pane.
			c.anchor = weighty > 0 ? GridBagConstraints.NORTHEAST : GridBagConstraints.EAST;
			// Each constraint gets a fresh Insets from rowInsets, so this changes only this cell.
			// 3 on each side makes a gap of 6 between the columns.
			c.insets.right = 3;
			panel.add(identifier, c);
		}
		GridBagConstraints c = constraints(1, GridBagConstraints.REMAINDER);
		c.anchor = GridBagConstraints.WEST;
		c.weightx = 1;
		c.weighty = weighty;
		if (stretchControlToFill)
			c.fill = weighty > 0 ? GridBagConstraints.BOTH : GridBagConstraints.HORIZONTAL;
		c.insets.left = 3;
		panel.add(control, c);
		row++;
		panel.revalidate();
	}

	public void addRow(JComponent identifier, JComponent leftControl, boolean stretchToFill,
			JComponent rightControl) {
		JPanel controls = new JPanel(new BorderLayout(6, 0));
		controls.setOpaque(false);
		if (leftControl != null)
			controls.add(leftControl, stretchToFill ? BorderLayout.CENTER : BorderLayout.WEST);
		if (rightControl != null)
			controls.add(rightControl, BorderLayout.EAST);
		// The wrapper always stretches. How the controls inside it spread is set by their
		// BorderLayout positions.
		addRow(identifier, controls, true);
	}

	/** Adds an identifier and a row of controls side by side at their preferred sizes. */
	public void addRow(JComponent identifier, JComponent[] controls) {
		addRow(identifier, bundle(controls), false);
	}

	public void addLabel(LocalizedString text) {
		HeaderLabelFactory factory = (headerFactory != null) ? headerFactory
				: Inspector.standardizedHeaders;
		addFullRow(factory.createHeader(text), GridBagConstraints.WEST, GridBagConstraints.NONE, 0,
				null);
	}

	public JSeparator addSeparator() {
		JSeparator separator = new JSeparator();
		addFullRow(separator, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, 0, null);
		return separator;
	}

	/** Adds an empty row that takes all the spare height. */
	public void addGap() {
		// A weight of 1 takes the spare height and pushes the rows above it to the top.
		addGap(0, 0, 1);
	}

	/**
	 * Adds an empty row of the given size.
	 * 
	 * @param width the gap's preferred width
	 * @param height the gap's preferred height
	 * @param weight how much of the spare height the gap takes
	 */
	public void addGap(int width, int height, int weight) {
		JPanel gap = new JPanel();
		gap.setOpaque(false);
		gap.setPreferredSize(new Dimension(width, height));
		// Setting the minimum size too keeps the gap's size when GridBagLayout falls back to
		// minimum sizes.
		gap.setMinimumSize(new Dimension(width, height));
		addFullRow(gap, GridBagConstraints.CENTER, GridBagConstraints.BOTH, weight,
				new Insets(0, 0, 0, 0));
	}

	public void clear() {
		panel.removeAll();
		// Restarts at the first row. The row gap, header factory and border are kept.
		row = 0;
		panel.revalidate();
		panel.repaint();
	}
}
