/*
 * Draws the new image first, then the old image over it as one face. The face's hinge edge stays
 * put while its free edge sweeps toward the hinge and shortens, like a door turning away in
 * perspective.
 */
package com.welvovo.image.transition.spunk;

import com.welvovo.animation2d.Instruction2D;
import com.welvovo.image.transition.Transition2D;

import java.awt.Dimension;
import java.util.ArrayList;

/**
 * A swinging door: the old image swings away about its left edge (CLOCKWISE) or its right edge
 * (COUNTER_CLOCKWISE), uncovering the new image behind it.
 */
public class SwivelTransition2D extends Transition2D {

    private static final double DEPTH = 0.4;

    private final int direction;

    public SwivelTransition2D() {
        this(CLOCKWISE);
    }

    public SwivelTransition2D(int direction) {
        this.direction = direction;
    }

    public Instruction2D[] getInstructions(float progress, Dimension size) {
        Instruction2D[] end = ends(progress);
        if (end != null) {
            return end;
        }
        double angle = ease(progress) * Math.PI / 2;
        double w = size.width, h = size.height;
        // At a 45-degree angle, the face spans about 0.71 of the width, and the free edge loses
        // about 0.14 of the height at both the top and the bottom.
        double width = w * Math.cos(angle), shrink = h * DEPTH * Math.sin(angle) / 2;
        ArrayList list = new ArrayList();
        list.add(image(1));
        if (direction == COUNTER_CLOCKWISE) {
            // The hinge is on the right. The corners go top-left, top-right, bottom-left,
            // bottom-right as x, y pairs, and the left ones are pulled in by shrink.
            CubeTransition2D.face(list, 0, size, w - width, shrink, w, 0, w - width, h - shrink, w, h, true);
        } else {
            CubeTransition2D.face(list, 0, size, 0, 0, width, shrink, 0, h, width, h - shrink, true);
        }
        return toArray(list);
    }

    public String toString() {
        return "Swivel " + (direction == COUNTER_CLOCKWISE ? "counterclockwise" : "clockwise");
    }
}
