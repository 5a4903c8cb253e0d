package com.t4l.geom;

import java.awt.geom.AffineTransform;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.io.Serializable;

/**
 * A transform that only scales and moves along the axes, so a rectangle stays
 * a rectangle: <code>x' = scaleX * x + translateX</code> and
 * <code>y' = scaleY * y + translateY</code>.
 */
public class RectangularTransform implements Cloneable, Serializable {
	private static final long serialVersionUID = 1L;

	/** Thrown when an <code>AffineTransform</code> turns or skews, so it is not rectangular. */
	public static class NonRectangularTransformException extends Exception {
		private static final long serialVersionUID = 1L;

		public NonRectangularTransformException(AffineTransform t) {
			super("the transform is not rectangular: " + t);
		}
	}

	/**
	 * Package-private, so other classes of this package can reach them directly.
	 */
	double scaleX, scaleY, translateX, translateY;

	/** Creates the identity transform. */
	public RectangularTransform() {
		this(1, 1, 0, 0);
	}

	public RectangularTransform(double scaleX, double scaleY, double translateX, double translateY) {
		this.scaleX = scaleX;
		this.scaleY = scaleY;
		this.translateX = translateX;
		this.translateY = translateY;
	}

	/** Creates the transform that maps oldRect onto newRect. */
	public RectangularTransform(Rectangle2D oldRect, Rectangle2D newRect) {
		// Mapping oldRect (10, 10, 10, 10) onto newRect (0, 0, 20, 5) gives scaleX 2 and scaleY
		// 0.5, with translateX 0 - 2 * 10 = -20 and translateY 0 - 0.5 * 10 = -5. An oldRect of
		// zero width or height gives an infinite or NaN scale.
		scaleX = newRect.getWidth() / oldRect.getWidth();
		scaleY = newRect.getHeight() / oldRect.getHeight();
		translateX = newRect.getX() - scaleX * oldRect.getX();
		translateY = newRect.getY() - scaleY * oldRect.getY();
	}

	/**
	 * Copies an <code>AffineTransform</code> that only scales and moves.
	 * 
	 * @throws NonRectangularTransformException if it turns or skews.
	 */
	public RectangularTransform(AffineTransform t) throws NonRectangularTransformException {
		// Only shear is tested, so negative scales pass and act as a flip.
		if (t.getShearX() != 0 || t.getShearY() != 0)
			throw new NonRectangularTransformException(t);
		scaleX = t.getScaleX();
		scaleY = t.getScaleY();
		translateX = t.getTranslateX();
		translateY = t.getTranslateY();
	}

	/** @return an <code>AffineTransform</code> that maps oldRect onto newRect. */
	public static AffineTransform create(Rectangle2D oldRect, Rectangle2D newRect) {
		return new RectangularTransform(oldRect, newRect).createAffineTransform();
	}

	public AffineTransform createAffineTransform() {
		return new AffineTransform(scaleX, 0, 0, scaleY, translateX, translateY);
	}

	public RectangularTransform createInverse() throws NoninvertibleTransformException {
		// A zero scale flattens an axis, so no inverse exists.
		if (scaleX == 0 || scaleY == 0)
			throw new NoninvertibleTransformException("Determinant is 0");
		// The inverse of x' = s x + t is x = x' / s - t / s: s = 2 and t = 4 give a scale of 0.5
		// and a move of -2.
		return new RectangularTransform(1 / scaleX, 1 / scaleY, -translateX / scaleX,
				-translateY / scaleY);
	}

	public double getDeterminant() {
		return scaleX * scaleY;
	}

	public double getScaleX() {
		return scaleX;
	}

	public double getScaleY() {
		return scaleY;
	}

	public boolean isIdentity() {
		// The comparison is exact, so a transform off from the identity by a rounding error is not
		// treated as the identity.
		return scaleX == 1 && scaleY == 1 && translateX == 0 && translateY == 0;
	}

	/** @return a new point: the image of p. */
	public Point2D transform(Point2D p) {
		return transform(p, null);
	}

	/**
	 * Stores the image of src in dst, or in a new point if dst is null.
	 * 
	 * @return dst
	 */
	public Point2D transform(Point2D src, Point2D dst) {
		if (dst == null)
			dst = new Point2D.Double();
		dst.setLocation(scaleX * src.getX() + translateX, scaleY * src.getY() + translateY);
		return dst;
	}

	/** @return a new rectangle: the image of r. */
	public Rectangle2D transform(Rectangle2D r) {
		return transform(r, null);
	}

	/**
	 * Stores the image of src in dst, or in a new rectangle if dst is null.
	 * A negative scale flips the rectangle, whose width and height stay
	 * positive.
	 * 
	 * @return dst
	 */
	public Rectangle2D transform(Rectangle2D src, Rectangle2D dst) {
		if (dst == null)
			dst = new Rectangle2D.Double();
		double x1 = scaleX * src.getMinX() + translateX;
		double x2 = scaleX * src.getMaxX() + translateX;
		double y1 = scaleY * src.getMinY() + translateY;
		double y2 = scaleY * src.getMaxY() + translateY;
		// setFrameFromDiagonal orders the corners: with scaleX -1, x from 2 to 5 maps to -2 and
		// -5, giving x = -5 and width 3.
		dst.setFrameFromDiagonal(x1, y1, x2, y2);
		return dst;
	}

	/** Transforms numPts (x, y) pairs, like <code>AffineTransform.transform</code>. */
	public void transform(double[] src, int srcOff, double[] dst, int dstOff, int numPts) {
		// Each pair is read before it is written, so src and dst may be the same array at the same
		// offset.
		for (int i = 0; i < numPts; i++) {
			dst[dstOff + 2 * i] = scaleX * src[srcOff + 2 * i] + translateX;
			dst[dstOff + 2 * i + 1] = scaleY * src[srcOff + 2 * i + 1] + translateY;
		}
	}

	/** Transforms numPts (x, y) pairs, like <code>AffineTransform.transform</code>. */
	public void transform(float[] src, int srcOff, float[] dst, int dstOff, int numPts) {
		for (int i = 0; i < numPts; i++) {
			// Computed in double, then narrowed to float.
			dst[dstOff + 2 * i] = (float) (scaleX * src[srcOff + 2 * i] + translateX);
			dst[dstOff + 2 * i + 1] = (float) (scaleY * src[srcOff + 2 * i + 1] + translateY);
		}
	}

	@Override
	public Object clone() {
		try {
			// The fields are all doubles, so a shallow clone is a full copy; the class is
			// Cloneable, so the catch is never reached.
			return super.clone();
		} catch (CloneNotSupportedException e) {
			throw new InternalError(e.toString());
		}
	}

	@Override
	public String toString() {
		return "RectangularTransform[ scaleX=" + scaleX + ", scaleY=" + scaleY + ", translateX="
				+ translateX + ", translateY=" + translateY + " ]";
	}
}
