package com.welvovo.image.transition.vanilla;

import com.welvovo.animation2d.Instruction2D;
import com.welvovo.image.transition.Transition2D;

import java.awt.Dimension;
import java.awt.geom.AffineTransform;

/**
 * A zoom from the center: OUT grows the new image from the center over the old one; IN shrinks the
 * old image into the center, uncovering the new one.
 */
public class ScaleTransition2D extends Transition2D {

    private final int type;

    public ScaleTransition2D() {
        this(OUT);
    }

    public ScaleTransition2D(int type) {
        this.type = type;
    }

    public Instruction2D[] getInstructions(float progress, Dimension size) {
        Instruction2D[] end = ends(progress);
        if (end != null) {
            return end;
        }
        float f = type == IN ? 1 - progress : progress;
        // The offset of (1 - f) times half the frame keeps the scaled image centered: 400 wide at
        // f 0.5 gives a 200 wide image starting at x 100.
        AffineTransform t = AffineTransform.getTranslateInstance(size.width / 2.0 * (1 - f),
                size.height / 2.0 * (1 - f));
        t.scale(f, f);
        // IN lists the new image first and the shrinking old one after it.
        if (type == IN) {
            return new Instruction2D[] {image(1), moved(0, t, null, size)};
        }
        return new Instruction2D[] {image(0), moved(1, t, null, size)};
    }

    public String toString() {
        return "Scale " + (type == IN ? "in" : "out");
    }
}
