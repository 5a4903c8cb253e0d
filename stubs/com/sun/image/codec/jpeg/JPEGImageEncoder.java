/*
 * Stand-in for com.sun.image.codec.jpeg.JPEGImageEncoder, the JDK's old JPEG codec (removed in
 * Java 7): writes an image as JPEG to the stream it was made for (see JPEGCodec).
 */
package com.sun.image.codec.jpeg;

import java.awt.image.BufferedImage;
import java.io.IOException;

public interface JPEGImageEncoder {
    JPEGEncodeParam getDefaultJPEGEncodeParam(BufferedImage image);

    void setJPEGEncodeParam(JPEGEncodeParam param);

    void encode(BufferedImage image) throws IOException;
}
