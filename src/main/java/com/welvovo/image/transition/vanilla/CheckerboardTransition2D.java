package com.welvovo.image.transition.vanilla;

import com.welvovo.animation2d.Instruction2D;
import com.welvovo.image.transition.Transition2D;

import java.awt.Dimension;
import java.awt.geom.GeneralPath;
import java.awt.geom.Rectangle2D;

/**
 * The frame is cut into a checkerboard; the new image wipes into the squares in the given
 * direction (RIGHT, LEFT, UP or DOWN), the dark squares half a step after the light ones.
 */
public class CheckerboardTransition2D extends Transition2D {

    private static final int SQUARES = 8;

    private final int direction;

    public CheckerboardTransition2D() {
        this(RIGHT);
    }

    public CheckerboardTransition2D(int direction) {
        this.direction = direction;
    }

    public Instruction2D[] getInstructions(float progress, Dimension size) {
        double cw = size.width / (double)SQUARES, ch = size.height / (double)SQUARES;
        GeneralPath path = new GeneralPath();
        for (int row = 0; row < SQUARES; row++) {
            for (int col = 0; col < SQUARES; col++) {
                // light squares fill during the first half, dark ones during the second
                float f = clamp(progress * 2 - ((row + col) % 2 == 0 ? 0f : 1f));
                if (f <= 0) {
                    continue;
                }
                double x = col * cw, y = row * ch;
                Rectangle2D r;
                // The filled part grows from the cell's right edge for LEFT, its bottom for UP,
                // and its top for DOWN. For RIGHT and any other value it grows from the left edge.
                if (direction == LEFT) {
                    r = new Rectangle2D.Double(x + cw * (1 - f), y, cw * f, ch);
                } else if (direction == UP) {
                    r = new Rectangle2D.Double(x, y + ch * (1 - f), cw, ch * f);
                } else if (direction == DOWN) {
                    r = new Rectangle2D.Double(x, y, cw, ch * f);
                } else {
                    r = new Rectangle2D.Double(x, y, cw * f, ch);
                }
                // Squares never overlap, so appending them all into one path loses none.
                path.append(r, false);
            }
        }
        return reveal(progress, path);
    }

    public String toString() {
        return "Checkerboard " + direction;
    }
}
