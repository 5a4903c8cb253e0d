package com.welvovo.image.transition.vanilla;

import com.welvovo.animation2d.Instruction2D;
import com.welvovo.image.transition.Transition2D;

import java.awt.Dimension;
import java.awt.geom.Rectangle2D;

/**
 * The new image is uncovered by an edge that sweeps across the frame in the given direction
 * (RIGHT, LEFT, UP or DOWN).
 */
public class WipeTransition2D extends Transition2D {

    private final int direction;

    public WipeTransition2D() {
        this(RIGHT);
    }

    public WipeTransition2D(int direction) {
        this.direction = direction;
    }

    public Instruction2D[] getInstructions(float progress, Dimension size) {
        double w = size.width, h = size.height;
        Rectangle2D r;
        if (direction == LEFT) {
            // LEFT grows from the right edge: at progress 0.25 in a 400 wide frame the rectangle
            // spans x 300 to 400.
            r = new Rectangle2D.Double(w * (1 - progress), 0, w * progress, h);
        } else if (direction == UP) {
            r = new Rectangle2D.Double(0, h * (1 - progress), w, h * progress);
        } else if (direction == DOWN) {
            // DOWN grows from the top edge, since y grows downward.
            r = new Rectangle2D.Double(0, 0, w, h * progress);
        } else {
            // RIGHT and any unknown direction grow from the left edge.
            r = new Rectangle2D.Double(0, 0, w * progress, h);
        }
        return reveal(progress, r);
    }
}
