package com.t4l.image.pixel;

import java.awt.Dimension;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.net.URL;

/**
 * Scales images and image sizes.
 */
public class Scaling {

    /**
     * The largest size with the original's proportions that fits in the maximum size; it is
     * bigger than the original when the original is smaller than the maximum. A 1000x500 size
     * fitted in 50x50 gives 50x25.
     */
    public static Dimension scaleDimensionsProportionally(Dimension original, Dimension max) {
        // A size with no area can't give a ratio, so it comes back unchanged.
        if (original.width <= 0 || original.height <= 0) {
            return new Dimension(original);
        }
        // The smaller ratio makes both sides fit: for 1000x500 into 50x50 the ratios are 0.05 and
        // 0.1, and 0.05 gives 50x25.
        double ratio = Math.min(max.width / (double)original.width,
                max.height / (double)original.height);
        return new Dimension((int)Math.round(original.width * ratio),
                (int)Math.round(original.height * ratio));
    }

    /**
     * Scales the source to fill the whole destination image.
     */
    public static void scale(BufferedImage source, BufferedImage dest) {
        PixelIterator iter = ScalingIterator.get(BufferedImageIterator.get(source), dest.getWidth(),
                dest.getHeight());
        BufferedImageIterator.create(iter, dest);
    }

    /**
     * A TYPE_INT_ARGB copy of the source scaled to the given size.
     */
    public static BufferedImage scale(BufferedImage source, int width, int height) {
        // BufferedImage needs positive sizes, so a computed width or height of 0 becomes 1.
        BufferedImage dest = new BufferedImage(Math.max(1, width), Math.max(1, height),
                BufferedImage.TYPE_INT_ARGB);
        scale(source, dest);
        return dest;
    }

    public static BufferedImage scale(BufferedImage source, Dimension size) {
        return scale(source, size.width, size.height);
    }

    /**
     * A copy of the source scaled, with its proportions kept, to fit in the given size.
     */
    public static BufferedImage scaleProportionally(BufferedImage source, int maxWidth, int maxHeight) {
        Dimension d = scaleDimensionsProportionally(
                new Dimension(source.getWidth(), source.getHeight()), new Dimension(maxWidth, maxHeight));
        return scale(source, d.width, d.height);
    }

    /**
     * Loads the image at the URL and scales it to the given size, in an image of the given type
     * (TYPE_INT_ARGB or TYPE_INT_RGB); null when the URL doesn't hold a readable image.
     */
    public static BufferedImage scale(URL url, int type, Dimension size) {
        Image image = Toolkit.getDefaultToolkit().createImage(url);
        PixelIterator iter;
        try {
            // The iterator holds the grabbed pixels, so the image's own data is released, also
            // when loading throws.
            iter = GenericImageSinglePassIterator.get(image, type);
        } finally {
            image.flush();
        }
        // An image that loads with no pixels gives null rather than a scaled image.
        if (iter.getWidth() <= 0 || iter.getHeight() <= 0) {
            return null;
        }
        iter = ScalingIterator.get(iter, size.width, size.height);
        // The scaled rows are TYPE_INT_ARGB; for a TYPE_INT_RGB destination they are converted
        // through setRGB.
        return BufferedImageIterator.create(iter, new BufferedImage(size.width, size.height, type));
    }
}
