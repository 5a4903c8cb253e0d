/*
 * Stand-in for com.sun.image.codec.jpeg.JPEGImageDecoder, the JDK's old JPEG codec (removed in
 * Java 7): reads a JPEG image from the stream it was made for (see JPEGCodec).
 */
package com.sun.image.codec.jpeg;

import java.awt.image.BufferedImage;
import java.io.IOException;

public interface JPEGImageDecoder {
    BufferedImage decodeAsBufferedImage() throws IOException;
}
