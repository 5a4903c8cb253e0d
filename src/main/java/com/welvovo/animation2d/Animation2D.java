/*
 * Base for 2D animations that describe each frame as an array of drawing instructions for a time
 * and frame size, which paint replays onto a graphics context.
 */
package com.welvovo.animation2d;

import com.welvovo.animation.Animation;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

public abstract class Animation2D implements Animation {

    public abstract Instruction2D [] getInstructions(float time, Dimension size);

    public final void paint(Graphics2D g, BufferedImage[] images,
            Dimension size, float time) {
        // Retrieve a set of drawing instructions from this object
        Instruction2D[] instructions = getInstructions(time, size);
        
        // Draw them all
        for (int i=0; i<instructions.length; i++) {
            // Array order is paint order, so later instructions are drawn over earlier ones.
            instructions[i].paint(g, images);
        }
    }
}
