package com.t4l.image;

import java.awt.Dimension;
import java.awt.image.BufferedImage;

/**
 * 
 * A factory that produces buffered images from inputs of width and height
 * 
 */
public interface BufferedImageFactory {

    /**
     * Produces an image of the given size; putImage hands it back.
     */
    public BufferedImage getImage(Dimension dims);
    
    public void putImage(BufferedImage image);
    
}
