package com.t4l.image.jpeg;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

/**
 * The data of a marker segment that may embed a JPEG thumbnail (EXIF, FlashPix, Photoshop
 * resources, ...): the segment is read whole, and the first complete JPEG image found in it
 * becomes the thumbnail.
 */
class GenericDataWithThumbnail {

    protected final byte[] data;
    private BufferedImage thumbnail;

    /**
     * Reads the rest of the current segment.
     *
     * @param storeThumbnail whether the embedded thumbnail is decoded and kept.
     */
    GenericDataWithThumbnail(JPEGMarkerInputStream in, boolean storeThumbnail) throws IOException {
        // The segment length only sizes the buffer; the copy below reads until the segment ends.
        ByteArrayOutputStream out = new ByteArrayOutputStream(Math.max(16, in.getRemainingLength()));
        byte[] buffer = new byte[4096];
        int n;
        // Reads stop at the end of the segment, as the marker stream never returns bytes past it.
        while ((n = in.read(buffer, 0, buffer.length)) > 0) {
            out.write(buffer, 0, n);
        }
        data = out.toByteArray();
        if (storeThumbnail) {
            thumbnail = findThumbnail(data);
        }
    }

    BufferedImage getThumbnail() {
        return thumbnail;
    }

    /**
     * Decodes the first JPEG image (from a start-of-image to an end-of-image marker) in the data.
     */
    private static BufferedImage findThumbnail(byte[] data) throws IOException {
        // A start needs at least 4 bytes: FF D8 (start of image) followed by another marker's FF.
        for (int start = 0; start + 3 < data.length; start++) {
            if ((data[start] & 0xff) != 0xff || (data[start + 1] & 0xff) != 0xd8
                    || (data[start + 2] & 0xff) != 0xff) {
                continue;
            }
            // The last FF D9 after the start is used, so end markers inside the thumbnail don't
            // cut it short.
            for (int end = data.length - 2; end > start + 2; end--) {
                if ((data[end] & 0xff) == 0xff && (data[end + 1] & 0xff) == 0xd9) {
                    BufferedImage image = ImageIO.read(
                            new ByteArrayInputStream(data, start, end + 2 - start));
                    if (image != null) {
                        return image;
                    }
                    // If that range doesn't decode, the search moves on to the next start.
                    break;
                }
            }
        }
        return null;
    }
}
