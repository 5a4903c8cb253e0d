package com.t4l.image.thumbnail;

import com.t4l.image.pixel.Scaling;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;

/**
 * A thumbnail that scales the image, with its proportions kept, into the space left by a margin,
 * and can frame it with a white border and a soft drop shadow.
 */
public class BasicThumbnail extends Thumbnail {

    /** A white frame with a soft shadow below it, in a 10 pixel margin. */
    public static final BasicThumbnail Aqua = new BasicThumbnail(10, 3, true);

    private final int margin;
    private final int border;
    private final boolean shadow;

    /**
     * @param margin the space left around the framed image on each side.
     * @param border the width of the white frame.
     * @param shadow whether a shadow is drawn under the frame.
     */
    public BasicThumbnail(int margin, int border, boolean shadow) {
        this.margin = margin;
        this.border = border;
        this.shadow = shadow;
    }

    public BufferedImage create(BufferedImage image, Dimension maxSize) {
        // The space taken on each side by the margin and the frame together.
        int inset = margin + border;
        Dimension size = maxSize != null ? new Dimension(maxSize)
                : new Dimension(image.getWidth() + 2 * inset, image.getHeight() + 2 * inset);
        // At least 1 so a margin wider than the size still leaves a size to scale into.
        Dimension room = new Dimension(Math.max(1, size.width - 2 * inset),
                Math.max(1, size.height - 2 * inset));
        Dimension d = Scaling.scaleDimensionsProportionally(
                new Dimension(image.getWidth(), image.getHeight()), room);
        // Keeps d equal to the scaled image's size, which is never below 1x1, so centering stays
        // right.
        d.width = Math.max(1, d.width);
        d.height = Math.max(1, d.height);
        // When no size change is needed, the source image itself is drawn.
        BufferedImage scaled = d.width == image.getWidth() && d.height == image.getHeight() ? image
                : Scaling.scale(image, d.width, d.height);

        BufferedImage result = new BufferedImage(Math.max(1, size.width), Math.max(1, size.height),
                BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = result.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        // Integer division leaves any odd pixel on the right or bottom.
        int x = (size.width - d.width) / 2, y = (size.height - d.height) / 2;
        if (shadow) {
            // layered translucent rectangles make a shadow that fades outward, offset downward
            for (int i = margin; i > 0; i--) {
                g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER,
                        0.35f / margin));
                g.setColor(Color.black);
                g.fillRoundRect(x - border - i + 1, y - border - i + 3, d.width + 2 * (border + i) - 2,
                        d.height + 2 * (border + i) - 2, 2 * i, 2 * i);
            }
            // Without full opacity again, the frame and the image would be drawn translucent.
            g.setComposite(AlphaComposite.SrcOver);
        }
        if (border > 0) {
            g.setColor(Color.white);
            g.fillRect(x - border, y - border, d.width + 2 * border, d.height + 2 * border);
            g.setColor(new Color(0, 0, 0, 60));
            // drawRect covers width + 1 pixels, so the - 1 puts the outline on the frame's
            // outermost pixels.
            g.drawRect(x - border, y - border, d.width + 2 * border - 1, d.height + 2 * border - 1);
        }
        g.drawImage(scaled, x, y, null);
        g.dispose();
        return result;
    }
}
