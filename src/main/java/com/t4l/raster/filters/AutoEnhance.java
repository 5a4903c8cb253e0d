/*
 * Stretches image contrast by finding the darkest and lightest pixel brightness and handing those
 * bounds to a Levels filter applied to the whole image. Brightness is the integer mean of red,
 * green and blue, and alpha is ignored.
 */
package com.t4l.raster.filters;

import com.t4l.Closet;

import java.awt.image.BufferedImage;
import java.awt.image.WritableRaster;

/**
 * Automatically scale an image to use the complete color range.
 */
public class AutoEnhance extends SourceFilter {

    /**
     * Created on first use and reused; being transient, it is rebuilt after deserialization.
     */
    transient Levels levels;

    public String getName() {
        return "fxAutoEnhance";
    }

    public void filterSource(BufferedImage bi) {

        int darkest = 255;
        int lightest = 0;
        int r, g, b, pixel;

        int width = bi.getWidth();
        int height = bi.getHeight();
        WritableRaster raster = bi.getRaster();
        int[] savePixels =
            Closet.getIntArray(width * height);
        raster.getDataElements(0, 0, width, height, savePixels);

        for (int i = 0; i < savePixels.length; i++) {
            pixel = savePixels[i];
            r = (pixel >> 0x10) & 0xff;
            g = (pixel >> 0x08) & 0xff;
            b = (pixel >> 0x00) & 0xff;

            int average = (r + g + b) / 3;
            if (average < darkest) {
                darkest = average;
            }
            if (average > lightest) {
                lightest = average;
            }
        }
        Closet.putIntArray(savePixels);
        if (levels == null) {
            levels = new Levels();
        }

        // The integer division happens before the conversion to float. Example: darkest 20 and
        // lightest 221 give mid 100, so low ≈ 0.128, mid ≈ 0.608 and high ≈ 0.817.
        float mid = (lightest - darkest) / 2;
        levels.setLow(Levels.MODE_ALL, darkest / 255.0f + .05f);
        levels.setMid(Levels.MODE_ALL, 1 - mid / 255.0f);
        levels.setHigh(Levels.MODE_ALL, lightest / 255.0f - .05f);
        levels.filter(bi);
    }

    public Object clone() {
        return new AutoEnhance();
    }

}
