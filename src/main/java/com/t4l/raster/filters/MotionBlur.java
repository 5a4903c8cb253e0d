/*
 * Smears each pixel along a straight line whose direction is set by angle and whose length is set
 * by amount. filterSource reads the raster into an int array borrowed from Closet and copies it,
 * so sampling always sees unblurred pixels. It writes the averages into the first array, stores
 * that back, and returns both arrays with putIntArray. previewFilter runs the same blur on the
 * preview with amount scaled by magnification.
 */
package com.t4l.raster.filters;

import com.t4l.Closet;
import com.t4l.raster.filters.editors.ImageFilterEditor;
import com.t4l.raster.filters.editors.MotionBlurEditor;

import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.WritableRaster;

public class MotionBlur extends SourceFilter {

    public static float DEFAULT_AMOUNT = 0.5f;

    public static float DEFAULT_ANGLE = 0.5f;

    float amount;

    float angle;

    transient MotionBlurEditor editor;

    @Override
    public String getName() {
        return "fxMotionBlur";
    }

    @Override
    public ImageFilterEditor getEditor() {
        if (editor == null) {
            editor = new MotionBlurEditor(this);
        }
        return editor;
    }

    @Override
    public void setEditor(ImageFilterEditor editor) {
        if (editor instanceof MotionBlurEditor) {
            this.editor = ((MotionBlurEditor) editor);
            editor.setImageFilter(this);
        } else
            editor = new MotionBlurEditor(this);
    }

    public MotionBlur() {
        this(DEFAULT_AMOUNT, DEFAULT_ANGLE);
    }

    public MotionBlur(float amount, float angle) {
        this.amount = amount;
        this.angle = angle;
    }

    public void setAmount(float amount) {
        this.amount = amount;

    }

    public float getAmount() {
        return amount;
    }

    public float getAngle() {
        return angle;
    }

    public void setAngle(float angle) {
        this.angle = angle;

    }

    @Override
    public boolean previewFilter(
            BufferedImage bi,
            BufferedImage preview,
            Rectangle2D rect,
            double maginification) {
        // amount is scaled and restored inside syncLock, so other code holding the lock never sees
        // the temporary value; the blur length grows with magnification.
        synchronized (syncLock) {
            float oamount = amount;
            amount *= maginification;
            filter(preview);
            amount = oamount;
        }
        return true;
    }

    @Override
    public void filterSource(BufferedImage bi) {
        // Number of samples along the line: amount 0 gives 10, the default 0.5 gives 35, and
        // amount 1 gives 60.
        float amt = 10 + 50 * amount;

        int width = bi.getWidth();
        int height = bi.getHeight();
        int[] inPixels;
        WritableRaster raster = bi.getRaster();
        int arraySize = width * height;
        int[] savePixels = Closet.getIntArray(arraySize);
        // Assumes an int-packed raster, with one ARGB value per array element.
        raster.getDataElements(0, 0, width, height, savePixels);
        inPixels = Closet.getIntArray(savePixels.length);
        // Separate read copy: without it, averages written earlier in the scan would feed later
        // samples.
        System.arraycopy(savePixels, 0, inPixels, 0, savePixels.length);
        // Step direction, with angle in radians: angle 0 gives sin 0 and cos 1, so samples run
        // straight down from the pixel.
        float sin = (float) Math.sin(-angle);
        float cos = (float) Math.cos(-angle);

        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int a = 0;
                int r = 0;
                int g = 0;
                int b = 0;
                int count = 0;
                for (int i = 0; i < amt; i++) {
                    int nx = (int) (x + i * sin);
                    int ny = (int) (y + i * cos);
                    // Samples past an edge are skipped, so fewer pixels are averaged near the
                    // border instead of padding with black.
                    if (nx >= 0 && nx < width && ny >= 0 && ny < height) {
                        int pixel = inPixels[ny * width + nx];
                        a += (pixel >> 24) & 0xff;
                        r += (pixel >> 16) & 0xff;
                        g += (pixel >> 8) & 0xff;
                        b += (pixel >> 0) & 0xff;
                        ++count;
                    }
                }
                // At i = 0 the pixel samples itself, which is always in bounds, so count is at
                // least 1.
                if (count > 0) {
                    a = PixelUtils.clamp(a / count, 0, 255);
                    r = PixelUtils.clamp(r / count, 0, 255);
                    g = PixelUtils.clamp(g / count, 0, 255);
                    b = PixelUtils.clamp(b / count, 0, 255);

                    int argb = (a << 24) | (r << 16) | (g << 8) | (b << 0);
                    savePixels[y * width + x] = argb;
                }

            }
        }
        raster.setDataElements(0, 0, width, height, savePixels);

        Closet.putIntArray(savePixels);

        Closet.putIntArray(inPixels);
    }

    @Override
    public Object clone() {
        return new MotionBlur(amount, angle);
    }

}
