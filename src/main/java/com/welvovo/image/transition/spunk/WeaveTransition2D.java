package com.welvovo.image.transition.spunk;

import com.welvovo.animation2d.Instruction2D;
import com.welvovo.image.transition.Transition2D;

import java.awt.Dimension;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;

/**
 * The new image is woven in: first every other column slides in as a warp thread, alternately
 * from the top and the bottom, then the rows slide across as weft threads, alternately from the
 * left and the right, until the cloth is whole.
 */
public class WeaveTransition2D extends Transition2D {

    private static final int THREADS = 8;

    public WeaveTransition2D() {
    }

    public Instruction2D[] getInstructions(float progress, Dimension size) {
        Instruction2D[] end = ends(progress);
        if (end != null) {
            return end;
        }
        ArrayList list = new ArrayList();
        list.add(image(0));
        double w = size.width, h = size.height;
        double cw = w / THREADS, rh = h / THREADS;
        // The warp finishes at progress 0.55 and the weft starts at 0.45, so the two overlap for a
        // tenth of the transition.
        float warp = ease(progress / 0.55f);
        for (int col = 0; col < THREADS; col += 2) {
            // Only even columns are warp threads: columns 0 and 4 come from above, 2 and 6 from
            // below. The odd columns are filled only by the weft rows.
            double dy = (col % 4 == 0 ? -h : h) * (1 - warp);
            list.add(moved(1, AffineTransform.getTranslateInstance(0, dy),
                    new Rectangle2D.Double(col * cw, 0, cw, h), size));
        }
        float weft = ease((progress - 0.45f) / 0.55f);
        if (weft > 0) {
            for (int row = 0; row < THREADS; row++) {
                double dx = (row % 2 == 0 ? -w : w) * (1 - weft);
                list.add(moved(1, AffineTransform.getTranslateInstance(dx, 0),
                        new Rectangle2D.Double(0, row * rh, w, rh), size));
            }
        }
        return toArray(list);
    }
}
