/*
 * Stand-in for com.sun.jimi.core.decoder.xbm.XBMDecoderFactory of Sun's Jimi image library (not
 * served by any registry): reads X11 bitmaps, C source with "#define ..._width", "..._height" and
 * the bits as a list of bytes, each row padded to whole bytes, lowest bit leftmost. Set bits are
 * black, clear ones white.
 */
package com.sun.jimi.core.decoder.xbm;

import com.sun.jimi.core.JimiDecoderFactory;
import com.sun.jimi.core.JimiException;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class XBMDecoderFactory extends JimiDecoderFactory {
    private static final Pattern WIDTH = Pattern.compile("#define\\s+\\S*width\\s+(\\d+)");
    private static final Pattern HEIGHT = Pattern.compile("#define\\s+\\S*height\\s+(\\d+)");
    private static final Pattern BYTE = Pattern.compile("0[xX]([0-9a-fA-F]+)|\\b(\\d+)\\b");

    protected BufferedImage decode(InputStream in) throws IOException, JimiException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        in.transferTo(bytes);
        String text = bytes.toString("ISO-8859-1");
        Matcher w = WIDTH.matcher(text), h = HEIGHT.matcher(text);
        int brace = text.indexOf('{');
        if (!w.find() || !h.find() || brace < 0)
            throw new JimiException("Not an XBM image");
        int width = Integer.parseInt(w.group(1)), height = Integer.parseInt(h.group(1));
        int end = text.indexOf('}', brace);
        Matcher b = BYTE.matcher(text.substring(brace + 1, end < 0 ? text.length() : end));
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        int rowBytes = (width + 7) / 8;
        for (int y = 0; y < height; y++) {
            for (int i = 0; i < rowBytes; i++) {
                if (!b.find())
                    throw new JimiException("XBM image data ends early");
                int v = b.group(1) != null ? Integer.parseInt(b.group(1), 16) : Integer.parseInt(b.group(2));
                for (int bit = 0; bit < 8 && i * 8 + bit < width; bit++)
                    image.setRGB(i * 8 + bit, y, (v >> bit & 1) != 0 ? 0x000000 : 0xffffff);
            }
        }
        return image;
    }
}
