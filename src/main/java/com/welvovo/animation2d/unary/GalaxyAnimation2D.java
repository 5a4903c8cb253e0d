/*
 * Moves the single input image upward from below the frame to above it on a trapezoid that narrows
 * toward the horizontal centre as it climbs. The source rectangle is given as fractions of the
 * target size. Each call computes the four corners, gets perspective strip instructions from
 * ImageInstruction, then wraps in translucency any strip whose top lies above the frame bottom.
 */
package com.welvovo.animation2d.unary;

import com.welvovo.animation2d.Animation2D;
import com.welvovo.animation2d.Instruction2D;
import com.welvovo.animation2d.instructions.ImageInstruction;
import com.welvovo.animation2d.instructions.TranslucentInstruction;

import java.awt.Dimension;
import java.awt.geom.Rectangle2D;

public class GalaxyAnimation2D extends Animation2D {

    Rectangle2D source;

    public GalaxyAnimation2D(Rectangle2D source) {
        this.source = source;
    }

    @Override
    public Instruction2D[] getInstructions(float progress, Dimension targetSize) {

        // Dimensions
        double W = targetSize.getWidth();
        double H = targetSize.getHeight();
        double sourceWidth = source.getWidth() * W;
        double sourceHeight = source.getHeight() * H;
        double sourceX = source.getX() * W;
        double initialY = H;
        double endY = -sourceHeight;
        // topY runs from H at progress 0 to -sourceHeight at 1, so the image enters fully from
        // below and leaves fully above.
        double topY = initialY + progress * (endY - initialY);
        double bottomY = topY + sourceHeight;
        // Gamma maps y linearly so that y = H gives 1 and y = -H gives 0. At 1 an edge keeps its
        // source x and width, and as gamma falls the edge narrows toward W/2. For example, y = 0
        // gives 0.5, which means half width, placed midway between sourceX and W/2.
        double topGamma = (topY + H) / (2 * H);
        double bottomGamma = (bottomY + H) / (2 * H);
        double topX = topGamma * sourceX + (1 - topGamma) * W / 2;
        double bottomX = bottomGamma * sourceX + (1 - bottomGamma) * W / 2;
        double topWidth = topGamma * sourceWidth;
        double bottomWidth = bottomGamma * sourceWidth;
        Instruction2D[] instructions = ImageInstruction.getPerspectiveInstructions(0, 200, false,
                5,
        new Dimension((int)sourceWidth, (int)sourceHeight),
                topX, topY, topX + topWidth, topY,
                bottomX, bottomY, bottomX + bottomWidth, bottomY);


        double fadeOutStartY = H;
        double fadeOutEndY = H / 100;


        // fade out strips as they approach the top of the target
        for (int i = 0; i < instructions.length; i++) {
            if (instructions[i] instanceof ImageInstruction) {
                ImageInstruction instr = (ImageInstruction) instructions[i];
                double y = instr.clipping.getBounds().getY();
                if (y < fadeOutStartY) {
                    // A strip at y = H gets 1 and one at y = H/100 gets 0, with values in between
                    // linear before the easing. Anything higher is clamped to 0 next.
                    float opacity = (float) ((y - fadeOutEndY) / (fadeOutStartY - fadeOutEndY));
                    if (opacity < 0) opacity = 0;
                    // The sine eases the ramp over a quarter period, so an input of 1 yields
                    // sin(PI/2), which is 1, and strips near the bottom reach full opacity.
                    opacity = (float) Math.sin(Math.PI * opacity / 2);
                    instructions[i] = new TranslucentInstruction(opacity, instr);
                }
            }
        }

        return instructions;
    }

    @Override
    public int getInputImageCount() {
        return 1;
    }
}
