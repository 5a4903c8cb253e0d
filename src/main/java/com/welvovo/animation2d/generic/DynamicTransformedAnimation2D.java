/*
 * Builds each frame's transform from overridable scale, translation, rotation and anchor hooks,
 * each defaulting to no change, so subclasses override only the parts they animate.
 */
package com.welvovo.animation2d.generic;

import com.welvovo.animation2d.Animation2D;
import com.welvovo.geom.TransformUtils;

import java.awt.Dimension;
import java.awt.geom.AffineTransform;

public abstract class DynamicTransformedAnimation2D extends TransformedAnimation2D {
    
    public DynamicTransformedAnimation2D(Animation2D base) {
        super(base);
    }
 
    protected double[] getScale(float time, Dimension size) {
        return new double[] {1.0, 1.0};
    }
    
    protected double[] getTranslation(float time, Dimension size) {
        return new double[] {0.0, 0.0};
    }
    
    protected double getRotation(float time, Dimension size) {
        return 0.0;
    }
    
    protected double[] getTransformAnchor(float time, Dimension size) {
        return new double[] {0.0, 0.0};
    }
    
    protected final AffineTransform getTransform(float time, Dimension size) {
        double[] scale = getScale(time, size);
        double[] translation = getTranslation(time, size);
        double rotation = getRotation(time, size);
        double[] anchor = getTransformAnchor(time, size);
        
        AffineTransform toReturn = AffineTransform.getRotateInstance(rotation,
                anchor[0], anchor[1]);
        
        // The six points describe the anchor with its unit axis points, then the anchor with axis
        // points stretched by scale[0] and scale[1], so scaling pivots on the anchor like the
        // rotation does.
        AffineTransform scaleTransform =
            TransformUtils.createAffineTransform(
                anchor[0], anchor[1],
                anchor[0] + 1.0, anchor[1],
                anchor[0], anchor[1]+1.0,
                
                anchor[0], anchor[1], 
                anchor[0] + scale[0], anchor[1],
                anchor[0], anchor[1] + scale[1]
            );
        
        // Concatenating applies the scale before the rotation, and preConcatenate applies the
        // translation last, so a point is scaled, then rotated about the anchor, then shifted.
        toReturn.concatenate(scaleTransform);
        
        toReturn.preConcatenate(AffineTransform.getTranslateInstance(
                translation[0], translation[1]));
        
        return toReturn;
    }
}
