package com.welvovo.animation.handler;

import com.welvovo.animation.Animation;

/**
 * Exporters that a registry can look up by export type and that decide per animation whether they
 * can handle it.
 */
public interface AnimationHandler {
    
    public String getExportType();
    
    public boolean supports(Animation animation);
    
    /**
    * @param animation the animation to process.
    * @param rs source images to base the animation on.
    */
    public void processAnimation(Animation animation, AnimationContext rs);
}
