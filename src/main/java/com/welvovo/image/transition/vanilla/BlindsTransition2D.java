package com.welvovo.image.transition.vanilla;

import com.welvovo.animation2d.Instruction2D;
import com.welvovo.image.transition.Transition2D;

import java.awt.Dimension;
import java.awt.geom.GeneralPath;
import java.awt.geom.Rectangle2D;

/**
 * Venetian blinds: the frame is cut into strips, and in each strip the new image is uncovered by
 * an edge that moves in the given direction (RIGHT, LEFT, UP or DOWN).
 */
public class BlindsTransition2D extends Transition2D {

    private static final int STRIPS = 10;

    private final int direction;

    public BlindsTransition2D() {
        this(RIGHT);
    }

    public BlindsTransition2D(int direction) {
        this.direction = direction;
    }

    public Instruction2D[] getInstructions(float progress, Dimension size) {
        boolean across = direction == LEFT || direction == RIGHT;
        // Any direction but LEFT or RIGHT cuts horizontal strips.
        double strip = (across ? size.width : size.height) / (double)STRIPS;
        double other = across ? size.height : size.width;
        // A width of 500 gives strips 50 wide. At progress 0.4 each covered part is 20 wide: in
        // strip 3 it spans 150 to 170 for RIGHT and 180 to 200 for LEFT.
        double t = strip * progress;
        GeneralPath blinds = new GeneralPath();
        for (int i = 0; i < STRIPS; i++) {
            // the covered part starts at the strip's edge that the motion leaves from
            double at = (direction == LEFT || direction == UP) ? (i + 1) * strip - t : i * strip;
            blinds.append(across ? new Rectangle2D.Double(at, 0, t, other)
                    : new Rectangle2D.Double(0, at, other, t), false);
        }
        return reveal(progress, blinds);
    }

    public String toString() {
        return "Blinds " + direction;
    }
}
