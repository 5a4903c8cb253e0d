// Stand-in for the ch.randelshofer.awt AntialiasingPipe, whose source is not in the tree and which no
// registry serves. The image's graphics is set to antialias.
package ch.randelshofer.awt;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;

/**
 * Draws with smoothed edges.
 */
public class AntialiasingPipe extends Pipe {
    protected final BufferedImage image;

    /**
     * @param genericPipe not needed here: Graphix2D itself sends text and images to it
     */
    public AntialiasingPipe(BufferedImage image, Graphics2D genericPipe) {
        this.image = image;
        g().setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
    }

    public Image getImage() {
        return image;
    }
}
