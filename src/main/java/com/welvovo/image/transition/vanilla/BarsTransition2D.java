package com.welvovo.image.transition.vanilla;

import com.welvovo.animation2d.Instruction2D;
import com.welvovo.image.transition.Transition2D;

import java.awt.Dimension;
import java.awt.geom.GeneralPath;
import java.awt.geom.Rectangle2D;
import java.util.Random;

/**
 * The new image shows up in thin bars (HORIZONTAL: bars across the frame; VERTICAL: bars down the
 * frame) that each grow from a line to their full thickness, in random order or from one edge
 * to the other.
 */
public class BarsTransition2D extends Transition2D {

    private static final int BAR_COUNT = 40;

    private final int orientation;
    private final boolean random;
    /** when each bar starts to grow, as a fraction of the first half of the transition */
    private final float[] starts = new float[BAR_COUNT];

    public BarsTransition2D() {
        this(HORIZONTAL, true);
    }

    public BarsTransition2D(int orientation, boolean random) {
        this.orientation = orientation;
        this.random = random;
        // A fixed seed gives every instance the same random order, so the transition plays the
        // same way each time.
        Random r = new Random(BAR_COUNT);
        for (int i = 0; i < BAR_COUNT; i++) {
            // Starts lie from 0 up to but not including 1, so every bar begins by progress 0.5 and
            // is full by 1. A start of 0.6 grows from progress 0.3 to 0.8.
            starts[i] = random ? r.nextFloat() : i / (float)BAR_COUNT;
        }
    }

    public Instruction2D[] getInstructions(float progress, Dimension size) {
        // Any orientation but VERTICAL gives horizontal bars.
        boolean horizontal = orientation != VERTICAL;
        double length = horizontal ? size.width : size.height;
        double bar = (horizontal ? size.height : size.width) / (double)BAR_COUNT;
        GeneralPath bars = new GeneralPath();
        for (int i = 0; i < BAR_COUNT; i++) {
            // each bar grows during half of the transition
            float f = clamp((progress - starts[i] / 2) * 2);
            if (f <= 0) {
                continue;
            }
            // Each bar grows from its center line. With a height of 400 a bar's slot is 10 thick,
            // and at f 0.5 the bar spans 5 from i·10 + 2.5.
            double t = bar * f, at = i * bar + (bar - t) / 2;
            if (horizontal) {
                bars.append(new Rectangle2D.Double(0, at, length, t), false);
            } else {
                bars.append(new Rectangle2D.Double(at, 0, t, length), false);
            }
        }
        return reveal(progress, bars);
    }

    public String toString() {
        return "Bars " + (orientation == VERTICAL ? "vertical" : "horizontal")
                + (random ? " random" : "");
    }
}
