package com.welvovo.image.transition.vanilla;

import com.welvovo.animation2d.Instruction2D;
import com.welvovo.image.transition.Transition2D;

import java.awt.Dimension;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;

/**
 * A bat-shaped iris: OUT grows a bat of the new image from the center; IN closes a bat of the old
 * image toward the center.
 */
public class BatTransition2D extends Transition2D {

    /** a bat with its wings spread, about 2 units wide and 1 unit tall, centered on 0,0 */
    private static final GeneralPath BAT = new GeneralPath();
    static {
        // y grows downward, so negative values are the top of the bat.
        float[] pts = {0f, -0.18f, 0.08f, -0.34f, 0.12f, -0.2f, 0.35f, -0.42f, 1f, -0.3f,
                0.85f, -0.05f, 0.9f, 0.22f, 0.66f, 0.12f, 0.5f, 0.34f, 0.3f, 0.16f, 0f, 0.5f};
        BAT.moveTo(pts[0], pts[1]);
        for (int i = 2; i < pts.length; i += 2) {
            BAT.lineTo(pts[i], pts[i + 1]);
        }
        // the left wing mirrors the right one
        for (int i = pts.length - 4; i >= 2; i -= 2) {
            BAT.lineTo(-pts[i], pts[i + 1]);
        }
        BAT.closePath();
    }

    private final int type;

    public BatTransition2D() {
        this(OUT);
    }

    public BatTransition2D(int type) {
        this.type = type;
    }

    public Instruction2D[] getInstructions(float progress, Dimension size) {
        float f = type == IN ? 1 - progress : progress;
        // the bat's narrowest part (0.16 units from its center, between the ears) must pass the frame's corners
        double scale = halfDiagonal(size) * 7 * f * f;
        AffineTransform t = AffineTransform.getTranslateInstance(size.width / 2.0, size.height / 2.0);
        // The floor keeps the scale above zero when f is 0, so the transform never has a zero
        // determinant.
        t.scale(Math.max(scale, 1e-6), Math.max(scale, 1e-6));
        Shape bat = t.createTransformedShape(BAT);
        return type == IN ? conceal(progress, bat) : reveal(progress, bat);
    }

    public String toString() {
        return "Bat " + (type == IN ? "in" : "out");
    }
}
