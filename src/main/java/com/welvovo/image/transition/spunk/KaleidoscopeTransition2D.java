package com.welvovo.image.transition.spunk;

import com.welvovo.animation2d.Instruction2D;
import com.welvovo.image.transition.Transition2D;

import java.awt.Dimension;
import java.awt.geom.AffineTransform;
import java.awt.geom.Arc2D;
import java.util.ArrayList;

/**
 * A kaleidoscope: the old image is cut into wedges around the center, every other one mirrored,
 * and the wedges turn in opposite directions while they shrink into the center, over the new
 * image.
 */
public class KaleidoscopeTransition2D extends Transition2D {

    private static final int WEDGES = 8;

    public KaleidoscopeTransition2D() {
    }

    public Instruction2D[] getInstructions(float progress, Dimension size) {
        Instruction2D[] end = ends(progress);
        if (end != null) {
            return end;
        }
        // One pixel past the half-diagonal so the wedges reach the corners.
        double cx = size.width / 2.0, cy = size.height / 2.0, r = halfDiagonal(size) + 1;
        double step = 360.0 / WEDGES;
        float f = ease(progress);
        ArrayList list = new ArrayList();
        list.add(image(1));
        for (int i = 0; i < WEDGES; i++) {
            // 8 wedges of 45 degrees each.
            Arc2D wedge = new Arc2D.Double(cx - r, cy - r, 2 * r, 2 * r, i * step, step, Arc2D.PIE);
            double sign = i % 2 == 0 ? 1 : -1;
            AffineTransform t = AffineTransform.getTranslateInstance(cx, cy);
            // Even wedges turn one way and odd ones the other, half a turn each. At the same time
            // they shrink to the centre point by f = 1.
            t.rotate(sign * f * Math.PI);
            t.scale(1 - f, 1 - f);
            if (i % 2 == 1 && f > 0) {
                // mirror the wedge across its own middle line as it turns
                double mid = -Math.toRadians((i + 0.5) * step);
                t.rotate(mid);
                // cos(f*π) goes from 1 to -1, so the wedge flattens to its middle line at f = 0.5
                // and ends mirrored.
                t.scale(1, Math.cos(f * Math.PI));
                t.rotate(-mid);
            }
            t.translate(-cx, -cy);
            list.add(moved(0, t, wedge, size));
        }
        return toArray(list);
    }
}
