/*
 * Stand-in for javax.media.jai.PerspectiveTransform of Java Advanced Imaging (not served by any
 * registry in a usable form): a projective transform of the plane, a 3x3 matrix that maps (x, y)
 * to ((m00 x + m01 y + m02) / w, (m10 x + m11 y + m12) / w) with w = m20 x + m21 y + m22.
 */
package javax.media.jai;

import java.awt.geom.AffineTransform;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Point2D;
import java.io.Serializable;
import java.util.Arrays;

public class PerspectiveTransform implements Cloneable, Serializable {
    private static final long serialVersionUID = 1L;

    double m00, m01, m02, m10, m11, m12, m20, m21, m22;

    /** The identity. */
    public PerspectiveTransform() {
        setToIdentity();
    }

    public PerspectiveTransform(AffineTransform t) {
        setTransform(t);
    }

    public PerspectiveTransform(double m00, double m01, double m02, double m10, double m11, double m12,
            double m20, double m21, double m22) {
        set(m00, m01, m02, m10, m11, m12, m20, m21, m22);
    }

    private void set(double m00, double m01, double m02, double m10, double m11, double m12, double m20,
            double m21, double m22) {
        this.m00 = m00;
        this.m01 = m01;
        this.m02 = m02;
        this.m10 = m10;
        this.m11 = m11;
        this.m12 = m12;
        this.m20 = m20;
        this.m21 = m21;
        this.m22 = m22;
    }

    /**
     * The transform that takes the unit square's corners (0,0), (1,0), (1,1), (0,1) to the points
     * (x0,y0), (x1,y1), (x2,y2), (x3,y3).
     */
    public static PerspectiveTransform getSquareToQuad(double x0, double y0, double x1, double y1, double x2,
            double y2, double x3, double y3) {
        double dx3 = x0 - x1 + x2 - x3;
        double dy3 = y0 - y1 + y2 - y3;
        if (dx3 == 0 && dy3 == 0)
            return new PerspectiveTransform(x1 - x0, x2 - x1, x0, y1 - y0, y2 - y1, y0, 0, 0, 1);
        double dx1 = x1 - x2, dx2 = x3 - x2, dy1 = y1 - y2, dy2 = y3 - y2;
        double d = dx1 * dy2 - dx2 * dy1;
        double g = (dx3 * dy2 - dx2 * dy3) / d;
        double h = (dx1 * dy3 - dx3 * dy1) / d;
        return new PerspectiveTransform(x1 - x0 + g * x1, x3 - x0 + h * x3, x0, y1 - y0 + g * y1,
                y3 - y0 + h * y3, y0, g, h, 1);
    }

    /**
     * The transform that takes each of the points (x0,y0) .. (x3,y3) to the point of the same index
     * among (x0p,y0p) .. (x3p,y3p).
     */
    public static PerspectiveTransform getQuadToQuad(double x0, double y0, double x1, double y1, double x2,
            double y2, double x3, double y3, double x0p, double y0p, double x1p, double y1p, double x2p,
            double y2p, double x3p, double y3p) {
        PerspectiveTransform t = getSquareToQuad(x0p, y0p, x1p, y1p, x2p, y2p, x3p, y3p);
        t.concatenate(getSquareToQuad(x0, y0, x1, y1, x2, y2, x3, y3).createAdjoint());
        return t;
    }

    public double getDeterminant() {
        return m00 * (m11 * m22 - m12 * m21) - m01 * (m10 * m22 - m12 * m20) + m02 * (m10 * m21 - m11 * m20);
    }

    /** The matrix as rows, written into matrix unless it is null. */
    public double[][] getMatrix(double[][] matrix) {
        if (matrix == null)
            matrix = new double[3][3];
        matrix[0][0] = m00;
        matrix[0][1] = m01;
        matrix[0][2] = m02;
        matrix[1][0] = m10;
        matrix[1][1] = m11;
        matrix[1][2] = m12;
        matrix[2][0] = m20;
        matrix[2][1] = m21;
        matrix[2][2] = m22;
        return matrix;
    }

    public void setToIdentity() {
        set(1, 0, 0, 0, 1, 0, 0, 0, 1);
    }

    public boolean isIdentity() {
        return m01 == 0 && m02 == 0 && m10 == 0 && m12 == 0 && m20 == 0 && m21 == 0 && m00 == m22 && m11 == m22
                && m22 != 0;
    }

    public void setTransform(AffineTransform t) {
        set(t.getScaleX(), t.getShearX(), t.getTranslateX(), t.getShearY(), t.getScaleY(), t.getTranslateY(), 0, 0,
                1);
    }

    public void setToTranslation(double tx, double ty) {
        set(1, 0, tx, 0, 1, ty, 0, 0, 1);
    }

    public void setToScale(double sx, double sy) {
        set(sx, 0, 0, 0, sy, 0, 0, 0, 1);
    }

    public void setToShear(double shx, double shy) {
        set(1, shx, 0, shy, 1, 0, 0, 0, 1);
    }

    public void setToRotation(double theta) {
        setTransform(AffineTransform.getRotateInstance(theta));
    }

    public void setToRotation(double theta, double anchorX, double anchorY) {
        setTransform(AffineTransform.getRotateInstance(theta, anchorX, anchorY));
    }

    public void translate(double tx, double ty) {
        concatenate(AffineTransform.getTranslateInstance(tx, ty));
    }

    public void scale(double sx, double sy) {
        concatenate(AffineTransform.getScaleInstance(sx, sy));
    }

    public void shear(double shx, double shy) {
        concatenate(AffineTransform.getShearInstance(shx, shy));
    }

    public void rotate(double theta) {
        concatenate(AffineTransform.getRotateInstance(theta));
    }

    public void rotate(double theta, double anchorX, double anchorY) {
        concatenate(AffineTransform.getRotateInstance(theta, anchorX, anchorY));
    }

    /** this = t x this: as the callers use it, t is applied after this (e.g. a shift of the output). */
    public void concatenate(AffineTransform t) {
        multiply(new PerspectiveTransform(t), this);
    }

    /** this = this x t: t is applied first. */
    public void concatenate(PerspectiveTransform t) {
        multiply(this, t);
    }

    /** this = t x this: t is applied after this. */
    public void preConcatenate(AffineTransform t) {
        multiply(new PerspectiveTransform(t), this);
    }

    private void multiply(PerspectiveTransform a, PerspectiveTransform b) {
        set(a.m00 * b.m00 + a.m01 * b.m10 + a.m02 * b.m20, a.m00 * b.m01 + a.m01 * b.m11 + a.m02 * b.m21,
                a.m00 * b.m02 + a.m01 * b.m12 + a.m02 * b.m22, a.m10 * b.m00 + a.m11 * b.m10 + a.m12 * b.m20,
                a.m10 * b.m01 + a.m11 * b.m11 + a.m12 * b.m21, a.m10 * b.m02 + a.m11 * b.m12 + a.m12 * b.m22,
                a.m20 * b.m00 + a.m21 * b.m10 + a.m22 * b.m20, a.m20 * b.m01 + a.m21 * b.m11 + a.m22 * b.m21,
                a.m20 * b.m02 + a.m21 * b.m12 + a.m22 * b.m22);
    }

    /** The adjoint matrix: it undoes this transform (as the inverse does, up to a scale factor). */
    public PerspectiveTransform createAdjoint() {
        return new PerspectiveTransform(m11 * m22 - m12 * m21, m02 * m21 - m01 * m22, m01 * m12 - m02 * m11,
                m12 * m20 - m10 * m22, m00 * m22 - m02 * m20, m02 * m10 - m00 * m12, m10 * m21 - m11 * m20,
                m01 * m20 - m00 * m21, m00 * m11 - m01 * m10);
    }

    public PerspectiveTransform createInverse() throws NoninvertibleTransformException {
        double det = getDeterminant();
        if (det == 0 || Double.isNaN(det))
            throw new NoninvertibleTransformException("Determinant is " + det);
        PerspectiveTransform t = createAdjoint();
        t.set(t.m00 / det, t.m01 / det, t.m02 / det, t.m10 / det, t.m11 / det, t.m12 / det, t.m20 / det,
                t.m21 / det, t.m22 / det);
        return t;
    }

    public Point2D transform(Point2D src, Point2D dst) {
        double x = src.getX(), y = src.getY();
        double w = m20 * x + m21 * y + m22;
        if (dst == null)
            dst = src instanceof Point2D.Double ? new Point2D.Double() : new Point2D.Float();
        dst.setLocation((m00 * x + m01 * y + m02) / w, (m10 * x + m11 * y + m12) / w);
        return dst;
    }

    public void transform(Point2D[] src, int srcOff, Point2D[] dst, int dstOff, int numPts) {
        for (int i = 0; i < numPts; i++)
            dst[dstOff + i] = transform(src[srcOff + i], dst[dstOff + i]);
    }

    public void transform(double[] src, int srcOff, double[] dst, int dstOff, int numPts) {
        double[] d = new double[2];
        for (int i = 0; i < numPts; i++) {
            map(src[srcOff + 2 * i], src[srcOff + 2 * i + 1], d);
            dst[dstOff + 2 * i] = d[0];
            dst[dstOff + 2 * i + 1] = d[1];
        }
    }

    public void transform(float[] src, int srcOff, float[] dst, int dstOff, int numPts) {
        double[] d = new double[2];
        for (int i = 0; i < numPts; i++) {
            map(src[srcOff + 2 * i], src[srcOff + 2 * i + 1], d);
            dst[dstOff + 2 * i] = (float) d[0];
            dst[dstOff + 2 * i + 1] = (float) d[1];
        }
    }

    public void transform(float[] src, int srcOff, double[] dst, int dstOff, int numPts) {
        double[] d = new double[2];
        for (int i = 0; i < numPts; i++) {
            map(src[srcOff + 2 * i], src[srcOff + 2 * i + 1], d);
            dst[dstOff + 2 * i] = d[0];
            dst[dstOff + 2 * i + 1] = d[1];
        }
    }

    public void transform(double[] src, int srcOff, float[] dst, int dstOff, int numPts) {
        double[] d = new double[2];
        for (int i = 0; i < numPts; i++) {
            map(src[srcOff + 2 * i], src[srcOff + 2 * i + 1], d);
            dst[dstOff + 2 * i] = (float) d[0];
            dst[dstOff + 2 * i + 1] = (float) d[1];
        }
    }

    private void map(double x, double y, double[] d) {
        double w = m20 * x + m21 * y + m22;
        d[0] = (m00 * x + m01 * y + m02) / w;
        d[1] = (m10 * x + m11 * y + m12) / w;
    }

    public Point2D inverseTransform(Point2D src, Point2D dst) throws NoninvertibleTransformException {
        return createInverse().transform(src, dst);
    }

    public Object clone() {
        try {
            return super.clone();
        } catch (CloneNotSupportedException e) {
            throw new InternalError(e);
        }
    }

    private double[] values() {
        return new double[] { m00, m01, m02, m10, m11, m12, m20, m21, m22 };
    }

    public boolean equals(Object obj) {
        return obj instanceof PerspectiveTransform && Arrays.equals(values(), ((PerspectiveTransform) obj).values());
    }

    public int hashCode() {
        return Arrays.hashCode(values());
    }

    public String toString() {
        return "PerspectiveTransform[[" + m00 + ", " + m01 + ", " + m02 + "], [" + m10 + ", " + m11 + ", " + m12
                + "], [" + m20 + ", " + m21 + ", " + m22 + "]]";
    }
}
