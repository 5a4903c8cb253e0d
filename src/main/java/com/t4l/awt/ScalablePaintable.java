package com.t4l.awt;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;

/**
 * ScalablePaintable is a Paintable that on the fly scales a specified
 * Paintable to it's assigned width and height.
 * 
 */

public class ScalablePaintable implements Paintable {

	/**
	 * Target size. The wrapped Paintable keeps its own size, and the ratio between the two is the
	 * scale.
	 */
	int width;
	int height;
	Paintable paint;
	
	/**
	 * Creates a new ScalablePaintable of the specified originalPaintable.
	 * The width and height assigned are those of the originalPaintable.
	 */
	public ScalablePaintable(Paintable originalPaintable) {
		paint = originalPaintable;
		width = paint.getWidth();
		height = paint.getHeight();		
	}
	
	/**
	 * Creates a new ScalablePaintable of the specified originalPaintable.
	 * The width and height are assigned that of the d dimensions.
	 */
	public ScalablePaintable(Paintable originalPaintable, Dimension d) {
		this(originalPaintable);
		// Set after this() so the given dimensions replace the wrapped Paintable's size.
		setWidth(d.width);
		setHeight(d.height);		
	}

	/**
	 * Gets the Paintable that is actually being displayed
	 */
	public Paintable getPaintable() {
		return paint;
	}
	
	/**
	 * Sets the current width of this Paintable.  If the specified width is different than the 
	 * Paintable specified, then the Paintable is scaled appropriately
	 * 
	 * @param w
	 */
	public void setWidth(int w) {
		// No check is made. Zero gives a zero scale, and a negative width mirrors the drawing.
		width = w;
	}
	
	/**
	 * Gets the current width of this Paintable
	 * 
	 * @return the current width
	 */
	public int getWidth() {
		return width;
	}
	
	/**
	 * Sets the current height of this Paintable.  If the specified height is different than the 
	 * Paintable specified, then the Paintable is scaled appropriately
	 * 
	 * @param h
	 */
	public void setHeight(int h) {
		height = h;
	}
	
	/**
	 * Gets the current height of this Paintable
	 * 
	 * @return the current height
	 */
	public int getHeight() {
		return height;
	}
	
	/*
	 * The following mechanism is used to retrieve the default RenderingHints objects
	 * used when rendering high-quality and low-quality images.
	 */
	
	public static RenderingHints qualityHints = getRenderingHints(true);
	
	/**
	 * Creates the RenderingHints used by this class.
	 * 
	 * @param quality set to true to get the quality hints
	 * @return the RenderingHints object for the requested quality (quality or speed)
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
	 * @see Paintable#paint
	 */
	public void paint(Graphics g, boolean topleft) {
		Graphics2D g2 = (Graphics2D) g;
		// The quality hints replace the caller's hints and are not restored afterwards.
		g2.setRenderingHints(qualityHints);
		AffineTransform old = g2.getTransform();
		
		// To match the size of the wrapped paintable to the assigned size,
		// scale by the assigned size divided by the original size.
		double sx = width / (double) paint.getWidth();
		double sy = height / (double) paint.getHeight();
		
		AffineTransform at = AffineTransform.getScaleInstance(sx,sy);
		// preConcatenate puts the scale inside the caller's transform, so the wrapped Paintable is
		// scaled in its own coordinates before the existing transform applies.
		at.preConcatenate(old);
		
		g2.setTransform(at);
		paint.paint(g2, topleft);
		// Restoring the transform keeps later drawing on g unscaled.
		g2.setTransform(old);
	}
}
