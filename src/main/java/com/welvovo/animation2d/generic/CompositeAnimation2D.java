/*
 * Holds a non-empty list of child animations and a flag saying whether they all draw from one
 * shared image set or each take their own slice of the input images.
 */
package com.welvovo.animation2d.generic;

import com.welvovo.animation2d.Animation2D;

public abstract class CompositeAnimation2D extends Animation2D {
    private Animation2D[] animations;
    
    private boolean useSameImages = true;
    
    public CompositeAnimation2D(Animation2D[] animations, boolean useSameImages) {
        if (animations == null || animations.length == 0) {
            throw new IllegalArgumentException(
                    "Cannot have null or empty animation list");
        }
        
        this.animations = animations;
        this.useSameImages = useSameImages;
    }
    
    protected boolean isUsingSameImages() {
        return useSameImages;
    }
    
    protected Animation2D[] getAnimations() {
        return animations;
    }
    
    /**
     * With shared images the composite needs as many images as its hungriest child, otherwise the
     * sum; for children needing 2, 3 and 1 images that gives 3 shared or 6 separate.
     */
    public int getInputImageCount() {
        int maxImageCount = 0;
        int totalImageCount = 0;
        
        for (int i=0; i<animations.length; i++) {
            int imageCount = animations[i].getInputImageCount();
            if (imageCount > maxImageCount) {
                maxImageCount = imageCount;
            }
            totalImageCount += imageCount;
        }
        
        if (useSameImages) {
            return maxImageCount;
        } else {
            return totalImageCount;
        }
    }
}
