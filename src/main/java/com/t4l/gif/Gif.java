package com.t4l.gif;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Image;
import java.awt.Point;
import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PushbackInputStream;
import java.util.ArrayList;

/**
 * A GIF image: a logical screen with an optional global color table and a sequence of frames.
 * It is read from a GIF89a/GIF87a stream, or built frame by frame and encoded as GIF89a; more
 * than one frame makes an animation.
 */
public class Gif {

    /**
     * Holds Gif89Frame objects; the raw list is cast when it is read.
     */
    private final ArrayList frames;
    private GifColorTable globalTable;
    /**
     * Null for a built GIF until setLogicalDisplay is called; getSize then works the size out from
     * the frames.
     */
    private Dimension size;
    private int backgroundIndex = 0;
    /** how often an animation repeats; 0 forever */
    private int loopCount = 0;

    // the frame last rendered, and the screen it left
    private int renderedIndex = -1;
    /**
     * Cache for renderFrame: renderedPixels is the screen after frame renderedIndex, and
     * revertPixels is the screen saved before a DM_REVERT frame was drawn.
     */
    private int[] renderedPixels;
    private int[] revertPixels;

    /**
     * Reads a GIF stream up to its trailer.
     */
    public Gif(InputStream input) throws Exception {
        frames = new ArrayList();
        // Two bytes of pushback, because the extension introducer and its label are both pushed
        // back before the graphic control extension reads them.
        PushbackInputStream in = new PushbackInputStream(
                input instanceof BufferedInputStream ? input : new BufferedInputStream(input), 2);
        byte[] header = new byte[6];
        readFully(in, header);
        // ISO-8859-1 maps each byte to one char, so the comparison is byte for byte.
        String signature = new String(header, "ISO-8859-1");
        if (!signature.equals("GIF89a") && !signature.equals("GIF87a")) {
            throw new IOException("Not a GIF stream");
        }
        int[] lsd = new int[7];
        extractArray(lsd, in, lsd.length);
        // Sizes are little-endian 16-bit values: the bytes 0x40, 0x01 give 64 + 256 = 320.
        size = new Dimension(lsd[0] + lsd[1] * 256, lsd[2] + lsd[3] * 256);
        int packed = lsd[4];
        backgroundIndex = lsd[5];
        if ((packed & 0x80) != 0) {
            // The low three bits n give a table of 2^(n + 1) colors: 0 gives 2 colors and 7 gives
            // 256.
            globalTable = new GifColorTable(in, pow(2, (packed & 7) + 1));
        }
        // a GIF without the looping extension plays once
        loopCount = 1;
        Gif89GraphicControlExtension gce = null;
        while (true) {
            int b = in.read();
            // End of stream or the trailer stops the read; the frames read so far are kept.
            if (b < 0 || b == 0x3b) {
                break;
            } else if (b == 0x2c) {
                // The separator is pushed back so that Gif89Frame reads the whole image
                // descriptor.
                in.unread(b);
                Gif89Frame frame = new Gif89Frame(in, gce,
                        globalTable == null ? new GifColorTable() : globalTable);
                frames.add(frame);
                // A graphic control extension applies only to the next image, so it is cleared
                // once used.
                gce = null;
            } else if (b == 0x21) {
                int label = in.read();
                if (label == 0xf9) {
                    // Pushback is last in, first out: the label goes back first so that the
                    // introducer is read first.
                    in.unread(label);
                    in.unread(b);
                    gce = new Gif89GraphicControlExtension(in);
                } else if (label == 0xff) {
                    byte[] data = readSubBlocks(in);
                    // The sub-blocks are joined: bytes 0 to 10 hold the identifier and
                    // authentication code, byte 11 the sub-block id, and bytes 12 and 13 the loop
                    // count, low byte first.
                    String id = new String(data, 0, Math.min(11, data.length), "ISO-8859-1");
                    if ((id.equals("NETSCAPE2.0") || id.equals("ANIMEXTS1.0")) && data.length >= 14
                            && data[11] == 1) {
                        loopCount = (data[12] & 0xff) + (data[13] & 0xff) * 256;
                    }
                } else if (label == 0xfe) {
                    String comment = new String(readSubBlocks(in), "ISO-8859-1");
                    // A comment before the first image is dropped; later comments are joined onto
                    // the last frame read.
                    if (!frames.isEmpty()) {
                        Gif89Frame last = (Gif89Frame)frames.get(frames.size() - 1);
                        last.comments = last.comments == null ? comment : last.comments + comment;
                    }
                } else if (label < 0) {
                    break;
                } else {
                    readSubBlocks(in);
                }
            } else if (b != 0) {
                // not a block this format knows: the rest of the stream can't be read
                break;
            }
        }
    }

    /**
     * Starts an empty GIF whose frames use the given colors.
     *
     * @param colors the global color table.
     * @param frameCount how many frames will be added, or -1 when it isn't known.
     */
    public Gif(IndexColorModel colors, int frameCount) {
        // A frameCount of -1 or 0 still gives a capacity of 1.
        frames = new ArrayList(Math.max(1, frameCount));
        globalTable = new GifColorTable(colors);
    }

    /**
     * Adds a frame of the image, in the global colors (when the image has pixels with alpha
     * below 128 and the colors have a transparent index, those pixels are transparent).
     *
     * @param dither whether the colors are diffused to make up for the palette.
     */
    public void addFrame(Image image, boolean dither) throws Exception {
        frames.add(new Gif89Frame(image, globalTable, dither));
    }

    /**
     * Sets the size of the logical screen and its background color (as ARGB; the nearest color
     * of the global table is used).
     */
    public void setLogicalDisplay(Dimension d, int background) {
        size = new Dimension(d);
        // Without a global table the background index is 0.
        backgroundIndex = globalTable == null ? 0 : nearestIndex(globalTable, background);
    }

    public int getLoopCount() {
        return loopCount;
    }

    /**
     * How often the animation plays; 0 repeats it forever.
     */
    public void setLoopCount(int count) {
        loopCount = count;
    }

    public int getFrameCount() {
        return frames.size();
    }

    public Gif89Frame getFrameAt(int i) {
        return (Gif89Frame)frames.get(i);
    }

    public GifColorTable getGifColorTable() {
        return globalTable;
    }

    /**
     * The size of the logical screen; for a built GIF without one, the size that holds all the
     * frames.
     */
    public Dimension getSize() {
        if (size != null) {
            return new Dimension(size);
        }
        Dimension d = new Dimension(0, 0);
        for (int i = 0; i < frames.size(); i++) {
            Gif89Frame f = getFrameAt(i);
            Point p = f.getPosition();
            d.width = Math.max(d.width, p.x + f.getWidth());
            d.height = Math.max(d.height, p.y + f.getHeight());
        }
        return d;
    }

    /**
     * Writes the GIF: header, logical screen, global colors, the looping extension for an
     * animation, the frames and the trailer.
     */
    public void encode(OutputStream os) throws Exception {
        Dimension d = getSize();
        boolean animated = frames.size() > 1;
        Put.ascii("GIF89a", os);
        Put.leShort(d.width, os);
        Put.leShort(d.height, os);
        if (globalTable != null) {
            int depth = globalTable.getDepth();
            // In the packed byte, 0x80 marks the global table, bits 4 to 6 hold the color
            // resolution and bits 0 to 2 the table size, both as depth - 1. A depth of 8 gives
            // 0xF7.
            os.write(0x80 | (depth - 1) << 4 | (depth - 1));
        } else {
            os.write(0);
        }
        os.write(backgroundIndex);
        os.write(0); // pixel aspect ratio
        if (globalTable != null) {
            globalTable.encode(os);
        }
        // Only an animation gets the looping extension; a single frame is written without it.
        if (animated) {
            os.write(0x21);
            os.write(0xff);
            os.write(11);
            Put.ascii("NETSCAPE2.0", os);
            os.write(3);
            os.write(1);
            Put.leShort(loopCount, os);
            os.write(0);
        }
        for (int i = 0; i < frames.size(); i++) {
            getFrameAt(i).encode(os, animated, globalTable);
        }
        os.write(0x3b);
        os.flush();
    }

    /**
     * The image the viewer shows for the frame: all the frames up to it drawn on the logical
     * screen, each disposed of as its disposal mode says before the next one.
     */
    public BufferedImage renderFrame(int i) {
        return renderFrame(i, null, false);
    }

    /**
     * Renders the frame, like renderFrame(int). When reuse is set and dest is a TYPE_INT_ARGB
     * image of the screen's size, the frame is drawn into dest and dest is returned; otherwise
     * a new image is returned.
     */
    public synchronized BufferedImage renderFrame(int i, BufferedImage dest, boolean reuse) {
        // Synchronized because every call reads and moves the shared cache.
        Dimension d = getSize();
        // Rendering runs forward from the cached frame; asking for the same frame or an earlier
        // one, or rendering for the first time, starts again from a cleared screen.
        if (renderedPixels == null || renderedIndex < 0 || renderedIndex >= i) {
            // A new int array is all 0, which is transparent in ARGB.
            renderedPixels = new int[d.width * d.height];
            revertPixels = null;
            renderedIndex = -1;
        }
        // No background color without a global table, or for an index past 255.
        Color background = globalTable == null || backgroundIndex >= 256 ? null
                : globalTable.getColor(backgroundIndex);
        for (int k = renderedIndex + 1; k <= i; k++) {
            // Before frame k is drawn, frame k - 1 is disposed of; a DM_REVERT frame puts back the
            // screen saved just before it was drawn.
            if (k > 0) {
                Gif89Frame previous = getFrameAt(k - 1);
                if (previous.getDisposalMode() == Gif89GraphicControlExtension.DM_REVERT
                        && revertPixels != null) {
                    System.arraycopy(revertPixels, 0, renderedPixels, 0, renderedPixels.length);
                } else {
                    previous.render(renderedPixels, true, background, d.width, d.height);
                }
            }
            Gif89Frame frame = getFrameAt(k);
            // The snapshot is taken before the frame is drawn, and only for a frame that reverts.
            revertPixels = frame.getDisposalMode() == Gif89GraphicControlExtension.DM_REVERT
                    ? renderedPixels.clone() : null;
            frame.render(renderedPixels, false, background, d.width, d.height);
        }
        renderedIndex = i;
        BufferedImage image = dest;
        // dest is reused only when it matches exactly; otherwise the pixels go into a new image.
        if (!reuse || dest == null || dest.getType() != BufferedImage.TYPE_INT_ARGB
                || dest.getWidth() != d.width || dest.getHeight() != d.height) {
            image = new BufferedImage(d.width, d.height, BufferedImage.TYPE_INT_ARGB);
        }
        // The pixels are copied into the raster, so renderedPixels stays the cache.
        image.getRaster().setDataElements(0, 0, d.width, d.height, renderedPixels);
        return image;
    }

    /**
     * Whether the file starts with a GIF signature.
     */
    public static boolean isGIF(File file) {
        try {
            // Only the six signature bytes are read; a shorter file gives an IOException and so
            // false.
            InputStream in = new FileInputStream(file);
            try {
                byte[] header = new byte[6];
                readFully(in, header);
                String s = new String(header, "ISO-8859-1");
                return s.equals("GIF89a") || s.equals("GIF87a");
            } finally {
                in.close();
            }
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Whether the file is a GIF with more than one frame.
     */
    public static boolean isAnimatedGif(File file) {
        if (!isGIF(file)) {
            return false;
        }
        try {
            InputStream in = new BufferedInputStream(new FileInputStream(file));
            try {
                // A limit of 2 stops the scan at the second image, so a long animation is not read
                // to its end.
                return countFrames(in, 2) > 1;
            } finally {
                in.close();
            }
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Counts the image descriptors of a GIF stream, passing over their data without decoding it,
     * and stops once the limit is reached.
     */
    private static int countFrames(InputStream in, int limit) throws IOException {
        // The header and the logical screen descriptor take 6 + 7 = 13 bytes; byte 10 is the
        // packed field.
        byte[] header = new byte[13];
        readFully(in, header);
        int packed = header[10] & 0xff;
        if ((packed & 0x80) != 0) {
            // Each table entry is 3 bytes, so a size field of 7 skips 3 * 256 = 768 bytes.
            skipFully(in, 3 * pow(2, (packed & 7) + 1));
        }
        int count = 0;
        while (count < limit) {
            int b = in.read();
            if (b < 0 || b == 0x3b) {
                break;
            } else if (b == 0x21) {
                in.read();
                readSubBlocks(in);
            } else if (b == 0x2c) {
                // Left, top, width and height take two bytes each; byte 8 is the packed field with
                // the local table flag.
                byte[] descriptor = new byte[9];
                readFully(in, descriptor);
                int flags = descriptor[8] & 0xff;
                if ((flags & 0x80) != 0) {
                    skipFully(in, 3 * pow(2, (flags & 7) + 1));
                }
                in.read(); // LZW code size
                readSubBlocks(in);
                count++;
            } else if (b != 0) {
                break;
            }
        }
        return count;
    }

    /**
     * Reads the given number of bytes as unsigned values into the array.
     */
    static void extractArray(int[] array, InputStream in, int length) throws IOException {
        for (int i = 0; i < length; i++) {
            int b = in.read();
            if (b < 0) {
                throw new IOException("Unexpected end of the GIF data");
            }
            array[i] = b;
        }
    }

    static int pow(int base, int exponent) {
        int result = 1;
        for (int i = 0; i < exponent; i++) {
            result *= base;
        }
        return result;
    }

    /**
     * Writes the text as a comment extension; nothing for a null or empty text.
     */
    static void writeCommentExtension(OutputStream os, String comment) throws IOException {
        if (comment == null || comment.length() == 0) {
            return;
        }
        // Characters outside ISO-8859-1 are replaced by getBytes.
        byte[] data = comment.getBytes("ISO-8859-1");
        os.write(0x21);
        os.write(0xfe);
        // Each sub-block holds at most 255 bytes: 600 bytes go out as 255, 255 and 90, followed by
        // the 0 terminator.
        for (int i = 0; i < data.length; i += 255) {
            int n = Math.min(255, data.length - i);
            os.write(n);
            os.write(data, i, n);
        }
        os.write(0);
    }

    /** Reads data sub-blocks up to the block terminator. */
    private static byte[] readSubBlocks(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] block = new byte[255];
        int n;
        // Stops at the 0 terminator, and also at end of stream without an error.
        while ((n = in.read()) > 0) {
            readFully(in, block, n);
            out.write(block, 0, n);
        }
        return out.toByteArray();
    }

    private static void readFully(InputStream in, byte[] b) throws IOException {
        readFully(in, b, b.length);
    }

    private static void readFully(InputStream in, byte[] b, int length) throws IOException {
        int read = 0;
        while (read < length) {
            // read may return fewer bytes than asked for, so this loops until the count is met.
            int n = in.read(b, read, length - read);
            if (n < 0) {
                throw new IOException("Unexpected end of the GIF data");
            }
            read += n;
        }
    }

    private static void skipFully(InputStream in, int length) throws IOException {
        // The bytes are read rather than skipped, so a short stream fails with an IOException.
        byte[] b = new byte[length];
        readFully(in, b);
    }

    /** The index of the table color nearest to the ARGB color. */
    private static int nearestIndex(GifColorTable table, int argb) {
        IndexColorModel icm = table.getIndexColorModel();
        int best = 0;
        long bestDistance = Long.MAX_VALUE;
        for (int i = 0; i < icm.getMapSize(); i++) {
            int c = icm.getRGB(i);
            // Squared distance in RGB; alpha is ignored, and on a tie the lowest index wins.
            long dr = ((c >> 16) & 0xff) - ((argb >> 16) & 0xff);
            long dg = ((c >> 8) & 0xff) - ((argb >> 8) & 0xff);
            long db = (c & 0xff) - (argb & 0xff);
            long distance = dr * dr + dg * dg + db * db;
            if (distance < bestDistance) {
                bestDistance = distance;
                best = i;
            }
        }
        return best;
    }
}
