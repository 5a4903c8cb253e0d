/*
 * Builds the filled outline of a path stroked at a given width, optionally with every offset taken
 * perpendicular to a fixed stylus angle and with the result clipped against the source shape.
 * createStrokedShape walks the shape's segments once, tracking the current point and the start of
 * the current subpath. Lines and closes each add a quadrilateral around the edge. Quadratic and
 * cubic segments are turned into power-basis coefficients, split into getFlatteningCount pieces,
 * and each piece adds two bands between the path and an offset edge drawn as a cubic. Everything
 * goes into one non-zero GeneralPath, which is returned as is or combined with the shape through
 * Area operations.
 */
package com.t4l.awt;

import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.GeneralPath;
import java.awt.geom.PathIterator;

/**
 * A Stroke whose fields are all final, so an instance never changes after construction; the three
 * constants choose how the raw outline is combined with the input shape.
 */
public class StyledStroke implements Stroke {
    /**
     * Any inclusionMode other than INCLUDE_OUTER or INCLUDE_INNER gets the INCLUDE_ALL behaviour
     * of returning the raw outline.
     */
    public static final int INCLUDE_ALL = 0, INCLUDE_OUTER = 1, INCLUDE_INNER = 2;

    /**
     * width is the full stroke width, and each side of the path is offset by half of it; angle is
     * in radians, since it goes straight into Math.cos and Math.sin, and is read only when
     * usingStylusAngle is true.
     */
    public final float width, angle;
    public final boolean usingStylusAngle;
    public final int inclusionMode;

    /**
     * Offsets follow each segment's own direction; the -1 angle is never read because
     * usingStylusAngle is false.
     */
    public StyledStroke(final float width) {
        this.width = width;
        this.angle = -1f;
        this.usingStylusAngle = false;
        this.inclusionMode = INCLUDE_ALL;
    }

    /**
     * Always turns on the fixed stylus angle, so every offset is taken along angle plus or minus
     * pi/2 rather than from the segment; inclusionModes is stored as given.
     */
    public StyledStroke(final float width, final float angle, final int inclusionModes) {
        this.width = width;
        this.angle = angle;
        this.inclusionMode = inclusionModes;
        this.usingStylusAngle = true;
    }

    /**
     * Treats coeff[0], coeff[1] and coeff[2] as the t^3, t^2 and t coefficients of a cubic and
     * returns its turning points, the roots of 3a t^2 + 2b t + c, as text. For coeff {1, -3, 0},
     * the determinant is 9, t1 = (3 - 3)/3 = 0 and t2 = (3 + 3)/3 = 2, matching 3t(t - 2). A
     * negative determinant gives the string NaN, and a coeff[0] of zero makes the divisions
     * infinite or NaN.
     */
    public String getRoot(final double[] coeff) {
        final double determinant = coeff[1]*coeff[1] - 3*coeff[0]*coeff[2];

        if (determinant >= 0.) {
            final double t1 = (-coeff[1] - Math.sqrt(determinant)) / (3*coeff[0]);
            final double t2 = (-coeff[1] + Math.sqrt(determinant)) / (3*coeff[0]);
            return "t1 = " + t1 + ", t2 = " + t2; 
        }
        return "NaN";
    }

    /**
     * Works in user coordinates, since the iterator gets an identity transform; moveX and moveY
     * keep the subpath start so SEG_CLOSE can stroke back to it.
     */
    public Shape createStrokedShape(final Shape shape) {
        Area area = new Area();
        // With non-zero winding, a point covered by several pieces stays filled unless their
        // windings cancel.
        GeneralPath p = new GeneralPath(GeneralPath.WIND_NON_ZERO);
        PathIterator it = shape.getPathIterator(new AffineTransform ());
        // Room for three coordinate pairs, enough for SEG_CUBICTO.
        float points[] = new float[6];
        float lastX = 0, lastY = 0;
        float moveX = 0, moveY = 0;
        int type = 0;
        int phase = 0;

        // cubic coefficients of the current segment: x(t) = cx[3]*t^3 + cx[2]*t^2 + cx[1]*t + cx[0]
        double[] cx = new double[4];
        double[] cy = new double[4];
        // coefficients of one offset edge, rebuilt for every flattened piece
        double[] curve = new double[4];
        double[] curvey = new double[4];
        double angle2 = 0;
        double angle1 = 0;
        // Equal start and end half-widths make the interpolated radius below constant; a width of
        // 4 puts each offset edge 2 units from the path.
        double lineWidth2 = this.width / 2f;
        double lineWidth1 = this.width / 2f;
        while (!it.isDone()) {
            type = it.currentSegment(points);
            switch (type) {
                // Only moves the pen and remembers the subpath start; nothing is drawn.
                case PathIterator.SEG_MOVETO:
                lastX = points[0];
                lastY = points[1];
                moveX = lastX;
                moveY = lastY;
                    break;
                case PathIterator.SEG_CLOSE:
                // Reuses points as the line end so the LINETO code strokes the edge back to the
                // subpath start.
                points[0] = moveX;
                points[1] = moveY;
                // fall through to stroke the closing edge as a line
                case PathIterator.SEG_LINETO: // line
                {
                    // For a line from (0,0) to (10,0) with width 4, rightAngle is 0 and the
                    // corners come out as (0,2), (10,2), (10,-2), (0,-2).
                    double deltaX = points[0] - lastX;
                    double deltaY = points[1] - lastY;
                    double rightAngle = Math.atan2(deltaY, deltaX);
                    
                    // Corners are then offset along angle plus or minus pi/2, which turns the
                    // rectangle into a parallelogram when the line does not run along that angle.
                    if (this.usingStylusAngle) {
                        rightAngle = this.angle;
                    }

                    angle1 = rightAngle + Math.PI/2;
                    angle2 = rightAngle - Math.PI/2;
                        // first corner of the rectangle around the line, on the angle1 side of the start point
                        p.moveTo(lastX + lineWidth1*Math.cos(angle1), lastY + lineWidth1*Math.sin(angle1));

                        // angle1 side of the end point
                        p.lineTo(points[0] + lineWidth2*Math.cos(angle1), points[1] + lineWidth2*Math.sin(angle1));
                        // angle2 side of the end point
                        p.lineTo(points[0] + lineWidth2*Math.cos(angle2), points[1] + lineWidth2*Math.sin(angle2));
                        // angle2 side of the start point
                        p.lineTo(lastX + lineWidth1*Math.cos(angle2), lastY + lineWidth1*Math.sin(angle2));
                        // back to the first corner
                        p.lineTo(lastX + lineWidth1*Math.cos(angle1), lastY + lineWidth1*Math.sin(angle1));
                        // Closing makes each edge its own subpath, apart from whatever the next
                        // segment draws.
                        p.closePath();

                    // The endpoint becomes the start point of the next segment.
                    lastX = points[0];
                    lastY = points[1];
                }
                break;
                case PathIterator.SEG_QUADTO: // quad
                {
                    // Power form of the quadratic Bezier, x(t) = P0 + 2(P1 - P0)t + (P0 - 2P1 +
                    // P2)t^2, with a zero cubic term so the shared cubic code evaluates it
                    // unchanged.
                    cx[0] = lastX;
                    cx[1] = -2*lastX + 2*points[0];
                    cx[2] = lastX - 2*points[0] + points[2];
                    cx[3] = 0;

                    cy[0] = lastY;
                    cy[1] = -2*lastY + 2*points[1];
                    cy[2] = lastY - 2*points[1] + points[3];
                    cy[3] = 0;
                }
                /* Fall through to cubic to avoid
                * duplication of code.
                */
                case PathIterator.SEG_CUBICTO: // cubic
                // Guarded by type because a quad falls through here with its coefficients already
                // set.
                if (type == PathIterator.SEG_CUBICTO) { // cubic
                    cx[0] = lastX;
                    cx[1] = -3*lastX + 3*points[0];
                    cx[2] = 3*lastX - 6*points[0] + 3*points[2];
                    cx[3] = -lastX + 3*points[0] - 3*points[2] + points[4];

                    cy[0] = lastY;
                    cy[1] = -3*lastY + 3*points[1];
                    cy[2] = 3*lastY - 6*points[1] + 3*points[3];
                    cy[3] = -lastY + 3*points[1] - 3*points[3] + points[5];
                }
                // A count below 1 throws here; without the check the loop would run zero times and
                // the curve would add nothing.
                int flatteningCount = getFlatteningCount(points, type);
                if (flatteningCount < 1) {
                    throw new IllegalArgumentException("The value returned by " +
                    "getFlatteningCount() was " +
                    flatteningCount +
                    ", but it must be an " +
                    "int greater than zero.");
                }
                
                // Piece i covers parameters i/n to (i+1)/n; with the default count of 1 it is the
                // whole curve, t = 0 to t = 1.
                for (int i = 0; i < flatteningCount; i++) {
                    // Here type is only SEG_QUADTO or SEG_CUBICTO, so this test passes for every
                    // piece.
                    if (!(((type == PathIterator.SEG_MOVETO)||(type == PathIterator.SEG_LINETO)) && !(i == flatteningCount-1))) {
                        float vx1 = (float)i/(float)flatteningCount;
                        float vx2 = ((float)i + 1)/(float)flatteningCount;
                        
                        // Derivative 3a t^2 + 2b t + c divided by n, scaling the tangent to a
                        // piece whose local parameter runs from 0 to 1; with n = 1 at t = 0 this
                        // is cx[1] = 3(P1 - P0).
                        double deltaX1 = (3*cx[3]*vx1*vx1 + 2*cx[2]*vx1 + cx[1])/flatteningCount;
                        double deltaY1 = (3*cy[3]*vx1*vx1 + 2*cy[2]*vx1 + cy[1])/flatteningCount;
                        double deltaX2 = (3*cx[3]*vx2*vx2 + 2*cx[2]*vx2 + cx[1])/flatteningCount;
                        double deltaY2 = (3*cy[3]*vx2*vx2 + 2*cy[2]*vx2 + cy[1])/flatteningCount;
                        
                        double rightAngle1 = Math.atan2(deltaY1, deltaX1);
                        double rightAngle2 = Math.atan2(deltaY2, deltaX2);
                        // half-width interpolated between the start and end widths
                        double radius1 = lineWidth1*(1.0 - vx1) + lineWidth2*(vx1);
                        double radius2 = lineWidth1*(1.0 - vx2) + lineWidth2*(vx2);
                        
                        // use the fixed stylus angle if one was given
                        if (this.usingStylusAngle) {
                            rightAngle1 = this.angle;
                        }
                        if (this.usingStylusAngle) {
                            rightAngle2 = this.angle;
                        }
                        
                        // Curve point plus the radius along tangent angle minus pi/2, one side of
                        // the path.
                        double x1 = cx[3]*vx1*vx1*vx1 + cx[2]*vx1*vx1 + cx[1]*vx1 + cx[0] + radius1*Math.cos(rightAngle1 - (Math.PI/2));
                        double y1 = cy[3]*vx1*vx1*vx1 + cy[2]*vx1*vx1 + cy[1]*vx1 + cy[0] + radius1*Math.sin(rightAngle1 - (Math.PI/2));
                        
                        double x2 = cx[3]*vx2*vx2*vx2 + cx[2]*vx2*vx2 + cx[1]*vx2 + cx[0] + radius2*Math.cos(rightAngle2 - (Math.PI/2));
                        double y2 = cy[3]*vx2*vx2*vx2 + cy[2]*vx2*vx2 + cy[1]*vx2 + cy[0] + radius2*Math.sin(rightAngle2 - (Math.PI/2));

                        // cubic through the two offset points with the segment's tangents at both ends
                        curve[3] = x1;
                        curve[2] = deltaX1;
                        curve[1] = 3*x2 - 2*deltaX1 - 3*x1 - deltaX2;
                        // Read in reversed index order as curve[3] + curve[2]s + curve[1]s^2 +
                        // curve[0]s^3, which is x1 at s = 0 and sums to exactly x2 at s = 1.
                        curve[0] = deltaX2 + deltaX1 + 2*x1 - 2*x2;
                        
                        curvey[3] = y1;
                        curvey[2] = deltaY1;
                        curvey[1] = 3*y2 - 2*deltaY1 - 3*y1 - deltaY2;
                        curvey[0] = deltaY2 + deltaY1 + 2*y1 - 2*y2;
                        
                        // Starting on the path at vx1, with the lines out and back, makes each
                        // band enclose the strip between the path and one offset edge.
                        p.moveTo(cx[3]*vx1*vx1*vx1 + cx[2]*vx1*vx1 + cx[1]*vx1 + cx[0], cy[3]*vx1*vx1*vx1 + cy[2]*vx1*vx1 + cy[1]*vx1 + cy[0]);
                        // out to the first offset edge
                        p.lineTo((float)(x1), (float)(y1));

                        // Control points of the same cubic in Bezier form: P0 + a1/3, then P0 +
                        // 2a1/3 + a2/3, then the end value x2.
                        p.curveTo(  (float)(curve[2]/3 + curve[3]),
                                    (float)(curvey[2]/3 + curvey[3]),
                                    (float)(curve[1]/3 + curve[3] + 2*curve[2]/3),
                                    (float)(curvey[1]/3 + curvey[3] + 2*curvey[2]/3),
                                    (float)(curve[0] + curve[1] + curve[2] + curve[3]),
                                    (float)(curvey[0] + curvey[1] + curvey[2] + curvey[3]));
                        // back to the path at the end of this piece
                        p.lineTo((float)(cx[3]*vx2*vx2*vx2 + cx[2]*vx2*vx2 + cx[1]*vx2 + cx[0]), (float)(cy[3]*vx2*vx2*vx2 + cy[2]*vx2*vx2 + cy[1]*vx2 + cy[0]));
                        

                        // now the opposite offset edge, walked backwards
                        deltaX1 = -(3*cx[3]*vx2*vx2 + 2*cx[2]*vx2 + cx[1])/flatteningCount;
                        deltaY1 = -(3*cy[3]*vx2*vx2 + 2*cy[2]*vx2 + cy[1])/flatteningCount;
                        deltaX2 = -(3*cx[3]*vx1*vx1 + 2*cx[2]*vx1 + cx[1])/flatteningCount;
                        deltaY2 = -(3*cy[3]*vx1*vx1 + 2*cy[2]*vx1 + cy[1])/flatteningCount;
                        
                        // Negating the reversed tangents again gives the forward direction, so
                        // adding pi/2 lands on the side opposite the first edge.
                        rightAngle1 = Math.atan2(-deltaY1, -deltaX1);
                        rightAngle2 = Math.atan2(-deltaY2, -deltaX2);
                        // use the fixed stylus angle if one was given
                        if (this.usingStylusAngle) {
                            rightAngle1 = this.angle;
                        }
                        if (this.usingStylusAngle) {
                            rightAngle2 = this.angle;
                        }

                        // This edge starts at the offset of vx2 and ends at the offset of vx1, so
                        // the second band is traced backwards along the path.
                        x1 = (cx[3]*vx2*vx2*vx2 + cx[2]*vx2*vx2 + cx[1]*vx2 + cx[0]) + (radius1)*Math.cos(rightAngle1 + (Math.PI/2));
                        y1 = (cy[3]*vx2*vx2*vx2 + cy[2]*vx2*vx2 + cy[1]*vx2 + cy[0]) + (radius1)*Math.sin(rightAngle1 + (Math.PI/2));
                        
                        x2 = (cx[3]*vx1*vx1*vx1 + cx[2]*vx1*vx1 + cx[1]*vx1 + cx[0]) + (radius2)*Math.cos(rightAngle2 + (Math.PI/2));
                        y2 = (cy[3]*vx1*vx1*vx1 + cy[2]*vx1*vx1 + cy[1]*vx1 + cy[0]) + (radius2)*Math.sin(rightAngle2 + (Math.PI/2));

                        // cubic through the two offset points with the segment's tangents at both ends
                        curve[3] = x1;
                        curve[2] = deltaX1;
                        curve[1] = 3*x2 - 2*deltaX1 - 3*x1 - deltaX2;
                        curve[0] = deltaX2 + deltaX1 + 2*x1 - 2*x2;
                        
                        curvey[3] = y1;
                        curvey[2] = deltaY1;
                        curvey[1] = 3*y2 - 2*deltaY1 - 3*y1 - deltaY2;
                        curvey[0] = deltaY2 + deltaY1 + 2*y1 - 2*y2;

                        // Continues from the path point at vx2, where the first band ended.
                        p.lineTo(x1, y1);
                        
                        p.curveTo(  (float)(curve[2]/3 + curve[3]),
                                    (float)(curvey[2]/3 + curvey[3]),
                                    (float)(curve[1]/3 + curve[3] + 2*curve[2]/3),
                                    (float)(curvey[1]/3 + curvey[3] + 2*curvey[2]/3),
                                    (float)(curve[0] + curve[1] + curve[2] + curve[3]),
                                    (float)(curvey[0] + curvey[1] + curvey[2] + curvey[3]));

                        // Ends back on the path at vx1 with no closePath; the next moveTo starts a
                        // new subpath, and filling closes this one implicitly.
                        p.lineTo((float)(cx[3]*vx1*vx1*vx1 + cx[2]*vx1*vx1 + cx[1]*vx1 + cx[0]), (float)(cy[3]*vx1*vx1*vx1 + cy[2]*vx1*vx1 + cy[1]*vx1 + cy[0]));
                            
                        }
                    }
                    // The coefficient sum is the curve at t = 1, so this is the segment's endpoint
                    // for both quads and cubics.
                    lastX = (float)(cx[0] + cx[1] + cx[2] + cx[3]);
                    lastY = (float)(cy[0] + cy[1] + cy[2] + cy[3]);
                break;
            }

            phase++;
            it.next();
        }
        // Turning p into an Area merges its overlapping pieces; subtracting the shape keeps only
        // the stroke outside it, such as the outer half of a stroke around a closed rectangle.
        if (this.inclusionMode == INCLUDE_OUTER) {
            area.add(new Area(p));
            area.subtract(new Area(shape));
            return area;
        } else if (this.inclusionMode == INCLUDE_INNER) {
            // Intersecting keeps only the parts of the stroke inside the shape.
            area.add(new Area(p));
            area.intersect(new Area(shape));
            return area;
        }
        
        // INCLUDE_ALL and any other mode return the raw path, overlapping pieces and all.
        return p;
    }

    // number of pieces a curve segment is split into; subclasses may return more
    protected int getFlatteningCount(final float[] points, int type) {
        // Gets the segment's control points and type, so an override can pick a count per curve; a
        // value below 1 makes createStrokedShape throw.
        return 1;
    }
}
