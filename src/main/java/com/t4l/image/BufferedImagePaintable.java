/*
 * Adapts an optional BufferedImage to the Paintable interface. It reports the image's size and
 * draws it at the origin with ImageUtilities' quality rendering hints. With no image set, width
 * and height are -1 and paint draws nothing.
 */
package com.t4l.image;

import com.t4l.awt.Paintable;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

/**
 * 
 * A Paintable that wraps a BufferedImage
 * 
 */
public class BufferedImagePaintable implements Paintable {

    BufferedImage image;
    
    public BufferedImagePaintable() {        
    }
    
    public BufferedImagePaintable(BufferedImage image) { 
        this.image = image;
    }

    @Override
    public int getWidth() {
        if (image == null) {
            // -1 signals that there is no image, so callers must not take it as a real size.
            return -1;
        }
        
        return image.getWidth();
    }

    @Override
    public int getHeight() {
        if (image == null) {
            return -1;
        }
        
        return image.getHeight();
    }
    
    public BufferedImage getBufferedImage() {
        return image;
    }
    
    public BufferedImagePaintable setBufferedImage(BufferedImage bi) {
       // Returns this so calls can be chained; passing null clears the image.
       image = bi;
       return this;
    }
    
    @Override
    public void paint(Graphics g, boolean topleft) {
        
        if (image == null) {
            return;
        }
       
        ((Graphics2D)g).setRenderingHints(ImageUtilities.qualityHints);
        // The hints set just above replace those already on g and remain after painting. The image
        // is drawn at 0,0 whatever topleft is, with no image observer.
        g.drawImage(image, 0, 0, null);
        
    }

}
