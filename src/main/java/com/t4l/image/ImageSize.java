package com.t4l.image;

import java.awt.Dimension;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Iterator;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

/**
 * Reads the size of an image from its header, without decoding its pixels.
 */
class ImageSize {

    /**
     * The size of the image at the URL, or null when no reader knows its format.
     */
    static Dimension get(URL url) throws IOException {
        InputStream in = url.openStream();
        try {
            ImageInputStream iin = ImageIO.createImageInputStream(in);
            try {
                // Only the first reader that claims the format is tried.
                Iterator readers = ImageIO.getImageReaders(iin);
                if (!readers.hasNext()) {
                    return null;
                }
                ImageReader reader = (ImageReader)readers.next();
                try {
                    // Seek-forward-only and ignoring metadata are enough here, as only image 0's
                    // size is read.
                    reader.setInput(iin, true, true);
                    return new Dimension(reader.getWidth(0), reader.getHeight(0));
                } finally {
                    reader.dispose();
                }
            } finally {
                // Streams are closed in reverse order of opening, even when reading fails.
                iin.close();
            }
        } finally {
            in.close();
        }
    }
}
