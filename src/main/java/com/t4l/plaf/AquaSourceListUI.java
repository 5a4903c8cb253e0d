package com.t4l.plaf;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;

import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.ListCellRenderer;
import javax.swing.ListModel;
import javax.swing.ListSelectionModel;
import javax.swing.plaf.basic.BasicListUI;

/**
 * The Mac look of a source list: a pale blue-gray list whose selected row is a blue gradient the
 * width of the list.
 */
public class AquaSourceListUI extends BasicListUI {

	protected Color background = new Color(0xdde4eb);
	protected Color selectionTop = new Color(0x5d94d6);
	protected Color selectionBottom = new Color(0x1a5fb4);
	protected Color selectionLine = new Color(0x4580c8);

	@Override
	protected void installDefaults() {
		super.installDefaults();
		list.setBackground(background);
		// The list is opaque so the blue-gray background shows under the rows.
		list.setOpaque(true);
	}

	@Override
	public void paint(Graphics g, JComponent c) {
		// Filling the whole component first also paints the area below the last row.
		g.setColor(list.getBackground());
		g.fillRect(0, 0, c.getWidth(), c.getHeight());
		super.paint(g, c);
	}

	@Override
	protected void paintCell(Graphics g, int row, Rectangle rowBounds, ListCellRenderer cellRenderer, ListModel dataModel,
			ListSelectionModel selModel, int leadIndex) {
		// The selection spans the full list width from x 0, not just the cell bounds. It is drawn
		// before the cell so the renderer paints over it.
		if (selModel.isSelectedIndex(row)) paintSelection((Graphics2D) g, new Rectangle(0, rowBounds.y, list.getWidth(), rowBounds.height));
		super.paintCell(g, row, rowBounds, cellRenderer, dataModel, selModel, leadIndex);
	}

	/** Paints the background of a selected row. */
	protected void paintSelection(Graphics2D g, Rectangle r) {
		boolean focused = list.hasFocus();
		// The gradient is darker while the list lacks the focus.
		Color top = focused ? selectionTop : selectionTop.darker();
		Color bottom = focused ? selectionBottom : selectionBottom.darker();
		g.setPaint(new GradientPaint(0, r.y, top, 0, r.y + r.height, bottom));
		g.fillRect(r.x, r.y, r.width, r.height);
		g.setColor(selectionLine);
		// A one-pixel line marks the top edge of the selected row.
		g.drawLine(r.x, r.y, r.x + r.width, r.y);
	}

	/** The list this UI is installed on. */
	protected JList getList() {
		return list;
	}
}
