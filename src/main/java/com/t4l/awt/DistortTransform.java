/*
 * Wraps a JAI PerspectiveTransform in the AffineTransform type so that code taking an
 * AffineTransform can apply a perspective mapping. Nearly every AffineTransform method is
 * overridden to forward to the transform field, so that field alone holds the state.
 * createTransformedShape flattens curves to line segments before mapping each vertex. getMatrix
 * and the getScale, getShear and getTranslate accessors read the wrapped 3x3 matrix back in
 * AffineTransform's flat order.
 */
package com.t4l.awt;

import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.PathIterator;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

import javax.media.jai.PerspectiveTransform;

/**
 * An AffineTransform that delegates to a PerspectiveTransform, so that shapes
 * transformed by it can be distorted in ways a plain affine cannot.
 * 
 */

public class DistortTransform extends AffineTransform {

	/** The internal PerspectiveTransform that implements this behavior */
	final PerspectiveTransform transform;

	/**
	 * Constructs a new DistortTransform from a Rectangle
	 * 
	 * @param r
	 *            the rectangle to distort
	 */
	public DistortTransform(Rectangle2D r) {
		// The corner coordinates feed the quad-to-quad mapping. For a rectangle from (0,0) to
		// (300,90), the top corners go to (100,0) and (200,0), while the bottom corners stay at
		// (0,90) and (300,90).
		double x1 = r.getX();
		double x2 = r.getX() + r.getWidth();
		double y1 = r.getY();
		double y2 = r.getY() + r.getHeight();

		// Map the rectangle to a trapezoid whose top edge is narrowed to the
		// middle third
		transform = PerspectiveTransform
				.getQuadToQuad(x1, y1,
						x2, y1,
						x1, y2,
						x2, y2,
						x1 * 2.0 / 3.0 + x2 * 1.0 / 3.0, y1,
						x1 * 1.0 / 3.0 + x2 * 2.0 / 3.0, y1,
						x1, y2,
						x2, y2);
	}

	/**
	 * Constructs a new DistortTransform from a PerspectiveTransform
	 * 
	 * @param t
	 *            the PerspectiveTransform to wrap
	 */
	public DistortTransform(PerspectiveTransform t) {
		// The given transform is held, not copied, so later mutations through this object also
		// change t.
		transform = t;
	}

	@Override
	public Object clone() {
		// Cloning the wrapped transform lets the copy and this object change independently;
		// sharing it would make every forwarded mutator act on both.
		return new DistortTransform((PerspectiveTransform) transform.clone());
	}

	public void concatenate(AffineTransform t) {
		transform.concatenate(t);
	}

	@Override
	public AffineTransform createInverse()
			throws NoninvertibleTransformException {
		// Any exception from the wrapped inversion is rethrown as NoninvertibleTransformException
		// with its message, the checked type AffineTransform callers expect.
		try {
			PerspectiveTransform t2 = transform.createInverse();
			return new DistortTransform(t2);
		} catch (Exception e) {
			throw new NoninvertibleTransformException(e.getMessage());
		}
	}

	// Flattens the shape and transforms each point with the perspective
	// transform
	public Shape createTransformedShape(Shape s) {
		// The result uses GeneralPath's default non-zero winding rule rather than the source
		// shape's.
		GeneralPath path = new GeneralPath();
		// A flatness of 1.0 turns every curve into line segments, so only move, line and close
		// segments arrive below. Mapping just the vertices is enough because a perspective
		// transform maps straight lines to straight lines.
		PathIterator it = s.getPathIterator(null, 1.0);

		// currentSegment can write up to six coordinates, so both buffers hold six even though
		// only the first point is used.
		float[] coords = new float[6];
		float[] newCoords = new float[6];
		while (!it.isDone()) {
			int type = it.currentSegment(coords);
			if (type == PathIterator.SEG_MOVETO) {
				transform.transform(coords, 0, newCoords, 0, 1);
				path.moveTo(newCoords[0], newCoords[1]);
			} else if (type == PathIterator.SEG_LINETO) {
				transform.transform(coords, 0, newCoords, 0, 1);
				path.lineTo(newCoords[0], newCoords[1]);
			} else if (type == PathIterator.SEG_CLOSE) {
				path.closePath();
			}
			it.next();
		}
		return path;
	}

	/**
	 * Unlike the other methods, this is not forwarded. It writes a message to standard error and
	 * applies the inherited AffineTransform matrix, which the forwarding mutators here never
	 * change.
	 */
	@Override
	public void deltaTransform(double[] src, int srcOff, double[] dst,
			int dstOff, int numPts) {
		System.err.println("deltaTransform 1 called");
		super.deltaTransform(src, srcOff, dst, dstOff, numPts);
	}

	@Override
	public Point2D deltaTransform(Point2D src, Point2D dst) {
		System.err.println("deltaTransform 2 called");
		return super.deltaTransform(src, dst);
	}

	@Override
	public boolean equals(Object obj) {
		// Equality and hashCode both depend only on the wrapped transform.
		if (!(obj instanceof DistortTransform))
			return false;
		DistortTransform dt = (DistortTransform) obj;
		return dt.transform.equals(transform);
	}

	@Override
	public double getDeterminant() {
		return transform.getDeterminant();
	}

	@Override
	public void getMatrix(double[] matrix) {
		if (matrix == null)
			matrix = new double[6];
		// getMatrix(null) returns the 3x3 matrix as m[row][col]. Only the top two rows are copied,
		// so the perspective row m[2] is not reported.
		double[][] m = transform.getMatrix((double[][]) null);
		// A four-element array receives only the linear part. Any other length gets all six values
		// in the order m00, m10, m01, m11, m02, m12, so arrays shorter than six throw
		// ArrayIndexOutOfBoundsException.
		if (matrix.length == 4) {
			matrix[0] = m[0][0];
			matrix[1] = m[1][0];
			matrix[2] = m[0][1];
			matrix[3] = m[1][1];
		} else {
			matrix[0] = m[0][0];
			matrix[1] = m[1][0];
			matrix[2] = m[0][1];
			matrix[3] = m[1][1];
			matrix[4] = m[0][2];
			matrix[5] = m[1][2];
		}
	}

	@Override
	public double getScaleX() {
		// Each of these accessors fills a new six-element array from getMatrix and picks one
		// entry; for example, getScaleX takes index 0 and getTranslateY takes index 5.
		double[] d = new double[6];
		getMatrix(d);
		return d[0];
	}

	@Override
	public double getScaleY() {
		double[] d = new double[6];
		getMatrix(d);
		return d[3];
	}

	@Override
	public double getShearX() {
		double[] d = new double[6];
		getMatrix(d);
		return d[2];
	}

	@Override
	public double getShearY() {
		double[] d = new double[6];
		getMatrix(d);
		return d[1];
	}

	@Override
	public double getTranslateX() {
		double[] d = new double[6];
		getMatrix(d);
		return d[4];
	}

	@Override
	public double getTranslateY() {
		double[] d = new double[6];
		getMatrix(d);
		return d[5];
	}

	@Override
	public int getType() {
		// Always reports a general transform, since the wrapped matrix may hold a perspective part
		// that no narrower type flag describes.
		return AffineTransform.TYPE_GENERAL_TRANSFORM;
	}

	@Override
	public int hashCode() {
		return transform.hashCode();
	}

	@Override
	public void inverseTransform(double[] src, int srcOff, double[] dst,
			int dstOff, int numPts) throws NoninvertibleTransformException {
		// Builds a fresh inverse on every call rather than keeping one.
		transform.createInverse().transform(src, srcOff, dst, dstOff, numPts);
	}

	@Override
	public Point2D inverseTransform(Point2D src, Point2D dst)
			throws NoninvertibleTransformException {
		return transform.inverseTransform(src, dst);
	}

	@Override
	public boolean isIdentity() {
		return transform.isIdentity();
	}

	@Override
	public void preConcatenate(AffineTransform t) {
		transform.preConcatenate(t);
	}

	@Override
	public void rotate(double theta, double anchorX, double anchorY) {
		transform.rotate(theta, anchorX, anchorY);
	}

	@Override
	public void rotate(double theta) {
		transform.rotate(theta);
	}

	@Override
	public void scale(double sx, double sy) {
		transform.scale(sx, sy);
	}

	@Override
	public void setToIdentity() {
		transform.setToIdentity();
	}

	@Override
	public void setToRotation(double theta, double anchorX, double anchorY) {
		transform.setToRotation(theta, anchorX, anchorY);
	}

	@Override
	public void setToRotation(double theta) {
		transform.setToRotation(theta);
	}

	@Override
	public void setToScale(double sx, double sy) {
		transform.setToScale(sx, sy);
	}

	@Override
	public void setToShear(double shx, double shy) {
		transform.setToShear(shx, shy);
	}

	@Override
	public void setToTranslation(double tx, double ty) {
		transform.setToTranslation(tx, ty);
	}

	@Override
	public void setTransform(AffineTransform t) {
		transform.setTransform(t);
	}

	@Override
	public void setTransform(double m00, double m10, double m01, double m11,
			double m02, double m12) {
		// Routes through setTransform(AffineTransform) so both forms replace the wrapped matrix
		// the same way.
		setTransform(new AffineTransform(m00, m10, m01, m11, m02, m12));
	}

	@Override
	public void shear(double shx, double shy) {
		transform.shear(shx, shy);
	}

	@Override
	public String toString() {
		return "DistortTransform[" + " transform=" + transform + "]";
	}

	/**
	 * Every point-mapping overload forwards to the wrapped transform, which divides by the
	 * homogeneous coordinate, so results differ from those of the inherited affine matrix.
	 */
	@Override
	public void transform(double[] src, int srcOff, double[] dst, int dstOff,
			int numPts) {
		transform.transform(src, srcOff, dst, dstOff, numPts);
	}

	@Override
	public void transform(double[] src, int srcOff, float[] dst, int dstOff,
			int numPts) {
		transform.transform(src, srcOff, dst, dstOff, numPts);
	}

	@Override
	public void transform(float[] src, int srcOff, double[] dst, int dstOff,
			int numPts) {
		transform.transform(src, srcOff, dst, dstOff, numPts);
	}

	@Override
	public void transform(float[] src, int srcOff, float[] dst, int dstOff,
			int numPts) {
		transform.transform(src, srcOff, dst, dstOff, numPts);
	}

	@Override
	public Point2D transform(Point2D src, Point2D dst) {
		return transform.transform(src, dst);
	}

	@Override
	public void transform(Point2D[] src, int srcOff, Point2D[] dst, int dstOff,
			int numPts) {
		transform.transform(src, srcOff, dst, dstOff, numPts);
	}

	@Override
	public void translate(double tx, double ty) {
		transform.translate(tx, ty);
	}

}
