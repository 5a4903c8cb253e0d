package com.t4l.gif;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;

/**
 * Compresses the color indices of a GIF frame with the variable-length LZW code of the GIF
 * format, and writes them as data sub-blocks.
 */
class GifPixelsEncoder {

    /**
     * This is the last code a 12-bit table can assign. Reaching it sends a clear code instead of a
     * new entry.
     */
    private static final int MAX_CODE = 4095;

    private final int width, height;
    private final byte[] pixels;
    private final boolean interlaced;
    private final int initCodeSize;

    // the code table: open addressing from (prefix << 8 | index) to code
    private final int[] keys = new int[8191];
    /**
     * Both arrays have 8191 slots, about twice the 4096 codes, so a probe always ends at a free
     * slot.
     */
    private final int[] codes = new int[8191];

    // bit output
    private OutputStream os;
    private final byte[] block = new byte[255];
    private int blockLength, bitBuffer, bitCount;

    /**
     * @param pixels one color index per pixel, row after row.
     * @param depth the bits per pixel of the color table.
     */
    GifPixelsEncoder(int width, int height, byte[] pixels, boolean interlaced, int depth) {
        this.width = width;
        this.height = height;
        this.pixels = pixels;
        this.interlaced = interlaced;
        // The format needs a minimum code size of at least 2, so depth 1 uses 2: clear 4, eoi 5,
        // 3-bit codes.
        this.initCodeSize = Math.max(2, depth);
    }

    /** Writes the LZW minimum code size, the data sub-blocks and the block terminator. */
    void encode(OutputStream out) throws IOException {
        os = out;
        os.write(initCodeSize);
        int clear = 1 << initCodeSize, eoi = clear + 1;
        int bits = initCodeSize + 1, maxCode = 1 << bits, running = clear + 2;
        // -1 marks a free slot. Real keys are never negative because prefix is at most 4095.
        Arrays.fill(keys, -1);
        // The stream opens with a clear code, so the decoder starts from a fresh table.
        output(clear, bits);
        int[] rows = rowOrder();
        int prefix = -1;
        for (int r = 0; r < rows.length; r++) {
            int offset = rows[r] * width;
            for (int x = 0; x < width; x++) {
                int k = pixels[offset + x] & 0xff;
                // The first pixel only starts the current string.
                if (prefix == -1) {
                    prefix = k;
                    continue;
                }
                // prefix is at most 12 bits and k is 8 bits, so the key is unique for each pair
                // and stays under 2^20.
                int key = prefix << 8 | k;
                int slot = find(key);
                if (keys[slot] == key) {
                    prefix = codes[slot];
                    continue;
                }
                output(prefix, bits);
                // The width is checked after the output and before the new entry, so the wider
                // code is used from the next output on.
                if (running >= maxCode && bits < 12) {
                    bits++;
                    maxCode = 1 << bits;
                }
                prefix = k;
                // When the table is full, a clear code is sent in the current width and the table
                // restarts instead of growing.
                if (running >= MAX_CODE) {
                    output(clear, bits);
                    running = clear + 2;
                    bits = initCodeSize + 1;
                    maxCode = 1 << bits;
                    Arrays.fill(keys, -1);
                } else {
                    keys[slot] = key;
                    codes[slot] = running++;
                }
            }
        }
        // The last string still pending is written. Its width may grow before eoi, in step with
        // the entry the decoder adds for it.
        if (prefix != -1) {
            output(prefix, bits);
            if (running >= maxCode && bits < 12) {
                bits++;
            }
        }
        output(eoi, bits);
        // Fewer than 8 bits remain here; they go out as one byte padded with zero bits above.
        if (bitCount > 0) {
            writeByte(bitBuffer & 0xff);
        }
        flushBlock();
        os.write(0); // block terminator
    }

    /** The slot that holds the key, or the empty slot where it would go. */
    private int find(int key) {
        int i = (key * 31 + (key >>> 12)) % keys.length;
        if (i < 0) {
            i += keys.length;
        }
        // Linear probing. It ends because at most 4094 of the 8191 slots are ever filled.
        while (keys[i] != -1 && keys[i] != key) {
            i = (i + 1) % keys.length;
        }
        return i;
    }

    /** The order the rows are written in: top to bottom, or in the four interlace passes. */
    private int[] rowOrder() {
        int[] rows = new int[height];
        if (!interlaced) {
            for (int i = 0; i < height; i++) {
                rows[i] = i;
            }
            return rows;
        }
        int n = 0;
        // With height 10 the order is 0, 8, 4, 2, 6, 1, 3, 5, 7, 9.
        int[][] passes = {{0, 8}, {4, 8}, {2, 4}, {1, 2}};
        for (int p = 0; p < passes.length; p++) {
            for (int y = passes[p][0]; y < height; y += passes[p][1]) {
                rows[n++] = y;
            }
        }
        return rows;
    }

    /** Adds a code of the given size to the bit stream, lowest bits first. */
    private void output(int code, int size) throws IOException {
        // On entry fewer than 8 bits are pending and size is at most 12, so the buffer never
        // passes 19 bits.
        bitBuffer |= code << bitCount;
        bitCount += size;
        while (bitCount >= 8) {
            writeByte(bitBuffer & 0xff);
            bitBuffer >>>= 8;
            bitCount -= 8;
        }
    }

    private void writeByte(int b) throws IOException {
        block[blockLength++] = (byte)b;
        // Data sub-blocks hold at most 255 bytes, behind a length byte.
        if (blockLength == 255) {
            flushBlock();
        }
    }

    private void flushBlock() throws IOException {
        if (blockLength > 0) {
            os.write(blockLength);
            os.write(block, 0, blockLength);
            blockLength = 0;
        }
    }
}
