/*
 * Wraps each base instruction in a transformed instruction using an affine transform the subclass
 * supplies for each frame. The base is asked for instructions at the frame size mapped back
 * through the inverse transform, so it lays out content in the transform's source coordinates.
 */
package com.welvovo.animation2d.generic;

import com.welvovo.animation2d.Animation2D;
import com.welvovo.animation2d.Instruction2D;
import com.welvovo.animation2d.instructions.TransformedInstruction;
import com.welvovo.geom.TransformUtils;

import java.awt.Dimension;
import java.awt.geom.AffineTransform;

public abstract class TransformedAnimation2D extends DelegatingAnimation2D {
    
    public TransformedAnimation2D(Animation2D base) {
        super(base);
    }
    
    public String toString() {
        return getTransformName() + " (" + getBaseAnimation() + ")";
    }
    
    public String getTransformName() {
        return "Transform";
    }
    
    protected abstract AffineTransform getTransform(float time, Dimension size);
    
    public final Instruction2D[] getInstructions(float time, Dimension size) {
        Dimension sizeToUse = size;
        
        // the base animation is asked for the frame size as seen through
        // the inverse of this transform
        try {
            // If inverting or mapping the size throws, for example for a non-invertible zero-scale
            // transform, the real frame size is kept.
            AffineTransform inverseTransform = getTransform(time, size).createInverse();
            sizeToUse = TransformUtils.getTransformedDimension(inverseTransform, size);
        } catch (Exception e) {
            // there was something wrong with the transform; just reuse
            // the size
        }
        
        Instruction2D[] baseInstructions = getBaseAnimation().getInstructions(
                time, sizeToUse);
        
        Instruction2D[] myInstructions = new Instruction2D[baseInstructions.length];
        
        // getTransform is called a second time here, so it is expected to return the same
        // transform for the same time and size.
        AffineTransform transformToApply = getTransform(time, size);
        
        for (int i=0; i<baseInstructions.length; i++) {
            myInstructions[i] = new TransformedInstruction(
                    baseInstructions[i], transformToApply);
        }
        
        return myInstructions;
    }
}
