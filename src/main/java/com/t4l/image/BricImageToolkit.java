/*
 * Reads JPEG, PNG and BMP images, decoding BMP itself and other types through the AWT Toolkit, and
 * writes none. Every path builds a PixelIterator, BmpDecoderIterator for BMP or
 * GenericImageSinglePassIterator over a Toolkit image otherwise, and passes it to read. read
 * scales the iterator down when it exceeds ImageUtilities.maximumSize, converts it to
 * TYPE_INT_ARGB if needed, and fills an image checked out from ImageUtilities. Only
 * checkCancellation is ever called on the task description.
 */
package com.t4l.image;

import com.t4l.image.bmp.BmpDecoderIterator;
import com.t4l.image.pixel.BufferedImageIterator;
import com.t4l.image.pixel.GenericImageSinglePassIterator;
import com.t4l.image.pixel.IntARGBConverter;
import com.t4l.image.pixel.PixelIterator;
import com.t4l.image.pixel.Scaling;
import com.t4l.image.pixel.ScalingIterator;
import com.t4l.io.MiscIO;
import com.t4l.swing.TaskDescription;

import java.awt.Dimension;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;

/**
 * An image toolkit that decodes BMP files itself and other types through the AWT toolkit,
 * reading them via pixel iterators.
 * 
 */
public class BricImageToolkit extends ImageToolkit {

    
    public BricImageToolkit() {
    }

    
    @Override
    public Image createImage(byte[] array, int offset, int length, String expectedFileType, TaskDescription taskDescription) throws IOException {
       
        if (!ImageUtilities.supportsReadingFileType(this, expectedFileType)) {
            return null;
        }

        if (taskDescription != null) {
            taskDescription.checkCancellation();
        }

        // BMP is matched without regard to case, so "BMP" also takes the built-in decoder.
        if ("bmp".equalsIgnoreCase(expectedFileType)) {
            ByteArrayInputStream in = new ByteArrayInputStream(array, offset, length);
            PixelIterator iter = BmpDecoderIterator.get(in);
            return read(iter, taskDescription);
        }

        // Non-BMP bytes are decoded by the AWT Toolkit and then read as ARGB pixels through a
        // single-pass iterator.
        Image img = Toolkit.getDefaultToolkit().createImage(array, offset, length);

        PixelIterator iter = GenericImageSinglePassIterator.get(img, BufferedImage.TYPE_INT_ARGB);


        return read(iter, taskDescription);
         
    }

    
    /**
     * Converts any pixel iterator into a BufferedImage, checking cancellation before scaling and
     * again after the pixels are copied.
     */
    protected BufferedImage read(PixelIterator iter, TaskDescription taskDescription) {
               
        if (taskDescription != null) {
            taskDescription.checkCancellation();
        }

        Dimension maxSize = ImageUtilities.maximumSize;
        Dimension scaledSize = Scaling.scaleDimensionsProportionally(new Dimension(iter.getWidth(), iter.getHeight()), maxSize);
        // Wraps the iterator for scaling only when the fitted size is smaller in both width and
        // height. If either dimension comes back unchanged, the image is read at full size.
        if ((scaledSize.width < iter.getWidth()) && (scaledSize.height < iter.getHeight())) {
            iter = ScalingIterator.get(iter, scaledSize.width, scaledSize.height);
        }

        // Non-ARGB iterators are wrapped in a converter; the destination then takes whatever type
        // the iterator reports.
        if (iter.getType() != BufferedImage.TYPE_INT_ARGB) {
            iter = new IntARGBConverter(iter);
        }


        // Checked out with clear set to false, so the copy below must write every pixel.
        BufferedImage dest = ImageUtilities.checkoutImage(iter.getWidth(), iter.getHeight(), iter.getType(), false);

        BufferedImageIterator.create(iter, dest);

        if (taskDescription != null) {
            taskDescription.checkCancellation();
        }

        return dest;
        
    }
    
    @Override
    public Image createImage(byte[] array, String expectedFileType, TaskDescription taskDescription) throws IOException {
        
        // Reads the whole array, from offset 0 through its full length.
        return createImage(array, 0, array.length, expectedFileType, taskDescription);
        
    }

    @Override
    public Image createImage(File f, TaskDescription taskDescription) throws IOException {
        // The file's suffix is used as its type; the contents are not examined before this check.
        String type = MiscIO.getSuffix(f);
        if (!ImageUtilities.supportsReadingFileType(this, type)) {
            return null;
        }

        if (taskDescription != null) {
            taskDescription.checkCancellation();
        }

        if ("bmp".equalsIgnoreCase(type)) {
            // Starts as null so the finally block closes the stream only if it was opened. Close
            // failures are swallowed so they cannot replace the result or the decoding exception.
            FileInputStream in = null;

            try {

                in = new FileInputStream(f);


                PixelIterator iter = BmpDecoderIterator.get(in);

                return read(iter, taskDescription);

            } 
            finally {
                if (in != null) {
                    try {
                        in.close();
                    } catch (Exception e2) {
                    }
                }
            }
        }

        
        // Non-BMP files go through the Toolkit by absolute path, as with byte input.
        Image img = Toolkit.getDefaultToolkit().createImage(f.getAbsolutePath());

        PixelIterator iter = GenericImageSinglePassIterator.get(img, BufferedImage.TYPE_INT_ARGB);

        return read(iter, taskDescription);
        
    }

    @Override
    public Image createImage(String filename, TaskDescription taskDescription) throws IOException {        
        // Wraps the name in a File, so the suffix check and decoding are shared with the File
        // overload.
        return createImage(new File(filename), taskDescription);        
    }
    
    @Override
    public Image createImage(InputStream in, String expectedFileType, TaskDescription taskDescription) throws IOException {
        
        // Unlike the other readers, there is no supported-type check or cancellation check before
        // decoding; read still checks cancellation afterwards.
        if ("bmp".equalsIgnoreCase(expectedFileType)) {
            
            PixelIterator iter = BmpDecoderIterator.get(in);
            
            return read(iter, taskDescription);
            
        }
        
        // Streams of any type other than BMP give null.
        return null;
        
    }

    @Override
    public String[] getReadableFileTypes() {
        // GIF is not listed, so GIF input is rejected with null by the type checks.
        return new String[] {"jpg", "jpeg", "png", "bmp"};
    }
    
    @Override
    public String[] getWriteableFileTypes() {
       return new String[0];
    }

    @Override
    public void writeImage(BufferedImage image, OutputStream out, String type, Map<String, Object> settings, TaskDescription taskDescription) throws IOException {
        // Writing is unsupported, consistent with the empty writeable-types list.
        throw new UnsupportedOperationException();
    }
       
   
}
