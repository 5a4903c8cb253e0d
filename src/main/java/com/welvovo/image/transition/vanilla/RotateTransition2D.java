package com.welvovo.image.transition.vanilla;

import com.welvovo.animation2d.Instruction2D;
import com.welvovo.image.transition.Transition2D;

import java.awt.Dimension;
import java.awt.geom.AffineTransform;

/**
 * A spin: OUT spins the new image out of the center, growing to fill the frame; IN spins the old
 * image into the center, shrinking away from the new one.
 */
public class RotateTransition2D extends Transition2D {

    private final int type;

    public RotateTransition2D() {
        this(OUT);
    }

    public RotateTransition2D(int type) {
        this.type = type;
    }

    public Instruction2D[] getInstructions(float progress, Dimension size) {
        Instruction2D[] end = ends(progress);
        if (end != null) {
            return end;
        }
        // f is the moving image's scale. It runs from 0 to 1 for OUT and from 1 to 0 for IN.
        float f = type == IN ? 1 - progress : progress;
        // Read last to first, the steps move the center to the origin, scale, rotate and move
        // back, so the image's center stays at the frame's center.
        AffineTransform t = AffineTransform.getTranslateInstance(size.width / 2.0, size.height / 2.0);
        // A full turn at f 0 and none at f 1, so the image ends upright; f 0.75 gives a quarter
        // turn.
        t.rotate(2 * Math.PI * (1 - f));
        t.scale(f, f);
        t.translate(-size.width / 2.0, -size.height / 2.0);
        if (type == IN) {
            return new Instruction2D[] {image(1), moved(0, t, null, size)};
        }
        return new Instruction2D[] {image(0), moved(1, t, null, size)};
    }

    public String toString() {
        return "Rotate " + (type == IN ? "in" : "out");
    }
}
