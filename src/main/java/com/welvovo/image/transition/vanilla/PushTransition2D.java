package com.welvovo.image.transition.vanilla;

import com.welvovo.animation2d.Instruction2D;
import com.welvovo.image.transition.Transition2D;

import java.awt.Dimension;
import java.awt.geom.AffineTransform;

/**
 * The new image pushes the old one out of the frame, both moving in the given direction (RIGHT,
 * LEFT, UP or DOWN).
 */
public class PushTransition2D extends Transition2D {

    private final int direction;

    public PushTransition2D() {
        // LEFT is the default here, where the other directional transitions here default to RIGHT.
        this(LEFT);
    }

    public PushTransition2D(int direction) {
        this.direction = direction;
    }

    public Instruction2D[] getInstructions(float progress, Dimension size) {
        Instruction2D[] end = ends(progress);
        if (end != null) {
            return end;
        }
        // At progress p the old image takes the offset for p and the new one the negated offset
        // for 1 - p. At 0.5 both use the same offset with opposite signs.
        double[] out = SlideTransition2D.offset(direction, progress, size);
        double[] in = SlideTransition2D.offset(direction, 1 - progress, size);
        return new Instruction2D[] {
                moved(0, AffineTransform.getTranslateInstance(out[0], out[1]), null, size),
                moved(1, AffineTransform.getTranslateInstance(-in[0], -in[1]), null, size)};
    }
}
