/*
 * Paints a bevelled timeline thumb in the look-and-feel's scrollbar thumb colors. Each combination
 * of focus, drag state and size is rendered once into an ARGB image kept in a static cache, and
 * later calls draw that image. The constructor reads the colors, makeThumb draws the picture, and
 * paint handles lookup and placement.
 */
package com.obberex;

import java.awt.Color;
import java.awt.Component;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.util.Hashtable;

import javax.swing.UIManager;

public class DefaultTimelineThumb extends TimelineThumb {

	public DefaultTimelineThumb() {
		grabColors();
	}

	Color main;
	Color shadow1;
	Color shadow2;
	Color lightShadow;

	/**
	 * Fetches the system colors used in drawing the scrollbar thumb.
	 */
	protected void grabColors() {
		// Missing UI defaults are derived in this order so each fallback builds on one already
		// set: shadow2 from shadow1, the others from main.
		main = UIManager.getDefaults().getColor("ScrollBar.thumb");
		shadow1 = UIManager.getDefaults().getColor("ScrollBar.thumbShadow");
		shadow2 = UIManager.getDefaults().getColor("ScrollBar.thumbDarkShadow");
		lightShadow = UIManager.getDefaults().getColor("ScrollBar.thumbHighlight");
		if (main == null) main = Color.gray;
		if (shadow1 == null) shadow1 = main.darker();
		if (lightShadow == null) lightShadow = main.brighter();
		if (shadow2 == null) shadow2 = shadow1.darker();
	}

	public boolean hasShadow() {
		return true;
	}

	boolean boring = false;

	/**
	 * Shared by every instance; the key holds the class name, flags and size but not the colors or
	 * boring, so instances of one class reuse the first image made for a given key.
	 */
	static Hashtable images = new Hashtable();

	public void paint(Graphics g, java.awt.Component c, boolean isFocused, boolean isDragging, int x, int y, int w, int h) {
		String key = getClass().getName() + "[" + isFocused + "," + isDragging + "," + w + "," + h + "]";
		Image img = (Image) images.get(key);
		if (img == null) {
			img = makeThumb(c, isFocused, isDragging, w, h);
			images.put(key, img);
		}
		// The image carries a one-pixel margin for the focus outline, so it is drawn one pixel up
		// and left to put the thumb body at x, y.
		g.drawImage(img, x - 1, y - 1, null);
	}

	public Image makeThumb(java.awt.Component c, boolean isFocused, boolean isDragging, int w, int h) {
		int x = 1;
		int y = 1;

		BufferedImage img = new BufferedImage(w + 3, h + 2, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = img.createGraphics();
		if (isFocused) {
			g.setColor(new Color(shadow1.getRed(), shadow1.getGreen(), shadow1.getBlue(), 192));
			g.drawRect(x - 1, y - 1, w + 1, h + 1);
		}
		if (!boring) {
			// The gradient's end points lie beyond the thumb on both sides, so the fill shows only
			// the middle of the lightShadow-to-shadow1 blend.
			GradientPaint gp = new GradientPaint(x - w, y + h / 3, lightShadow, x + w * 2, y + h * 2 / 3, shadow1);
			g.setPaint(gp);
			g.fillRect(x + 2, y + 2, w - 4, h - 4);
		} else {
			g.setColor(main);
			g.fillRect(x + 2, y + 2, w - 4, h - 4);
		}
		g.setColor(lightShadow);
		g.drawLine(x + 1, y + 1, x + w - 1, y + 1);
		g.drawLine(x + 1, y + 1, x + 1, y + h - 2);
		g.setColor(shadow1);
		g.drawLine(x + w - 2, y + h - 2, x + w - 2, y + 1);
		g.drawLine(x + w - 2, y + h - 2, x + 1, y + h - 2);
		g.setColor(shadow2);
		g.drawLine(x + w - 1, y + h - 1, x + w - 1, y + 1);
		g.drawLine(x + w - 1, y + h - 1, x + 1, y + h - 1);
		g.setColor(main);
		g.drawLine(x, y, x + w - 1, y);
		g.drawLine(x, y, x, y + h - 1);

		// A black layer at alpha 128 darkens the thumb by about half while it is dragged.
		if (isDragging) {
			g.setColor(new Color(0, 0, 0, 128));
			g.fillRect(x, y, w, h);
		}

		return img;
	}

}
