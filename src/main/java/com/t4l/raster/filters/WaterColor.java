/*
 * Gives a painted look by running three other filters in turn on the same image: Scatter with this
 * filter's amount, then a light Blur, then a light Sharpen. The helper filters are created on
 * first use and kept in transient fields for later calls. toString writes the name and amount, and
 * fromString reads the amount key from the table MiscIO.readTable builds.
 */
package com.t4l.raster.filters;

import com.t4l.io.MiscIO;
import com.t4l.raster.filters.editors.ImageFilterEditor;
import com.t4l.raster.filters.editors.WaterColorEditor;

import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.util.Hashtable;

/**
 * Filters an image to make it look like a water color painting.<br><br>
 */

public class WaterColor extends SourceFilter {
    public static float DEFAULT_AMOUNT = 0.5f;
    
    float amount;

    public String getName() {
        return "fxWaterColor";
    }
    
    transient WaterColorEditor editor;
    
    public ImageFilterEditor getEditor() {
        if (editor == null) {
            editor = new WaterColorEditor(this);
        }
        return editor;
    }

    public void setEditor(ImageFilterEditor e) {
        if (e instanceof WaterColorEditor) {
            editor = (WaterColorEditor) e;
            e.setImageFilter(this);
        } else {
            e = new WaterColorEditor(this);
        }
    }

    public WaterColor() {
        this(DEFAULT_AMOUNT);
    }

    public WaterColor(float amount) {
        this.amount = amount;
    }

    public float getAmount() {
        return amount;
    }

    public void setAmount(float amount) {
        this.amount = amount;
    }

    /**
     * The preview uses the same settings at any magnification.
     */
    public boolean previewFilter(BufferedImage bi, BufferedImage preview, Rectangle2D imageBounds, double magnification) {
        synchronized (syncLock) {
            filter(preview);
        }
        return true;
    }
    
    transient Scatter scatter;
    transient Blur blur;
    transient Sharpen sharpen;
    
    /**
     * Each step works in place on bi, so each sees the previous step's output. Scatter displaces
     * pixels, blur softens the result and sharpen brings back edges.
     */
    public void filterSource(BufferedImage bi) {
        // first scatter
        if (scatter == null) {
            scatter = new Scatter();
        }
        // Only the scatter strength follows amount. Blur and sharpen use fixed amounts, 0.1 and
        // 0.05, set again before each call.
        scatter.setAmount(amount);
        scatter.filter(bi);
        
        // then blur
        if (blur == null) {
            blur = new Blur();
        }
        blur.setAmount(0.1f);
        blur.filter(bi);
        
        // and finally sharpen up the edges
        if (sharpen == null) {
            sharpen = new Sharpen();
        }
        sharpen.setAmount(0.05f);
        sharpen.filter(bi);
    }
    
    public Object clone() {
        return new WaterColor(amount);
    }

    public String toString() {
        return "name=" + getName() + " amount=" + amount;
    }
    
    public void fromString(String s) {
        try {
            Hashtable hash = MiscIO.readTable(s);
            String a = (String) hash.get("amount");
            // A missing key leaves amount unchanged, and text that fails to parse as a float is
            // caught and ignored, keeping the previous value.
            if (a != null) amount = (Float.parseFloat(a));
        } catch (NumberFormatException nfe) {
        }
    }
}
