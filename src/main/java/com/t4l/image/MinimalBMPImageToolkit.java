/*
 * Reads and writes uncompressed BMP images whose info header is 12 bytes long, mapping 24-bit
 * pixels to TYPE_INT_RGB and 32-bit pixels to TYPE_INT_ARGB. The reader takes the 26 header bytes
 * and checks the signature, header size, plane count and bit depth. It then reads each padded row
 * from the stream, bottom row first, and stores it in the raster with setDataElements. The writer
 * does the reverse, for either a whole image or a sub-rectangle. Scratch arrays come from Closet,
 * and main times the writer against MiscAWT.cache.
 */
package com.t4l.image;

import com.t4l.Closet;
import com.t4l.TechnicalException;
import com.t4l.awt.MiscAWT;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.EOFException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Map;
import java.util.Random;

/** This class only reads and writes uncompressed 24-bit and 32-bit *.bmp files that use the 12-byte info header.
*/
public class MinimalBMPImageToolkit extends BasicRasterImageToolkit
{
    /**
     * Benchmark that writes the same 1024x768 test image 100 times to temporary .bmp files, then
     * 100 times through MiscAWT.cache to .raw files, and prints the median millisecond timing of
     * each set.
     */
    public static void main(String[] args)
    {
        long[] time = new long[100];

        try
        {

            for (int i=0; i<time.length; i++)
            {
                BufferedImage bi = createImage();
                File file = File.createTempFile("image", ".bmp");
                FileOutputStream out = new FileOutputStream(file);
                time[i] = System.currentTimeMillis();
                global.writeImage(bi, out, "bmp", null);
                out.close();
                time[i] = System.currentTimeMillis() - time[i];
            }
            // After sorting, time[50] is the median, which slow outlier runs barely move.
            Arrays.sort(time);
            System.out.println("BMP time: " + time[time.length/2]);

            for (int i=0; i<time.length; i++)
            {
                BufferedImage bi = createImage();
                File file = File.createTempFile("image", ".raw");
                time[i] = System.currentTimeMillis();
                MiscAWT.cache(bi, file);
                time[i] = System.currentTimeMillis() - time[i];
            }
            Arrays.sort(time);
            System.out.println("raw time: " + time[time.length/2]);
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }

        System.exit(0);
    }

    /**
     * Seed 1 makes every call draw the same 100 translucent 100x100 rectangles and 100 lines, so
     * each timing run encodes identical pixels.
     */
    private static BufferedImage createImage()
    {
        BufferedImage bi = new BufferedImage(1024, 768, BufferedImage.TYPE_INT_ARGB);
        Random r = new Random(1);
        Graphics2D g = bi.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        for (int i=0; i<100; i++)
        {
            g.setColor(new Color((int) (255*r.nextFloat()),
                                 (int) (255*r.nextFloat()),
                                 (int) (255*r.nextFloat()),
                                 (int) (255*r.nextFloat())));
            g.fillRect((int) (bi.getWidth()*r.nextFloat()), (int) (bi.getHeight()*r.nextFloat()), 100, 100);
            g.drawLine((int) (bi.getWidth()*r.nextFloat()), (int) (bi.getHeight()*r.nextFloat()), (int) (bi.getWidth()*r.nextFloat()), (int) (bi.getHeight()*r.nextFloat()));
        }
        g.dispose();
        return bi;
    }

    /**
     * Shared instance used by main.
     */
    public static MinimalBMPImageToolkit global = new MinimalBMPImageToolkit();

    public MinimalBMPImageToolkit() {}

    /**
     * Ignores expectedFileType and decodes into a newly checked-out image.
     */
    @Override
    public Image createImage(InputStream in, String expectedFileType) throws IOException
    {
        return readImage(in, null);
    }

    public BufferedImage readImage(InputStream in, BufferedImage dest) throws IOException
    {
        return readImage(in, dest, false);
    }

    /**
     * When skipSignature is true, the caller has already consumed the 'B','M' bytes, so only 24
     * header bytes are read and offset -2 shifts every index; for example, the info header size at
     * byte 14 is then found at scrap[12].
     */
    public BufferedImage readImage(InputStream in, BufferedImage dest, boolean skipSignature) throws IOException
    {
        int size = 26;
        int offset = 0;
        if (skipSignature) offset = -2;
        byte[] scrap = Closet.getByteArray(size+offset);
        // read may return fewer bytes than requested, so the loop keeps reading until the buffer
        // is full or the stream ends.
        int k = in.read(scrap);
        int ctr = k;
        while (ctr < scrap.length && k != -1)
        {
            k = in.read(scrap, ctr, scrap.length-ctr);
            ctr += k;
        }
        if (k == -1) throw new EOFException();

        if (!skipSignature && (scrap[0] != 'B' || scrap[1] != 'M')) throw new TechnicalException("This file does not being with a BMP header.");

        // Header fields are little-endian, with each later byte scaled by 256; for example, bytes
        // 3A 00 00 00 give 58.
        int fileSize    = (0x000000ff & scrap[2+offset]    ) +
                          (0x000000ff & scrap[3+offset]) * 0x100 +
                          (0x000000ff & scrap[4+offset]) * 0x10000 +
                          (0x000000ff & scrap[5+offset]) * 0x1000000;


        int headerSize  = (0x000000ff & scrap[14+offset]  ) +
                          (0x000000ff & scrap[15+offset]) * 0x100 +
                          (0x000000ff & scrap[16+offset]) * 0x10000 +
                          (0x000000ff & scrap[17+offset]) * 0x1000000;
        // Only the 12-byte core info header is accepted; its layout puts width and height in 16
        // bits each and the bit depth at byte 24.
        if (headerSize != 12) throw new TechnicalException("This file does have an expected header size (" + headerSize + ")");

        // Width and height are unsigned 16-bit values, so each lies in 0..65535.
        int w = (0x000000ff & scrap[18+offset]) + (0x000000ff & scrap[19+offset]) * 0x100;
        int h = (0x000000ff & scrap[20+offset]) + (0x000000ff & scrap[21+offset]) * 0x100;

        if    (scrap[22+offset] != 1 || scrap[23+offset] != 0)
            throw new TechnicalException("Unexpected BMP format (planes = " + scrap[22+offset] + ")");

        int pixelSize = scrap[24+offset];
        if (pixelSize != 24 && pixelSize != 32)
            throw new TechnicalException("This BMP decoder only works with 24-bit or 32-bit pixel data.  (" + pixelSize + ")");

        // Each stored row is padded to a multiple of 4 bytes: a 24-bit row of width 5 holds 15
        // bytes and is rounded up to 16, while any 32-bit row is already a multiple of 4.
        int scanLineSize = w*(pixelSize == 24 ? 3 : 4);
        if (scanLineSize % 4 != 0) scanLineSize = (scanLineSize/4 + 1) * 4;

        Closet.putByteArray(scrap);
        scrap = Closet.getByteArray(scanLineSize);
        int[] intArray = Closet.getIntArray(w);

        // A destination of the wrong size is not used; a warning goes to stderr and a new image is
        // checked out instead.
        if (dest != null && (dest.getWidth() != w || dest.getHeight() != h))
        {
            System.err.println("Warning: incorrect image dimensions used to decode a BMP (" + dest.getWidth() + "x" + dest.getHeight() + " != " + w + "x" + h + ")");
            dest = null;
        }

        if (dest == null)
        {
            if (pixelSize == 24)
                dest = ImageUtilities.checkoutImage(w, h, BufferedImage.TYPE_INT_RGB, false);
            else
                dest = ImageUtilities.checkoutImage(w, h, BufferedImage.TYPE_INT_ARGB, false);
        }

        // BMP rows are stored bottom-up, so the first row in the stream fills y = h-1 and the last
        // fills y = 0.
        for (int y=h-1; y>=0; y--)
        {
            // read in scan line
            k = in.read(scrap, 0, scrap.length);
            ctr = k;
            while (ctr < scrap.length && k != -1)
            {
                k = in.read(scrap, ctr, scrap.length-ctr);
                ctr += k;
            }
            if (k == -1) throw new EOFException();

            // decode scan line
            if (pixelSize == 24)
            {
                for (int x=0; x<w; x++)
                {
                    // Pixels are stored blue, green, red, so packing them from low to high bits
                    // yields 0x00RRGGBB, the layout TYPE_INT_RGB uses.
                    intArray[x] = ((scrap[3*x+0] & 0xff) << 0) +
                                  ((scrap[3*x+1] & 0xff) << 8) +
                                  ((scrap[3*x+2] & 0xff) << 16);
                }
            }
            else
            {
                for (int x=0; x<w; x++)
                {
                    // The fourth byte becomes the top 8 bits, giving 0xAARRGGBB for TYPE_INT_ARGB.
                    intArray[x] = ((scrap[4*x+0] & 0xff) << 0) +
                                  ((scrap[4*x+1] & 0xff) << 8) +
                                  ((scrap[4*x+2] & 0xff) << 16) +
                                  ((scrap[4*x+3] & 0xff) << 24);
                }
            }

            //draw to image
            dest.getRaster().setDataElements(0, y, w, 1, intArray);
        }

        return dest;
    }

    @Override
    public String[] getReadableFileTypes()
    {
        return new String[] { "bmp" };
    }

    @Override
    public String[] getWriteableFileTypes()
    {
        return new String[] { "bmp" };
    }

    /**
     * Ignores type and settings and writes the whole image.
     */
    @Override
    public void writeImage(BufferedImage image, OutputStream out, String type, Map settings) throws IOException
    {
        writeImage(image, out, null);
    }

    /**
     * Writes the image, or only the area rect when it is non-null. Rect must lie inside the image
     * or a TechnicalException is thrown. Only TYPE_INT_ARGB images (written as 32-bit) and
     * TYPE_INT_RGB images (written as 24-bit) are accepted.
     */
    public void writeImage(BufferedImage image, OutputStream out, Rectangle rect) throws IOException
    {
        //check image type
        int imageType = image.getType();
        if (imageType != BufferedImage.TYPE_INT_ARGB && imageType != BufferedImage.TYPE_INT_RGB) throw new TechnicalException("This codec only works with TYPE_INT_ARGB and TYPE_INT_RGB images. (" + imageType + ")");
        if (rect != null && (rect.x < 0 || rect.y < 0 || rect.x+rect.width > image.getWidth() || rect.y+rect.height > image.getHeight()))
        {
            Rectangle r2 = new Rectangle(0, 0, image.getWidth(), image.getHeight());
            throw new TechnicalException("The cached area must be inside the image.  (" + rect + " not inside " + r2 + ")");
        }
        int w = (rect == null ? image.getWidth() : rect.width),
            h = (rect == null ? image.getHeight() : rect.height),
            yOffset = (rect == null ? 0 : rect.y),
            xOffset = (rect == null ? 0 : rect.x);


        int pixelSize;
        if (imageType == BufferedImage.TYPE_INT_ARGB) pixelSize = 4;
        else                                          pixelSize = 3;

        int scanLineSize = w*pixelSize;
        if (scanLineSize % 4 != 0) scanLineSize = (scanLineSize/4 + 1)*4;

        // 26 is the 14-byte file header plus the 12-byte info header; it is also written at bytes
        // 10-13 as the offset where pixel data starts.
        int headerSize = 26;
        // For example, a 5x2 RGB image has 16-byte rows, so fileSize = 16*2 + 26 = 58.
        int fileSize = scanLineSize * h + headerSize;

        // The buffer first holds the header and is then reused for each row, so it is sized for
        // the larger of the two.
        byte[] scrap = Closet.getByteArray(Math.max(scanLineSize, Math.max(pixelSize*image.getWidth(), headerSize)));
        scrap[ 0] = 'B';
        scrap[ 1] = 'M'; // magic number
        scrap[ 2] = (byte) ((fileSize >> 0) & 0xff);
        scrap[ 3] = (byte) ((fileSize >> 8) & 0xff);
        scrap[ 4] = (byte) ((fileSize >> 16) & 0xff);
        scrap[ 5] = (byte) ((fileSize >> 24) & 0xff);
        scrap[ 6] = 0; scrap[ 7] = 0; scrap[ 8] = 0; scrap[ 9] = 0; // reserved field
        scrap[10] = (byte) ((headerSize >> 0) & 0xff);
        scrap[11] = (byte) ((headerSize >> 8) & 0xff);
        scrap[12] = (byte) ((headerSize >> 16) & 0xff);
        scrap[13] = (byte) ((headerSize >> 24) & 0xff); // file offset
        scrap[14] = (byte) 12; scrap[15] = 0; scrap[16] = 0; scrap[17] = 0; // header size
        // Only the low 16 bits of w and h are stored, matching the 16-bit fields the reader
        // decodes.
        scrap[18] = (byte) ((w >> 0) & 0xff);
        scrap[19] = (byte) ((w >> 8) & 0xff); // pixel width
        scrap[20] = (byte) ((h >> 0) & 0xff);
        scrap[21] = (byte) ((h >> 8) & 0xff); // pixel height
        scrap[22] = 1; scrap[23] = 0; // plane count
        if (pixelSize == 3) scrap[24] = 24; else scrap[24] = 32; // pixel size
        scrap[25] = 0; // high byte of pixel size

        // Rows follow the header directly, matching the pixel offset of 26 written above.
        out.write(scrap, 0, headerSize);

        int[] intArray = Closet.getIntArray(w);

        // Rows are emitted from the bottom of the area to its top. Each row is copied out of the
        // raster starting at xOffset and split into blue, green, red and alpha bytes.
        if (imageType == BufferedImage.TYPE_INT_ARGB)
        {
            // draw to scrap from image
            for (int y=h+yOffset-1; y>=yOffset; y--)
            {
                image.getRaster().getDataElements(xOffset, y, w, 1, intArray);
                for (int x=0; x<intArray.length; x++)
                {
                    scrap[4*x+0] = (byte) ((intArray[x] >> 0) & 0xff);
                    scrap[4*x+1] = (byte) ((intArray[x] >> 8) & 0xff);
                    scrap[4*x+2] = (byte) ((intArray[x] >> 16) & 0xff);
                    scrap[4*x+3] = (byte) ((intArray[x] >> 24) & 0xff);
                }
                // scanLineSize includes the padding, so each written row has the length the reader
                // expects.
                out.write(scrap, 0, scanLineSize);
            }
        }
        else if (imageType == BufferedImage.TYPE_INT_RGB)
        {
            // draw to scrap from image
            for (int y=h+yOffset-1; y>=yOffset; y--)
            {
                image.getRaster().getDataElements(xOffset, y, w, 1, intArray);
                for (int x=0; x<intArray.length; x++)
                {
                    // RGB rows drop the top byte and store three bytes per pixel.
                    scrap[3*x+0] = (byte) ((intArray[x] >> 0) & 0xff);
                    scrap[3*x+1] = (byte) ((intArray[x] >> 8) & 0xff);
                    scrap[3*x+2] = (byte) ((intArray[x] >> 16) & 0xff);
                }
                out.write(scrap, 0, scanLineSize);
            }
        }
        else throw new TechnicalException("This codec only works with TYPE_INT_ARGB and TYPE_INT_RGB images. (" + imageType + ")");

        Closet.putByteArray(scrap);
        Closet.putIntArray(intArray);
    }
}
