package com.t4l.plaf;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;

/**
 * The Windows Vista look of a source list: a white list whose selected row is a pale blue
 * rounded rectangle with a darker edge.
 */
public class VistaSourceListUI extends AquaSourceListUI {

	public VistaSourceListUI() {
		// These fields come from AquaSourceListUI and are used both by its painting and by the
		// override below.
		background = Color.white;
		selectionTop = new Color(0xdcebfc);
		selectionBottom = new Color(0xc1dcfc);
		selectionLine = new Color(0x7da2ce);
	}

	@Override
	protected void paintSelection(Graphics2D g, Rectangle r) {
		Graphics2D g2 = (Graphics2D) g.create();
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g2.setPaint(new GradientPaint(0, r.y, selectionTop, 0, r.y + r.height, selectionBottom));
		// The row is inset 1 pixel on the left and 2 on the right. drawRoundRect covers one pixel
		// more than its width and height, so the edge stays within the row.
		g2.fillRoundRect(r.x + 1, r.y, r.width - 3, r.height - 1, 5, 5);
		// The edge turns light gray when the list does not have focus.
		g2.setColor(getList().hasFocus() ? selectionLine : Color.lightGray);
		g2.drawRoundRect(r.x + 1, r.y, r.width - 3, r.height - 1, 5, 5);
		g2.dispose();
	}
}
