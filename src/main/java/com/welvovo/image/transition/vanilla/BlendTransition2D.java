/*
 * Builds each cross-fade frame by drawing the old image first, then the new image on top inside a
 * TranslucentInstruction given the progress.
 */
package com.welvovo.image.transition.vanilla;

import com.welvovo.animation2d.Instruction2D;
import com.welvovo.image.transition.Transition2D;

import java.awt.Dimension;
import com.welvovo.animation2d.instructions.TranslucentInstruction;

/**
 * The new image fades in over the old one.
 */
public class BlendTransition2D extends Transition2D {

    public BlendTransition2D() {
    }

    public Instruction2D[] getInstructions(float progress, Dimension size) {
        // Whatever ends returns for this progress is used as it is; only a null result falls
        // through to the blend.
        Instruction2D[] end = ends(progress);
        if (end != null) {
            return end;
        }
        // Image 0 must come first so image 1 is painted over it; at progress 0.25 the wrapper gets
        // 0.25.
        return new Instruction2D[] {image(0), new TranslucentInstruction(progress, image(1))};
    }
}
