package com.t4l.awt;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

/**
 * A placeholder page: a blank sheet with a text, such as its page number,
 * large in the middle. Print previews show it in place of pages that are not
 * drawn.
 */
public class DemoPaintable implements Paintable {
	final int width, height;
	final String text;

	public DemoPaintable(int width, int height, String text) {
		this.width = width;
		this.height = height;
		this.text = text;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	public void paint(Graphics g, boolean selected) {
		paint(g, width, height, null, text);
	}

	/**
	 * Paints a placeholder page.
	 * 
	 * @param background the color of the sheet; null for white
	 * @param text written in the middle of the sheet
	 */
	public static void paint(Graphics g, int width, int height, Color background, String text) {
		g.setColor(background == null ? Color.white : background);
		g.fillRect(0, 0, width, height);
		g.setColor(Color.lightGray);
		// Rectangle outlines reach one pixel right of and below their size, so width - 1 keeps the
		// border inside the sheet.
		g.drawRect(0, 0, width - 1, height - 1);
		// The sheet and its border are drawn even when there is no text.
		if (text == null || text.length() == 0 || width <= 0 || height <= 0)
			return;
		// The hint, font and color stay set on g afterwards.
		if (g instanceof Graphics2D)
			((Graphics2D) g).setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
					RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		// The font is a third of the smaller side, and at least 1. A 300x450 sheet gets 100 point
		// text.
		Font font = new Font("SansSerif", Font.BOLD, Math.max(1, Math.min(width, height) / 3));
		g.setFont(font);
		FontMetrics metrics = g.getFontMetrics();
		int x = (width - metrics.stringWidth(text)) / 2;
		// Centers the line's full height. The baseline is its top plus the ascent.
		int y = (height - metrics.getHeight()) / 2 + metrics.getAscent();
		g.drawString(text, x, y);
	}
}
