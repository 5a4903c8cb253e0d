package com.welvovo.image.transition.vanilla;

import com.welvovo.animation2d.Instruction2D;
import com.welvovo.image.transition.Transition2D;

import java.awt.Dimension;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;

/**
 * Curtains: the old image is cut down the middle and both halves gather toward the sides, like
 * drapes being opened, uncovering the new image.
 */
public class CurtainTransition2D extends Transition2D {

    public CurtainTransition2D() {
    }

    public Instruction2D[] getInstructions(float progress, Dimension size) {
        Instruction2D[] end = ends(progress);
        if (end != null) {
            return end;
        }
        double half = size.width / 2.0;
        float f = 1 - ease(progress);
        // each half is squeezed toward its outer edge
        AffineTransform left = AffineTransform.getScaleInstance(f, 1);
        // Translating to the right edge, scaling and translating back squeezes the right half
        // toward x = width. At f 0.5 it spans from three quarters of the width to the full width.
        AffineTransform right = AffineTransform.getTranslateInstance(size.width, 0);
        right.scale(f, 1);
        right.translate(-size.width, 0);
        return new Instruction2D[] {image(1),
                moved(0, left, new Rectangle2D.Double(0, 0, half, size.height), size),
                moved(0, right, new Rectangle2D.Double(half, 0, size.width - half, size.height), size)};
    }
}
