package com.welvovo.image.transition.vanilla;

import com.welvovo.animation2d.Instruction2D;
import com.welvovo.image.transition.Transition2D;

import java.awt.Dimension;

/**
 * A circle iris: OUT grows a circle of the new image from the center; IN closes a circle of the
 * old image toward the center.
 */
public class CircleTransition2D extends Transition2D {

    private final int type;

    public CircleTransition2D() {
        this(OUT);
    }

    public CircleTransition2D(int type) {
        this.type = type;
    }

    public Instruction2D[] getInstructions(float progress, Dimension size) {
        double r = halfDiagonal(size);
        if (type == IN) {
            // Both irises are centered in the frame and change linearly. The radius shrinks from
            // halfDiagonal(size) to zero for IN and grows from zero to it for OUT.
            return conceal(progress, circle(size.width / 2.0, size.height / 2.0, r * (1 - progress)));
        }
        return reveal(progress, circle(size.width / 2.0, size.height / 2.0, r * progress));
    }
}
