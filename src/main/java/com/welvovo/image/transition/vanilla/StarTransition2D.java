package com.welvovo.image.transition.vanilla;

import com.welvovo.animation2d.Instruction2D;
import com.welvovo.image.transition.Transition2D;

import java.awt.Dimension;

/**
 * A five-pointed star iris: OUT grows a star of the new image from the center; IN closes a star
 * of the old image toward the center.
 */
public class StarTransition2D extends Transition2D {

    private final int type;

    public StarTransition2D() {
        this(OUT);
    }

    public StarTransition2D(int type) {
        this.type = type;
    }

    public Instruction2D[] getInstructions(float progress, Dimension size) {
        // For IN, f runs from 1 to 0, so the star shrinks to nothing at progress 1.
        float f = type == IN ? 1 - progress : progress;
        // the inner corners must reach past the frame's corners when the star is whole
        double inner = halfDiagonal(size) * f;
        double cx = size.width / 2.0, cy = size.height / 2.0;
        if (type == IN) {
            // The outer radius is always 2.6 times the inner one.
            return conceal(progress, star(cx, cy, inner * 2.6, inner, 5));
        }
        return reveal(progress, star(cx, cy, inner * 2.6, inner, 5));
    }
}
