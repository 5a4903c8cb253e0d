/*
 * Stand-in for com.sun.jimi.core.Jimi of Sun's Jimi image library (not served by any registry):
 * makes writers for the formats ImageIO can write.
 */
package com.sun.jimi.core;

import java.io.OutputStream;
import java.util.Iterator;

import javax.imageio.ImageIO;
import javax.imageio.ImageWriter;

public class Jimi {
    private Jimi() {
    }

    /**
     * @param mimeType the format, as "image/bmp" or "image/jpeg"
     * @param out the stream the writer is for; JimiWriter.putImage names the stream to write to
     */
    public static JimiWriter createJimiWriter(String mimeType, OutputStream out) throws JimiException {
        Iterator<ImageWriter> writers = ImageIO.getImageWritersByMIMEType(mimeType);
        if (!writers.hasNext())
            throw new JimiException("No writer for " + mimeType);
        return new JimiWriter(writers.next());
    }
}
