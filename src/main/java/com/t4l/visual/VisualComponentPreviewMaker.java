/*
 * Produces a preview image of a visual component at a given size.
 */
package com.t4l.visual;

import java.awt.Dimension;
import java.awt.image.BufferedImage;

public interface VisualComponentPreviewMaker {
    public BufferedImage getPreview(VisualComponent component, Dimension d);
}
