package com.welvovo.image.transition.spunk;

import com.welvovo.animation2d.Instruction2D;
import com.welvovo.image.transition.Transition2D;

import java.awt.Dimension;
import com.welvovo.animation2d.instructions.ImageInstruction;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A turning cube: the old image is on the front face and the new one on the face beside it; the
 * cube turns in the given direction (RIGHT, LEFT, UP or DOWN) until the new face is in front.
 */
public class CubeTransition2D extends Transition2D {

    /** how much a face's far edge shrinks when it is turned fully away */
    private static final double DEPTH = 0.3;

    /**
     * Compared with LEFT, RIGHT and UP; any other value turns the cube down.
     */
    private final int direction;

    public CubeTransition2D() {
        this(LEFT);
    }

    public CubeTransition2D(int direction) {
        this.direction = direction;
    }

    public Instruction2D[] getInstructions(float progress, Dimension size) {
        Instruction2D[] end = ends(progress);
        if (end != null) {
            return end;
        }
        double angle = ease(progress) * Math.PI / 2;
        // seen from the front, the turning faces are cos(angle) and sin(angle) wide
        double seam = Math.sin(angle) / (Math.sin(angle) + Math.cos(angle));
        // The far edge is pinched by the sine of how far a face is turned away. The old face goes
        // from 0 to 0.15 of the frame, and the new face from 0.15 back to 0.
        double oldFar = DEPTH * Math.sin(angle) / 2, newFar = DEPTH * Math.cos(angle) / 2;
        double w = size.width, h = size.height;
        ArrayList list = new ArrayList();
        if (direction == LEFT) {
            // seam is 0 at angle 0, 0.5 at a quarter turn halfway and 1 at the end. For LEFT the
            // old face lies left of s and the new face right of it, each pinched on its outer
            // edge.
            double s = w * (1 - seam);
            face(list, 0, size, 0, h * oldFar, s, 0, 0, h * (1 - oldFar), s, h, true);
            face(list, 1, size, s, 0, w, h * newFar, s, h, w, h * (1 - newFar), true);
        } else if (direction == RIGHT) {
            double s = w * seam;
            face(list, 1, size, 0, h * newFar, s, 0, 0, h * (1 - newFar), s, h, true);
            face(list, 0, size, s, 0, w, h * oldFar, s, h, w, h * (1 - oldFar), true);
        } else if (direction == UP) {
            double s = h * (1 - seam);
            face(list, 0, size, w * oldFar, 0, w * (1 - oldFar), 0, 0, s, w, s, false);
            face(list, 1, size, 0, s, w, s, w * newFar, h, w * (1 - newFar), h, false);
        } else {
            // Any direction other than LEFT, RIGHT or UP lands here and turns down.
            double s = h * seam;
            face(list, 1, size, w * newFar, 0, w * (1 - newFar), 0, 0, s, w, s, false);
            face(list, 0, size, 0, s, w, s, w * oldFar, h, w * (1 - oldFar), h, false);
        }
        return toArray(list);
    }

    /**
     * Adds an image drawn onto the quadrilateral with the given corners (top left, top right,
     * bottom left, bottom right).
     */
    static void face(List list, int index, Dimension size, double tlx, double tly, double trx,
            double try_, double blx, double bly, double brx, double bry, boolean verticalStrips) {
        // Also used by FlipTransition2D and SwivelTransition2D. A face less than half a pixel wide
        // along the strip direction adds nothing, so a face turned edge-on is skipped.
        if ((verticalStrips ? Math.abs(trx - tlx) : Math.abs(bly - tly)) < 0.5) {
            return;
        }
        list.addAll(Arrays.asList(ImageInstruction.getPerspectiveInstructions(index, 200,
                verticalStrips, 2, size, tlx, tly, trx, try_, blx, bly, brx, bry)));
    }

    public String toString() {
        return "Cube " + direction;
    }
}
