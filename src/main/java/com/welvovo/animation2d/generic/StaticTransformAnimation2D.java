/*
 * Places the base animation with a transform that does not change over time: either a transform
 * given directly, or one mapping the whole frame onto a rectangle given as fractions of the frame,
 * rebuilt for each frame size.
 */
package com.welvovo.animation2d.generic;

import com.welvovo.animation2d.Animation2D;
import com.welvovo.geom.TransformUtils;

import java.awt.Dimension;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;

public class StaticTransformAnimation2D extends TransformedAnimation2D {
    
    private AffineTransform transform;
    
    private Rectangle2D percentRectangle;

    public StaticTransformAnimation2D(Animation2D base, Rectangle2D percentRectangle) {
        super(base);
        this.percentRectangle = percentRectangle;
    }
    
    public StaticTransformAnimation2D(Animation2D base, AffineTransform transform) {
        super(base);
        this.transform = transform;
    }
    
    public AffineTransform getTransform(float time, Dimension size) {
        AffineTransform transformToApply = transform;
        
        // A null transform means the rectangle constructor was used, so the mapping is built from
        // the current frame size.
        if (transformToApply == null) {
            transformToApply = getTransformFor(percentRectangle, size);
        }
        return transformToApply; 
    }

    public static AffineTransform getTransformFor(
            Rectangle2D percentTarget, Dimension frameSize) {
        Rectangle2D original = new Rectangle2D.Double(
                    0, 0, frameSize.getWidth(), frameSize.getHeight());

        Rectangle2D target = adjustRectangle(frameSize, percentTarget);
        
        return TransformUtils.createAffineTransform(original, target);

    }
    
    /**
     * Converts fractions to pixels: (0.25, 0.25, 0.5, 0.5) on a 400 by 200 frame gives (100, 50,
     * 200, 100).
     */
    public static Rectangle2D adjustRectangle(
            Dimension size, Rectangle2D percentRectangle) {
        double x = percentRectangle.getX() * size.width;
        double y = percentRectangle.getY() * size.height;
        double width = percentRectangle.getWidth() * size.width;
        double height = percentRectangle.getHeight() * size.height;
    
        return new Rectangle2D.Double(x, y, width, height);
    }

}
