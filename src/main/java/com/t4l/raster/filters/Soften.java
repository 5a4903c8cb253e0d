/*
 * Softens an image in place with a fixed 3×3 blur that weights the centre 0.2 and each of its
 * eight neighbours 0.1. The blur runs over a mirrored-border copy and the interior is drawn back
 * onto the source. There are no settings, so clone just returns a new instance.
 */
package com.t4l.raster.filters;

import com.t4l.image.ImageUtilities;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.image.ConvolveOp;
import java.awt.image.Kernel;

public class Soften extends SourceFilter {

    @Override
    public String getName() {
        return "fxSoften";
    }

    @Override
    public void filterSource(BufferedImage bi) {

        // Fixed scale for the kernel; the weights 8 × 0.1 + 0.2 sum to 1.0, so average brightness
        // is kept.
        float amount = 1.0f;

        // Serves as the kernel dimension, the border width for the mirror step and the copy-back
        // offset, so all three stay in step.
        int kernelsize = 3;

        // run filter with mirrored borders
        MirroredBorders mb = new MirroredBorders();
        BufferedImage temp = mb.filter(bi, kernelsize);
        Kernel kernel =
                new Kernel(kernelsize, kernelsize, new float[]{amount / 10,
                                                               amount / 10,
                                                               amount / 10,
                                                               amount / 10,
                                                               amount / 5,
                                                               amount / 10,
                                                               amount / 10,
                                                               amount / 10,
                                                               amount / 10});
        final ConvolveOp op = new ConvolveOp(kernel, ConvolveOp.EDGE_ZERO_FILL, null);
        BufferedImage
                destination =
                ImageUtilities.checkoutImage(temp.getWidth(), temp.getHeight(),
                                             BufferedImage.TYPE_INT_ARGB);
        op.filter(temp, destination);
        Graphics2D g2 = bi.createGraphics();
        // The source rectangle is shifted by kernelsize to skip the mirrored margin of temp and
        // take a bi-sized area.
        g2.drawImage(destination, 0, 0, bi.getWidth(), bi.getHeight(),
                     kernelsize, kernelsize, bi.getWidth() + kernelsize,
                     bi.getHeight() + kernelsize, null);
        g2.dispose();
        // Hands the pooled buffer back once it has been drawn; it must not be used afterwards.
        ImageUtilities.checkinImage(destination);
    }

    @Override
    public Object clone() {
        return new Soften();
    }
}
