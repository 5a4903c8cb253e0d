package com.welvovo.image.transition.vanilla;

import com.welvovo.animation2d.Instruction2D;
import com.welvovo.image.transition.Transition2D;

import java.awt.Dimension;
import java.awt.geom.AffineTransform;

/**
 * The new image slides in over the old one, moving in the given direction (RIGHT, LEFT, UP or
 * DOWN).
 */
public class SlideTransition2D extends Transition2D {

    private final int direction;

    public SlideTransition2D() {
        this(LEFT);
    }

    public SlideTransition2D(int direction) {
        this.direction = direction;
    }

    public Instruction2D[] getInstructions(float progress, Dimension size) {
        Instruction2D[] end = ends(progress);
        if (end != null) {
            return end;
        }
        // The new image is offset by the fraction still to go, negated. LEFT at progress 0.25 in a
        // 400 wide frame gives +300, so it enters from the right and reaches 0 at progress 1.
        double[] d = offset(direction, 1 - progress, size);
        return new Instruction2D[] {image(0),
                moved(1, AffineTransform.getTranslateInstance(-d[0], -d[1]), null, size)};
    }

    /**
     * How far something that moves in the direction has gone when it has covered the given
     * fraction of the frame.
     */
    static double[] offset(int direction, float fraction, Dimension size) {
        switch (direction) {
            case LEFT:
                return new double[] {-fraction * size.width, 0};
            case UP:
                return new double[] {0, -fraction * size.height};
            // y grows downward in AWT, so DOWN is positive.
            case DOWN:
                return new double[] {0, fraction * size.height};
            // RIGHT and any unknown direction move toward positive x.
            default:
                return new double[] {fraction * size.width, 0};
        }
    }
}
