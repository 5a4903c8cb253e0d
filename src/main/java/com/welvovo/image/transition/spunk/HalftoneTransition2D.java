package com.welvovo.image.transition.spunk;

import com.welvovo.animation2d.Instruction2D;
import com.welvovo.image.transition.Transition2D;

import java.awt.Dimension;
import java.awt.geom.GeneralPath;

/**
 * A halftone screen: the new image shows up through a grid of dots whose size follows a gradient
 * that sweeps from the center outward (OUT) or from the edges inward (IN).
 */
public class HalftoneTransition2D extends Transition2D {

    private static final int DOTS_ACROSS = 20;

    private final int type;

    public HalftoneTransition2D() {
        this(OUT);
    }

    public HalftoneTransition2D(int type) {
        this.type = type;
    }

    public Instruction2D[] getInstructions(float progress, Dimension size) {
        // At least 1 so the loops always advance.
        double cell = Math.max(1, Math.max(size.width, size.height) / (double)DOTS_ACROSS);
        // 0.75 of the cell as radius exceeds the half-diagonal of the cell (about 0.71), so full
        // dots overlap and cover it.
        double full = cell * 0.75;
        // Dividing by the half-diagonal keeps d between 0 at the centre and just under 1 at the
        // corner cells.
        double cx = size.width / 2.0, cy = size.height / 2.0, max = halfDiagonal(size);
        GeneralPath dots = new GeneralPath();
        for (double y = 0; y < size.height; y += cell) {
            for (double x = 0; x < size.width; x += cell) {
                double d = Math.hypot(x + cell / 2 - cx, y + cell / 2 - cy) / max;
                if (type == IN) {
                    d = 1 - d;
                }
                // A dot at d = 0 is full at progress 0.5, one at d near 1 only at progress 1. IN
                // swaps which ones those are.
                float f = clamp(progress * 2 - (float)d);
                if (f > 0) {
                    dots.append(circle(x + cell / 2, y + cell / 2, full * f), false);
                }
            }
        }
        return reveal(progress, dots);
    }

    public String toString() {
        return "Halftone " + (type == IN ? "in" : "out");
    }
}
