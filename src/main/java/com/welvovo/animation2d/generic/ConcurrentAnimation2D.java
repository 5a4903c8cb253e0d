/*
 * Plays all child animations at the same time, concatenating their instructions in child order, so
 * later children are painted over earlier ones. When children do not share images, each child's
 * instructions are wrapped with an offset so its image indices land in its own slice of the
 * combined input.
 */
package com.welvovo.animation2d.generic;

import com.welvovo.animation2d.Animation2D;
import com.welvovo.animation2d.Instruction2D;
import com.welvovo.animation2d.instructions.ImageOffsetInstruction;

import java.awt.Dimension;
import java.util.ArrayList;
import java.util.Arrays;

public class ConcurrentAnimation2D extends CompositeAnimation2D {    
    public ConcurrentAnimation2D(Animation2D[] animations, boolean useSameImages) {
        super(animations, useSameImages);
    }
    
    public String toString() {
        return "Composite (" + getAnimations().length + ")";
    }
    
    public Instruction2D[] getInstructions(float time, Dimension size) {
        
        ArrayList instructions = new ArrayList();
        
        Animation2D[] animations = getAnimations();
        
        int offset = 0;
        
        for (int i=0; i<animations.length; i++) {
            Instruction2D[] animationInstructions =
                animations[i].getInstructions(time, size);
            
            // The offset is the running total of the image counts of earlier children: with
            // children needing 1, 2 and 1 images, the offsets are 0, 1 and 3.
            if (!isUsingSameImages()) {
                animationInstructions = remap(animationInstructions, offset);
            }

            instructions.addAll(Arrays.asList(animationInstructions));
            
            // The offset is advanced only after this child is remapped, so each child starts where
            // the previous one ended.
            if (!isUsingSameImages()) {
                offset += animations[i].getInputImageCount();
            }
        }
        
        return (Instruction2D[])instructions.toArray(
                new Instruction2D[instructions.size()]);
    }
    
    private Instruction2D[] remap(Instruction2D[] instructions, int offset) {
        Instruction2D[] newInstructions = new Instruction2D[instructions.length];
        
        for (int i=0; i<instructions.length; i++) {
            newInstructions[i] = new ImageOffsetInstruction(
                    instructions[i], offset);
        }
        
        return newInstructions;
    }
}
