/*
 * Plays child animations one after another on the 0 to 1 timeline, each beginning at its entry in
 * a start-time list that starts at 0. Only the active child produces instructions, and it receives
 * its own local progress from 0 to 1.
 */
package com.welvovo.animation2d.generic;

import com.welvovo.animation2d.Animation2D;
import com.welvovo.animation2d.Instruction2D;

import java.awt.Dimension;

public class SequentialAnimation2D extends CompositeAnimation2D {
    
    float[] startTimes;
        
    public SequentialAnimation2D(
            Animation2D[] animations, boolean useSameImages, float[] startTimes) {
        super(animations, useSameImages);
        
        if (startTimes == null) {
            throw new IllegalArgumentException(
                    "Cannot have null animation or times list");
        }
        
        // One start time per child, the first being 0; the lookup below relies on the times
        // ascending.
        if (startTimes.length != animations.length || startTimes[0] != 0.0f) {
            throw new IllegalArgumentException(
                    "Must have one time entry per animation, starting with 0");
        }
        
        this.startTimes = startTimes;
    }
    
    public String toString() {
        return "Sequential (" + getAnimations().length + ")";
    }
    
    public Instruction2D[] getInstructions(float time, Dimension size) {
        int nextAnimation;
        // The loop stops at the first start time later than time, and the child before it is
        // active; with starts 0, 0.4 and 0.7 and time 0.5, it stops at index 2, so child 1 runs.
        for (nextAnimation = 1; nextAnimation < startTimes.length; nextAnimation++) {
            if (time < startTimes[nextAnimation]) {
                break;
            }
        }
        
        int thisAnimation = nextAnimation - 1;
        float thisAnimationStart = startTimes[thisAnimation];
        // The last child runs until time 1; in that example child 1 spans 0.4 to 0.7, so its
        // progress is 0.1 / 0.3, about 0.33, then clamped to 0..1.
        float nextAnimationStart =
            (nextAnimation == startTimes.length ? 1.0f : startTimes[nextAnimation]);
        float thisAnimationLength = nextAnimationStart - thisAnimationStart;
        
        float thisAnimationProgress = (time - thisAnimationStart) / thisAnimationLength;
        thisAnimationProgress = Math.min(Math.max(thisAnimationProgress, 0f), 1f);
        
        return getAnimations()[thisAnimation].getInstructions(
            thisAnimationProgress, size);
    }
}
