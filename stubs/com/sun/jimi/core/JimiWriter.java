/*
 * Stand-in for com.sun.jimi.core.JimiWriter of Sun's Jimi image library (not served by any
 * registry): writes an image in one format through ImageIO's writer for it (see Jimi).
 */
package com.sun.jimi.core;

import com.sun.jimi.core.options.JPGOptions;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

public class JimiWriter {
    private final ImageWriter writer;
    private JPGOptions options;
    private BufferedImage source;

    JimiWriter(ImageWriter writer) {
        this.writer = writer;
    }

    public void setOptions(JPGOptions options) {
        this.options = options;
    }

    /** The image to write, taken as an opaque RGB image since the formats written have no alpha. */
    public void setSource(Image image) throws JimiException {
        int w = image.getWidth(null), h = image.getHeight(null);
        if (w <= 0 || h <= 0)
            throw new JimiException("The image is not loaded");
        source = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = source.createGraphics();
        g.drawImage(image, 0, 0, null);
        g.dispose();
    }

    public void putImage(OutputStream out) throws JimiException {
        if (source == null)
            throw new JimiException("No image to write");
        try {
            ImageOutputStream ios = ImageIO.createImageOutputStream(out);
            try {
                writer.setOutput(ios);
                ImageWriteParam param = writer.getDefaultWriteParam();
                if (options != null && param.canWriteCompressed()) {
                    param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
                    param.setCompressionQuality(options.getQuality() / 100f);
                }
                writer.write(null, new IIOImage(source, null, null), param);
            } finally {
                ios.flush();
                writer.dispose();
            }
        } catch (IOException e) {
            throw new JimiException(e.getMessage(), e);
        }
    }
}
