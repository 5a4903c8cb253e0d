package com.welvovo.image.transition.spunk;

import com.welvovo.animation2d.Instruction2D;
import com.welvovo.image.transition.Transition2D;

import java.awt.Dimension;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;

/**
 * The old image collapses: it is cut into columns that crumple down onto the bottom edge one after
 * the other, from the middle outward, uncovering the new image.
 */
public class CollapseTransition2D extends Transition2D {

    private static final int COLUMNS = 8;

    public CollapseTransition2D() {
    }

    public Instruction2D[] getInstructions(float progress, Dimension size) {
        Instruction2D[] end = ends(progress);
        if (end != null) {
            return end;
        }
        ArrayList list = new ArrayList();
        list.add(image(1));
        double cw = size.width / (double)COLUMNS;
        for (int i = 0; i < COLUMNS; i++) {
            // the middle columns go first; each falls during 60% of the transition
            double fromMiddle = Math.abs(i + 0.5 - COLUMNS / 2.0) / (COLUMNS / 2.0);
            // With 8 columns fromMiddle is 0.125 for the middle pair and 0.875 for the outer pair.
            // So the outer columns start falling at progress 0.35, and their fraction reaches 1 at
            // 0.95.
            float f = clamp((progress - (float)fromMiddle * 0.4f) / 0.6f);
            // 1 - f*f shrinks slowly at first and then faster, like a fall. A column with no
            // height left is not drawn at all.
            double height = 1 - f * f;
            if (height <= 0) {
                continue;
            }
            // The scale is applied to each point before the translate, so the column rests on the
            // bottom edge: y = 0 maps to size.height * (1 - height), and y = size.height stays
            // put.
            AffineTransform t = AffineTransform.getTranslateInstance(0, size.height * (1 - height));
            t.scale(1, height);
            list.add(moved(0, t, new Rectangle2D.Double(i * cw, 0, cw, size.height), size));
        }
        return toArray(list);
    }
}
