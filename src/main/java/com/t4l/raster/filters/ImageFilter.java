/*
 * Sets the common contract for raster filters. Each filter has a name key, filters a
 * BufferedImage, can be cloned, and can write and read its settings as text through toString and
 * fromString. Most hooks default to doing nothing or to returning true, so subclasses override
 * only what they use. Previews run under syncLock, which readObject rebuilds after
 * deserialization.
 */
package com.t4l.raster.filters;

import com.t4l.raster.filters.editors.ImageFilterEditor;

import java.awt.Frame;
import java.awt.Rectangle;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;

public abstract class ImageFilter implements Cloneable, Serializable
{
    public static String IMAGEFILTER_GLOBAL_KEY = "imagefilter.global.key";
    
    // name is the string which identifies this image filter
    public abstract String getName();

    public boolean isUsed()
    { return true; }
    
    public abstract BufferedImage filter(BufferedImage src);
    
    /** the clone makes a copy of this image filter */
    public abstract Object clone();
    
    /** provide access to the localized name of this filter */
    public String getLocalizedName()
    { return ImageFilterUtilities.getLocalizedName(getName()); }
    
    /**
     * The default text is just "name=<name>". HSLAdjust adds its key=value pairs after it, and
     * encodeImageFilter stores this text.
     */
    public String toString()
    { return ("name="+getName()+""); }
    
    public void fromString(String string)
    {}
    
    public ImageFilterEditor getEditor()
    { return null; }
    
    public void setEditor(ImageFilterEditor editor)
    {}
    
    public void reset()
    {}

    public void loadDefaults()
    {}
    
    
    /**
     * Transient, so it is recreated in readObject after deserialization.
     */
    transient Object syncLock = new Object();
    
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
    {
        in.defaultReadObject();
        // Without this line the lock would be null after deserialization, and entering
        // synchronized(syncLock) would throw NullPointerException.
        syncLock = new Object();
    }
    
    public boolean supportsPreview()
    { return true; }
    
    public boolean previewFilter(BufferedImage src,
                                 BufferedImage preview,
                                 Rectangle2D area,
                                 double scale)
    {
        // Filters the source rather than the preview and returns false. HSLAdjust overrides this
        // to work on the preview and return true.
        synchronized(syncLock)
        {
            filter(src);
        }
        
        return false;
    }

    public abstract Rectangle getFilteredBounds(final Rectangle sourceBounds);    
    
    /**
     * Transient, so the window is dropped on serialization and must be set again with setFrame.
     */
    transient Frame frame=null;
    
    public void setFrame(Frame frame)
    {
        this.frame = frame;
    }
    
    public Frame getFrame()
    {
        return frame;
    }
    
}
