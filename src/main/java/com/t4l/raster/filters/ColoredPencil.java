/*
 * Gives an image a colored-pencil look: flat areas are lifted toward white, and a pixel stays
 * nearer its own value where a neighbor is brighter. filterSource reads the whole raster into a
 * pooled int array and copies it. It then rewrites each pixel from the unchanged copy with
 * max_diff, so no pixel is computed from neighbors that were already filtered. The strength is
 * amount plus 0.5.
 */
package com.t4l.raster.filters;

import com.t4l.Closet;
import com.t4l.raster.filters.editors.ColoredPencilEditor;
import com.t4l.raster.filters.editors.ImageFilterEditor;

import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.WritableRaster;

public class ColoredPencil extends SourceFilter {
    /**
     * This is public and not final, and the no-argument constructor reads it at construction time,
     * so changing it affects only instances made afterwards.
     */
    public static float DEFAULT_AMOUNT = .5f;
    float amount;

    public ColoredPencil() {
        this(DEFAULT_AMOUNT);
    }

    public ColoredPencil(float amount) {
        this.amount = amount;
    }

    public String getName() {
        return "fxColoredPencil";
    }

    public void setAmount(float amount) {
        this.amount = amount;
    }

    public float getAmount() {
        return amount;
    }

    /**
     * Filters the preview image in place while holding the inherited syncLock.
     */
    public boolean previewFilter(BufferedImage bi, BufferedImage preview, Rectangle2D rect, double maginification) {
        synchronized (syncLock) {
            filter(preview);
        }
        return true;
    }

    public void filterSource(BufferedImage image) {
        float pa1 = amount + 0.5f;
        int iw = image.getWidth();
        int ih = image.getHeight();
        WritableRaster raster = image.getRaster();

        int SIZE = iw * ih;
        int[] savePixels = Closet.getIntArray(SIZE);
        // Reading into an int[] relies on the raster holding one packed ARGB int per pixel, which
        // matches the shifts in max_diff.
        raster.getDataElements(0, 0, iw, ih, savePixels);
        int[] pixels = Closet.getIntArray(savePixels.length);
        System.arraycopy(savePixels, 0, pixels, 0, savePixels.length);

        for (int j = 0; j < ih; j++)
            for (int i = 0; i < iw; i++) {
                //Calculate pixel info from the unmodified copy and store it in the output array
                savePixels[j * iw + i] = max_diff(pa1, pixels, iw, ih, i, j);
            }
        raster.setDataElements(0, 0, image.getWidth(), image.getHeight(), savePixels);
        Closet.putIntArray(savePixels);
        Closet.putIntArray(pixels);
    }

    /**
     * Returns the new ARGB value for pixel (u, v), with alpha passed through unchanged. The window
     * scanned covers rows v-1 and v and columns u-1 and u, clamped at the top and left edges, so
     * it always includes the pixel itself.
     */
    private int max_diff(float pa1, int[] pixels, int iw, int ih, int u, int v) {
        //get my pixel
        int pixel = pixels[v * iw + u];
        int a = (pixel >> 24) & 0xFF;
        int r = (pixel >> 16) & 0xFF;
        int g = (pixel >> 8) & 0xFF;
        int b = (pixel >> 0) & 0xFF;

        int maxr = 0, maxg = 0, maxb = 0, nr, ng, nb;
        for (int k = v - 1; k < v + 1; k++) {
            if (k < 0)
                k = 0;
            if (k >= ih)
                k = ih - 1;
            for (int l = u - 1; l < u + 1; l++) {
                if (l < 0)
                    l = 0;
                if (l >= iw)
                    l = iw - 1;
                int npixel = pixels[k * iw + l];
                nr = (npixel >> 16) & 0xFF;
                ng = (npixel >> 8) & 0xFF;
                nb = (npixel >> 0) & 0xFF;
                if (nr > maxr)
                    maxr = nr;
                if (ng > maxg)
                    maxg = ng;
                if (nb > maxb)
                    maxb = nb;
            }
        }

        // Because the window holds the pixel itself, each max is at least that channel's own
        // value, so the result is how far the brightest pixel in the window exceeds it.
        if (r > maxr)
            maxr = 0;
        else
            maxr = Math.abs(maxr - r);

        if (g > maxg)
            maxg = 0;
        else
            maxg = Math.abs(maxg - g);

        if (b > maxb)
            maxb = 0;
        else
            maxb = Math.abs(maxb - b);

        // With pa1 1.0 and r 100, a difference of 0 gives 100 + 155 = 255. A difference of 60
        // gives 155 / (1 + 60 / 10.05 / 3) ≈ 51.8, minus the integer term 6000 / 100 = 60, so r
        // becomes 91.
        r = clamp((int) (r + pa1 * ((255 - r) * (1.0 / (1 + maxr / Math.sqrt( r + 1 ) / 3.0)) - (maxr * r / 100))), 0, 255);
        g = clamp((int) (g + pa1 * ((255 - g) * (1.0 / (1 + maxg / Math.sqrt( g + 1 ) / 3.0)) - (maxg * g / 100))), 0, 255);
        b = clamp((int) (b + pa1 * ((255 - b) * (1.0 / (1 + maxb / Math.sqrt( b + 1 ) / 3.0)) - (maxb * b / 100))), 0, 255);

        return (a << 24) | (r << 16) | (g << 8) | (b << 0);
    }

    private int clamp(int x, int a, int b) {
        return (x < a) ? a : (x > b) ? b : x;
    }

    transient ColoredPencilEditor editor;

    /**
     * The editor is transient, so after deserialization it is null and is built again here on the
     * first request.
     */
    public ImageFilterEditor getEditor() {
        if (editor == null) {
            editor = new ColoredPencilEditor(this);
        }
        return editor;
    }

    public void setEditor(ImageFilterEditor editor) {
        // An editor of the matching type is bound to this filter; any other editor, including
        // null, is replaced by a new ColoredPencilEditor.
        if (editor instanceof ColoredPencilEditor) {
            this.editor = (ColoredPencilEditor) editor;
            editor.setImageFilter(this);
        } else {
            this.editor = new ColoredPencilEditor(this);
        }
    }

    public Object clone() {
        return new ColoredPencil(amount);
    }
}
