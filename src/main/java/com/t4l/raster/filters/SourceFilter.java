package com.t4l.raster.filters;

import java.awt.Rectangle;
import java.awt.image.BufferedImage;

/**
 * Base for filters that write their result back into the image they are given, keeping its size.
 */
public abstract class SourceFilter extends ImageFilter {
    /**
     * Filters the given image in place.
     * @param bi the image to be filtered
     * @return the same BufferedImage that was passed in
     */
    @Override
    public final BufferedImage filter(BufferedImage bi) {
        filterSource(bi);
        return bi;
    }

    public abstract void filterSource(BufferedImage target);

    /**
     * Source filters do not change the bounds, so this returns a clone of srcRect.
     * @param srcRect
     * @return Rectangle
     */
    @Override
    public final Rectangle getFilteredBounds(Rectangle srcRect) {
        return (Rectangle) srcRect.clone();
    }

}
