package com.t4l.image.jpeg;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the metadata segments at the start of a JPEG file (up to the image data) and keeps the
 * embedded thumbnail, if there is one. The stream is closed when it has been read.
 */
public class JPEGMetaData {

    private static final String APP1 = "FFE1";
    private static final String APP2 = "FFE2";
    private static final String APP13 = "FFED";

    private BufferedImage thumbnail;

    /**
     * @param storeThumbnail whether an embedded thumbnail is decoded and kept.
     */
    public JPEGMetaData(InputStream in, boolean storeThumbnail) throws IOException {
        JPEGMarkerInputStream markers = new JPEGMarkerInputStream(in);
        try {
            String marker;
            // getNextMarker skips whatever a segment class left unread, so segment readers need
            // not read to the end.
            while ((marker = markers.getNextMarker()) != null) {
                try {
                    GenericDataWithThumbnail segment = null;
                    if (APP1.equals(marker)) {
                        segment = new GenericDataWithThumbnail(markers, storeThumbnail);
                    } else if (APP2.equals(marker)) {
                        segment = new APP2Data(markers, storeThumbnail);
                    } else if (APP13.equals(marker)) {
                        segment = new APP13Data(markers, storeThumbnail);
                    }
                    // The first thumbnail found is kept; later segments are still read, but their
                    // thumbnails are not kept.
                    if (segment != null && thumbnail == null) {
                        thumbnail = segment.getThumbnail();
                    }
                } catch (Exception e) {
                    // The loop goes on with the next marker; the position stays right because the
                    // rest of the failed segment is skipped.
                    processException(e, marker);
                }
            }
        } finally {
            // Closes the caller's stream, which the marker stream wraps, even when reading fails.
            in.close();
        }
    }

    /**
     * Called when a segment can't be read; the segment is passed over. Prints the error.
     */
    protected void processException(Exception e, String marker) {
        System.err.println("An error occurred reading the JPEG segment " + marker + ":");
        e.printStackTrace();
    }

    /**
     * The embedded thumbnail, or null.
     */
    public BufferedImage getThumbnail() {
        return thumbnail;
    }
}
