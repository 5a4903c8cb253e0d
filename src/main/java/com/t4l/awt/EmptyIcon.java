/*
 * An icon of a set size that paints nothing; getImage hands out a blank transparent ARGB image of
 * that size.
 */
package com.t4l.awt;

import com.t4l.i18n.LocalizedImageIcon;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.image.BufferedImage;

public class EmptyIcon extends LocalizedImageIcon {

	private static final long serialVersionUID = 1;

	int width = 16;

	int height = 16;

	public EmptyIcon(int width, int height) {
		this.width = width;
		this.height = height;
	}

	BufferedImage bi = null;

	/**
	 * Returns null when either side is zero. The cached image is rebuilt only when its size no
	 * longer matches the icon's.
	 */
	public Image getImage() {
		if (width == 0 || height == 0)
			return null;
		if (bi == null || bi.getWidth() != getIconWidth()
				|| bi.getHeight() != getIconHeight()) {
			bi = new BufferedImage(getIconWidth(), getIconHeight(),
					BufferedImage.TYPE_INT_ARGB);
		}
		return bi;
	}

	public void paintIcon(Component c, Graphics g, int x,
			int y) {
	}

	public int getIconWidth() {
		return width;
	}

	public int getIconHeight() {
		return height;
	}

}
