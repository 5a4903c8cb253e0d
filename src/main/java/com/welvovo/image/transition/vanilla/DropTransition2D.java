package com.welvovo.image.transition.vanilla;

import com.welvovo.animation2d.Instruction2D;
import com.welvovo.image.transition.Transition2D;

import java.awt.Dimension;
import java.awt.geom.AffineTransform;

/**
 * The new image falls from above the frame, speeding up, lands over the old one and bounces
 * once.
 */
public class DropTransition2D extends Transition2D {

    public DropTransition2D() {
    }

    public Instruction2D[] getInstructions(float progress, Dimension size) {
        Instruction2D[] end = ends(progress);
        if (end != null) {
            return end;
        }
        double y;
        if (progress < 0.8f) {
            float f = progress / 0.8f;
            // While falling, y runs quadratically from minus the height to 0, so the speed keeps
            // growing.
            y = -size.height * (1 - f * f);
        } else {
            // The bounce lifts the image by 8 percent of the height at its peak, progress 0.9 (40
            // for a frame 500 tall), and is back at 0 at progress 1.
            y = -size.height * 0.08 * Math.sin(Math.PI * (progress - 0.8f) / 0.2f);
        }
        return new Instruction2D[] {image(0),
                moved(1, AffineTransform.getTranslateInstance(0, y), null, size)};
    }
}
