/*
 * Draws a timeline track as a filled, framed bar with shaded inner edges, caching the rendered
 * picture per class, size and track index in a static table. paint draws the cached image and,
 * when its parent is a Timeline, adds the focus hook and a shadow line just right of the thumb.
 * setColor derives the fill and two shade colors used by the paint helpers. makeTrack calls those
 * helpers fill first and frame last, so the frame covers the edges of the fill.
 */
package com.obberex;

import com.t4l.awt.MiscAWT;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.SystemColor;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.util.Hashtable;

import javax.swing.UIManager;

public class DefaultTimelineTrack extends TimelineTrack {

	Color fill;
	Color shades[];
	Color[] focusedColors;

	public DefaultTimelineTrack(Color c) {
		setColor(c);
		setFocusedColors(null);
	}

	public void setFocusedColors(Color c) {
		if (c == null) {
			// With no color given, the default depends on whether the os.name property contains
			// MAC.
			if (System.getProperty("os.name").toUpperCase().indexOf("MAC") != -1) {
				c = new Color(0x45, 0x83, 0xc4);
			} else {
				c = Color.darkGray;
			}
		}
		focusedColors = new Color[2];
		for (int a = 0; a < focusedColors.length; a++) {
			// Alpha falls with the index: 255 - 255*a/2 gives 255 for the first color and 128 for
			// the second, since 255/2 truncates to 127.
			focusedColors[a] = new Color(c.getRed(), c.getGreen(), c.getBlue(), 255 - 255 * a / focusedColors.length);
		}
	}

	public Cursor getCursor() {
		return null;
	}

	public void setColor(Color c) {
		// The color as passed, possibly null, is what getColor returns, not the resolved fill.
		originalMasterColor = c;
		if (c == null) {
			c = UIManager.getDefaults().getColor("ScrollBar.track");
			if (c == null) {
				c = Color.lightGray;
				shadow = Color.darkGray;
			}
		}
		// shadow is only computed while it is still null, so calls after the first keep the
		// earlier shadow.
		if (shadow == null) shadow = c.darker();
		fill = c;
		shades = new Color[2];
		for (int a = 0; a < shades.length; a++) {
			// The blend fractions are (a + 1)/2, that is 0.5 for shades[0] and 1.0 for shades[1],
			// each passed to MiscAWT.blendColors with the fill and the shadow.
			shades[a] = MiscAWT.blendColors(c, shadow, (a + 1f) / (float) shades.length);
		}
	}

	public Color getColor() {
		return originalMasterColor;
	}

	int upperShadow = 2;
	int leftShadow = 2;
	int lowerShadow = 1;
	Color shadow = null;
	Color originalMasterColor;

	public boolean processMouseEvent(MouseEvent e, Component parent) {
		return false;
	}

	/**
	 * Shared by all instances and keyed without the colors, so two tracks of one class with equal
	 * size and index draw the same cached image.
	 */
	static Hashtable images = new Hashtable();

	Point p;

	public boolean paint(Graphics2D g, Component parent, int x, int y, int w, int h, int whichTrack) {
		String key = getClass().getName() + "[" + w + "," + h + "," + whichTrack + "]";
		Image img = (Image) images.get(key);
		if (img == null) {
			img = makeTrack(parent, w, h, whichTrack);
			images.put(key, img);
		}
		g.drawImage(img, x, y, null);
		Timeline t = null;
		if (parent instanceof Timeline) t = (Timeline) parent;

		if (t != null) {
			if (t.hasFocus()) drawFocus(g, x, y, w, h, whichTrack, t.getTrackCount());
			if (t.getTotalTicks() > 1 && t.thumb.hasShadow()) { // draw left-side shadow
				// The p from the previous paint is passed back in and replaced by the result; x2
				// is the thumb's right edge: for p.x = 100 and thumbWidth = 11, x2 = 100 - 5 + 11
				// = 106.
				p = t.getTickPosition(t.getIndex(), p);
				int x2 = p.x - t.thumbWidth / 2 + t.thumbWidth; // just right of the thumb
				// The extra shadow is drawn only while that edge lies inside the track.
				if (x2 < x + w) {
					paintLeftShadow(g, t, x2, y + 1, h - 2, whichTrack);
				}
			}
		}
		return true;
	}

	/**
	 * Empty here; paint calls it whenever the Timeline has focus, so a subclass that overrides it
	 * draws its own focus marker.
	 */
	protected void drawFocus(Graphics g, int x, int y, int w, int h, int whichTrack, int trackCount) {

	}

	public boolean hasFocus() {
		return false;
	}

	public Image makeTrack(Component tl, int w, int h, int whichTrack) {
		// One extra pixel each way because drawRect(x, y, w, h) covers w + 1 by h + 1 pixels.
		BufferedImage img = new BufferedImage(w + 1, h + 1, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = img.createGraphics();

		int x = 0;
		int y = 0;

		Timeline t = null;
		if (tl instanceof Timeline) t = (Timeline) tl;

		paintFill(g, t, x, y, w, h, whichTrack);
		paintLeftShadow(g, t, x + 1, y + 1, h - 2, whichTrack);
		paintUpperShadow(g, t, x + 2, y + 1, w - 3, whichTrack);
		paintLowerShadow(g, t, x + 2, y + h - 1, w - 3, whichTrack);
		paintFrame(g, t, x, y, w, h, whichTrack);
		return img;
	}

	public void paintFrame(Graphics g, Timeline tl, int x, int y, int w, int h, int whichTrack) {
		Color frame = SystemColor.controlDkShadow;
		if (tl != null) frame = tl.frameColor;
		g.setColor(frame);
		g.drawRect(x, y, w, h);
	}

	public void paintFill(Graphics g, Timeline tl, int x, int y, int w, int h, int whichTrack) {
		g.setColor(fill);
		// The fill starts three pixels in from the left and top, leaving room for the frame and
		// the two-pixel left and upper shadows.
		g.fillRect(x + 3, y + 3, w - 3, h - 4);
	}

	public void paintLeftShadow(Graphics2D g, Timeline tl, int x, int y, int h, int whichTrack) {
		// shades[1] goes on the outer line next to the frame and shades[0] one pixel inside it.
		g.setColor(shades[1]);
		g.drawLine(x, y, x, y + h);
		g.setColor(shades[0]);
		g.drawLine(x + 1, y + 1, x + 1, y + h - 1);
	}

	public void paintUpperShadow(Graphics2D g, Timeline tl, int x, int y, int w, int whichTrack) {
		g.setColor(shades[1]);
		g.drawLine(x, y, x + w, y);
		g.setColor(shades[0]);
		g.drawLine(x + 1, y + 1, x + w, y + 1);
	}

	public void paintLowerShadow(Graphics2D g, Timeline tl, int x, int y, int w, int whichTrack) {
		g.setColor(shades[0]);
		g.drawLine(x, y, x + w, y);
	}

}
