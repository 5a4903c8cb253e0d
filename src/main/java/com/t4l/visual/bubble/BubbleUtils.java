/*
 * Static plane-geometry helpers. They interpolate between two points, offset from a segment's
 * midpoint, sample points about evenly spaced by arc length around an ellipse, and grow a
 * rectangle's size into a larger ellipse.
 */
package com.t4l.visual.bubble;

import java.awt.geom.Ellipse2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.Vector;

public class BubbleUtils
{
    /**
     * A level of 0 gives p0 and 1 gives p1; values outside that range extrapolate along the line.
     */
    public static Point2D interpolatePoint(Point2D p0, Point2D p1, double level)
    {
        double x = p0.getX() + (p1.getX() - p0.getX()) * level;
        double y = p0.getY() + (p1.getY() - p0.getY()) * level;

        return new Point2D.Double(x, y);
    }

    /**
     * Moves from the midpoint along the segment direction turned by -90 degrees. For p0 (0,0), p1
     * (10,0) and distance 3 the result is (5,-3); a negative distance gives the opposite side.
     */
    public static Point2D perpindicularPoint(Point2D p0, Point2D p1, double distance)
    {
        Point2D mid = interpolatePoint(p0, p1, 0.5);
        double dis = p0.distance(p1) * .5;
        double angle = Math.atan2(p1.getY() - p0.getY(), p1.getX() - p0.getX()) - Math.PI / 2;
        double x = mid.getX() + Math.cos(angle) * distance;
        double y = mid.getY() + Math.sin(angle) * distance;
        return new Point2D.Double(x, y);
    }

    /**
     * Width and height act as semi-axes of an origin-centered ellipse that starts at (width, 0).
     * Chords of 0.01 radian steps are summed, and a point is emitted when the sum passes distance.
     * Only distance is subtracted, so the remainder carries over and keeps the spacing even. The
     * final angle's point is always appended, close to the start.
     */
    public static Point2D[] plotPoints(double width, double height, double distance)
    {
        Vector<Point2D> points = new Vector<Point2D>();

        double pi2 = Math.PI * 2;
        double astep = .01;

        double x0 = 0.0;
        double y0 = 0.0;

        double x1 = width;
        double y1 = 0.0;

        double d = 0.0;

        // walk around the ellipse, emitting a point each time the travelled length exceeds distance
        for (double i = astep; i < pi2; i += astep)
        {
            x0 = width * Math.cos(i);
            y0 = height * Math.sin(i);

            d += Math.sqrt((x1 - x0) * (x1 - x0) + (y1 - y0) * (y1 - y0));

            if (d > distance)
            {
                points.add(new Point2D.Double(x0, y0));

                d -= distance;
            }

            x1 = x0;
            y1 = y0;
        }

        points.add(new Point2D.Double(x0, y0));

        return points.toArray(new Point2D[points.size()]);
    }

    /**
     * Same walk as the other overload, using half the ellipse's width and height as semi-axes
     * around its center.
     */
    public static Point2D[] plotPoints(Ellipse2D ellipse, double distance)
    {
        Vector points = new Vector();

        double cx = ellipse.getCenterX();
        double cy = ellipse.getCenterY();
        
        double a = ellipse.getWidth() / 2.0;
        double b = ellipse.getHeight() / 2.0;

        double pi2 = Math.PI * 2;
        double astep = .01;

        double x0 = 0.0;
        double y0 = 0.0;

        double x1 = cx + a;
        double y1 = cy + 0.0;

        double d = 0.0;

        for (double i = astep; i < pi2; i += astep)
        {
            x0 = cx + a * Math.cos(i);
            y0 = cy + b * Math.sin(i);

            d += Math.sqrt((x1 - x0) * (x1 - x0) + (y1 - y0) * (y1 - y0));

            if (d > distance)
            {
                points.add(new Point2D.Double(x0, y0));

                d -= distance;
            }

            x1 = x0;
            y1 = y0;
        }

        points.add(new Point2D.Double(x0, y0));
        
        return (Point2D[]) points.toArray(new Point2D[points.size()]);
    }

    /**
     * Uses only the rectangle's size, and the result is centered on (w/2, h/2). For a 200 by 80
     * rectangle the bounds are (-50, -20, 300, 120), so the corners of a rectangle of that size
     * placed at the origin lie inside the ellipse.
     */
    public static Ellipse2D inscribeEllipse(Rectangle2D rect)
    {
        double x = -rect.getWidth() * 0.25;
        double y = -rect.getHeight() * 0.25;
        double a = rect.getWidth() * 1.5;
        double b = rect.getHeight() * 1.5;
        
        return new Ellipse2D.Double(x, y, a, b);
    }
}
