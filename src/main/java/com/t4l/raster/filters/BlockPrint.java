/*
 * Posterizes the image to two colours. A blurred copy is made and each pixel's luminance is
 * computed with weights 0.3, 0.59 and 0.11. Pixels brighter than amount×255 take fgcolor and the
 * rest take bgcolor, each keeping its own alpha. The result is drawn back over the original, and
 * pooled buffers from Closet and ImageUtilities are returned at the end.
 */
package com.t4l.raster.filters;

import com.t4l.Closet;
import com.t4l.image.ImageUtilities;
import com.t4l.raster.filters.editors.BlockPrintEditor;
import com.t4l.raster.filters.editors.ImageFilterEditor;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.WritableRaster;

/**
 * Converts an image into foreground and background colored regions using a specified threshold.
 */
public class BlockPrint extends SourceFilter {

    public static float DEFAULT_AMOUNT = .5f;
    public static Color DEFAULT_FGCOLOR = Color.white;
    public static Color DEFAULT_BGCOLOR = Color.black;

    /**
     * amount is the brightness threshold as a fraction of 255; fgcolor and bgcolor must be
     * non-null when filterSource runs.
     */
    float amount;
    Color fgcolor;
    Color bgcolor;

    /**
     * Created on first use and reused; being transient, it is rebuilt after deserialization.
     */
    transient Blur blur;
    transient BlockPrintEditor editor;

    public String getName() {
        return "fxBlockPrint";
    }

    public BlockPrint() {
        this(DEFAULT_AMOUNT, DEFAULT_FGCOLOR, DEFAULT_BGCOLOR);
    }

    public BlockPrint(float amount, Color fgcolor, Color bgcolor) {
        this.amount = amount;
        this.fgcolor = fgcolor;
        this.bgcolor = bgcolor;
    }

    public void setAmount(float amount) {
        this.amount = amount;
    }

    public float getAmount() {
        return amount;
    }

    public Color getBgcolor() {
        return bgcolor;
    }

    public void setBgcolor(Color bgcolor) {
        this.bgcolor = bgcolor;
    }

    public Color getFgcolor() {
        return fgcolor;
    }

    public void setFgcolor(Color fgcolor) {
        this.fgcolor = fgcolor;
    }

    public void filterSource(BufferedImage bi) {
        int r, g, b, a, pixel, intensity;
        int width = bi.getWidth();
        int height = bi.getHeight();
        if (blur == null) {
            blur = new Blur(.1f);
        }
        BufferedImage temp = ImageUtilities.checkoutImage(width, height, 
            BufferedImage.TYPE_INT_ARGB, true);
        Graphics2D g2 = temp.createGraphics();
        g2.drawImage(bi, 0, 0, null);
        g2.dispose();
        // Thresholding the blurred copy makes region borders follow smoothed brightness rather
        // than single-pixel detail.
        blur.filter(temp);

        WritableRaster raster = temp.getRaster();
        int[] savePixels = Closet.getIntArray(width * height);
        raster.getDataElements(0, 0, width, height, savePixels);
        // Example: amount 0.5 gives thresh 127; a pixel with r 200, g 100, b 50 has intensity 124
        // and becomes bgcolor. A pixel exactly at the threshold also goes to bgcolor.
        int thresh = (int)(255f * amount);
        int fore_r = fgcolor.getRed();
        int fore_g = fgcolor.getGreen();
        int fore_b = fgcolor.getBlue();

        int back_r = bgcolor.getRed();
        int back_g = bgcolor.getGreen();
        int back_b = bgcolor.getBlue();
        for (int i = 0; i < savePixels.length; i++) {
            pixel = savePixels[i];
            a = (pixel >> 0x18) & 0xff;
            r = (pixel >> 0x10) & 0xff;
            g = (pixel >> 0x08) & 0xff;
            b = (pixel >> 0x00) & 0xff;

            intensity = (int)(.3 * r + .59 * g + .11 * b);
            if (intensity > thresh) {
                savePixels[i] = (a << 0x18) | (fore_r << 0x10) |
                    (fore_g << 0x08) | (fore_b << 0x00);
            }
            else {
                savePixels[i] = (a << 0x18) | (back_r << 0x10) |
                    (back_g << 0x08) | (back_b << 0x00);
            }
        }
        // Writes the recoloured pixels into temp, not bi. temp is then drawn over bi with the
        // default source-over composite, so fully transparent result pixels leave bi unchanged
        // there.
        raster.setDataElements(0, 0, bi.getWidth(), bi.getHeight(), savePixels);
        Graphics2D g2d = bi.createGraphics();
        g2d.drawImage(temp, 0, 0, null);
        g2d.dispose();
        Closet.putIntArray(savePixels);
        ImageUtilities.checkinImage(temp);
    }

    public Object clone() {
        // Copies the settings only; the editor and blur are not carried over.
        return new BlockPrint(amount, fgcolor, bgcolor);
    }

    public ImageFilterEditor getEditor() {
        if (editor == null) {
            editor = new BlockPrintEditor(this);
        }
        return editor;
    }

    public void setEditor(ImageFilterEditor editor) {
        // A BlockPrintEditor is adopted and bound to this filter; anything else, null included, is
        // replaced by a new BlockPrintEditor.
        if (editor instanceof BlockPrintEditor) {
            this.editor = (BlockPrintEditor)editor;
            editor.setImageFilter(this);
        }
        else {
            this.editor = new BlockPrintEditor(this);
        }
    }

    public boolean previewFilter(BufferedImage bi, BufferedImage preview,
        Rectangle2D rect, double maginification) {
        // Magnification and rect are ignored; only preview is filtered, under syncLock.
        synchronized (syncLock) {
            filter(preview);
        }
        return true;
    }
}
