/*
 * Stand-in for com.sun.image.codec.jpeg.JPEGCodec, the JDK's old JPEG codec (removed in Java 7):
 * makes encoders and decoders that hand the work on to ImageIO's JPEG writer and reader.
 */
package com.sun.image.codec.jpeg;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageInputStream;
import javax.imageio.stream.ImageOutputStream;

/**
 * Builds a JPEG encoder and decoder over a given stream that hand the work to ImageIO's first JPEG
 * writer and reader, applying only the quality setting.
 */
public class JPEGCodec {
    private JPEGCodec() {
    }

    public static JPEGImageEncoder createJPEGEncoder(final OutputStream out) {
        return new JPEGImageEncoder() {
            JPEGEncodeParam param = new JPEGEncodeParam();

            // The image is ignored and a fresh default (quality 0.75) is returned, unlike the JDK
            // codec, which fits the parameters to the given image.
            public JPEGEncodeParam getDefaultJPEGEncodeParam(BufferedImage image) {
                return new JPEGEncodeParam();
            }

            public void setJPEGEncodeParam(JPEGEncodeParam param) {
                this.param = param;
            }

            public void encode(BufferedImage image) throws IOException {
                ImageWriter writer = ImageIO.getImageWritersByFormatName("jpeg").next();
                ImageOutputStream ios = ImageIO.createImageOutputStream(out);
                try {
                    writer.setOutput(ios);
                    ImageWriteParam p = writer.getDefaultWriteParam();
                    p.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
                    p.setCompressionQuality(param.quality);
                    writer.write(null, new IIOImage(image, null, null), p);
                } finally {
                    writer.dispose();
                    ios.flush();
                }
            }
        };
    }

    public static JPEGImageDecoder createJPEGDecoder(final InputStream in) {
        return new JPEGImageDecoder() {
            public BufferedImage decodeAsBufferedImage() throws IOException {
                ImageInputStream iis = ImageIO.createImageInputStream(in);
                Iterator<ImageReader> readers = ImageIO.getImageReadersByFormatName("jpeg");
                ImageReader reader = readers.next();
                try {
                    reader.setInput(iis, true, true);
                    return reader.read(0);
                } finally {
                    reader.dispose();
                }
            }
        };
    }
}
