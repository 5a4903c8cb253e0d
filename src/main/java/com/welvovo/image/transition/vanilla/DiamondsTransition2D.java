package com.welvovo.image.transition.vanilla;

import com.welvovo.animation2d.Instruction2D;
import com.welvovo.image.transition.Transition2D;

import java.awt.Dimension;
import java.awt.geom.GeneralPath;

/**
 * The new image shows up in a grid of diamonds that grow from the centers of their cells; the
 * size is the cell's width in thousandths of the frame's larger side.
 */
public class DiamondsTransition2D extends Transition2D {

    private final int diamondSize;

    public DiamondsTransition2D() {
        this(150);
    }

    public DiamondsTransition2D(int diamondSize) {
        this.diamondSize = diamondSize;
    }

    public Instruction2D[] getInstructions(float progress, Dimension size) {
        // With 800 by 600 and size 150 a cell is 120 wide. The floor of 2 keeps the loop steps
        // positive, so a size of 0 can't hang the loops.
        double cell = Math.max(2, Math.max(size.width, size.height) * diamondSize / 1000.0);
        // a diamond reaching one cell width from its center covers its cell
        double r = cell * progress;
        GeneralPath path = new GeneralPath();
        for (double y = 0; y < size.height; y += cell) {
            // The last row and column may stick out past the frame's edge.
            for (double x = 0; x < size.width; x += cell) {
                float cx = (float)(x + cell / 2), cy = (float)(y + cell / 2);
                path.moveTo(cx, (float)(cy - r));
                path.lineTo((float)(cx + r), cy);
                path.lineTo(cx, (float)(cy + r));
                path.lineTo((float)(cx - r), cy);
                // Every diamond winds the same way, so where neighbours overlap after progress 0.5
                // the default non-zero rule keeps the overlap filled.
                path.closePath();
            }
        }
        return reveal(progress, path);
    }

    public String toString() {
        return "Diamonds " + diamondSize;
    }
}
