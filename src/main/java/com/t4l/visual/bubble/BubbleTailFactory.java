/*
 * Builds the shapes of a speech-bubble tail from a BubbleBorder. plotTail picks one of four
 * builders by the border's tail type: a straight or curved wedge, a trail of shrinking circles, a
 * label wedge, or an arrow with a shaft. Each builder works in a frame whose origin is the border
 * area's top-left corner and sizes the tail from a quarter of the area's smaller side. plotTail
 * then shifts every returned shape to the area's position.
 */
package com.t4l.visual.bubble;

import com.t4l.visual.VisualBubble;

import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.Ellipse2D;
import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.Vector;

public class BubbleTailFactory
{
    public static Shape[] plotTail(BubbleBorder border)
    {
        // A TAIL_NULL border yields null rather than an empty array, so callers must check for
        // null.
        if (border.getTailType() == VisualBubble.TAIL_NULL)
            return null;
        
        Shape[] ret = null;
        
        // Any type other than bubbled, label or arrow, including TAIL_CURVED, falls through to the
        // straight-or-curved builder.
        if (border.getTailType() == VisualBubble.TAIL_BUBBLED)
            ret = bubbleTail(border);
        else if (border.getTailType() == VisualBubble.TAIL_LABEL)
            ret = labelTail(border);
        else if (border.getTailType() == VisualBubble.TAIL_ARROW)
            ret = arrowTail(border);
        else
            ret = straightOrcurvedTail(border);

        Rectangle2D area = border.getArea();

        // The builders read the area's width and height in local coordinates, so the shapes are
        // moved only when an area is set.
        if (area != null)
        {
            // For example, an area at (100,50) moves a local point (10,0) to (110,50).
            AffineTransform at = AffineTransform.getTranslateInstance(area.getX(), area.getY());

            for (int i = 0; i < ret.length; i++)
                ret[i] = at.createTransformedShape(ret[i]);
        }
        
        return ret;
    }
    
    /**
     * Builds a wedge from two base points on a circle around the center point to the tail point,
     * using straight edges or quadratic curves.
     */
    private static Shape[] straightOrcurvedTail(BubbleBorder border)
    {
        GeneralPath path = new GeneralPath();

        Point2D tp = border.getTailPoint();
        Point2D cp = border.getCenterPoint();

        double width = border.getArea().getWidth();
        double height = border.getArea().getHeight();
        
        // The control point shares the center's x and the tail point's y, so a curved edge heads
        // vertically first and then bends toward the tail point horizontally.
        Point2D ctrl = new Point2D.Double(cp.getX(), tp.getY());

        // For a 200 by 80 area the radius is min(50, 20) = 20.
        double radius = Math.min(width * .25, height * .25);

        // The base points lie at the tail angle plus and minus 90 degrees, so the wedge base is 2
        // * radius wide and perpendicular to the tail direction.
        double tx = cp.getX() + Math.cos(border.getTailAngle() + Math.PI / 2.0) * radius;
        double ty = cp.getY() + Math.sin(border.getTailAngle() + Math.PI / 2.0) * radius;

        path.moveTo((float) tx, (float) ty);

        // tail type 22 is the curved tail
        if (border.getTailType() == VisualBubble.TAIL_CURVED)
            path.quadTo((float) ctrl.getX(), (float) ctrl.getY(), (float) tp.getX(), (float) tp.getY());
        else
            path.lineTo((float) tp.getX(), (float) tp.getY());

        tx = cp.getX() + Math.cos(border.getTailAngle() - Math.PI / 2.0) * radius;
        ty = cp.getY() + Math.sin(border.getTailAngle() - Math.PI / 2.0) * radius;

        if (border.getTailType() == VisualBubble.TAIL_CURVED)
            path.quadTo((float) ctrl.getX(), (float) ctrl.getY(), (float) tx, (float) ty);
        else
            path.lineTo((float) tx, (float) ty);

        return new Shape[] { path };
    }

    /**
     * Places circles along the same quadratic curve as the curved tail, from the center point
     * through the control point to the tail point.
     */
    private static Shape[] bubbleTail(BubbleBorder border)
    {
        Vector<Shape> paths = new Vector<Shape>();

        Point2D tp = border.getTailPoint();
        Point2D cp = border.getCenterPoint();

        double width = border.getArea().getWidth();
        double height = border.getArea().getHeight();
        
        Point2D ctrl = new Point2D.Double(cp.getX(), tp.getY());

        double radius = Math.min(width * .25, height * .25);

        Point2D tempPoint0 = new Point2D.Double();
        // The last placed point starts at the center, so no circle is drawn until the curve has
        // moved more than half a radius away from it.
        Point2D tempPoint1 = new Point2D.Double(cp.getX(), cp.getY());

        // place shrinking circles along the curve, spaced by half the current radius
        for (double pctr = 0.0; pctr <= 1.0; pctr += 0.1)
        {
            tempPoint0 = pointOnCurve(cp, ctrl, tp, pctr);

            if (tempPoint0.distance(tempPoint1) > radius * 0.5)
            {
                // With a starting radius of 20, accepted circles have radii 20, 15, 11.25 and so
                // on, because both the size and the spacing threshold shrink by 0.75 after each
                // one.
                paths.add(new Ellipse2D.Double(tempPoint0.getX() - radius, tempPoint0.getY() - radius, radius * 2.0, radius * 2.0));
                tempPoint1 = tempPoint0;
                radius *= 0.75;
            }
        }

        return paths.toArray(new Shape[paths.size()]);
    }

    /**
     * Builds a wedge from a vertical segment, as tall as the area, at the tail point to the nearer
     * side edge of the padded body, then keeps only the part outside that body.
     */
    private static Shape[] labelTail(BubbleBorder border)
    {
        double width = border.getArea().getWidth();
        double height = border.getArea().getHeight();
        
        // The body rectangle is the area grown by PADDING on every side, in local coordinates
        // starting at -PADDING.
        Rectangle2D r = new Rectangle2D.Double(-BubbleBodyFactory.PADDING, -BubbleBodyFactory.PADDING, width + BubbleBodyFactory.PADDING * 2, height + BubbleBodyFactory.PADDING * 2);

        Point2D tp = border.getTailPoint();

        GeneralPath p = new GeneralPath();
        p.moveTo(tp.getX(), tp.getY() - (height / 2.0));
        p.lineTo(tp.getX(), tp.getY() + (height / 2.0));
        // The side is chosen by comparing the tail x with half the width; with width 200, a tail
        // at x = 250 connects to the right edge.
        if (tp.getX() > width / 2.0)
        {
            p.lineTo((float) r.getMaxX(), (float) r.getMaxY());
            p.lineTo((float) r.getMaxX(), (float) r.getMinY());
            p.closePath();
        } else
        {
            p.lineTo((float) r.getMinX(), (float) r.getMaxY());
            p.lineTo((float) r.getMinX(), (float) r.getMinY());
        }

        // Area treats the outline as a closed region.
        Area area = new Area(p);
        area.subtract(new Area(r));
        return new Shape[] { area };
    }

    private static double pi4 = Math.PI / 4.0;

    /**
     * Draws a straight shaft from the center point to the tail point, either vertical or
     * horizontal, and puts an arrowhead at the tail end.
     */
    private static Shape[] arrowTail(BubbleBorder border)
    {
        Vector paths = new Vector();

        double width = border.getArea().getWidth();
        double height = border.getArea().getHeight();
        
        Rectangle2D r = new Rectangle2D.Double(-BubbleBodyFactory.PADDING, -BubbleBodyFactory.PADDING, width + BubbleBodyFactory.PADDING * 2, height + BubbleBodyFactory.PADDING * 2);

        Point2D tp = border.getTailPoint();
        double tailAngle = border.getTailAngle();
        Point2D cp = border.getCenterPoint();

        Point2D topLeft = new Point2D.Double(r.getMinX(), r.getMinY());
        Point2D topRight = new Point2D.Double(r.getMaxX(), r.getMinY());
        Point2D bottomRight = new Point2D.Double(r.getMaxX(), r.getMaxY());
        Point2D bottomLeft = new Point2D.Double(r.getMinX(), r.getMaxY());

        // These are the corner angles seen from the center, in screen coordinates with y pointing
        // down, and they are normalised into [0, 2π) below. For a center at (100,40) with corners
        // at (0,0) and (200,80), the top edge spans about 3.52 to 5.90 and the bottom edge spans
        // 0.38 to 2.76. The tail angle must be in the same range for these comparisons to work.
        double topLeftAngle = Math.atan2(topLeft.getY() - cp.getY(), topLeft.getX() - cp.getX());
        double topRightAngle = Math.atan2(topRight.getY() - cp.getY(), topRight.getX() - cp.getX());
        double bottomRightAngle = Math.atan2(bottomRight.getY() - cp.getY(), bottomRight.getX() - cp.getX());
        double bottomLeftAngle = Math.atan2(bottomLeft.getY() - cp.getY(), bottomLeft.getX() - cp.getX());

        if (topLeftAngle < 0.0)
            topLeftAngle += Math.PI * 2.0;
        if (topRightAngle < 0.0)
            topRightAngle += Math.PI * 2.0;
        if (bottomRightAngle < 0.0)
            bottomRightAngle += Math.PI * 2.0;
        if (bottomLeftAngle < 0.0)
            bottomLeftAngle += Math.PI * 2.0;
        
        double arrowWidth = Math.min(width * .25, height * .25);
        double halfWidth = arrowWidth * .5;

        // vertical arrow when the tail points through the top or bottom edge, horizontal otherwise
        if ((tailAngle > topLeftAngle && tailAngle < topRightAngle) || (tailAngle > bottomRightAngle && tailAngle < bottomLeftAngle))
        {
            // Clamping keeps the whole shaft width inside the padded body horizontally.
            double madTailx = clamp(tp.getX(), topLeft.getX() + halfWidth, topRight.getX() - halfWidth);
            double madTaily = tp.getY();

            GeneralPath path = new GeneralPath();
            path.moveTo((float) (madTailx - halfWidth), (float) madTaily);
            path.lineTo((float) (madTailx - halfWidth), (float) cp.getY());
            path.lineTo((float) (madTailx + halfWidth), (float) cp.getY());
            path.lineTo((float) (madTailx + halfWidth), (float) madTaily);
            paths.add(path);

            // Because y points down, 3π/2 turns the arrowhead up and π/2 turns it down.
            double arotate = Math.PI * 1.5;
            if (tailAngle > bottomRightAngle && tailAngle < bottomLeftAngle)
                arotate = Math.PI / 2;

            path = drawArrow(arrowWidth * 2.0, madTailx, madTaily, arotate);
            paths.add(path);
        } else
        {
            double madTailx = tp.getX();
            double madTaily = clamp(tp.getY(), topLeft.getY() + halfWidth, bottomLeft.getY() - halfWidth);

            GeneralPath path = new GeneralPath();
            path.moveTo((float) madTailx, (float) (madTaily - halfWidth));
            path.lineTo((float) cp.getX(), (float) (madTaily - halfWidth));
            path.lineTo((float) cp.getX(), (float) (madTaily + halfWidth));
            path.lineTo((float) madTailx, (float) (madTaily + halfWidth));
            paths.add(path);

            // The right edge spans angle 0, so it cannot match a simple range test and is handled
            // by the default of 0, which points right; π points left.
            double arotate = 0.0;
            
            if (tailAngle > bottomLeftAngle && tailAngle < topLeftAngle)
                arotate = Math.PI;

            path = drawArrow(arrowWidth * 2.0, madTailx, madTaily, arotate);
            paths.add(path);
        }

        return (Shape[]) paths.toArray(new Shape[paths.size()]);
    }

    /**
     * Draws a unit triangle with its tip at (0.8, 0) and its base at x = -0.2, then scales it,
     * rotates it and moves it to (tx, ty). With size 40, the tip lies 8 units ahead of the anchor,
     * the base lies 2 units behind, and the base is 40 units wide.
     */
    private static GeneralPath drawArrow(double size, double tx, double ty, double angle)
    {
        GeneralPath gp = new GeneralPath();

        gp.moveTo(-0.2f, -0.5f);
        gp.lineTo(0.8f, 0.0f);
        gp.lineTo(-0.2f, 0.5f);
        gp.lineTo(-0.2f, -0.5f);
        gp.lineTo(0.8f, 0.0f);

        AffineTransform m = new AffineTransform();

        m.translate(tx, ty);
        m.rotate(angle);
        m.scale(size * 0.25, size);

        gp.transform(m);

        return gp;
    }

    private static double clamp(double val, double min, double max)
    {
        return (val < min) ? min : (val > max) ? max : val;
    }

    // point at parameter t on the quadratic Bezier curve start-ctrl-end
    public static Point2D pointOnCurve(Point2D start, Point2D ctrl, Point2D end, double t)
    {
        // The Bernstein weights are (1-t)², 2(1-t)t and t²; at t = 0.5 they are 0.25, 0.5 and
        // 0.25.
        double x = Math.pow(1.0 - t, 2.0) * start.getX() + 2.0 * (1.0 - t) * t * ctrl.getX() + Math.pow(t, 2.0) * end.getX();
        double y = Math.pow(1.0 - t, 2.0) * start.getY() + 2.0 * (1.0 - t) * t * ctrl.getY() + Math.pow(t, 2.0) * end.getY();

        return new Point2D.Double(x, y);
    }
}
