package com.t4l.image.thumbnail;

import java.awt.Dimension;
import java.awt.image.BufferedImage;

/**
 * A style of thumbnail: makes a small copy of an image to show in place of it.
 */
public abstract class Thumbnail {

    /** The image scaled to fit, centered, with nothing around it. */
    public static final Thumbnail Plain = new BasicThumbnail(0, 0, false);

    /**
     * A thumbnail of the image.
     *
     * @param maxSize the size of the thumbnail, or null for one made around the image at its
     * own size.
     */
    public abstract BufferedImage create(BufferedImage image, Dimension maxSize);
}
