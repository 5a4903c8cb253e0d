/*
 * Tints an image sepia. filterSource copies the raster into a pooled int array, runs the static
 * filter at full strength and writes the pixels back. The static filter desaturates and brightens
 * each pixel, scales the channels by a warm tint and stretches contrast through a lookup table. It
 * then blends the result with the original by the sepia amount, and alpha is left unchanged.
 */
package com.t4l.raster.filters;

import com.t4l.Closet;

import java.awt.image.BufferedImage;
import java.awt.image.WritableRaster;


public class Sepia extends SourceFilter {

    @Override
    public String getName() { return "fxSepia"; }

    /**
     * Per-channel tint multipliers, applied after desaturation, that leave red strongest and blue
     * weakest.
     */
    private static float sr = (186f / 255);
    private static float sg = (162f / 255);
    private static float sb = (124f / 255);
    /**
     * Contrast table built on the first call to filter and shared by every instance after that.
     */
    private static int[] ctable = null;

    transient BrightnessContrast lag;
    public static void filter(int[] pixels, float sepia) {
        // converts the pixels to sepia by sepia amount in the range 0..1:
        if (sepia < 0 || sepia > 1)
            throw new IllegalArgumentException("sepia ("+sepia+") must be between 0 and 1");

        // construct contrast lookup table
        float contrast = -1f;
        // With contrast fixed at -1, both loops reduce to ctable[i] = 2i - 128. So 0 maps to -128,
        // 100 to 72 and 200 to 272, and out-of-range values are clamped to 0..255 where the table
        // is used.
        if (ctable == null) {
            ctable = new int[256];
            for (int i = 0; i < 128; i++)
                ctable[i] = (int) (i + ((Math.abs(128 - i) * (255f*contrast)) / 255));
            for (int i = 128; i <= 255; i++)
                ctable[i] = (int) (i - (Math.abs(128 - i) * (255f*contrast)) / 255);
        }
        float[] hsl = new float[3];
        int[] newColor = new int[3];
        for (int i = 0; i < pixels.length; i++) {
            int pixel = pixels[i];
            int a = (pixel >> 24) & 0xFF;
            int r0 = (pixel >> 16) & 0xFF;
            int g0 = (pixel >> 8) & 0xFF;
            int b0 = (pixel >> 0) & 0xFF;
            PixelUtils.RGBtoHSB(r0, g0, b0, hsl);
            float h = hsl[0];
            // Saturation is lowered by 229.5 and clamped, while brightness is raised by 51 with no
            // clamp before converting back.
            float s = hsl[1] + -0.9f * 255; // saturation
            float l = hsl[2] + 0.2f * 255; // brightness
            s = PixelUtils.clamp(s, 0, 255);
            PixelUtils.HSBtoRGB(h, s, l, newColor);
            int r = (int) (newColor[0] * sr);
            int g = (int) (newColor[1] * sg);
            int b = (int) (newColor[2] * sb);
            r = PixelUtils.clamp(ctable[r], 0, 255);
            g = PixelUtils.clamp(ctable[g], 0, 255);
            b = PixelUtils.clamp(ctable[b], 0, 255);
            
            int alpha = a;

            // blend the sepia color with the original by the sepia amount
            r = (int) (r * sepia + r0 * (1 - sepia));
            g = (int) (g * sepia + g0 * (1 - sepia));
            b = (int) (b * sepia + b0 * (1 - sepia));
            int rgb = (alpha << 24) | (r << 16) | (g << 8) | (b << 0);
            pixels[i] = rgb;
        }
    }

    @Override
    public void filterSource(BufferedImage bi) {
        int width = bi.getWidth();
        int height = bi.getHeight();

        WritableRaster raster = bi.getRaster();
        final int arraySize = width * height;        
        int[] savePixels = Closet.getIntArray(arraySize);
        raster.getDataElements( 0, 0, width, height, savePixels );
        // filterSource always applies full strength; a partial amount needs a direct call to the
        // static filter.
        filter(savePixels, 1f);
        raster.setDataElements( 0, 0,  bi.getWidth(), bi.getHeight(), savePixels);
        Closet.putIntArray(savePixels);

    }
    @Override
    public Object clone() { return new Sepia(); }
}
