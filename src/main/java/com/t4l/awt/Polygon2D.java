/*
 * Defines a polygon Shape whose points are set and read in double precision, with storage left to
 * subclasses. The nested Float subclass keeps float coordinate arrays. Shared helpers route
 * through the abstract methods: translate builds a translation for transform, and the Point2D and
 * Rectangle2D overloads unpack to coordinate overloads. append feeds the points of any flattened
 * Shape to addPoint. Float answers containment, intersection and path queries from a GeneralPath
 * built from its points, and keeps a running bounding box updated by addPoint and transform.
 */
package com.t4l.awt;

import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.PathIterator;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

public abstract class Polygon2D implements Shape {
    private static final int MOVETO = 0;
    private static final int    LINETO = 1;
    private static final int    EVEN_ODD = 0;
    
    /**
     * Count of stored points, maintained by subclasses; reset and isEmpty touch only this field.
     */
    protected int    npoints = 0;

    public Polygon2D() {
        super();
    }
    
    public void translate(double dx, double dy) {
        AffineTransform translation = new AffineTransform();
        translation.translate(dx, dy);
        transform(translation);
    }
    
    @Override
    public String toString() {
        // Points are written back to back with no separator, for example Polygon2D[ (0.0,
        // 0.0)(1.0, 2.0) ].
        StringBuffer sb = new StringBuffer("Polygon2D[ ");
        for (int i = 0; i < getPointCount(); i++) {
            Point2D p = getPoint(i);
            sb.append("(" + p.getX() + ", " + p.getY() + ")");
        }
        sb.append(" ]");
        return sb.toString();
    }
    public abstract void transform(AffineTransform t);

    public abstract int addPoint(int x, int y);    
    public abstract int addPoint(float x, float y);
    public abstract int addPoint(double x, double y);
    
    public int addPoint(Point2D p) {
        // Returns whatever the double overload returns; in Float that is the new point count.
        return addPoint(p.getX(), p.getY());
    }
    
    public int getPointCount() {
        return npoints;
    }
    
    public Point2D getPoint(int index) {
        return getPoint(index, null);
    }
    public abstract Point2D getPoint(int index, Point2D p);
    
    public boolean contains(Point2D p) {
        return contains(p.getX(), p.getY());
    }
    
    public boolean contains(Rectangle2D r) {
        return contains(r.getX(), r.getY(), r.getWidth(), r.getHeight());
    }
    
    public Rectangle getBounds() {
        Rectangle2D r2 = getBounds2D();
        // Expands the float bounds to whole pixels: for x 2.7 and width 1.0, x becomes (int)2.2 =
        // 2 and width (int)(1.0 + 0.5 + 0.7) = 2, covering 2 to 4.
        int x = (int)(r2.getX() - 0.5);
        int y = (int)(r2.getY() - 0.5);
        return new Rectangle(x, y,
            (int)(r2.getWidth() + 0.5 + (r2.getX() - x)), 
            (int)(r2.getHeight() + 0.5 + (r2.getY() - y)));
    }
    
    public boolean intersects(Rectangle2D r) {
        return intersects(r.getX(), r.getY(), r.getWidth(), r.getHeight());
    }

    public PathIterator getPathIterator(AffineTransform t, double flatness) {
        return getPathIterator(t);
    }
    
    public abstract void setPoint(int index, double x, double y);
    
    public void setPoint(int index, Point2D p) {
        setPoint(index, p.getX(), p.getY());
    }


    /**
     * Returns -1, 0 or 1 for the side of (PX, PY) relative to the segment from (X1, Y1) to (X2,
     * Y2), using the sign of a cross product after moving X1, Y1 to the origin. For segment
     * (0,0)-(2,0), point (1,1) gives 1 * 0 - 1 * 2 = -2, so the result is -1.
     */
    private static int relativeCCW(double X1, double Y1, 
                                   double X2, double Y2,
                                   double PX, double PY)
    {
        X2 -= X1;
        Y2 -= Y1;
        PX -= X1;
        PY -= Y1;
        double ccw = PX * Y2 - PY * X2;
        if (ccw == 0.0) {
            // The point is colinear, classify based on which side of
            // the segment the point falls on.  We can calculate a
            // relative value using the projection of PX,PY onto the
            // segment - a negative value indicates the point projects
            // outside of the segment in the direction of the particular
            // endpoint used as the origin for the projection.
            ccw = PX * X2 + PY * Y2;
            if (ccw > 0.0) {
                // Reverse the projection to be relative to the original X2,Y2
                // X2 and Y2 are simply negated.
                // PX and PY need to have (X2 - X1) or (Y2 - Y1) subtracted
                //    from them (based on the original values)
                // Since we really want to get a positive answer when the
                //    point is "beyond (X2,Y2)", then we want to calculate
                //    the inverse anyway - thus we leave X2 & Y2 negated.
                PX -= X2;
                PY -= Y2;
                ccw = PX * X2 + PY * Y2;
                if (ccw < 0.0) {
                    // X2,Y2 is on the same side of X1,Y1 as PX,PY is.
                    ccw = 0.0;
                }
            }
        }
        // Colinear cases for segment (0,0)-(2,0): (1,0) gives 0, (3,0) gives 1 and (-1,0) gives
        // -1.
        return ((ccw < 0.0) ? -1 : ((ccw > 0.0) ? 1 : 0));
    }

    private static boolean linesIntersect(double x1, double y1,
                                          double x2, double y2,
                                          double x3, double y3,
                                          double x4, double y4)
    {
        // Two segments intersect when neither has both endpoints strictly on one side of the
        // other, so each product of relativeCCW results is zero or negative; touching at an
        // endpoint counts.
        return ((relativeCCW(x1, y1, x2, y2, x3, y3) *
                 relativeCCW(x1, y1, x2, y2, x4, y4) <= 0)
                && (relativeCCW(x3, y3, x4, y4, x1, y1) *
                    relativeCCW(x3, y3, x4, y4, x2, y2) <= 0));
    }

    public void reset() {
        // Only the count is cleared; the coordinate storage is kept and later points overwrite it.
        npoints = 0;
    }
    
    public boolean isEmpty() {
        // A single point still counts as empty.
        return npoints < 2;
    }
    
    // append(Shape)
    public void append(Shape shape) {
        append(shape, new AffineTransform(), 0.5f);
    }

    // append(Shape, float)
    public void append(Shape shape, float flatness) {
        append(shape, new AffineTransform(), flatness);
    }


    // append(Shape, AffineTransform, float)
    public void append(Shape shape, AffineTransform transform, float flatness) {

        // The flattened iterator yields only move, line and close segments, and the first
        // coordinate pair of each is added. A close segment fills no coordinates, so f still holds
        // the previous pair when it is added.
        PathIterator p = shape.getPathIterator(transform, flatness);
        
        float f[] = new float[6];
        
        while (!p.isDone()) {
            p.currentSegment(f);
            addPoint(f[0], f[1]);
            p.next();
        }
    }
    
    /**
     * Stores points in parallel float arrays and tracks left, top, right and bottom as points
     * arrive. Shape queries are answered from cachedPath, and every public method is synchronized
     * on the instance.
     */
    public static class Float extends Polygon2D {
        protected float left;
        protected float top;
        protected float bottom;
        protected float right;        
        
        /**
         * Initial capacity of four points, doubled by addPoint when full.
         */
        float[] xpoints = new float[4];
        float[] ypoints = new float[4];
        
        /**
         * Starts true so the first query builds cachedPath from the arrays; setPoint and addPoint
         * set it again.
         */
        boolean cachedPathExpired = true;
        GeneralPath cachedPath = new GeneralPath();
        
        public synchronized void transform(AffineTransform t) {
            double[] d = new double[6];
            // getMatrix orders the entries as m00, m10, m01, m11, m02, m12, hence the index
            // mapping below. For a translation by (3, 4) the array is {1, 0, 0, 1, 3, 4} and point
            // (1, 2) maps to (4, 6).
            t.getMatrix(d);
            double m00 = d[0];
            double m01 = d[2];
            double m02 = d[4];
            double m10 = d[1];
            double m11 = d[3];
            double m12 = d[5];
            
            for (int i = 0; i < this.npoints; i++) {
                double x = this.xpoints[i];
                double y = this.ypoints[i];
                this.xpoints[i] = (float)(m00 * x + m01 * y + m02);
                this.ypoints[i] = (float)(m10 * x + m11 * y + m12);
                // Bounds are rebuilt from the transformed points, with the first point seeding all
                // four edges.
                if (i == 0 || xpoints[i] < left) left = xpoints[i];
                if (i == 0 || xpoints[i] > right) right = xpoints[i];
                if (i == 0 || ypoints[i] < top) top = ypoints[i];
                if (i == 0 || ypoints[i] > bottom) bottom = ypoints[i];
            }
            
            // Applies the same transform to the existing path so it matches the moved points.
            cachedPath.transform(t);
        }
                
        public synchronized boolean contains(double x, double y, double width, double height) {
            getGeneralPath();
            return cachedPath.contains(x, y, width, height);
        }
        
        public synchronized GeneralPath getGeneralPath() {
            if (cachedPathExpired) {
                // Rebuilds from scratch: a move to the first point, lines to the rest, then a
                // close back to the start.
                cachedPath.reset();
                for (int i = 0; i < npoints; i++) {
                    if (i == 0) {
                        cachedPath.moveTo(xpoints[0], ypoints[0]);
                    } else {
                        cachedPath.lineTo(xpoints[i], ypoints[i]);
                    }
                }
                if (npoints == 0) {
                    // For an empty polygon the path still starts with a move, at (0, 0), before
                    // closePath.
                    cachedPath.moveTo((float)0, 0);
                }
                cachedPath.closePath();
            }
            return cachedPath;
        }
        
        public synchronized boolean contains(double x, double y) {
            getGeneralPath();
            return cachedPath.contains(x, y);
        }
        
        public synchronized void setPoint(int index, double x, double y) {
            // Only existing points can be replaced: with three points, index 3 throws with a
            // message naming the range [0,2].
            if (index < 0) {
                throw new ArrayIndexOutOfBoundsException("The index provided (" + 
                    index + ") must refer to an index in this polygon; it cannot be negative.");
            } else if (npoints == 0) {
                throw new ArrayIndexOutOfBoundsException("There are no points in this polygon.  " +
                    "To add a point, call addPoint(x,y).  The setPoint() method is only for changing points.");
            } else if (index >= npoints) {
                throw new ArrayIndexOutOfBoundsException("Illegal attempt to access a point in this polygon.  " +
                    "There are " + npoints + " points, so the index (" + index + ") should be between [0," + (npoints-1) + "]");
            } else {
                this.xpoints[index] = (float)x;
                this.ypoints[index] = (float)y;
                cachedPathExpired = true;
            }
        }
        
        public synchronized boolean intersects(double x, double y, double width, double height) {
            getGeneralPath();
            return cachedPath.intersects(x, y, width, height);
        }
        
        public synchronized PathIterator getPathIterator(AffineTransform t) {
            getGeneralPath();
            return cachedPath.getPathIterator(t);
        }
        
        
        public synchronized int addPoint(int x, int y) {
            return addPoint((float)x, (float)y);
        }
        
        public synchronized int addPoint(float x, float y) {
            // The first point seeds all four edges and later points only widen them, so (2, 5)
            // then (-1, 7) give left -1, right 2, top 5 and bottom 7.
            if (npoints == 0) {
                left = x;
                right = x;
                top = y;
                bottom = y;
            } else {
                if (x < left) left = x;
                if (x > right) right = x;
                if (y < top) top = y;
                if (y > bottom) bottom = y;
            }
        
            // When the arrays are full, both grow to double length (4, 8, 16 ...) with the
            // existing points copied over.
            if (xpoints.length == npoints) {
                float[] newX = new float[xpoints.length * 2];
                float[] newY = new float[ypoints.length * 2];
                System.arraycopy(xpoints, 0, newX, 0, xpoints.length);
                System.arraycopy(ypoints, 0, newY, 0, ypoints.length);
                xpoints = newX;
                ypoints = newY;
            }
            
            xpoints[npoints] = x;
            ypoints[npoints] = y;
            npoints++;
            cachedPathExpired = true;
            // Returns the new count, so the first point returns 1.
            return npoints;
        }
        
        
        public synchronized Point2D getPoint(int index, Point2D p) {
            // A supplied point is filled and returned; only null makes a new Point2D.Float.
            if (p == null) {
                p = new Point2D.Float();
            }
            p.setLocation(xpoints[index], ypoints[index]);
            return p;
        }
        
        
        public synchronized Rectangle2D getBounds2D() {
            // top holds the smallest y, so the height is bottom - top.
            return new Rectangle2D.Float(left, top, right - left, bottom - top);
        }

        public synchronized int addPoint(double x, double y) {
            return addPoint((float)x, (float)y);
        }        
    }

}
