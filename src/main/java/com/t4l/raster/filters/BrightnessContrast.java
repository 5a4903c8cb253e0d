/*
 * Adjusts brightness and contrast of an image in place: each pixel goes to HSB, has its brightness
 * shifted, comes back to RGB, and then has each channel mapped through a contrast lookup table
 * while alpha is kept. Both settings are 0–1 values that filterSource remaps to -1..1, and
 * toString and fromString carry them as key=value text.
 */
package com.t4l.raster.filters;

import com.t4l.Closet;
import com.t4l.io.MiscIO;
import com.t4l.raster.filters.editors.BrightnessContrastEditor;
import com.t4l.raster.filters.editors.ImageFilterEditor;

import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.WritableRaster;
import java.util.Hashtable;

public class BrightnessContrast extends SourceFilter
{
    public static float DEFAULT_BRIGHTNESS = .75f;
    public static float DEFAULT_CONTRAST = .75f;
    
    /**
     * 0–1; .5 leaves brightness unchanged and higher values brighten.
     */
    float brightness;  
    /**
     * 0–1; .5 leaves contrast unchanged, higher values increase it and lower values flatten toward
     * mid-grey.
     */
    float contrast;  

    transient BrightnessContrastEditor editor;
	@Override
	public String getName() {
		return "fxBrightness";
	}

    public ImageFilterEditor getEditor() {
        if ( editor == null )
            editor = new BrightnessContrastEditor(this);
        return editor;
    }
    
    
	public void setEditor(ImageFilterEditor editor) {
		if (editor instanceof BrightnessContrastEditor)
		{
			this.editor = (BrightnessContrastEditor) editor;
			editor.setImageFilter(this);
		}
		else
		{
			editor = new BrightnessContrastEditor(this);
		}
    }

    public BrightnessContrast()
    {
        this(DEFAULT_BRIGHTNESS, DEFAULT_CONTRAST);
    }

    public BrightnessContrast( float brightness, float contrast )
    {
        this.brightness = brightness;
        this.contrast = contrast;
    }

    public float getBrightness()
    {
        return brightness;
    }

    public void setBrightness( float brightness )
    {
        this.brightness = brightness;
    }

    /**
     * @return Returns the contrast.
     */
    public float getContrast()
    {
        return contrast;
    }

    /**
     * @param contrast The contrast to set.
     */
    public void setContrast( float contrast )
    {
        this.contrast = contrast;
    }

	/* (non-Javadoc)
	 * @see com.t4l.raster.filters.ImageFilter#previewFilter(java.awt.image.BufferedImage, java.awt.image.BufferedImage, java.awt.geom.Rectangle2D, double)
	 */
	public boolean previewFilter(BufferedImage bi, BufferedImage preview, Rectangle2D rect, double magnification) {
		// No setting depends on image scale, so the preview runs the plain filter.
		synchronized (syncLock) {
			filter(preview);
		}
		return true;
	}

	public void filterSource(BufferedImage bi) 
	{
		float db = brightness;
		float dc = contrast;
		
	    // Maps the 0–1 settings to -1..1; the local contrast shadows the field and is inverted, so
	    // the default .75 gives -.5 and .25 gives .5.
	    float bright = 2*db-1;
	    float contrast = 2*(1-dc)-1;

		// contrast lookup table: pulls values toward or away from mid-grey
		int [] ctable = new int[256];
        // A positive factor pulls values toward 128 and a negative one pushes them away; e.g.
        // factor -.5 gives ctable[64] = 64 - 32 = 32 and ctable[0] = -64, which the clamp below
        // raises to 0.
        for ( int i = 0; i < 128; ++i )
            ctable[i] = (int)(i + (Math.abs(128-i)*(255*contrast)/255));
        for ( int i = 128; i <= 255; ++i )
            ctable[i] = (int)(i - (Math.abs(128-i)*(255*contrast)/255));

		
	    int width = bi.getWidth();
	    int height = bi.getHeight();

	    WritableRaster raster = bi.getRaster();
	        
	        
	    int arraySize = width*height;
	    // Pooled array, returned to Closet at the end; getDataElements into an int array requires
	    // a raster that stores one int per pixel.
	    int[] savePixels = Closet.getIntArray( arraySize);
	    raster.getDataElements( 0, 0, width, height, savePixels );

	    float [] hsl = new float[3];
	    int newColor[] = new int[3];
	        
	    for ( int i = 0; i < savePixels.length; ++i )
	    {
	        int pixel = savePixels[i];
	        int alpha = (pixel >> 24) & 0xff;
	        int r = (pixel >> 16) & 0xff;
	        int g = (pixel >> 8) & 0xff;
	        int b = (pixel >> 0) & 0xff;
	        PixelUtils.RGBtoHSB(r,g,b,hsl);

            final float nhue = hsl[0];
            final float nsat = hsl[1];
            // Brightness is shifted on a 0–255 scale: the default .75 adds 127.5 before clamping.
            float nbri = hsl[2] + bright * 255.f;
            nbri = PixelUtils.clamp(nbri, 0, 255);
            PixelUtils.HSBtoRGB(nhue, nsat, nbri, newColor);
            final int nr = newColor[0];
            final int ng = newColor[1];
            final int nb = newColor[2];
            
            // The HSB round trip must yield channels in 0–255, since they index ctable.
            r = PixelUtils.clamp(ctable[nr],0,255);  
	        g = PixelUtils.clamp(ctable[ng],0,255);
	        b = PixelUtils.clamp(ctable[nb],0,255);
	        
	        final int rgb = alpha<<24 | r<<16 | g<<8 | b<<0;
	        savePixels[i] = rgb;
	    }
        
        // The pixels are written back before the pooled array is released; the array must not be
        // used after putIntArray.
        raster.setDataElements( 0, 0, bi.getWidth(), bi.getHeight(), savePixels );
        
        Closet.putIntArray(savePixels);
	}

	@Override
	public Object clone() {
		return new BrightnessContrast(brightness, contrast);
	}
	
	@Override
	public String toString() {
		return "name="+getName()+" brightness="+brightness+" contrast="+contrast;
	}
	
	@Override
	public void fromString(String string) {
			Hashtable hash;
			try {
				hash = MiscIO.readTable(string);
				// A missing key makes parseFloat throw NullPointerException; brightness may
				// already be set when contrast fails, and after a failure the remaining value
				// stays as it was.
				brightness = Float.parseFloat((String) hash.get("brightness"));
				contrast = Float.parseFloat((String) hash.get("contrast"));
			}catch (NumberFormatException | NullPointerException e) {
				return;
			}
	}

}
