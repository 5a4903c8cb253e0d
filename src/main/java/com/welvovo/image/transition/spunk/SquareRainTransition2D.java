package com.welvovo.image.transition.spunk;

import com.welvovo.animation2d.Instruction2D;
import com.welvovo.image.transition.Transition2D;

import java.awt.Dimension;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Random;

/**
 * Squares of the new image rain down from above the frame, each falling into its place at its own
 * time, the bottom rows first.
 */
public class SquareRainTransition2D extends Transition2D {

    private static final int SQUARES_ACROSS = 10;

    public SquareRainTransition2D() {
    }

    public Instruction2D[] getInstructions(float progress, Dimension size) {
        Instruction2D[] end = ends(progress);
        if (end != null) {
            return end;
        }
        ArrayList list = new ArrayList();
        // The old image stays underneath while squares of the new one fall onto it.
        list.add(image(0));
        // At least 1 so a zero-sized frame gives no rows or columns instead of dividing by zero.
        double cell = Math.max(1, Math.max(size.width, size.height) / (double)SQUARES_ACROSS);
        // Rounded up so a partial row or column at the edge is still covered.
        int rows = (int)Math.ceil(size.height / cell), cols = (int)Math.ceil(size.width / cell);
        Random random = new Random(SQUARES_ACROSS);
        for (int row = rows - 1; row >= 0; row--) {
            for (int col = 0; col < cols; col++) {
                // the bottom rows fall first, each square at a slightly random time
                float start = 0.45f * (rows - 1 - row) / Math.max(1, rows) + random.nextFloat() * 0.1f;
                float f = clamp((progress - start) / 0.45f);
                if (f <= 0) {
                    continue;
                }
                double y = row * cell;
                // At f = 0 the square is lifted by y + cell, just above the frame. It falls with 1
                // - f*f, slow first and faster later.
                double fall = (y + cell) * (1 - f * f);
                list.add(moved(1, AffineTransform.getTranslateInstance(0, -fall),
                        new Rectangle2D.Double(col * cell, y, cell, cell), size));
            }
        }
        return toArray(list);
    }
}
