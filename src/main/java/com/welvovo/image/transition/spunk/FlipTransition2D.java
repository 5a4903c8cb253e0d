package com.welvovo.image.transition.spunk;

import com.welvovo.animation2d.Instruction2D;
import com.welvovo.image.transition.Transition2D;

import java.awt.Dimension;
import java.util.ArrayList;

/**
 * A card flip: the old image turns about the frame's middle line in the given direction (RIGHT,
 * LEFT, UP or DOWN) until it is edge-on, and the new image, on the card's back, turns on into
 * view.
 */
public class FlipTransition2D extends Transition2D {

    /** how much the far edge shrinks at its farthest */
    private static final double DEPTH = 0.3;

    private final int direction;

    public FlipTransition2D() {
        this(LEFT);
    }

    public FlipTransition2D(int direction) {
        this.direction = direction;
    }

    public Instruction2D[] getInstructions(float progress, Dimension size) {
        Instruction2D[] end = ends(progress);
        if (end != null) {
            return end;
        }
        // A half turn. The old image shows until the card passes edge-on at a quarter turn, then
        // the new one.
        double angle = ease(progress) * Math.PI;
        int index = angle < Math.PI / 2 ? 0 : 1;
        // half the card's visible extent, and how much its receding edge shrinks
        double half = Math.abs(Math.cos(angle)) / 2, shrink = DEPTH * Math.sin(angle) / 2;
        // in the first half the edge moving in the direction recedes, in the second the other
        boolean firstHalf = index == 0;
        // half is 0.5 face-on and 0 edge-on. shrink peaks at 0.15 of the frame when edge-on.
        double w = size.width, h = size.height;
        ArrayList list = new ArrayList();
        if (direction == LEFT || direction == RIGHT) {
            // Centred on the middle line: at angle π/3 half is 0.25, so the card spans w*0.25 to
            // w*0.75.
            double l = w * (0.5 - half), r = w * (0.5 + half);
            boolean leftRecedes = (direction == LEFT) == firstHalf;
            double ls = leftRecedes ? h * shrink : 0, rs = leftRecedes ? 0 : h * shrink;
            // Both ends of the receding edge are pinched by the same amount, so it stays centred
            // vertically.
            CubeTransition2D.face(list, index, size, l, ls, r, rs, l, h - ls, r, h - rs, true);
        } else {
            // Any direction other than LEFT or RIGHT flips vertically; only UP versus not-UP picks
            // the receding edge.
            double t = h * (0.5 - half), b = h * (0.5 + half);
            boolean topRecedes = (direction == UP) == firstHalf;
            double ts = topRecedes ? w * shrink : 0, bs = topRecedes ? 0 : w * shrink;
            CubeTransition2D.face(list, index, size, ts, t, w - ts, t, bs, b, w - bs, b, false);
        }
        return toArray(list);
    }

    public String toString() {
        return "Flip " + direction;
    }
}
