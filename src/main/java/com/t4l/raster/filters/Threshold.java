/*
 * Reduces each colour channel to 0 or 255 by comparing it with a cutoff derived from amount,
 * keeping alpha, which leaves at most eight colours. The pass works in place on the image raster
 * through an int array from Closet. The preview runs the same pass unchanged, since the result
 * does not depend on image size.
 */
package com.t4l.raster.filters;

import com.t4l.Closet;
import com.t4l.raster.filters.editors.ImageFilterEditor;
import com.t4l.raster.filters.editors.ThresholdEditor;

import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.WritableRaster;

public class Threshold extends SourceFilter {
    public static float DEFAULT_AMOUNT = 0.5f;
   	
    float amount;
    
    public Threshold() {
        this(DEFAULT_AMOUNT);
    }
    
    public Threshold(float amount) {
        this.amount = amount;
    }
    
    public String getName() {
        return "fxThreshold";
    }
   	
    public void setAmount(float amount) {
        this.amount = amount;
    }
    
    public float getAmount() {
        return amount;
    }
 
    public boolean previewFilter(BufferedImage bi, BufferedImage preview, Rectangle2D imageBounds, double magnification) {
        synchronized (syncLock){
            filter(preview);
        }
        return true;
    }
  	
    public void filterSource(BufferedImage bi) {
       int width = bi.getWidth();
       int height = bi.getHeight();
       WritableRaster raster = bi.getRaster(); 
       int arraySize = width * height;
       int savePixels[] = Closet.getIntArray(arraySize);
       raster.getDataElements(0, 0, width, height, savePixels);
       
  	   int rgb, i, alpha, r, g, b;
  	   // Cutoff on the 0..255 channel scale. amount 0.5 gives 127, so 128 becomes 255 and 127
  	   // becomes 0. amount 1 gives 255 and sends every channel to 0; amount 0 sends every non-zero
  	   // channel to 255.
  	   int step = (int)(amount * 255);
  	   
       for(i=0; i < savePixels.length; i++){
           int pixel = savePixels[i];
           alpha = (pixel >> 24) & 0xff;
           r = (pixel >> 16) & 0xff;
           g = (pixel >> 8) & 0xff;
           b = (pixel >> 0) & 0xff;
           
           // Each channel is tested on its own: r=200, g=100, b=50 at step 127 becomes (255, 0,
           // 0), pure red.
           if (r > step) {
               r = 255;
           } else {
               r = 0;
           }
           
           if (g > step) {
               g = 255;
           } else {
               g = 0;
           }
           
           if (b > step) {
               b = 255;
           } else {
               b = 0;
           }
           rgb = (alpha << 24 | r << 16 | g << 8 | b << 0);
          
           savePixels[i] = rgb;
       }
  	   
       // Writes the result back into bi, then returns the work array with putIntArray.
       raster.setDataElements(0, 0, bi.getWidth(), bi.getHeight(), savePixels);
       Closet.putIntArray(savePixels);
   }
   
   transient ThresholdEditor editor;
   
    public ImageFilterEditor getEditor() {
        if (editor == null) {
            editor = new ThresholdEditor(this);
        }
        return editor;
    }

    public void setEditor(ImageFilterEditor e) {
        if (e instanceof ThresholdEditor) {
            editor = (ThresholdEditor) e;
			e.setImageFilter(this);
        } else {
            e = new ThresholdEditor(this);
        }
    }

	public Object clone() {
		return new Threshold(amount);
	}
}
