package com.welvovo.image.transition.spunk;

import com.welvovo.animation2d.Instruction2D;
import com.welvovo.image.transition.Transition2D;

import java.awt.Dimension;
import java.awt.geom.GeneralPath;
import java.util.Random;

/**
 * The new image shows up through round dots scattered over the frame that appear at random times
 * and grow until they merge.
 */
public class DotsTransition2D extends Transition2D {

    private static final int DOTS_ACROSS = 14;

    public DotsTransition2D() {
    }

    public Instruction2D[] getInstructions(float progress, Dimension size) {
        // cell is at least 1, so the loops always advance; a zero-sized frame runs no iterations.
        double cell = Math.max(1, Math.max(size.width, size.height) / (double)DOTS_ACROSS);
        // a dot of this radius covers its cell
        double full = cell * 0.75;
        // The fixed seed gives each dot the same start time on every frame, so dots only grow and
        // never jump. The draw happens before the f test so later dots keep their values.
        Random random = new Random(DOTS_ACROSS);
        GeneralPath dots = new GeneralPath();
        for (double y = 0; y < size.height; y += cell) {
            for (double x = 0; x < size.width; x += cell) {
                float start = random.nextFloat() * 0.6f;
                // Starts fall before 0.6 and growth takes 0.4, so every dot is full by progress 1.
                float f = clamp((progress - start) / 0.4f);
                if (f > 0) {
                    dots.append(circle(x + cell / 2, y + cell / 2, full * f), false);
                }
            }
        }
        return reveal(progress, dots);
    }
}
