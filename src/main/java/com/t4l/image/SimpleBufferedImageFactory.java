package com.t4l.image;

import java.awt.Dimension;
import java.awt.image.BufferedImage;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Factory for creating BufferedImages. This factory does nothing
 * fancy: it creates new BufferedImages when necessary, and
 * when it is asked to release a BufferedImage, it does
 * so by keeping a hard reference to that image until
 * releaseImages(Dimension) is called.
 */
public class SimpleBufferedImageFactory implements BufferedImageFactory {
    
    /**
     * Each Dimension key maps to a single BufferedImage, or to a Vector once two or more images of
     * that size are stored.
     */
    Hashtable table = new Hashtable();
    /**
     * Release all images of image size == size.
     * @return true if any images were removed and
     * finalized (flushed). false if nothing was
     * done: <code>size</code> didn't match any images.
     */
    public boolean releaseImages ( Dimension size ) {
        boolean change = false;
        // All images of this size are dropped at once, whether the entry holds one image or a
        // Vector of them.
        Object obj = table.remove(size);
        if(obj instanceof BufferedImage) {
            ((BufferedImage)obj).flush();
            change = true;
        } else if(obj instanceof Vector) {
            Vector v = (Vector)obj;
            while(v.size() > 0) {
                obj = v.remove(v.size()-1);
                if(obj instanceof BufferedImage) {
                    ((BufferedImage)obj).flush();
                }
            }
            change = true;
        }
        return change;
    }

    /**
     * @return a cached BufferedImage with size == width * height,
     * or a new ARGB BufferedImage of that size if one could not be found.
     */
    public BufferedImage getImage ( Dimension size ) {
        Object key = size;
        Object obj = table.get(key);
        if(obj instanceof BufferedImage) {
            table.remove(key);
            return (BufferedImage)obj;
        } else if(obj instanceof Vector) {
            Vector v = (Vector) obj;
            if(v.size() > 0) {
                // Taking from the end of the Vector returns the most recently stored image. An
                // empty Vector stays in the table and falls through to allocating a new image.
                return (BufferedImage) v.remove(v.size()-1);
            }
        }
        // A new image is TYPE_INT_ARGB no matter what type the stored images were.
        return ImageUtilities.createBufferedImage(size.width,size.height,BufferedImage.TYPE_INT_ARGB,true);
    }

    /**
     * Places <code>image</code> in the cache, keyed by its
     * width and height.
     */
    public void putImage ( BufferedImage image ) {
        if(image == null)
            return;
        Dimension key = new Dimension(image.getWidth(),image.getHeight());
        Object obj = table.get(key);
        if(obj == null) {
            table.put(key,image);
        } else if(obj instanceof Vector) {
            ((Vector)obj).add(image);
        } else if(obj instanceof BufferedImage) {
            Vector v = new Vector();
            v.add(obj);
            v.add(image);
            table.put(key,v);
        }
    }
    
}
