package com.t4l.awt;

import com.t4l.geom.SerializableRectangle2D;

import java.awt.Color;
import java.awt.Paint;
import java.awt.PaintContext;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Transparency;
import java.awt.geom.AffineTransform;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Rectangle2D;
import java.awt.image.ColorModel;
import java.io.Serializable;

/**
 * RGBRectanglePaint is an implementation of the java.awt.Paint class which allows specification
 * of the red, green, and blue gradients that fill a rectangular area.  The class allows
 * for a wide range of RGB fills and for more limited fills such as vertical or horizontal
 * shadings.
 *
 * <P>
 * Color components are passed in the range of [0, 1], and alpha is not currently
 * supported in the output of RGBRectanglePaint.
 *
 * <P>
 * Instances are created with a set of rgb properties and a bounding rectangle as arguments
 * in the constructor.  rgb are passed as floats, and are intuitively the same as the 
 * RGB representation of a java.awt.Color.  The only major difference is that the upper and 
 * lower limits of the RGB components are represented between 1 and 0, not between 255 and 0.
 * 
 * The class also has a number of constants (LEFT_TO_RIGHT, RIGHT_TO_LEFT, TOP_TO_BOTTOM and
 * BOTTOM_TO_TOP) which can be specified to produce a shade along the x-axis or the y-axis
 * of the bounding rectangle.
 */
public class RGBRectanglePaint implements Paint, ColorLocator, Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * Constant to specify the red, green, or blue component of a RGBRectanglePaint,  if this
	 * component of a fill to vary left-to-right along a bounding rectangle.
	 */
	public static final float LEFT_TO_RIGHT = -1;
		
	/**
	 * Constant to specify the red, green, or blue component of a RGBRectanglePaint, if this
	 * component of a fill to vary right-to-left along a bounding rectangle.
	 */
	public static final float RIGHT_TO_LEFT = -2;
	
	/**
	 * Constant to specify the red, green, or blue component of a RGBRectanglePaint, if this
	 * component of a fill to vary top-to-bottom along a bounding rectangle.
	 */
	public static final float TOP_TO_BOTTOM = -3;

	/**
	 * Constant to specify the red, green, or blue component of a RGBRectanglePaint, if this
	 * component of a fill to vary bottom-to-top along a bounding rectangle.
	 */
	public static final float BOTTOM_TO_TOP = -4;
	
	/**
	 * The red component to be used
	 */
	public final float red;

	/**
	 * The green component to be used
	 */
	public final float green;
	
	/**
	 * The blue component to be used
	 */
	public final float blue;
	
	/**
	 * This property specifies whether or not the web-safe RGB colors will be used
	 * instead of the full range of RGB values.
	 */
	public final boolean useWebSafe;
	
	/**
	 * The bounding rectangle for this Paint object.
	 */
	protected SerializableRectangle2D bounds;
	
	/**
	 * @return a clone of the bounding rectangle of this RGBRectanglePaint
	 */
	public Rectangle2D getBounds() {
		return (Rectangle2D) bounds.clone();
	}
	
	/**
	 * Creates a RGBRectanglePaint object.
	 * 
	 * <P>
	 * The values of red, green, and blue must be within [0,1], or set to one of the
	 * constants defined within the RGBRectanglePaint class.
	 */
	public RGBRectanglePaint(float red, float green, float blue, Rectangle2D bounds) {
		this(red, green, blue, bounds, false);
	}

	/**
	 * Creates a RGBRectanglePaint object.
	 * 
	 * <P>
	 * The values of red, green, and blue must be within [0,1], or set to one of the
	 * constants defined within the RGBRectanglePaint class.
	 * 
	 * <p>The useWebSafe property specifies whether or not only web-safe RGB values
	 * should be used by the gradient generated.
	 */
	public RGBRectanglePaint(float red, float green, float blue, 
	                        Rectangle2D bounds, boolean useWebSafe) {		
		
		// Each component is checked before any field is set, so a bad value throws
		// IllegalArgumentException and no instance can hold a component above 1, or a negative one
		// other than the four direction constants.
		checkParam(red, "red");
		checkParam(green, "green");
		checkParam(blue, "blue");
		
		this.red = red;
		this.green = green;
		this.blue = blue;

		this.bounds = new SerializableRectangle2D(bounds);
		this.useWebSafe = useWebSafe;
	}
	
	/**
	 * Accepts a value in [0, 1] or exactly one of the four direction constants. The constants are
	 * negative, so they can never be mistaken for a real component value.
	 */
	private void checkParam(float f, String name) {
		boolean error = false;
		if (f > 1)
			error = true;
		if (f < 0 && f != TOP_TO_BOTTOM && f != BOTTOM_TO_TOP && f != LEFT_TO_RIGHT && f != RIGHT_TO_LEFT)
			error = true;

		if (error)
			throw new IllegalArgumentException(
				"Illegal " + name + " value: " + f + 
				".  This value should be between zero and one, " +
				"or it should be one of the special constants " +
				"LEFT_TO_RIGHT, RIGHT_TO_LEFT, TOP_TO_BOTTOM, or BOTTOM_TO_TOP.");
		
	}
	
	/**
	 * The last context is cached and reused while the transform stays the same. Both fields are
	 * transient, so a deserialized paint starts with no cache.
	 */
	transient AffineTransform lastUsedTransform = null;
	transient RGBRectanglePaintContext lastContext;
	
	/* (non-Javadoc)
	 * @see java.awt.Paint#createContext(java.awt.image.ColorModel, java.awt.Rectangle, java.awt.geom.Rectangle2D, java.awt.geom.AffineTransform, java.awt.RenderingHints)
	 */
	public PaintContext createContext(ColorModel cm, 
					                  Rectangle deviceBounds, 
					                  Rectangle2D userBounds, 
		                              AffineTransform t, 
									  RenderingHints h) {
		
		try {
			// lastContext is tested first because lastUsedTransform is null until the first
			// context is built, including after deserialization.
			if (lastContext == null || !lastUsedTransform.equals(t)) {
				// A copy is kept so that later changes the caller makes to t still show up as a
				// different transform.
				lastUsedTransform = new AffineTransform(t);
				// Only the transform is part of the cache key; the color model, bounds and hints
				// passed in don't change the fill.
				lastContext = new RGBRectanglePaintContext(red, green, blue, bounds, useWebSafe, t);
			}
			
			return lastContext;
			
		} catch (NoninvertibleTransformException e) {
			// Paint.createContext cannot declare the checked exception, so it is rethrown
			// unchecked.
			throw new IllegalArgumentException("transform should be invertible: " + t.toString());
		}
	}

	/* (non-Javadoc)
	 * @see java.awt.Paint#getTransparency()
	 */
	public int getTransparency() {
		// Always opaque, since every pixel the context writes has alpha 0xff.
		return Transparency.OPAQUE;
	}


	/** 
	 * @see ColorLocator#contains(Point)
	 */
	public boolean contains(Point p) {
		return bounds.contains(p);
	}

	/** 
	 * @see ColorLocator#getColor
	 */
	public Color getColor(Point p) {
		float[] f = getRGB(p);
		if (f == null) {
			return null;
		}
		
		return new Color(f[0], f[1], f[2]);
	}

	/** 
	 * @see ColorLocator#getHSB
	 */
	public float[] getHSB(Point p) {
		Color c = getColor(p);
		if (c == null) {
			return null;
		}
		
		return Color.RGBtoHSB(c.getRed(), c.getGreen(), c.getBlue(), null);
	}

	/** 
	 * @see ColorLocator#getRGB
	 */
	public float[] getRGB(Point p) {
		// Points outside the bounds have no color; getColor and getHSB pass this null on.
		if (!contains(p)) {
			return null;
		}
		
		//x and y represent our horizontal and vertical locations relative to the total bounding
		//rectangle on a percentage basis
		float x = (float) ((p.x - bounds.getX()) / bounds.getWidth());
		// Example: bounds at y = 20 with height 200 and p.y = 70 give y = 0.25.
		float y = (float) ((p.y - bounds.getY()) / bounds.getHeight());
		
		float rgb[] = new float[3];
		
		// A direction constant takes the component from the point's fraction along that axis; any
		// other value is the fixed component. The point is inside the bounds, so x and y need no
		// clamping here.
		if (this.red == RIGHT_TO_LEFT)
			rgb[0] = 1 - x; 
		else if (this.red == LEFT_TO_RIGHT)
			rgb[0] = x;
		else if (this.red == TOP_TO_BOTTOM)
			rgb[0] = y;
		else if (this.red == BOTTOM_TO_TOP)
			rgb[0] = 1 - y;
		else
			rgb[0] = red;
			
		if (this.green == RIGHT_TO_LEFT)
			rgb[1] = 1 - x; 
		else if (this.green == LEFT_TO_RIGHT)
			rgb[1] = x;
		else if (this.green == TOP_TO_BOTTOM)
			rgb[1] = y;
		else if (this.green == BOTTOM_TO_TOP)
			rgb[1] = 1 - y;
		else
			rgb[1] = green;

		if (this.blue == RIGHT_TO_LEFT)
			rgb[2] = 1 - x; 
		else if (this.blue == LEFT_TO_RIGHT)
			rgb[2] = x;
		else if (this.blue == TOP_TO_BOTTOM)
			rgb[2] = y;
		else if (this.blue == BOTTOM_TO_TOP)
			rgb[2] = 1 - y;
		else
			rgb[2] = blue;
		
		return rgb;
	}

	/**
	 * @see ColorLocator.getClosestPointTo.
	 */
	public Point getClosestPointTo(Point p) {
		// A point outside is moved onto the bounds separately on each axis, so an axis already
		// inside keeps its coordinate.
		if (contains(p))
			return p;
		
		int x = p.x;
		int y = p.y;
		
		if (x < bounds.getX()) 
			x = (int) (bounds.getX() + 1);
		else if (x > bounds.getX() + bounds.getWidth() - 1)
			x = (int) (bounds.getX() + bounds.getWidth() - 1);
			
		if (y < bounds.getY()) 
			y = (int) (bounds.getY() + 1);
		else if (y > bounds.getY() + bounds.getHeight() - 1)
			y = (int) (bounds.getY() + bounds.getHeight() - 1);
			
			
		return new Point(x,y);
	}

	/**
	 * Returns the point in this paint that closest represents the color value specified provided
	 * at least one of the RGB components is set to RIGHT_TO_LEFT or LEFT_TO_RIGHT and at least 
	 * one is set to TOP_TO_BOTTOM or BOTTOM_TO_TOP.  Otherwise, this operation is meaningless as
	 * the entire paint will represent a single color value.
	 * 
	 * @throws IllegalStateException If the current configuration of the color panel does not
	 * make this method meaningful.
	 */
	public Point getPoint(Color c) {
		Color.RGBtoHSB(c.getRed(), c.getGreen(), c.getBlue(), null);
		// Color components are 0..255; dividing by 255 puts them in the [0, 1] range the float
		// overload expects.
		return getPoint(c.getRed() / 255f, c.getGreen() / 255f, c.getBlue() / 255f, false);
	}

	/**
	 * Returns the point on this paint which best represents the color specified by the given rgb or
	 * hbs values, depending on the value of componentsAreHSB.  If componentsAreHSB is <code>true</code>,
	 * this method will return the point in the paint which best represents the color
	 * Color.HSBtoRGB(c1, c2, c3).
	 * <p>
	 * The returned point is only meaningful if at least one of the RGB
	 * components is set to RIGHT_TO_LEFT or LEFT_TO_RIGHT and one is set to TOP_TO_BOTTOM or 
	 * BOTTOM_TO_TOP; otherwise, the entire paint will represent only a single color value.
	 * If the method is called under configuration conditions that make it meaningless, an
	 * exception will be thrown.
	 */
	public Point getPoint(float c1, float c2, float c3, boolean componentsAreHSB) {
		
		if (componentsAreHSB) {
			// HSB input goes through a Color, so it is rounded to 8-bit RGB before the point is
			// located.
			return getPoint(new Color(Color.HSBtoRGB(c1, c2, c3)));
		}
		
		float[] rgb = {c1, c2, c3};
		
		// -1 marks an axis that no component drives. When several components drive the same axis,
		// blue overrides green and green overrides red, because later checks overwrite earlier
		// ones.
		float x = -1;
		float y = -1;

		if (red ==  RIGHT_TO_LEFT)
			x = (1 - rgb[0]);
		else if (red ==  LEFT_TO_RIGHT)
			x = rgb[0]; 
		else if (red ==  TOP_TO_BOTTOM)
			y = rgb[0];
		else if (red ==  BOTTOM_TO_TOP)
			y = 1 - rgb[0];
		
		if (green ==  RIGHT_TO_LEFT)
			x = (1 - rgb[1]);
		else if (green ==  LEFT_TO_RIGHT)
			x = rgb[1]; 
		else if (green ==  TOP_TO_BOTTOM)
			y = rgb[1];
		else if (green ==  BOTTOM_TO_TOP)
			y = 1 - rgb[1];

		if (blue ==  RIGHT_TO_LEFT)
			x = (1 - rgb[2]);
		else if (blue ==  LEFT_TO_RIGHT)
			x = rgb[2]; 
		else if (blue ==  TOP_TO_BOTTOM)
			y = rgb[2];
		else if (blue ==  BOTTOM_TO_TOP)
			y = 1 - rgb[2];
		
		if (x == -1)
			throw new IllegalStateException(
				"The method getPoint() does not work unless at least one of " +
				"the RGB properties is RIGHT_TO_LEFT or LEFT_TO_RIGHT."); 
		if (y == -1)
			throw new IllegalStateException(
				"The method getPoint() does not work unless at least one of " +
				"the RGB properties is TOP_TO_BOTTOM or BOTTOM_TO_TOP."); 
		
		// Adding .5 before the int cast rounds to the nearest pixel. For example, x = 0.5 with
		// bounds x = 10 and width 100 gives 60.
		return new Point(
			(int) (x * bounds.getWidth() + bounds.getX() + .5),
			(int) (y * bounds.getHeight() + bounds.getY() + .5));
	}

}
