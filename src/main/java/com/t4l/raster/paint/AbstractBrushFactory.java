package com.t4l.raster.paint;

import java.awt.Dimension;
import java.awt.Paint;
import java.awt.Shape;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;

/**
 * This class represents a Brush factory object. It is
 * responsible for brush properties such as softness and 3D.
 */
public abstract class
	AbstractBrushFactory
{
	/**
	 * Returns the name of this brush.
	 */
	public abstract String getName ();
	
	/**
	 * Creates a preview image for this brush with the specified size.
	 * The default implementation is based on createBrush.
	 */
	public BufferedImage createPreviewImage (Dimension size, Paint fill)
	{
		// Renders the brush into an image through the same code used by Brush.createImage.
		Brush brush = createBrush (size, fill);
		return (Brush.Helper.createImage (brush));
	}
	
	/**
	 * Creates a Brush object for this brush factory with the size
	 * passed as a parameter and using the Paint object passed as
	 * a parameter.
	 * @param brushSize The dimensions of the brush
	 * @param brushPaint The Paint object that will be used for coloring
	 * the brush.
	 */
	public abstract Brush createBrush (Dimension brushSize, Paint brushPaint);
	
	
	/**
	 * Returns true if the brush has a softness property, false
	 * otherwise.
	 */
	public abstract boolean hasSoftness ();
	
	/**
	 * Sets the softness of the brush. The default implementation
	 * does nothing.
	 */
	public void setSoftness (float softness)
	{
	}
	
	/**
	 * Returns the softness of the brush. The default implementation
	 * returns -1.
	 */
	public float getSoftness ()
	{
		// -1 marks that no softness value is available.
		return (-1f);
	}
	
	/**
	 * Checks if the brush has 3D properties
	 */
	public abstract boolean has3D ();
	
	/**
	 * Sets the 3D property of the brush to active or inactive.
	 */
	public void set3D (boolean brush3D)
	{
	}
	
	/**
	 * Checks if the brush is 3D.
	 */
	public boolean get3D ()
	{
		return (false);
	}
	
	/**
	 * Returns the hotspot point for the brush with the specified
	 * dimensions. The default implementation returns null.
	 * @param size The size of the brush
	 */
	public Point2D getHotspot (Dimension size)
	{
		// A null hotspot means this factory does not define one.
		return (null);
	}
	
	/**
	 * Returns a shape corresponding to the outline of the brush.
	 */
	public abstract Shape getOutline (Dimension size);
	
	public enum RefreshPolicy
	{
		REFRESH_NONE, REFRESH_ON_MOUSE_RELEASE, REFRESH_ON_MOUSE_DRAG;
	}
	
	public RefreshPolicy getRefreshPolicy ()
	{
		return (RefreshPolicy.REFRESH_NONE);
	}
	
	/**
	 * Final with an empty body, so subclasses cannot change refresh behaviour.
	 */
	public final void refresh ()
	{
		
	}
	

	
	public double calculateSpacing ()
	{
		// -1 means this factory gives no spacing value.
		return (-1.0);
	}
}
