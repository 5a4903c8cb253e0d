package com.welvovo.image.transition.vanilla;

import com.welvovo.animation2d.Instruction2D;
import com.welvovo.image.transition.Transition2D;

import java.awt.Dimension;
import java.awt.geom.GeneralPath;
import java.awt.geom.Rectangle2D;

/**
 * Barn doors: HORIZONTAL opens (out) a band of the new image across the frame from the middle
 * line, or closes it in (in) from the top and bottom edges; VERTICAL does the same with a band
 * down the frame.
 */
public class SplitTransition2D extends Transition2D {

    private final int orientation;
    private final boolean in;

    public SplitTransition2D() {
        this(HORIZONTAL, false);
    }

    public SplitTransition2D(int orientation, boolean in) {
        this.orientation = orientation;
        this.in = in;
    }

    public Instruction2D[] getInstructions(float progress, Dimension size) {
        // Every orientation other than VERTICAL is treated as horizontal.
        boolean horizontal = orientation != VERTICAL;
        double extent = horizontal ? size.height : size.width;
        double across = horizontal ? size.width : size.height;
        GeneralPath path = new GeneralPath();
        double half = extent / 2 * progress;
        // Each row is {start, thickness} along extent. With extent 300 at progress 0.5, half is
        // 75: out gives one band from 75 to 225, and in gives bands from 0 to 75 and from 225 to
        // 300.
        double[][] bands = in ? new double[][] {{0, half}, {extent - half, half}}
                : new double[][] {{extent / 2 - half, 2 * half}};
        for (int i = 0; i < bands.length; i++) {
            // false keeps the bands as separate subpaths instead of joining them with a line.
            path.append(horizontal ? new Rectangle2D.Double(0, bands[i][0], across, bands[i][1])
                    : new Rectangle2D.Double(bands[i][0], 0, bands[i][1], across), false);
        }
        return reveal(progress, path);
    }

    public String toString() {
        return "Split " + (orientation == VERTICAL ? "vertical" : "horizontal") + (in ? " in" : " out");
    }
}
