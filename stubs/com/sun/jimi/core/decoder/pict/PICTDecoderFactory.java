/*
 * Stand-in for com.sun.jimi.core.decoder.pict.PICTDecoderFactory of Sun's Jimi image library (not
 * served by any registry). Macintosh PICT images are not decoded: reading one reports the format
 * as unsupported.
 */
package com.sun.jimi.core.decoder.pict;

import com.sun.jimi.core.JimiDecoderFactory;
import com.sun.jimi.core.JimiException;

import java.awt.image.BufferedImage;
import java.io.InputStream;

public class PICTDecoderFactory extends JimiDecoderFactory {
    protected BufferedImage decode(InputStream in) throws JimiException {
        throw new JimiException("PICT images are not supported");
    }
}
