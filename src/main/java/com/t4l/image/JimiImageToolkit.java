/*
 * Reads BMP, PICT, XPM and XBM images and writes BMP, JPEG and PICT through the Jimi library.
 * Reading picks a Jimi decoder factory by type and builds a blocking JimiReader around the stream.
 * The reader's ImageProducer then becomes an Image through ImageLoader. Writing builds a Jimi
 * writer from an "image/" MIME type and sets JPEG quality from the settings. Jimi failures surface
 * as IOExceptions that carry the JimiException as their cause.
 */
package com.t4l.image;

import com.sun.jimi.core.Jimi;
import com.sun.jimi.core.JimiDecoderFactory;
import com.sun.jimi.core.JimiException;
import com.sun.jimi.core.JimiImageFactory;
import com.sun.jimi.core.JimiReader;
import com.sun.jimi.core.JimiWriter;
import com.sun.jimi.core.MemoryJimiImageFactory;
import com.sun.jimi.core.decoder.bmp.BMPDecoderFactory;
import com.sun.jimi.core.decoder.pict.PICTDecoderFactory;
import com.sun.jimi.core.decoder.xbm.XBMDecoderFactory;
import com.sun.jimi.core.decoder.xpm.XPMDecoderFactory;
import com.sun.jimi.core.options.JPGOptions;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.awt.image.ImageProducer;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;

@Deprecated
public class JimiImageToolkit extends BasicRasterImageToolkit{

    /**
     * Shared instance, so callers need not construct their own.
     */
    public static final JimiImageToolkit instance = new JimiImageToolkit();

    /**
     * The getters return these arrays directly, so every caller shares the same arrays.
     */
    public static final String[] readable = new String[]{"bmp", "pict", "pct", "xpm", "xbm"};
    public static final String[] writeable = new String[]{"bmp", "jpg", "pct"};

    public Image createImage(InputStream in, String expectedFileType) throws IOException{
        // "pct" is treated as "pict", and null defaults to "bmp". Matching is case-sensitive, so
        // "BMP" or an unlisted type ends in UnsupportedOperationException.
        if (expectedFileType != null && expectedFileType.equals("pct")) expectedFileType = "pict";
        if (expectedFileType == null) expectedFileType = "bmp";
        try{
            ImageProducer myProducer;
            // The four branches differ only in the decoder factory handed to MyReader.
            if (expectedFileType.equals("bmp")){
                MemoryJimiImageFactory memoryFactory = new MemoryJimiImageFactory();
                BMPDecoderFactory decoderFactory = new BMPDecoderFactory();
                MyReader reader = new MyReader(memoryFactory, decoderFactory, in);
                reader.setBlocking(true);
                myProducer = reader.getImageProducer();
            }else if (expectedFileType.equals("pict")){
                MemoryJimiImageFactory memoryFactory = new MemoryJimiImageFactory();
                PICTDecoderFactory decoderFactory = new PICTDecoderFactory();
                MyReader reader = new MyReader(memoryFactory, decoderFactory, in);
                reader.setBlocking(true);
                myProducer = reader.getImageProducer();
            }else if (expectedFileType.equals("xpm")){
                MemoryJimiImageFactory memoryFactory = new MemoryJimiImageFactory();
                XPMDecoderFactory decoderFactory = new XPMDecoderFactory();
                MyReader reader = new MyReader(memoryFactory, decoderFactory, in);
                reader.setBlocking(true);
                myProducer = reader.getImageProducer();
            }else if (expectedFileType.equals("xbm")){
                MemoryJimiImageFactory memoryFactory = new MemoryJimiImageFactory();
                XBMDecoderFactory decoderFactory = new XBMDecoderFactory();
                MyReader reader = new MyReader(memoryFactory, decoderFactory, in);
                reader.setBlocking(true);
                myProducer = reader.getImageProducer();
            }else {
                throw new UnsupportedOperationException();
            }
            // The producer from the chosen reader is converted into an Image here.
            ImageLoader loader = new ImageLoader(myProducer, null, null, 1);
            return loader.getImage();
        }catch(JimiException e){
            // The Jimi error is kept as the cause, so callers only have to handle IOException.
            IOException ioe = new IOException();
            ioe.initCause(e);
            throw ioe;
        }
    }

    // Subclass used to construct a JimiReader with a specific decoder factory.
    class MyReader extends JimiReader{
        /**
         * Passes the image factory, decoder factory and stream straight to the JimiReader
         * constructor.
         */
        protected MyReader(JimiImageFactory imageFactory, JimiDecoderFactory decoderFactory, InputStream input) throws JimiException{
            super(imageFactory, decoderFactory, input);
        }
    }

    public String[] getReadableFileTypes() {
        return readable;
    }

    public String[] getWriteableFileTypes() {
        return writeable;
    }
    public void writeImage(BufferedImage image, OutputStream out, String type, Map settings) throws IOException {
        // Suffixes are mapped to Jimi's type names, so "jpg" becomes the MIME type "image/jpeg"
        // and "pct" becomes "image/pict".
        if (type.equals("jpg")) type = "jpeg";
        if (type.equals("pct")) type = "pict";
        try{
            JimiWriter writer = Jimi.createJimiWriter( "image/" + type, out );
            if (type.equalsIgnoreCase("jpeg")){
                JPGOptions options = new JPGOptions();
                // The default 0.8 becomes 80. The int cast truncates, so 0.999 gives 99.
                float quality = getFloat(settings, KEY_JPEG_QUALITY, 0.8f);
                // The setting is a fraction in [0, 1]; Jimi expects a percentage.
                options.setQuality((int)(quality * 100));
                writer.setOptions(options);
            }
            // The source is set before putImage writes the encoded bytes to out.
            writer.setSource( image );
            writer.putImage( out );
        }catch(JimiException e){
            IOException ioe = new IOException();
            ioe.initCause(e);
            throw ioe;
        }
    }
}
