/*
 * Plays the base animation only inside a window of the outer timeline, mapping the window's start
 * and end to local times 0 and 1 and holding those ends outside it.
 */
package com.welvovo.animation2d.generic;

import com.welvovo.animation2d.Animation2D;
import com.welvovo.animation2d.Instruction2D;

import java.awt.Dimension;

public class TimescaleAnimation extends DelegatingAnimation2D {

    float startTime = 0;
    float endTime = 1;

    public TimescaleAnimation(Animation2D base, float startTime, float endTime) {
        super(base);
        this.startTime = startTime;
        this.endTime = endTime;
    }
    
    public Instruction2D[] getInstructions(float time, Dimension size) {        
        float apparentTime = 0f;
        
        if (time < startTime) {
            apparentTime = 0f;
        } else if (time >= endTime) {
            apparentTime = 1f;
        } else {
            // startTime <= time < endTime
            float location = time - startTime;
            float duration = endTime - startTime;
            // With a window from 0.2 to 0.6, outer time 0.3 gives 0.1 / 0.4, a local time of 0.25.
            apparentTime = location / duration;
        }
        
        apparentTime = Math.min(apparentTime, 1f);
        apparentTime = Math.max(apparentTime, 0f);
        
        return getBaseAnimation().getInstructions(apparentTime, size);
    }
}
