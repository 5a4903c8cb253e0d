package com.welvovo.image.transition.spunk;

import com.welvovo.animation2d.Instruction2D;
import com.welvovo.image.transition.Transition2D;

import java.awt.Dimension;
import java.awt.geom.AffineTransform;

/**
 * The old image is tossed out of the frame to the LEFT or RIGHT: it flies up and off in an arc,
 * turning and shrinking, and uncovers the new image.
 */
public class TossTransition2D extends Transition2D {

    private final int direction;

    public TossTransition2D() {
        this(RIGHT);
    }

    public TossTransition2D(int direction) {
        this.direction = direction;
    }

    public Instruction2D[] getInstructions(float progress, Dimension size) {
        Instruction2D[] end = ends(progress);
        if (end != null) {
            return end;
        }
        // At progress 0.5 the center has moved 0.7 widths sideways and 0.4 heights up, the peak of
        // the arc. The image is turned 45 degrees at three quarters of its size.
        double sign = direction == LEFT ? -1 : 1;
        double cx = size.width / 2.0, cy = size.height / 2.0;
        double scale = 1 - 0.5 * progress;
        AffineTransform t = AffineTransform.getTranslateInstance(
                cx + sign * progress * size.width * 1.4,
                cy - Math.sin(Math.PI * progress) * size.height * 0.4);
        // These steps apply to points last first: recenter on the image's middle, scale, turn,
        // then place. So the image turns and shrinks about its own center.
        t.rotate(sign * progress * Math.PI / 2);
        t.scale(scale, scale);
        t.translate(-cx, -cy);
        return new Instruction2D[] {image(1), moved(0, t, null, size)};
    }

    public String toString() {
        return "Toss " + (direction == LEFT ? "left" : "right");
    }
}
