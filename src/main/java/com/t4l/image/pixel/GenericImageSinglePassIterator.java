package com.t4l.image.pixel;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.awt.image.PixelGrabber;

/**
 * Reads an AWT image through a pixel iterator.
 */
public class GenericImageSinglePassIterator {

    /**
     * Thrown when an image can't be delivered in one pass from top to bottom.
     */
    public static class NonSinglePassException extends RuntimeException {
        private static final long serialVersionUID = 1L;

        public NonSinglePassException(String message) {
            super(message);
        }
    }

    /**
     * An iterator over the image's pixels, in TYPE_INT_ARGB or TYPE_INT_RGB.
     *
     * @throws RuntimeException if the image can't be loaded.
     */
    public static PixelIterator get(Image image, int type) {
        if (type != BufferedImage.TYPE_INT_ARGB && type != BufferedImage.TYPE_INT_RGB) {
            throw new IllegalArgumentException("Unsupported type " + type);
        }
        // The -1 sizes grab the whole image, and true forces the default RGB model, so getPixels
        // returns ARGB ints.
        PixelGrabber grabber = new PixelGrabber(image, 0, 0, -1, -1, true);
        try {
            // false means loading was aborted or failed before all pixels arrived.
            if (!grabber.grabPixels()) {
                throw new RuntimeException("The image could not be loaded (status "
                        + grabber.getStatus() + ")");
            }
        } catch (InterruptedException e) {
            // The interrupt flag is set again so callers further up can still see it.
            Thread.currentThread().interrupt();
            throw new RuntimeException("Interrupted while loading the image", e);
        }
        return new ARGBArrayIterator((int[])grabber.getPixels(), grabber.getWidth(),
                grabber.getHeight(), type);
    }
}
