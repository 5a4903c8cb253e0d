package com.welvovo.image.transition.vanilla;

import com.welvovo.animation2d.Instruction2D;
import com.welvovo.image.transition.Transition2D;

import java.awt.Dimension;
import java.awt.geom.Rectangle2D;

/**
 * A rectangle iris: OUT grows a box of the new image from the center; IN closes a box of the old
 * image toward the center.
 */
public class BoxTransition2D extends Transition2D {

    private final int type;

    public BoxTransition2D() {
        this(OUT);
    }

    public BoxTransition2D(int type) {
        this.type = type;
    }

    public Instruction2D[] getInstructions(float progress, Dimension size) {
        float f = type == IN ? 1 - progress : progress;
        // f is the share of the frame the box spans. At f 0.5 an 800 by 600 frame gives a 400 by
        // 300 box at 200, 150.
        Rectangle2D box = new Rectangle2D.Double(size.width * (1 - f) / 2, size.height * (1 - f) / 2,
                size.width * f, size.height * f);
        return type == IN ? conceal(progress, box) : reveal(progress, box);
    }
}
