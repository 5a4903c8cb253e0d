package com.welvovo.image.transition.vanilla;

import com.welvovo.animation2d.Instruction2D;
import com.welvovo.image.transition.Transition2D;

import java.awt.Dimension;
import java.awt.geom.AffineTransform;

/**
 * The new image swings into the frame around one of its corners (TOP_LEFT, TOP_RIGHT,
 * BOTTOM_LEFT or BOTTOM_RIGHT) like a gate; when in is false the old image swings out
 * instead.
 */
public class PivotTransition2D extends Transition2D {

    private final int corner;
    private final boolean in;

    public PivotTransition2D() {
        this(TOP_LEFT, true);
    }

    public PivotTransition2D(int corner, boolean in) {
        this.corner = corner;
        this.in = in;
    }

    public Instruction2D[] getInstructions(float progress, Dimension size) {
        Instruction2D[] end = ends(progress);
        if (end != null) {
            return end;
        }
        double x = (corner == TOP_RIGHT || corner == BOTTOM_RIGHT) ? size.width : 0;
        double y = (corner == BOTTOM_LEFT || corner == BOTTOM_RIGHT) ? size.height : 0;
        // turning away from the frame: up for the top corners, down for the bottom ones
        double sign = (corner == TOP_LEFT || corner == BOTTOM_RIGHT) ? -1 : 1;
        // An incoming image starts a quarter turn away and eases to 0; an outgoing one does the
        // reverse.
        float f = in ? 1 - ease(progress) : ease(progress);
        // Rotating about the chosen corner keeps that corner fixed. A positive angle turns
        // clockwise on screen, since y grows downward.
        AffineTransform t = AffineTransform.getRotateInstance(sign * f * Math.PI / 2, x, y);
        if (in) {
            // The moving image comes last in the array, after the still one.
            return new Instruction2D[] {image(0), moved(1, t, null, size)};
        }
        return new Instruction2D[] {image(1), moved(0, t, null, size)};
    }

    public String toString() {
        return "Pivot " + corner + (in ? " in" : " out");
    }
}
