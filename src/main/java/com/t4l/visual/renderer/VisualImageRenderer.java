/*
 * Draws a VisualImage's buffered image into its bounds without effects. Snapshot caching is
 * switched on in the constructor, but it is reported only when the base class allows it and the
 * image is shown at under half its natural size in both directions. paintMember puts the image
 * back into its cached state after drawing if it was cached before.
 */
package com.t4l.visual.renderer;

import com.t4l.visual.VisualComponent;
import com.t4l.visual.VisualImage;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.util.Map;

/**
 * A renderer for {@link VisualImage} components.
 */
public class VisualImageRenderer extends VisualMemberRenderer<VisualImage> {

    /**
     * Creates the renderer and sets the caching defaults.
     */
    public VisualImageRenderer() {
        setSnapshotCachingEnabled(null, true);
    }

    @Override
    public boolean isSnapshotCachingEnabled(VisualImage visualImage) {
        boolean ret = super.isSnapshotCachingEnabled(visualImage);
        if (!ret) {
            return false;
        }
        Dimension imageSize = visualImage.getImageSize();
        Rectangle2D bounds = visualImage.getBoundsWithoutEffects();
        // only worth a snapshot when the image is drawn at less than half its size
        double actualCost = bounds.getWidth() / imageSize.getWidth();
        double actualHeight = bounds.getHeight() / imageSize.getHeight();
        // Example: a 1000x800 image drawn at 400x300 gives 0.4 and 0.375, so it qualifies; drawn
        // at 600x300 it does not.
        if (actualCost < 0.5 && actualHeight < 0.5) {
            return true;
        }
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void paintMember(Graphics2D g, VisualImage member, Map<RenderOption, Object> renderOptions) {
        // Read before getBufferedImage, so the image can be cached again once it has been drawn.
        boolean wasOriginalCached = member.isImageCached();
        BufferedImage image = member.getBufferedImage();
        Rectangle2D rect = member.getBounds(false, false);
        VisualComponent.drawImage(g, image, rect, null);
        if (wasOriginalCached) {
            member.cacheImage();
        }
    }
}
