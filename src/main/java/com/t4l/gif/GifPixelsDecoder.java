package com.t4l.gif;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the LZW-compressed data sub-blocks of a GIF frame into one color index per pixel.
 */
class GifPixelsDecoder {

    /**
     * LZW codes are at most 12 bits wide, so the code table never holds more than 4096 entries.
     */
    private static final int MAX_TABLE = 4096;

    private final int width, height;
    private final boolean interlaced;
    /** how many codes that fit no table entry are passed over before decoding stops */
    private final int tolerance;

    private InputStream in;
    private int blockRemaining;
    private boolean dataEnded;
    private int bitBuffer, bitCount;

    // where the next pixel goes
    private int x, row, pass;
    private byte[] dest;

    /**
     * @param tolerance how many broken codes are passed over before the rest of the frame is
     * left at index 0.
     */
    GifPixelsDecoder(int width, int height, boolean interlaced, int tolerance) {
        this.width = width;
        this.height = height;
        this.interlaced = interlaced;
        this.tolerance = tolerance;
    }

    /**
     * Reads the LZW minimum code size and the data sub-blocks up to and including the block
     * terminator, and writes the pixels into dest (width * height bytes).
     */
    void decode(InputStream input, byte[] dest) throws IOException {
        this.in = input;
        this.dest = dest;
        int dataSize = in.read();
        if (dataSize < 0) {
            throw new IOException("Unexpected end of the GIF data");
        }
        // Code sizes above 11 are rejected because the first code width is dataSize + 1 and may
        // not pass 12 bits; 11 gives clear 2048 and 12-bit codes from the start.
        if (dataSize > 11) {
            throw new IOException("Bad LZW code size " + dataSize);
        }
        // For example, dataSize 8 gives clear 256, eoi 257, a first free code of 258, and 9-bit
        // codes.
        int clear = 1 << dataSize, eoi = clear + 1;
        int codeSize = dataSize + 1, available = clear + 2, oldCode = -1, first = 0;
        int[] prefix = new int[MAX_TABLE];
        byte[] suffix = new byte[MAX_TABLE];
        // The stack is one longer than the table because the code == available case pushes one
        // index before walking a full chain.
        byte[] stack = new byte[MAX_TABLE + 1];
        for (int i = 0; i < clear; i++) {
            suffix[i] = (byte)i;
        }
        int errors = 0;
        int total = width * height, written = 0;
        while (written < total) {
            int code = readCode(codeSize);
            if (code < 0 || code == eoi) {
                break;
            }
            if (code == clear) {
                codeSize = dataSize + 1;
                available = clear + 2;
                oldCode = -1;
                continue;
            }
            // A code past the next free one, or a non-literal right after a clear, fits no entry.
            // Such codes are passed over until more than tolerance of them arrive; decoding then
            // stops and the remaining pixels of dest are left unwritten.
            if (code > available || (oldCode == -1 && code >= clear)) {
                if (++errors > tolerance) {
                    break;
                }
                continue;
            }
            if (oldCode == -1) {
                written += put(suffix[code]);
                oldCode = code;
                first = code;
                continue;
            }
            int inCode = code, top = 0;
            // A code equal to the next free one is the entry being defined: the previous string
            // plus its own first index.
            if (code == available) {
                stack[top++] = (byte)first;
                code = oldCode;
            }
            // Codes below clear are single indices. The chain is walked from the last index back
            // to the first, and the stack turns it around.
            while (code > clear) {
                stack[top++] = suffix[code];
                code = prefix[code];
            }
            first = suffix[code] & 0xff;
            stack[top++] = (byte)first;
            // Once the table is full, nothing more is added and the width stays at 12 bits until a
            // clear code.
            if (available < MAX_TABLE) {
                prefix[available] = oldCode;
                suffix[available] = (byte)first;
                available++;
                // The width grows as soon as the next free code needs one more bit, e.g. from 9 to
                // 10 bits when available reaches 512.
                if (available == 1 << codeSize && codeSize < 12) {
                    codeSize++;
                }
            }
            oldCode = inCode;
            // A string that runs past the last pixel is cut off there.
            while (top > 0 && written < total) {
                written += put(stack[--top]);
            }
        }
        // pass over what is left of the data, up to the block terminator
        while (!dataEnded) {
            if (blockRemaining > 0) {
                // skip may return 0 before the end of the stream. A single read then tells the end
                // apart from a stall and consumes one byte.
                long skipped = in.skip(blockRemaining);
                if (skipped <= 0 && in.read() < 0) {
                    break;
                }
                blockRemaining -= skipped > 0 ? (int)skipped : 1;
            } else {
                nextBlock();
            }
        }
    }

    /** Writes one pixel at the current position; returns 1. */
    private int put(byte index) {
        // Pixels beyond the last row, from surplus data or the end of the last interlace pass, are
        // dropped.
        if (row < height) {
            dest[row * width + x] = index;
        }
        if (++x == width) {
            x = 0;
            if (!interlaced) {
                row++;
            } else {
                // Pass 0 writes every 8th row from row 0, pass 1 every 8th from row 4, pass 2
                // every 4th from row 2, and pass 3 every 2nd from row 1. With height 5 the rows go
                // 0, 4, 2, 1, 3, then row 5, which is dropped.
                int[] steps = {8, 8, 4, 2};
                row += steps[pass];
                while (row >= height && pass < 3) {
                    pass++;
                    row = new int[] {0, 4, 2, 1}[pass];
                }
            }
        }
        return 1;
    }

    /** The next code of the given size, lowest bits first; -1 at the end of the data. */
    private int readCode(int size) throws IOException {
        // The buffer is filled a byte at a time, so it never holds more than size + 7 bits, at
        // most 19, which fits an int.
        while (bitCount < size) {
            int b = readByte();
            if (b < 0) {
                return -1;
            }
            bitBuffer |= b << bitCount;
            bitCount += 8;
        }
        int code = bitBuffer & ((1 << size) - 1);
        bitBuffer >>>= size;
        bitCount -= size;
        return code;
    }

    private int readByte() throws IOException {
        while (blockRemaining == 0) {
            if (dataEnded || !nextBlock()) {
                return -1;
            }
        }
        int b = in.read();
        if (b < 0) {
            dataEnded = true;
            return -1;
        }
        blockRemaining--;
        return b;
    }

    /** Starts the next sub-block; false at the block terminator or the end of the stream. */
    private boolean nextBlock() throws IOException {
        int length = in.read();
        // A length of 0 is the block terminator and -1 is the end of the stream; either ends the
        // data.
        if (length <= 0) {
            dataEnded = true;
            return false;
        }
        blockRemaining = length;
        return true;
    }
}
