/*
 * Moves the base animation along a line, quadratic or cubic Bezier curve whose points are
 * fractions of the frame, while zooming linearly between two factors. The curve point at the
 * current time becomes the pixel translation of a uniform scale transform.
 */
package com.welvovo.animation2d.generic;

import com.welvovo.animation2d.Animation2D;

import java.awt.Dimension;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.CubicCurve2D;
import java.awt.geom.Line2D;
import java.awt.geom.QuadCurve2D;

public class PathAnimation2D extends TransformedAnimation2D {
    
    private AffineTransform transform;
    Shape path;
    float initialZoom;
    float finalZoom;

    public PathAnimation2D(Animation2D base, CubicCurve2D path,
            float initialZoom, float finalZoom) {
        super(base);
        this.path = path;
        this.initialZoom = initialZoom;
        this.finalZoom = finalZoom;
    }

    public PathAnimation2D(Animation2D base, QuadCurve2D path,
            float initialZoom, float finalZoom) {
        super(base);
        this.path = path;
        this.initialZoom =initialZoom;
        this.finalZoom = finalZoom;
    }

    public PathAnimation2D(Animation2D base, Line2D path,
            float initialZoom, float finalZoom) {
        super(base);
        this.path = path;
        this.initialZoom = initialZoom;
        this.finalZoom = finalZoom;
    }

    public AffineTransform getTransform(float time, Dimension size) {
        double t = time;
        double oneMinusT = 1.0 - time;
        double xPercent = 0.5;
        double yPercent = 0.5;
        
        // For any path type other than the three evaluated here, the position stays at the frame
        // centre, 0.5 of each dimension.
        if (path instanceof CubicCurve2D) {
            CubicCurve2D cPath = (CubicCurve2D)path;
            // Cubic Bernstein weights: at t = 0.5 they are 0.125, 0.375, 0.375 and 0.125 for the
            // start, first control, second control and end points.
            xPercent = oneMinusT*oneMinusT*oneMinusT * cPath.getX1() + 
                    3.0 * t * oneMinusT * oneMinusT * cPath.getCtrlX1() +
                    3.0 * t * t * oneMinusT * cPath.getCtrlX2() +
                    t * t * t * cPath.getX2();
            yPercent = oneMinusT*oneMinusT*oneMinusT * cPath.getY1() + 
                    3.0 * t * oneMinusT * oneMinusT * cPath.getCtrlY1() +
                    3.0 * t * t * oneMinusT * cPath.getCtrlY2() +
                    t * t * t * cPath.getY2();
        } else if (path instanceof QuadCurve2D) {
            QuadCurve2D qPath = (QuadCurve2D)path;
            // Quadratic weights (1-t)^2, 2t(1-t) and t^2 are 0.25, 0.5 and 0.25 at t = 0.5.
            xPercent = oneMinusT * oneMinusT * qPath.getX1() + 
                    2 * oneMinusT * t * qPath.getCtrlX() +
                    t * t * qPath.getX2();
            yPercent = oneMinusT * oneMinusT * qPath.getY1() + 
                    2 * oneMinusT * t * qPath.getCtrlY() +
                    t * t * qPath.getY2();
        } else if (path instanceof Line2D) {
            Line2D lPath = (Line2D)path;
            xPercent = oneMinusT * lPath.getX1() + 
                    t * lPath.getX2();
            yPercent = oneMinusT * lPath.getY1() +
                    t * lPath.getY2();
        }
        
        // Zoom is interpolated linearly: going from 1 to 3, time 0.25 gives 1.5.
        float zoom = (finalZoom - initialZoom) * time + initialZoom;
        
        // Multiplying by the frame size turns the path fraction into pixels, so on a 200 by 100
        // frame the point (0.5, 0.5) becomes a translation of (100, 50).
        double topLeftX = xPercent * size.width;
        double topLeftY = yPercent * size.height;
        
        // The matrix scales by zoom about the origin and then translates, so the base's origin
        // lands on the path point.
        return new AffineTransform(zoom, 0, 0, zoom,
                topLeftX, topLeftY); 
    }
}
