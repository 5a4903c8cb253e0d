package com.welvovo.awt;

import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.GeneralPath;
import java.awt.geom.Rectangle2D;

/**
 * Clips shapes to rectangles.
 */
public class Clipper {

    /**
     * The part of the shape inside the rectangle, or null when no part of it is.
     */
    public static GeneralPath clipToRect(Shape shape, Rectangle2D r) {
        return clipToRect(shape, null, r);
    }

    /**
     * The part of the transformed shape inside the rectangle, or null when no part of it is.
     */
    public static GeneralPath clipToRect(Shape shape, AffineTransform transform, Rectangle2D r) {
        Shape s = transform == null ? shape : transform.createTransformedShape(shape);
        Rectangle2D bounds = s.getBounds2D();
        if (r.contains(bounds)) {
            return new GeneralPath(s);
        }
        if (!r.intersects(bounds)) {
            return null;
        }
        Area a = new Area(s);
        a.intersect(new Area(r));
        if (a.isEmpty()) {
            return null;
        }
        return new GeneralPath(a);
    }
}
