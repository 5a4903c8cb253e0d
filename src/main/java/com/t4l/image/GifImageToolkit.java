/*
 * Reads and writes GIF images through the Gif class. createImage decodes a stream and returns its
 * first rendered frame. writeImage takes a color count and a palette type from the settings map,
 * using 256 and the custom palette when they are absent, and passes them to exportGif. exportGif
 * builds an IndexColorModel and encodes a single frame at the image's own size. Exceptions other
 * than IOException from decoding, color reduction or encoding are wrapped in an IOException with
 * the original as its cause.
 */
package com.t4l.image;

import com.t4l.awt.ColorReducer;
import com.t4l.gif.Gif;

import java.awt.Dimension;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.awt.image.IndexColorModel;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;

public class GifImageToolkit extends BasicRasterImageToolkit
{
    public static final GifImageToolkit instance = new GifImageToolkit();

    public Image createImage(InputStream in, String expectedFileType) throws IOException
    {
        try
        {
            Gif gif = new Gif(in);
            return gif.renderFrame(0);
        }
        catch (IOException e)
        {
            // An IOException is rethrown as is, so it is not wrapped again by the generic catch
            // below.
            throw e;
        }
        catch (Exception e)
        {
            IOException e2 = new IOException();
            e2.initCause(e);
            throw e2;
        }
    }

    public String[] getReadableFileTypes()
    {
        return new String[]{"gif"};
    }

    public String[] getWriteableFileTypes()
    {
        return new String[]{"gif"};
    }

    public static void exportGif(BufferedImage bi, OutputStream out, int numColors, int paletteType) throws IOException
    {
        IndexColorModel model;
        if (paletteType == PALETTE_TYPE_GRAYSCALE)
        {
            // The grays are spread evenly from 0 to 255. For example, with numColors 4 the values
            // are 255*i/3, which gives 0, 85, 170 and 255.
            byte[] grayValues = new byte[numColors];
            for (int i = 0; i < grayValues.length; i++)
            {
                grayValues[i] = (byte) (255 * i / (grayValues.length - 1));
            }
            model = new IndexColorModel(8, grayValues.length, grayValues, grayValues, grayValues);
        }
        else if (paletteType == PALETTE_TYPE_BASIC)
        {
            int[] array = new int[256];
            int i;
            // A 6x6x6 color cube with channel steps of 51. For example, index 43 gives red
            // 43/36=1, green (43/6)%6=1 and blue 43%6=1, so each channel is 51. numColors is not
            // used by this branch.
            for (i = 0; i < 6 * 6 * 6; i++)
                array[i] = ((i / 36) * 51 << 16) | (((i / 6) % 6) * 51 << 8) | ((i % 6) * 51);
            // The remaining 40 entries form a gray ramp from 0 up to 249.
            for (i = 6 * 6 * 6; i < 256; i++)
                array[i] = ((i - (6 * 6 * 6)) * 256 / (256 - (6 * 6 * 6))) * 0x010101;
            // The basic model has no alpha (false) and no transparent index (-1).
            model = new IndexColorModel(8, 256, array, 0, false, -1, DataBuffer.TYPE_BYTE);
        }
        else if (paletteType == PALETTE_TYPE_CUSTOM)
        {
            ColorReducer cr = new ColorReducer();
            try
            {
                cr.addImage(bi);
            }
            catch (Exception e)
            {
                IOException e2 = new IOException();
                e2.initCause(e);
                throw e2;
            }
            // When the image has alpha, one fewer color is requested and an alpha-aware model is
            // built; for example, 256 becomes 255.
            if (cr.containsAlphaComponent())
            {
                cr.reduceTo(numColors - 1);
                model = cr.getIndexColorModel(true);
            }
            else
            {
                cr.reduceTo(numColors);
                model = cr.getIndexColorModel(false);
            }
        }
        else
            throw new IllegalArgumentException("The palette type provided should be either " + "TYPE_GRAYSCALE, TYPE_BASIC or TYPE_CUSTOM.");
        try
        {
            Gif gifenc = new Gif(model, 0xffffffff);
            gifenc.addFrame(bi, true);
            gifenc.setLogicalDisplay(new Dimension(bi.getWidth(), bi.getHeight()), 0xffffffff);
            gifenc.encode(out);
        }
        catch (Exception e)
        {
            IOException e2 = new IOException();
            e2.initCause(e);
            throw e2;
        }
    }

    public void writeImage(BufferedImage image, OutputStream out, String type, Map settings) throws IOException
    {
        int numberOfColors = getInteger(settings, KEY_NUMBER_OF_COLORS, 256);
        int paletteType = getInteger(settings, KEY_PALETTE_TYPE, PALETTE_TYPE_CUSTOM);
        exportGif(image, out, numberOfColors, paletteType);
    }
}
