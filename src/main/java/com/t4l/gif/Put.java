package com.t4l.gif;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the little-endian values of the GIF format.
 */
class Put {

    /** Writes the low 16 bits of the value, low byte first. */
    static void leShort(int value, OutputStream os) throws IOException {
        // For example, 500 is written as the bytes 0xF4, 0x01.
        os.write(value & 0xff);
        os.write((value >> 8) & 0xff);
    }

    /** Writes the characters of the string as single bytes. */
    static void ascii(String s, OutputStream os) throws IOException {
        for (int i = 0; i < s.length(); i++) {
            // Characters above 255 lose their high byte.
            os.write(s.charAt(i) & 0xff);
        }
    }
}
