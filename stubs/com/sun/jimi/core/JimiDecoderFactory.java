/*
 * Stand-in for com.sun.jimi.core.JimiDecoderFactory of Sun's Jimi image library (not served by any
 * registry): the decoder of one image format, which a JimiReader reads with.
 */
package com.sun.jimi.core;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;

public abstract class JimiDecoderFactory {
    /** Reads one image in this factory's format. */
    protected abstract BufferedImage decode(InputStream in) throws IOException, JimiException;
}
