// Stand-in for the ch.randelshofer.awt TranslucentPipe, whose source is not in the tree and which no
// registry serves. SRC_OVER blending of translucent colors is Java2D's default, so the pipe only keeps the image.
package ch.randelshofer.awt;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;

/**
 * Draws colors that are not opaque, blended over the image's pixels.
 */
public class TranslucentPipe extends Pipe {
    protected final BufferedImage image;

    /**
     * @param genericPipe not needed here: Graphix2D itself sends text and images to it
     */
    public TranslucentPipe(BufferedImage image, Graphics2D genericPipe) {
        this.image = image;
    }

    public Image getImage() {
        return image;
    }
}
