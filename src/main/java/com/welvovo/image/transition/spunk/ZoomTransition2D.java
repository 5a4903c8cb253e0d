package com.welvovo.image.transition.spunk;

import com.welvovo.animation2d.Instruction2D;
import com.welvovo.image.transition.Transition2D;

import java.awt.Dimension;
import com.welvovo.animation2d.instructions.TranslucentInstruction;

import java.awt.geom.AffineTransform;

/**
 * A zoom through the old image: it grows toward the viewer about a point on its LEFT or RIGHT side
 * and fades away, while the new image settles from a close-up into place behind it.
 */
public class ZoomTransition2D extends Transition2D {

    private final int direction;

    public ZoomTransition2D() {
        this(RIGHT);
    }

    public ZoomTransition2D(int direction) {
        this.direction = direction;
    }

    public Instruction2D[] getInstructions(float progress, Dimension size) {
        Instruction2D[] end = ends(progress);
        if (end != null) {
            return end;
        }
        double ax = direction == LEFT ? size.width * 0.25 : size.width * 0.75;
        double ay = size.height / 2.0;
        // At progress 0.5 the old image is at twice its size and half opacity, and the new one is
        // at 1.25.
        double out = 1 + 2 * progress, in = 1.5 - 0.5 * progress;
        // Translating by a(1 - s) before scaling by s keeps the anchor fixed, since a(1 - s) + s·a
        // = a.
        AffineTransform oldT = AffineTransform.getTranslateInstance(ax * (1 - out), ay * (1 - out));
        oldT.scale(out, out);
        // The new image's scale runs from 1.5 down to 1 about a point inside the frame, so it
        // always covers the whole frame.
        AffineTransform newT = AffineTransform.getTranslateInstance(ax * (1 - in), ay * (1 - in));
        newT.scale(in, in);
        return new Instruction2D[] {moved(1, newT, null, size),
                new TranslucentInstruction(1 - progress, moved(0, oldT, null, size))};
    }

    public String toString() {
        return "Zoom " + (direction == LEFT ? "left" : "right");
    }
}
