package com.welvovo.geom;

import java.awt.Dimension;
import java.awt.geom.AffineTransform;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Rectangle2D;

/**
 * Builds affine transforms from point and rectangle correspondences.
 */
public class TransformUtils {

    /**
     * The transform that maps the three old points onto the three new points.
     */
    public static AffineTransform createAffineTransform(
            double oldX1, double oldY1, double oldX2, double oldY2, double oldX3, double oldY3,
            double newX1, double newY1, double newX2, double newY2, double newX3, double newY3) {
        // Maps the unit triangle onto each triangle, then goes old -> unit -> new.
        AffineTransform oldT = new AffineTransform(oldX2 - oldX1, oldY2 - oldY1,
                oldX3 - oldX1, oldY3 - oldY1, oldX1, oldY1);
        // Each transform maps (0,0), (1,0) and (0,1) onto point 1, point 2 and point 3 of its
        // triangle.
        AffineTransform newT = new AffineTransform(newX2 - newX1, newY2 - newY1,
                newX3 - newX1, newY3 - newY1, newX1, newY1);
        try {
            // Concatenating applies the inverse first: old points go to the unit triangle, then on
            // to the new ones. Collinear old points make oldT non-invertible.
            newT.concatenate(oldT.createInverse());
        } catch (NoninvertibleTransformException e) {
            throw new IllegalArgumentException("The old points are collinear", e);
        }
        return newT;
    }

    /**
     * The transform that maps the rectangle from onto the rectangle to.
     */
    public static AffineTransform createAffineTransform(Rectangle2D from, Rectangle2D to) {
        AffineTransform t = AffineTransform.getTranslateInstance(to.getX(), to.getY());
        // A zero width or height keeps scale 1 instead of dividing by zero. The steps apply to
        // points last-to-first. Example: from (10,10,20,20) to (0,0,40,40) maps (10,10) to (0,0)
        // and (30,30) to (40,40).
        t.scale(from.getWidth() == 0 ? 1 : to.getWidth() / from.getWidth(),
                from.getHeight() == 0 ? 1 : to.getHeight() / from.getHeight());
        t.translate(-from.getX(), -from.getY());
        return t;
    }

    /**
     * The bounds of the rectangle once transformed.
     */
    public static Rectangle2D transform(AffineTransform transform, Rectangle2D r) {
        return transform.createTransformedShape(r).getBounds2D();
    }

    /**
     * The size of the bounds of the rectangle (0, 0, size) once transformed, rounded up.
     */
    public static Dimension getTransformedDimension(AffineTransform transform, Dimension size) {
        Rectangle2D r = transform(transform,
                new Rectangle2D.Double(0, 0, size.getWidth(), size.getHeight()));
        // Subtracting 1e-9 stops a rounding error such as 100.0000000001 from rounding up to 101.
        return new Dimension((int)Math.ceil(r.getWidth() - 1e-9), (int)Math.ceil(r.getHeight() - 1e-9));
    }
}
