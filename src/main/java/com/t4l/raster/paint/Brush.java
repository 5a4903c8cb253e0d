package com.t4l.raster.paint;

import com.t4l.image.ImageUtilities;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.Serializable;

/**
 * A Brush is an abstract class for objects that paint a dot
 * of a given size.
 */
public abstract class Brush implements Serializable {
	
	/**
	 * Returns the size of this brush.
	 */
	public abstract Dimension getBrushSize ();
	
	/**
	 * Paints a dot representing the brush.
	 */
	public abstract Rectangle paintDot (Graphics2D g, DotLocation location);
	
	/**
	 * Disposes of this brush.
	 */
	public abstract void dispose ();
	
	public final BufferedImage createImage () {
		return (Helper.createImage (this));
	}
	
	/**
	 * Key that identifies this brush; its format is set by subclasses.
	 */
	public abstract String getBrushKey ();
	
	public static class Helper {
		
		public static BufferedImage createImage (Brush brush) {
			
			Dimension d = brush.getBrushSize ();
			
			// The image comes from ImageUtilities.checkoutImage with the brush's own size.
			BufferedImage image = ImageUtilities.checkoutImage (d.width, d.height);
			
			Graphics2D g = image.createGraphics ();
			// The dot is centred on integer half sizes, e.g. a 7 by 5 brush paints at (3, 2).
			brush.paintDot (g, new DotLocation (d.width / 2, d.height / 2));
			g.dispose ();
			
			return (image);
			
		}
		
	}
	
}
