package com.welvovo.image.transition.spunk;

import com.welvovo.animation2d.Instruction2D;
import com.welvovo.image.transition.Transition2D;

import java.awt.Dimension;
import java.awt.geom.GeneralPath;

/**
 * The new image rolls in behind a wavy edge that crosses the frame in the given direction (RIGHT,
 * LEFT, UP or DOWN), its waves travelling along the edge as it moves.
 */
public class WaveTransition2D extends Transition2D {

    private static final int WAVES = 3;

    private final int direction;

    public WaveTransition2D() {
        this(RIGHT);
    }

    public WaveTransition2D(int direction) {
        this.direction = direction;
    }

    public Instruction2D[] getInstructions(float progress, Dimension size) {
        // Any direction other than LEFT or RIGHT runs vertically.
        boolean across = direction == LEFT || direction == RIGHT;
        double length = across ? size.width : size.height;
        double along = across ? size.height : size.width;
        // The amplitude is a twelfth of the distance crossed, so a frame 1200 wide gets waves 100
        // deep.
        double amplitude = length / 12;
        GeneralPath path = new GeneralPath();
        int steps = 60;
        // the edge, measured from the side the wave comes from, always lies within -2A..0 at
        // the start and past the far side at the end
        for (int i = 0; i <= steps; i++) {
            double a = along * i / steps;
            // Three full waves fit along the edge. The phase moves by two whole periods over the
            // transition, which makes the waves travel.
            double edge = progress * (length + 2 * amplitude) - 2 * amplitude
                    + amplitude * (1 + Math.sin(2 * Math.PI * (WAVES * a / along + progress * 2)));
            double[] p = point(across, direction == LEFT || direction == UP, length, edge, a);
            if (i == 0) {
                path.moveTo((float)p[0], (float)p[1]);
            } else {
                path.lineTo((float)p[0], (float)p[1]);
            }
        }
        // A distance of -1 closes the shape one unit behind the starting side, so the filled area
        // runs from there up to the wavy edge.
        double[] p = point(across, direction == LEFT || direction == UP, length, -1, along);
        path.lineTo((float)p[0], (float)p[1]);
        p = point(across, direction == LEFT || direction == UP, length, -1, 0);
        path.lineTo((float)p[0], (float)p[1]);
        path.closePath();
        return reveal(progress, path);
    }

    /**
     * A point at a distance from the side the wave starts at, and a position along that side.
     */
    private static double[] point(boolean across, boolean reversed, double length, double edge,
            double along) {
        // For LEFT and UP the distance is measured back from the far side, so the wave starts
        // there.
        double d = reversed ? length - edge : edge;
        return across ? new double[] {d, along} : new double[] {along, d};
    }

    public String toString() {
        return "Wave " + direction;
    }
}
