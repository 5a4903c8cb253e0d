/*
 * Inverts the red, green and blue channels of every pixel in place and keeps alpha, working on an
 * int array borrowed from Closet.
 */
package com.t4l.raster.filters;

import com.t4l.Closet;

import java.awt.image.BufferedImage;
import java.awt.image.WritableRaster;

public class Negative extends SourceFilter {

    @Override
    public String getName() {
        return "fxNegative";
    }

    @Override
    public void filterSource(BufferedImage bi) {
        int width = bi.getWidth();
        int height = bi.getHeight();
        WritableRaster raster = bi.getRaster();
        int arraySize = width * height;
        int[] savePixels = Closet.getIntArray(arraySize);
        // Needs an int-packed raster, with one ARGB value per array element.
        raster.getDataElements(0, 0, width, height, savePixels);

        for (int i = 0; i < savePixels.length; i++) {
            int pixel = savePixels[i];
            int alpha = (pixel >> 24) & 0xff;
            int r = (pixel >> 16) & 0xff;
            int g = (pixel >> 8) & 0xff;
            int b = (pixel >> 0) & 0xff;

            // Example: 0x80FF4000 becomes 0x8000BFFF, with alpha 0x80 unchanged.
            r = 255 - r;
            g = 255 - g;
            b = 255 - b;
            int rgb = (alpha << 24) | (r << 16) | (g << 8) | (b << 0);
            savePixels[i] = rgb;
        }
        raster.setDataElements(0, 0, bi.getWidth(), bi.getHeight(), savePixels);
        Closet.putIntArray(savePixels);
    }

    @Override
    public Object clone() {
        return new Negative();
    }

}
