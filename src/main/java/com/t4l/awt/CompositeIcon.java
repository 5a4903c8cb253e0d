package com.t4l.awt;

import java.awt.Component;
import java.awt.Graphics;

import javax.swing.Icon;

/**
 * Paints one icon over another: the base icon, then the overlay in its
 * bottom right corner. The result is as large as the larger of the two.
 */
public class CompositeIcon implements Icon {
	final Icon base;
	final Icon overlay;
	final String description;

	/**
	 * @param base the icon underneath; may be null
	 * @param overlay the icon painted in the bottom right corner
	 * @param description a text that describes the icon
	 */
	public CompositeIcon(Icon base, Icon overlay, String description) {
		this.base = base;
		this.overlay = overlay;
		this.description = description;
	}

	public String getDescription() {
		return description;
	}

	public int getIconWidth() {
		// A null base counts as 0 wide, so the size is then the overlay's alone. The overlay must
		// not be null.
		return Math.max(base == null ? 0 : base.getIconWidth(), overlay.getIconWidth());
	}

	public int getIconHeight() {
		return Math.max(base == null ? 0 : base.getIconHeight(), overlay.getIconHeight());
	}

	public void paintIcon(Component c, Graphics g, int x, int y) {
		int w = getIconWidth();
		int h = getIconHeight();
		if (base != null)
			base.paintIcon(c, g, x + (w - base.getIconWidth()) / 2, y + (h - base.getIconHeight()) / 2);
		// The overlay's right and bottom edges meet those of the whole icon.
		overlay.paintIcon(c, g, x + w - overlay.getIconWidth(), y + h - overlay.getIconHeight());
	}

	@Override
	public String toString() {
		return (description != null) ? description : super.toString();
	}
}
