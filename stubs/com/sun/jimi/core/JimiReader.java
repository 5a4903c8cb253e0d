/*
 * Stand-in for com.sun.jimi.core.JimiReader of Sun's Jimi image library (not served by any
 * registry): reads an image from a stream with a format's decoder.
 */
package com.sun.jimi.core;

import java.awt.image.BufferedImage;
import java.awt.image.ImageConsumer;
import java.awt.image.ImageProducer;
import java.io.IOException;
import java.io.InputStream;

/**
 * Decodes the stream once, on first demand, and keeps the image for later producers; with blocking
 * set, getImageProducer decodes at once and throws on failure, otherwise a failed decode reaches
 * consumers only as IMAGEERROR from startProduction.
 */
public class JimiReader {
    private final JimiImageFactory imageFactory;
    private final JimiDecoderFactory decoderFactory;
    private final InputStream input;
    private boolean blocking;
    private BufferedImage image;

    protected JimiReader(JimiImageFactory imageFactory, JimiDecoderFactory decoderFactory, InputStream input)
            throws JimiException {
        if (input == null)
            throw new JimiException("No input stream");
        this.imageFactory = imageFactory;
        this.decoderFactory = decoderFactory;
        this.input = input;
    }

    /** Whether getImageProducer waits until the image is decoded (else it is decoded when first produced). */
    public void setBlocking(boolean blocking) {
        this.blocking = blocking;
    }

    private synchronized ImageProducer decoded() throws JimiException {
        if (image == null) {
            try {
                image = decoderFactory.decode(input);
            } catch (IOException e) {
                throw new JimiException(e.getMessage(), e);
            }
        }
        return imageFactory.createImageProducer(image);
    }

    public ImageProducer getImageProducer() throws JimiException {
        if (blocking)
            return decoded();
        return new ImageProducer() {
            private ImageProducer source() {
                try {
                    return decoded();
                } catch (JimiException e) {
                    return null;
                }
            }

            public void addConsumer(ImageConsumer ic) {
                ImageProducer p = source();
                if (p != null)
                    p.addConsumer(ic);
            }

            public boolean isConsumer(ImageConsumer ic) {
                ImageProducer p = source();
                return p != null && p.isConsumer(ic);
            }

            public void removeConsumer(ImageConsumer ic) {
                ImageProducer p = source();
                if (p != null)
                    p.removeConsumer(ic);
            }

            public void startProduction(ImageConsumer ic) {
                ImageProducer p = source();
                if (p != null)
                    p.startProduction(ic);
                else
                    ic.imageComplete(ImageConsumer.IMAGEERROR);
            }

            public void requestTopDownLeftRightResend(ImageConsumer ic) {
                ImageProducer p = source();
                if (p != null)
                    p.requestTopDownLeftRightResend(ic);
            }
        };
    }
}
