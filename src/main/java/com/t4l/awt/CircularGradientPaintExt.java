/*
 * Builds a circular gradient from an outer point and a center point. The constructor turns their
 * distance into a radius and the square around that circle, then hands the square, colors,
 * intervals and optional transform to a RadialGradientPaintExt that does all the painting. The two
 * points are kept as serializable copies for the getters, bounds and deriving. Colors, intervals,
 * transform, context and transparency all come from the delegate.
 */
package com.t4l.awt;

import com.sun.glf.goodies.RadialGradientPaintExt;
import com.t4l.geom.SerializablePoint2D;

import java.awt.Color;
import java.awt.Paint;
import java.awt.PaintContext;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.ColorModel;
import java.io.Serializable;

/**
 * A serializable circular gradient paint, defined by an outer point and a
 * center point, that delegates painting to a RadialGradientPaintExt.
 */
public class CircularGradientPaintExt implements Paint, Serializable
{
	 private static final long serialVersionUID = 1L;

	 public final RadialGradientPaintExt realPaint;
	 
    /**
     * point1 holds the outer point and point2 the center, each copied into a SerializablePoint2D
     * so the paint can be serialized.
     */
    SerializablePoint2D point1;
    SerializablePoint2D point2;

    private void setPoint1(Point2D p) {
      point1 = new SerializablePoint2D (p);
   }

   public String toString(){
      return "CircularGradientPaintExt[ point1=" + point1 + " point2=" + point2 + " paint=" + realPaint + "]";
   }

   public Point2D getPoint1(){
      // Returns a new Point2D.Double, so a caller's changes never reach the stored point.
      Point2D p = new Point2D.Double();
      p.setLocation(point1);
      return p;
   }

   public AffineTransform getTransform(){
      return realPaint.getTransform();
   }

   public Point2D getPoint2(){
      Point2D p = new Point2D.Double();
      p.setLocation(point2);
      return p;
   }

   private void setPoint2(Point2D p) {
      point2 = new SerializablePoint2D (p);
   }

   public Color getColor2 () {
      Color[] colors = realPaint.getColors();

      // getColor2 takes the delegate's first color and getColor1 its last; an empty color array
      // throws an index exception in either.
      return colors[0];
   }

   public Color getColor1 () {
      Color[] colors = realPaint.getColors();

      return colors[colors.length - 1];
   }

	public CircularGradientPaintExt(Point2D outerPoint, Point2D centerPoint, Color[] colors, float[] intervals)
   {
		this(outerPoint, centerPoint, colors, intervals, null);
   }

	public CircularGradientPaintExt(Point2D outerPoint, Point2D centerPoint, Color[] colors, float[] intervals, AffineTransform transform)
   {
      setPoint1 (outerPoint);
      setPoint2 (centerPoint);
		// Example: outer (3,4) and center (0,0) give radius 5 and the square (-5,-5,10,10)
		// centered on the center point.
		double radius = outerPoint.distance(centerPoint);
		Rectangle2D r = new Rectangle2D.Double(centerPoint.getX() - radius, centerPoint.getY() - radius, 2 * radius, 2 * radius);
		
		this.realPaint = new RadialGradientPaintExt(r, colors, intervals, transform);

    }

    public CircularGradientPaintExt deriveCircularGradientPaintExt (Point2D outerPoint, Point2D centerPoint) {

      // Goes through the four-argument constructor, so the new paint keeps this paint's colors and
      // intervals but gets a null transform.
      return new CircularGradientPaintExt(outerPoint,centerPoint,this.getColors(),this.getIntervals());
   }

	public Rectangle2D getBounds()
	{
        // Rebuilds the circle from the stored points and passes it, with the delegate's transform,
        // to MiscAWT.getBounds.
        double distance = getPoint1().distance(getPoint2());
        Ellipse2D.Double ellipse = new Ellipse2D.Double(getPoint2().getX() - distance, getPoint2().getY() - distance, 2 * distance, 2 * distance);
        return MiscAWT.getBounds(ellipse, getTransform(), null);
	}

    public float[] getIntervals() {
        return realPaint.getIntervals ();
    }

    public Color[] getColors() {
        return realPaint.getColors();
    }

	
	public PaintContext createContext(ColorModel cm, Rectangle deviceBounds, Rectangle2D userBounds, AffineTransform transform, RenderingHints hints)
	{
		return realPaint.createContext(cm, deviceBounds, userBounds, transform, hints);
	}
	
 
	public int getTransparency()
	{
		return realPaint.getTransparency();
	}

	/**
	 * Reports false for every instance.
	 */
	public boolean isCyclic() {
		return false;
	}
	
}
