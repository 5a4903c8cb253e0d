package com.t4l.image.jpeg;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a JPEG stream one marker segment at a time: getNextMarker() moves to the next segment,
 * and the read methods then return that segment's data, ending at the end of the segment.
 */
class JPEGMarkerInputStream extends InputStream {

    private final InputStream in;
    /** bytes left in the current segment */
    private int remaining = 0;
    private boolean ended = false;

    JPEGMarkerInputStream(InputStream in) {
        this.in = in;
    }

    /**
     * Skips what is left of the current segment and reads the next marker, as four hex digits
     * such as "FFE1". Returns null at the end of the stream or at the start of the image data
     * (SOS), where no more metadata segments can follow.
     */
    String getNextMarker() throws IOException {
        while (remaining > 0) {
            // skip may return 0 before the end. A single read() then moves one byte on or reports
            // the end; if neither happens, the loop stops.
            if (skip(remaining) <= 0 && read() < 0) {
                break;
            }
        }
        if (ended) {
            return null;
        }
        int b = in.read();
        // fill bytes (FF) may come before a marker
        while (b == 0xff) {
            int code = in.read();
            if (code < 0) {
                break;
            }
            // Repeated FF bytes are fill before the marker code.
            if (code == 0xff) {
                continue;
            }
            if (code == 0xd8 || code == 0x01 || (code >= 0xd0 && code <= 0xd7)) {
                // markers without a length: start of image, TEM and restarts
                b = in.read();
                continue;
            }
            String marker = "FF" + Integer.toHexString(code).toUpperCase();
            // No length follows these markers, and no metadata segment comes after them.
            if (code == 0xda || code == 0xd9) {
                ended = true;
                return null;
            }
            int hi = in.read(), lo = in.read();
            if (hi < 0 || lo < 0) {
                ended = true;
                return null;
            }
            // The length counts its own two bytes, so 0x0010 leaves 14 data bytes. Lengths below 2
            // leave none.
            remaining = Math.max(0, (hi << 8 | lo) - 2);
            return marker;
        }
        ended = true;
        return null;
    }

    /** Bytes left in the current segment. */
    int getRemainingLength() {
        return remaining;
    }

    public int read() throws IOException {
        if (remaining <= 0) {
            return -1;
        }
        int b = in.read();
        if (b < 0) {
            remaining = 0;
            ended = true;
            return -1;
        }
        remaining--;
        return b;
    }

    public int read(byte[] b, int off, int len) throws IOException {
        if (remaining <= 0) {
            return -1;
        }
        // Capped at remaining, so a read never crosses into the next segment.
        int n = in.read(b, off, Math.min(len, remaining));
        if (n < 0) {
            remaining = 0;
            ended = true;
            return -1;
        }
        remaining -= n;
        return n;
    }

    public long skip(long n) throws IOException {
        // Capped likewise; only bytes actually skipped are counted.
        long skipped = in.skip(Math.min(n, remaining));
        if (skipped > 0) {
            remaining -= skipped;
        }
        return skipped;
    }

    public void close() throws IOException {
        in.close();
    }
}
