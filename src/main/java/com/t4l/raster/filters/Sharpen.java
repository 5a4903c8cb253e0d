/*
 * Sharpens an image in place with a 3×3 convolution whose strength comes from amount. It runs the
 * convolution over a mirrored-border copy so that edge pixels have neighbours, then draws the
 * interior back over the source. The editor is created lazily and bound to this filter. The editor
 * field is transient and clone builds a new instance, so a deserialized or cloned filter creates
 * its own editor on the first getEditor call.
 */
package com.t4l.raster.filters;

import com.t4l.image.ImageUtilities;
import com.t4l.raster.filters.editors.ImageFilterEditor;
import com.t4l.raster.filters.editors.SharpenEditor;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.image.ConvolveOp;
import java.awt.image.Kernel;

public class Sharpen extends SourceFilter {
    public static float DEFAULT_AMOUNT = 0.5F;
    /**
     * Truncated to whole hundredths in filterSource; 0 gives f = 0 and c = 1, an identity kernel.
     */
    float amount;
    transient SharpenEditor editor;

    @Override
    public String getName() {
        return "fxSharpen";
    }

    @Override
    public ImageFilterEditor getEditor() {
        if (editor == null) {
            editor = new SharpenEditor(this);
        }
        return editor;
    }

    @Override
    public void setEditor(ImageFilterEditor editor) {
        if (editor instanceof SharpenEditor) {
            this.editor = (SharpenEditor) editor;
            // Rebinds the supplied editor to this filter; an editor of any other type is replaced
            // by a fresh SharpenEditor bound here.
            editor.setImageFilter(this);
        } else {
            this.editor = new SharpenEditor(this);
        }
    }

    public Sharpen() {
        this(DEFAULT_AMOUNT);
    }

    public Sharpen(float amount) {
        this.amount = amount;
    }

    public float getAmount() {
        return amount;
    }

    public void setAmount(float amount) {
        this.amount = amount;
    }

    @Override
    public void filterSource(BufferedImage bi) {
        int percent = (int) (this.amount * 100);
        MirroredBorders mb = new MirroredBorders();
        BufferedImage temp = mb.filter(bi, 3);
        float m = 0;
        // Worked example: amount 0.5 gives percent 50, f = -1 and c = 5, a cross of -1 around a
        // centre of 5. The weights sum to 1 (4f + 1 - 4f), so flat areas keep their brightness.
        float f = percent / -50f;
        float c = m * -4 + f * -4 + 1;
        float[] elements = {m, f, m, f, c, f, m, f, m};
        Kernel kernel = new Kernel(3, 3, elements);
        // Zero fill only affects temp's outermost ring, and the copy below starts 3 pixels in, so
        // that ring's top and left sides are not drawn back.
        final ConvolveOp op = new ConvolveOp(kernel, ConvolveOp.EDGE_ZERO_FILL, null);
        BufferedImage
                destination =
                ImageUtilities.checkoutImage(temp.getWidth(), temp.getHeight(),
                                             BufferedImage.TYPE_INT_ARGB);
        op.filter(temp, destination);
        Graphics2D g2 = bi.createGraphics();
        // Copies a bi-sized region starting at (3,3) of the result back onto bi, matching the
        // border size passed to the mirror step.
        g2.drawImage(destination, 0, 0, bi.getWidth(), bi.getHeight(), 3, 3,
                     bi.getWidth() + 3, bi.getHeight() + 3, null);
        g2.dispose();
        // Returns the pooled buffer; destination must not be used after this.
        ImageUtilities.checkinImage(destination);
    }

    @Override
    public Object clone() {
        return new Sharpen(amount);
    }
}
