package com.welvovo.image.transition.spunk;

import com.welvovo.animation2d.Instruction2D;
import com.welvovo.image.transition.Transition2D;

import java.awt.Dimension;
import java.awt.geom.GeneralPath;
import java.util.Random;

/**
 * The new image oozes down over the old one from the top edge, running in drips of different
 * lengths that reach the bottom one by one.
 */
public class GooTransition2D extends Transition2D {

    private static final int DRIPS = 16;

    /** how much faster than the slowest drip each drip runs */
    private final float[] speeds = new float[DRIPS + 1];

    /**
     * Seeded so each drip keeps its speed across frames. There are DRIPS + 1 values, one per point
     * from x = 0 to x = width, each in 0 to 0.8.
     */
    public GooTransition2D() {
        Random random = new Random(DRIPS);
        for (int i = 0; i <= DRIPS; i++) {
            speeds[i] = random.nextFloat() * 0.8f;
        }
    }

    public Instruction2D[] getInstructions(float progress, Dimension size) {
        double dw = size.width / (double)DRIPS;
        GeneralPath goo = new GeneralPath();
        goo.moveTo(0, 0);
        for (int i = 0; i <= DRIPS; i++) {
            // every drip reaches the bottom at the end, the faster ones sooner
            double depth = size.height * 1.1 * Math.min(1, progress * (1 + speeds[i]));
            double x = i * dw;
            if (i == 0) {
                goo.lineTo(0, (float)depth);
            } else {
                // a rounded tip between the previous drip and this one
                double prev = size.height * 1.1 * Math.min(1, progress * (1 + speeds[i - 1]));
                // The control point sits dw/3*progress below the deeper neighbour, so tips bulge
                // further down as the goo runs.
                goo.quadTo((float)(x - dw / 2), (float)(Math.max(prev, depth) + dw / 3 * progress),
                        (float)x, (float)depth);
            }
        }
        // Returning along the top edge makes the shape the area above the drips.
        goo.lineTo(size.width, 0);
        goo.closePath();
        return reveal(progress, goo);
    }
}
