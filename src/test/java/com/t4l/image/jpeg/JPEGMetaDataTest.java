/*
 * Builds a JPEG in memory that carries a smaller JPEG inside an APP13 segment placed right after
 * the start-of-image marker. It then checks that JPEGMetaData returns that inner image, at 16 by
 * 12, as the thumbnail.
 */
package com.t4l.image.jpeg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import javax.imageio.ImageIO;

import org.junit.Test;

public class JPEGMetaDataTest {

    /**
     * Encodes a blank RGB image of the given size as JPEG bytes.
     */
    private static byte[] jpeg(int w, int h) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB), "jpg", out);
        return out.toByteArray();
    }

    /** The file chooser's preview takes the thumbnail a Photoshop segment (APP13) carries. */
    @Test
    public void readsThumbnailFromPhotoshopSegment() throws Exception {
        byte[] image = jpeg(120, 90), thumb = jpeg(16, 12);
        byte[] label = "Photoshop 3.0\0".getBytes("ISO-8859-1");
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        file.write(image, 0, 2); // start of image
        // A segment length counts its own two length bytes and the payload, but not the marker.
        // The label is 14 bytes (13 characters and a NUL), so the length is 16 plus the
        // thumbnail's size.
        int length = 2 + label.length + thumb.length;
        // The bytes are the marker 0xFF 0xED and then the length, high byte first. The byte casts
        // keep the low 8 bits of each half, so the length must stay below 65536.
        file.write(new byte[] {(byte)0xff, (byte)0xed, (byte)(length >> 8), (byte)length});
        file.write(label);
        file.write(thumb);
        // The rest of the full image follows without its own start marker, so the new segment sits
        // between that marker and the image's original segments.
        file.write(image, 2, image.length - 2);

        BufferedImage found = new JPEGMetaData(new ByteArrayInputStream(file.toByteArray()), true)
                .getThumbnail();
        assertNotNull(found);
        assertEquals(16, found.getWidth());
        assertEquals(12, found.getHeight());
    }
}
