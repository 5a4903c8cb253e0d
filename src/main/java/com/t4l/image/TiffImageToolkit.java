package com.t4l.image;

import com.t4l.SystemConfiguration;
import com.t4l.debug.Debugger;
import com.t4l.util.Strings;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.Raster;
import java.awt.image.RenderedImage;
import java.awt.image.SampleModel;
import java.awt.image.WritableRaster;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;

import org.apache.batik.ext.awt.image.codec.FileCacheSeekableStream;
import org.apache.batik.ext.awt.image.codec.tiff.TIFFDecodeParam;
import org.apache.batik.ext.awt.image.codec.tiff.TIFFEncodeParam;
import org.apache.batik.ext.awt.image.codec.tiff.TIFFField;
import org.apache.batik.ext.awt.image.codec.tiff.TIFFImageDecoder;
import org.apache.batik.ext.awt.image.codec.tiff.TIFFImageEncoder;

/**
 * TiffImageToolkit reads and writes TIFF images.
 */

public class TiffImageToolkit  extends BasicRasterImageToolkit {
    private static final boolean readingDisabled = (SystemConfiguration.getJavaVersion() < 1.4);
    public static final String[] readable = getReadableTypes();

    private static String[] getReadableTypes() {
        if (readingDisabled) return new String[0];
        else return
                new String[] {  "tiff", "tif" };
    }

    public static final String[] writeable = {"tif"};

    public static String TIFF_WIDTH = "tiff_width";
    public static String TIFF_HEIGHT = "tiff_height";
    public static String TIFF_DIMENSION_UNIT = "tiff dimension units";
    public static String TIFF_RESOLUTION = "tiff_resolution";
    public static String TIFF_RESOLUTION_UNIT = "tiff resolution units";
    public static String TIFF_UNIT_INCHES = "inches";
    public static String TIFF_UNIT_CM = "cm";
    public static String TIFF_PREVIEW = "previewmode";

    public static TiffImageToolkit instance = new TiffImageToolkit();

    @Override
    public Image createImage(InputStream in, String expectedFileType) throws IOException {
        Image img = null;
        FileCacheSeekableStream stream = new FileCacheSeekableStream(in);
        TIFFDecodeParam param = new TIFFDecodeParam();
        TIFFImageDecoder decoder = new TIFFImageDecoder(stream, param);
        RenderedImage rendered = decoder.decodeAsRenderedImage();
        Raster raster = rendered.getData();
	    int w = raster.getWidth();
	    int h = raster.getHeight();
        // Uses the decoder's own color model so the band layout matches the decoded samples.
        ColorModel cm = rendered.getColorModel();
        SampleModel sm = raster.getSampleModel().createCompatibleSampleModel(w, h);
        DataBuffer db = sm.createDataBuffer();
        WritableRaster wr = Raster.createWritableRaster(sm, db, null);
        // Copies the decoded samples into a raster of the same width, height and band layout.
        wr.setDataElements(0,0,raster);
        BufferedImage bimg = new BufferedImage(cm, wr, cm.isAlphaPremultiplied(), null);
        // Redraws the decoded image onto an ARGB image so callers always get TYPE_INT_ARGB whatever
        // the TIFF's own layout was.
        BufferedImage bi = ImageUtilities.checkoutImage(w,h,BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = bi.createGraphics();
        g.drawImage(bimg,0,0,null);
        g.dispose();
        bimg.flush();

        img = bi;
        return img;
    }

    @Override
    public String[] getReadableFileTypes() {
        return readable;
    }

    @Override
    public String[] getWriteableFileTypes() {
        return writeable;
    }

    @Override
    public void writeImage(BufferedImage image, OutputStream out, String type, Map settings) throws IOException {
        //default to default sizing and standard resolution of 72

        float ttwidth = getFloat(settings, "tiff width", -1f);
        float ttheight = getFloat(settings, "tiff height", -1f);
        if (Debugger.isDebugging()) System.out.println("Thinking the stored dims are " + ttwidth + "x" + ttheight);

        float resolution = 72f; //default resolution

        //set defaults for size if the values are unset.
        float printwidth = (float)image.getWidth() / resolution;
        float printheight = (float)image.getHeight() / resolution;

        String dimensionUnit = getString(settings, "tiff dimensions unit", TIFF_UNIT_INCHES);
        String resolutionUnit = getString(settings, "tiff resolution unit", TIFF_UNIT_INCHES);

        // Only positive stored sizes override the pixel-derived defaults, so the -1 fallback keeps
        // the size at pixels / 72.
        if (ttwidth > 0f) {printwidth = ttwidth;}
        if (ttheight > 0f) {printheight = ttheight;}
        // Converts centimetres to inches, so that 10 cm becomes about 3.94 in.
        if (dimensionUnit.equals(TIFF_UNIT_CM)) {
            //if in cm, we're going to make it be in inches
            printwidth *= 0.393700787;
            printheight *= 0.393700787;
        }

        //now for the resolution, first we check for the most important, overriding resolution.
        float tres = getFloat(settings, "tiff resolution", -1f);
        // An explicit resolution replaces the 72 default, but the print size was already derived
        // from 72, so a 720-pixel-wide image with no stored width becomes 10 in × 300 = 3000
        // pixels at 300 dpi.
        if (tres > 0f) {
            resolution = tres;
            if (resolutionUnit.equals(TIFF_UNIT_CM)) {
                // Pixels per centimetre times 2.54 gives pixels per inch here, so 118 per cm
                // becomes about 300.
                resolution *= 2.54f; //convert from centimetres
            }
        }

        if (Debugger.isDebugging()) System.out.println("Thinking the printwidth dims now are " + printwidth + "x" + printheight + " at resolution " + resolution);
        //now we have actual values for both dimensions and resolution and all is good. But we have to translate dimensions into pixels at the already-decided resolution.

        int width = (int) (printwidth*resolution);
        int height = (int) (printheight*resolution);
        // Truncation can give zero for tiny sizes, and a BufferedImage needs at least one pixel on
        // each side.
        if (width <= 0) width = 1;
        if (height <= 0) height = 1;

        if (Debugger.isDebugging()) System.out.println("Thinking the real dims are " + width + "x" + height);

        // Sizes above 6600 pixels on either side are refused before any image buffer is allocated.
        if (width > 6600) throw new IllegalArgumentException(Strings.Get("TiffImageToolkit.WidthError") + width);
        if (height > 6600) throw new IllegalArgumentException(Strings.Get("TiffImageToolkit.HeightError") + height);
        TIFFEncodeParam param = new TIFFEncodeParam();
        param.setCompression(TIFFEncodeParam.COMPRESSION_NONE);
        TIFFField[] extras = new TIFFField[2];

        //the following code sets the resolution using tiff tags.
        extras[0]=new TIFFField(TIFFImageDecoder.TIFF_X_RESOLUTION,
                TIFFField.TIFF_RATIONAL,1,
                new long[][] { {(long)resolution,1},{0,0} });
        extras[1] =new TIFFField(TIFFImageDecoder.TIFF_Y_RESOLUTION,TIFFField.TIFF_RATIONAL,1,new long[][] { {(long)resolution,1},{0,0} });
        param.setExtraFields(extras);

        TIFFImageEncoder encoder = new TIFFImageEncoder(out, param);
        // Scales the source into a 4-byte ABGR image of the computed pixel size, which is the
        // image that gets encoded.
        BufferedImage byteImage = new BufferedImage(width,
                height,
                BufferedImage.TYPE_4BYTE_ABGR);
        Graphics2D g = byteImage.createGraphics();
        g.drawImage(image, 0, 0, width, height, null);
        g.dispose();

        encoder.encode(byteImage);
    }
}
