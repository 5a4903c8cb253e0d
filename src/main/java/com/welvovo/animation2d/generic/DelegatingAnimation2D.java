/*
 * Base for animations that wrap exactly one non-null animation and, unless overridden, need the
 * same number of input images as it does.
 */
package com.welvovo.animation2d.generic;

import com.welvovo.animation2d.Animation2D;

public abstract class DelegatingAnimation2D extends Animation2D {

    private Animation2D base;
    
    public DelegatingAnimation2D(Animation2D base) {
        // Rejecting null here lets subclasses use the base animation without checks.
        if (base == null) {
            throw new IllegalArgumentException("Base animation cannot be null");
        }
        
        this.base = base;
    }
    
    // number of images that this delegate expects 
    public int getInputImageCount() {
        return base.getInputImageCount();
    }
    
    protected Animation2D getBaseAnimation() {
        return base;
    }
}
