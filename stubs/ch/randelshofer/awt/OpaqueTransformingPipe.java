// Stand-in for the ch.randelshofer.awt OpaqueTransformingPipe, whose source is not in the tree and which no
// registry serves. Java2D applies the transform that Graphix2D sets.
package ch.randelshofer.awt;

import java.awt.Image;
import java.awt.image.BufferedImage;

/**
 * Draws opaque colors through any transform.
 */
public class OpaqueTransformingPipe extends Pipe {
    protected final BufferedImage image;

    public OpaqueTransformingPipe(BufferedImage image) {
        this.image = image;
    }

    public Image getImage() {
        return image;
    }
}
