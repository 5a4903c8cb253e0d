/*
 * Scrolls a base animation vertically by returning, for each progress value, a pure y translation
 * that moves linearly from a start offset to an end offset. Direction code 4 reverses the scroll.
 * The two offsets depend on whether the frame is shorter than the stored viewport height.
 */
package com.welvovo.animation2d.unary;

import com.welvovo.animation2d.Animation2D;
import com.welvovo.animation2d.generic.DynamicTransformedAnimation2D;

import java.awt.Dimension;

/**
 * A video credits animation.
 *
 */
public class CreditsAnimation2D extends DynamicTransformedAnimation2D {
    float topPercent;
    float heightPercent;
    int direction;
    int viewportWidth;
    int viewportHeight;

    public CreditsAnimation2D(Animation2D base, float topPercent, float heightPercent, int direction) {
        // With -1 as the viewport height, the comparison below is false for any non-negative frame
        // height, so the second branch is taken.
        this(base, topPercent, heightPercent, direction, -1, -1);
    }

    public CreditsAnimation2D(Animation2D base, float topPercent, float heightPercent, int direction,
                              int viewportWidth, int viewportHeight) {
        super(base);
        this.topPercent = topPercent;
        this.heightPercent = heightPercent;
        this.direction = direction;
        this.viewportWidth = viewportWidth;
        this.viewportHeight = viewportHeight;
    }

    @Override
    protected double[] getTranslation(float progress, Dimension size) {

        // direction 4 runs the scroll in reverse
        if (direction == 4) {
            progress = 1.0F - progress;
        }
        float firstY;
        float lastY;
        if (size.height < viewportHeight) {
            firstY = (1.0F - topPercent) * size.height;
            lastY = -(topPercent + heightPercent) * size.height;
        } else {
            firstY = viewportHeight;
            lastY = -size.height;
        }
        // Progress 0 yields firstY and progress 1 yields lastY.
        float myY = progress * (lastY - firstY) + firstY;
        return new double[]{0, myY};
    }
}
