/*
 * Wraps a base animation and gives each of its instructions one colour transform, computed for
 * each frame from the time and size; subclasses supply only that transform as a float array.
 */
package com.welvovo.animation2d.generic;

import com.welvovo.animation2d.Animation2D;
import com.welvovo.animation2d.Instruction2D;
import com.welvovo.animation2d.instructions.ColorTransformedInstruction;

import java.awt.Dimension;

public abstract class ColorTransformAnimation2D extends DelegatingAnimation2D {
    
    public ColorTransformAnimation2D(Animation2D base) {
        super(base);
    }
    
    public String toString() {
        return getTransformName() + " (" + getBaseAnimation() + ")";
    }

    protected String getTransformName() {
        return "Color Transform";
    }

    public Instruction2D[] getInstructions(float time, Dimension size) {
        Instruction2D[] baseInstructions = getBaseAnimation().getInstructions(
                time, size);
        
        Instruction2D[] myInstructions = new Instruction2D[baseInstructions.length];
        
        // The transform is computed once per call, and the same array object is passed to every
        // wrapped instruction of that frame.
        float[] transform = getColorTransform(time, size);
        
        for (int i=0; i<baseInstructions.length; i++) {
            myInstructions[i] = new ColorTransformedInstruction(
                    baseInstructions[i], transform);
        }
        
        return myInstructions;
    }
    
    protected abstract float[] getColorTransform(float time, Dimension size);
}
