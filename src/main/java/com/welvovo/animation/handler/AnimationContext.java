package com.welvovo.animation.handler;

import java.awt.Dimension;

/**
 * Provides access to a format-agnostic source of images spanning a given
 * space. These images are used to generate animation handler-specific
 * media. Typically these images are instances of <code>java.awt.Image</code>
 * or <code>java.awt.image.BufferedImage</code> unless they need to be
 * further manipulated.
 *
 */

public interface AnimationContext {
    
    /**
    * When combined with the animation being exported and the requested
    * time, is used to calculate the number of pixels that the 
    * generated media must occupy.
    */
    public Dimension getSize();
    
    /**
    * The number of available images.
    */
    public int getImageResourceCount();
    
    /**
    * Gives back the requested image.
    */
    public Object getImageResource(int imageNo);
    
    /**
    * Gives back size of the image. Assumes identity transform and
    * no inherent resizing of the image itself.
    */
    public Dimension getImageSize(int imageNo);
}
