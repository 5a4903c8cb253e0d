package com.welvovo.image.transition.spunk;

import com.welvovo.animation2d.Instruction2D;
import com.welvovo.image.transition.Transition2D;

import java.awt.Dimension;
import java.awt.geom.GeneralPath;

/**
 * Stars of the new image twinkle on over the frame, sweeping from one side to the other in the
 * given direction (RIGHT or LEFT), and grow until they merge.
 */
public class StarsTransition2D extends Transition2D {

    private static final int STARS_ACROSS = 8;

    private final int direction;

    public StarsTransition2D() {
        this(RIGHT);
    }

    public StarsTransition2D(int direction) {
        this.direction = direction;
    }

    public Instruction2D[] getInstructions(float progress, Dimension size) {
        // At least 1 so the loops always advance.
        double cell = Math.max(1, Math.max(size.width, size.height) / (double)STARS_ACROSS);
        // a star whose inner corners lie this far from its center covers its cell
        double inner = cell * 0.75;
        GeneralPath stars = new GeneralPath();
        int row = 0;
        for (double y = 0; y < size.height; y += cell, row++) {
            for (double x = 0; x < size.width; x += cell) {
                // 0 to 1 by the cell centre's position across the frame. Any direction other than
                // LEFT sweeps left to right.
                double across = (x + cell / 2) / size.width;
                if (direction == LEFT) {
                    across = 1 - across;
                }
                // rows are staggered a little so the stars don't come on in straight lines
                float start = (float)(across * 0.5 + (row % 2) * 0.05);
                // The latest start is under 0.55 and growth takes 0.45, so every star is full by
                // progress 1.
                float f = clamp((progress - start) / 0.45f);
                if (f > 0) {
                    // Both radii scale with f, keeping their 2.6 ratio as the star grows.
                    stars.append(star(x + cell / 2, y + cell / 2, inner * 2.6 * f, inner * f, 5),
                            false);
                }
            }
        }
        return reveal(progress, stars);
    }

    public String toString() {
        return "Stars " + (direction == LEFT ? "left" : "right");
    }
}
