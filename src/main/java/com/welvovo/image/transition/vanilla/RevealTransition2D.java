package com.welvovo.image.transition.vanilla;

import com.welvovo.animation2d.Instruction2D;
import com.welvovo.image.transition.Transition2D;

import java.awt.Dimension;
import java.awt.geom.AffineTransform;

/**
 * The old image slides out of the frame in the given direction (RIGHT, LEFT, UP or DOWN) and
 * uncovers the new image, which stays in place.
 */
public class RevealTransition2D extends Transition2D {

    private final int direction;

    public RevealTransition2D() {
        this(LEFT);
    }

    public RevealTransition2D(int direction) {
        this.direction = direction;
    }

    public Instruction2D[] getInstructions(float progress, Dimension size) {
        // When ends returns instructions for this progress they are used as they are, and no slide
        // is computed.
        Instruction2D[] end = ends(progress);
        if (end != null) {
            return end;
        }
        // The old image has moved progress of the frame: LEFT at 0.25 in a 400 wide frame gives
        // (-100, 0).
        double[] out = SlideTransition2D.offset(direction, progress, size);
        return new Instruction2D[] {image(1),
                moved(0, AffineTransform.getTranslateInstance(out[0], out[1]), null, size)};
    }
}
