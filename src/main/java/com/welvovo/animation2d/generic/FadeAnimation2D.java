/*
 * Fades the base animation by tying the alpha multiplier to time, rising from 0 to 1 or, when
 * fading out, falling from 1 to 0.
 */
package com.welvovo.animation2d.generic;

import com.welvovo.animation2d.Animation2D;

import java.awt.Dimension;

public class FadeAnimation2D extends ColorTransformAnimation2D {
    
    boolean fadeOut = false;
    
    public FadeAnimation2D(Animation2D base, boolean fadeOut) {
        super(base);
        this.fadeOut = fadeOut;
    }
    
    public String getTransformName() {
        return "Fade";
    }

    protected float[] getColorTransform(float time, Dimension size) {
        if (fadeOut) {
            time = 1f - time;
        }
        
        // The fourth multiplier carries the time and all offsets stay 0; at time 0.25 a fade-out
        // gives 0.75.
        return new float[] {
                1f, 1f, 1f, time, // scale multiplier
                0f, 0f, 0f, 0f // offset adder
        };
    }
}
