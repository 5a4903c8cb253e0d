/*
 * Wraps a Swing Icon and draws it shrunk by a factor in [0, 1]. The reported width and height are
 * the original's sizes times the scale, rounded. paintIcon sets the quality rendering hints,
 * translates to the requested position, scales, paints the original at its own origin and then
 * restores the caller's transform.
 */
package com.t4l.awt;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;

import javax.swing.Icon;

public class ScaledIcon implements Icon {

	Icon original;
	/**
	 * Defaults to 1, so a new wrapper draws the icon at full size.
	 */
	float scale = 1;
	
	public ScaledIcon(Icon icon) {
		original = icon;
	}

	public float getScale() {
		return scale;
	}
	
	/**
	 * Rejects any value outside [0, 1]; a scale of 0 gives a zero-size icon.
	 */
	public void setScale(float f) {
		if (f < 0 || f > 1)
			throw new IllegalArgumentException(
				"The scale must be a value between 0 and 1.  Illegal value: " + f);
		scale = f;
	}
	
	/* (non-Javadoc)
	 * @see javax.swing.Icon#getIconWidth()
	 */
	public int getIconWidth() {
		// Adds 0.5 before truncating so the size rounds; a 15-pixel icon at scale 0.5 gives 7.5 +
		// 0.5, which truncates to 8.
		return (int) (original.getIconWidth() * scale + .5);
	}
	
	/* (non-Javadoc)
	 * @see javax.swing.Icon#getIconHeight()
	 */
	public int getIconHeight() {
		return (int) (original.getIconHeight() * scale + .5);
	}
	
	/*
	 * The following mechanism is used to retrieve the default RenderingHints objects
	 * used when rendering high-quality and low-quality images.
	 */
	
	public static RenderingHints qualityHints = getRenderingHints(true);
	
	/**
	 * A true argument selects the quality, antialiasing and dithering values; false selects the
	 * speed values for the same keys.
	 */
	public static RenderingHints getRenderingHints(boolean quality) {
		
		RenderingHints h = null;
		
		if (quality) {
			h = new RenderingHints(RenderingHints.KEY_ALPHA_INTERPOLATION, RenderingHints.VALUE_ALPHA_INTERPOLATION_QUALITY);
			
			h.put(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			h.put(RenderingHints.KEY_COLOR_RENDERING, RenderingHints.VALUE_COLOR_RENDER_QUALITY);
			h.put(RenderingHints.KEY_DITHERING, RenderingHints.VALUE_DITHER_ENABLE);
			h.put(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON);
			
			h.put(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			h.put(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
			h.put(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);
			h.put(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		} else {
			h = new RenderingHints(RenderingHints.KEY_ALPHA_INTERPOLATION, RenderingHints.VALUE_ALPHA_INTERPOLATION_SPEED);
			
			h.put(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
			h.put(RenderingHints.KEY_COLOR_RENDERING, RenderingHints.VALUE_COLOR_RENDER_SPEED);
			h.put(RenderingHints.KEY_DITHERING, RenderingHints.VALUE_DITHER_DISABLE);
			h.put(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_OFF);
			
			h.put(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
			h.put(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_SPEED);
			h.put(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_NORMALIZE);
			h.put(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
		
		}
		
		
		
		return h;
	}

	
	/**
	 * Reused across calls and reset from the graphics transform on each paint, so scales do not
	 * build up.
	 */
	AffineTransform transform = new AffineTransform();
	public void paintIcon(Component c, Graphics g0, int x, int y) {

		Graphics2D g = (Graphics2D) g0;
		// The hints stay set on the caller's Graphics after painting; only the transform is
		// restored.
		g.setRenderingHints(qualityHints);
		
		AffineTransform old = g.getTransform();
		transform.setTransform(old);
		
		// Translating before scaling keeps x and y in unscaled units, so the icon's origin lands
		// at (x, y) while the original paints at 0, 0.
		transform.translate(x,y);
		transform.scale(scale,scale);
		
		g.setTransform(transform);
		original.paintIcon(c, g, 0, 0);
		g.setTransform(old);
		
	}

}
