package com.welvovo.image.transition.vanilla;

import com.welvovo.animation2d.Instruction2D;
import com.welvovo.image.transition.Transition2D;

import java.awt.Dimension;
import com.welvovo.animation2d.instructions.TranslucentInstruction;

import java.awt.geom.AffineTransform;
import java.util.ArrayList;

/**
 * The new image fades in while gliding into place from the right, trailed by fainter copies of
 * itself, like a motion-blurred blend.
 */
public class MotionBlendTransition2D extends Transition2D {

    private static final int COPIES = 4;

    public MotionBlendTransition2D() {
    }

    public Instruction2D[] getInstructions(float progress, Dimension size) {
        Instruction2D[] end = ends(progress);
        if (end != null) {
            return end;
        }
        ArrayList list = new ArrayList();
        list.add(image(0));
        double travel = size.width * 0.25 * (1 - progress);
        // the trailing copies first, the leading copy on top
        for (int i = COPIES - 1; i >= 0; i--) {
            // Copy i trails by 1 + 0.3i times the travel, so the last trails by 1.9 times. All
            // copies meet as the travel reaches 0 at the end.
            AffineTransform t = AffineTransform.getTranslateInstance(travel * (1 + i * 0.3), 0);
            // The leading copy's opacity is the progress; the others get 0.35, 0.175 and about
            // 0.117 times it.
            float alpha = i == 0 ? progress : progress * 0.35f / i;
            list.add(new TranslucentInstruction(alpha, moved(1, t, null, size)));
        }
        return toArray(list);
    }
}
