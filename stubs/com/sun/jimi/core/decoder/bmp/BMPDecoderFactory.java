/*
 * Stand-in for com.sun.jimi.core.decoder.bmp.BMPDecoderFactory of Sun's Jimi image library (not
 * served by any registry): reads Windows bitmaps through ImageIO.
 */
package com.sun.jimi.core.decoder.bmp;

import com.sun.jimi.core.JimiDecoderFactory;
import com.sun.jimi.core.JimiException;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;

import javax.imageio.ImageIO;

public class BMPDecoderFactory extends JimiDecoderFactory {
    protected BufferedImage decode(InputStream in) throws IOException, JimiException {
        // Any format ImageIO reads is decoded here, not only BMP as in Jimi.
        BufferedImage image = ImageIO.read(in);
        if (image == null)
            throw new JimiException("Not a BMP image");
        return image;
    }
}
