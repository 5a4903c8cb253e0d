package com.t4l.image.bmp;

import com.t4l.image.pixel.BufferedImageIterator;
import com.t4l.image.pixel.PixelIterator;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;

import javax.imageio.ImageIO;

/**
 * Decodes BMP data into a pixel iterator.
 */
public class BmpDecoderIterator {

    /**
     * The pixels of the BMP image the stream holds.
     *
     * @throws IOException if the stream doesn't hold a readable BMP image.
     */
    public static PixelIterator get(InputStream in) throws IOException {
        // ImageIO.read returns null when no reader knows the data. Any format ImageIO reads is
        // accepted, not only BMP.
        BufferedImage image = ImageIO.read(in);
        if (image == null) {
            throw new IOException("The data is not a readable BMP image");
        }
        return BufferedImageIterator.get(image);
    }
}
