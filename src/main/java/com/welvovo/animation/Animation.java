package com.welvovo.animation;

/**
 * An animation that an animation handler can export; it draws from a fixed number of input
 * images, indexed from 0.
 */
public interface Animation {

    /**
     * The number of input images this animation draws from.
     */
    public int getInputImageCount();
}
