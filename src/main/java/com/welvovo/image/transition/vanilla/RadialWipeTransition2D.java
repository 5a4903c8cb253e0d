package com.welvovo.image.transition.vanilla;

import com.welvovo.animation2d.Instruction2D;
import com.welvovo.image.transition.Transition2D;

import java.awt.Dimension;
import java.awt.geom.Arc2D;

/**
 * A clock wipe: a hand sweeps around the center from twelve o'clock, CLOCKWISE or
 * COUNTER_CLOCKWISE, and uncovers the new image behind it.
 */
public class RadialWipeTransition2D extends Transition2D {

    private final int direction;

    public RadialWipeTransition2D() {
        this(CLOCKWISE);
    }

    public RadialWipeTransition2D(int direction) {
        this.direction = direction;
    }

    public Instruction2D[] getInstructions(float progress, Dimension size) {
        // The radius reaches one unit past halfDiagonal(size), so at a full sweep the pie's rim
        // lies beyond every corner of the frame.
        double r = halfDiagonal(size) + 1;
        // Arc2D angles run counterclockwise from three o'clock
        double extent = 360 * progress * (direction == COUNTER_CLOCKWISE ? 1 : -1);
        // Start angle 90 is twelve o'clock and a negative extent turns clockwise: progress 0.25
        // clockwise gives extent -90, a pie from twelve to three o'clock.
        Arc2D arc = new Arc2D.Double(size.width / 2.0 - r, size.height / 2.0 - r, 2 * r, 2 * r,
                90, extent, Arc2D.PIE);
        return reveal(progress, arc);
    }

    public String toString() {
        return "Radial Wipe " + (direction == COUNTER_CLOCKWISE ? "counterclockwise" : "clockwise");
    }
}
