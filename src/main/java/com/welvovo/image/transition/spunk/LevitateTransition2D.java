package com.welvovo.image.transition.spunk;

import com.welvovo.animation2d.Instruction2D;
import com.welvovo.image.transition.Transition2D;

import java.awt.Dimension;
import com.welvovo.animation2d.instructions.ShapeInstruction;

import java.awt.Color;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;

/**
 * The old image lifts off the frame: it grows a little as it rises toward the viewer and floats
 * up and away, casting a fading shadow on the new image below.
 */
public class LevitateTransition2D extends Transition2D {

    public LevitateTransition2D() {
    }

    public Instruction2D[] getInstructions(float progress, Dimension size) {
        Instruction2D[] end = ends(progress);
        if (end != null) {
            return end;
        }
        double w = size.width, h = size.height;
        double lift = ease(progress);
        // Grows by 15% within the first quarter of progress, then holds.
        double scale = 1 + 0.15 * Math.min(1, progress * 4);
        // At lift 1 the image, 1.15 times the frame, has its bottom edge at -0.225 of the height,
        // fully above the frame.
        double rise = lift * h * 1.3;
        // the shadow stays near the ground, shrinking and fading as the image rises
        double shadowScale = 1 - 0.3 * lift;
        // Offset 3% right and 5% down, shrinking to 70% and centred apart from that offset.
        Rectangle2D shadow = new Rectangle2D.Double(w * (1 - shadowScale) / 2 + w * 0.03,
                h * (1 - shadowScale) / 2 + h * 0.05, w * shadowScale, h * shadowScale);
        int alpha = (int)(110 * (1 - progress));
        AffineTransform t = AffineTransform.getTranslateInstance(w / 2, h / 2 - rise);
        t.scale(scale, scale);
        t.translate(-w / 2, -h / 2);
        // Drawn in order: new image, shadow over it, the lifted old image on top.
        return new Instruction2D[] {image(1),
                new ShapeInstruction(shadow, new Color(0, 0, 0, alpha), null, 0),
                moved(0, t, null, size)};
    }
}
