/*
 * Abstract base for image toolkits that decode streams into AWT images and encode rendered content
 * into a named file type. The createImage overloads turn byte arrays, file names and files into
 * input streams and pass them, with an expected type, to the abstract stream reader; for files
 * that type is the name's suffix. Writing a Paintable first renders it into a BufferedImage, on
 * white or with its background fills switched off, and then hands that image to the abstract
 * BufferedImage writer. Settings maps hold loosely typed values, which the static helpers read
 * with defaults.
 */
package com.t4l.image;

import com.t4l.awt.BackgroundFillable;
import com.t4l.awt.HasOptionalFill;
import com.t4l.awt.Paintable;
import com.t4l.awt.ScalablePaintable;
import com.t4l.debug.Debugger;
import com.t4l.io.FileManager;
import com.t4l.swing.TaskDescription;
import com.t4l.util.Strings;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;

public abstract class ImageToolkit {

    /**
     * Settings key read as a Number; the JPEG writers in this package default it to 0.8.
     */
    public static final String KEY_JPEG_QUALITY = "JPEG Quality";
    /**
     * Boolean settings key, consulted only for gif and png output, where it defaults to true.
     */
    public static final String KEY_TRANSPARENT_BACKGROUND = "Transparent Background";

    /**
     * Values for the integer stored under KEY_PALETTE_TYPE.
     */
    public static final int PALETTE_TYPE_GRAYSCALE = 0;
    public static final int PALETTE_TYPE_BASIC = 1;
    public static final int PALETTE_TYPE_CUSTOM = 2;

    public static String KEY_NUMBER_OF_COLORS = "number of colors";
    public static String KEY_PALETTE_TYPE = "palette type"; // note, it is an integer

    public static final String KEY_TIFF_WIDTH = "tiff width";
    public static final String KEY_TIFF_HEIGHT = "tiff height";
    public static final String KEY_TIFF_DIMENSION_UNITS = "tiff dimensions unit";
    public static final String KEY_TIFF_RESOLUTION_UNITS = "tiff resolution unit";
    public static final String KEY_TIFF_RESOLUTION = "tiff resolution";

    /**
     * Decodes only the slice from offset to offset + length, and closes the wrapping stream
     * whether decoding returns or throws.
     */
    public Image createImage(byte[] array, int offset, int length, String expectedFileType, TaskDescription taskDescription) throws IOException{
        InputStream in = null;
        try{
            in = new ByteArrayInputStream(array, offset, length);
            return createImage(in, expectedFileType, taskDescription);
        }
        finally{
            in.close();
        }
    }

    public Image createImage(byte[] array, String expectedFileType, TaskDescription taskDescription) throws IOException{
        // Decodes the whole array, from index 0 to array.length.
        return createImage(array, 0, array.length, expectedFileType,taskDescription);
    }

    /**
     * The expected type is the file name's suffix with its case kept, so "photo.JPG" passes "JPG"
     * and a name without a dot passes null.
     */
    public Image createImage(File f, TaskDescription taskDescription) throws IOException{
        FileInputStream in = null;
        try{
            in = new FileInputStream(f);
            String suffix = getSuffix(f.getName());
            return createImage(in, suffix, taskDescription);
        }
        finally{
            if (in != null) in.close();
        }
    }

    /**
     * Returns the suffix (ie extension) from a filename
     * Returns null if no suffix is found.
     */
    public String getSuffix(String name){
        String suffix = null;
        // Only the text after the last dot counts, so "a.tar.gz" gives "gz", and a name ending in
        // a dot gives an empty suffix rather than null.
        if (name.indexOf('.') != -1){
            int i = name.lastIndexOf('.');
            suffix = name.substring(i + 1);
        }
        return suffix;
    }


    public Image createImage(String filename, TaskDescription taskDescription) throws IOException{
        // A relative name resolves against the working directory through File.
        return createImage(new File(filename), taskDescription);
    }

    public void writeImage(Paintable paintable, File file,
                    String type, Map<String, Object> settings,
					TaskDescription taskDescription) throws IOException{
        FileOutputStream out = null;
        try{
            // Opening the stream creates or truncates the file; the finally block closes it even
            // if rendering or encoding throws.
            out = new FileOutputStream(file);
            writeImage(paintable, out, type, settings, taskDescription);
        }finally{
            if (out != null) out.close();
        }
    }

    /**
     * Checks to see if the image writing can safely assume that the background can be assumed to be a white background.
     */
    protected boolean isUsingWhiteBackgroundForPaintables(String type, Map<String, Object> settings){
        // The type is matched ignoring case. For gif and png, transparency defaults to true, so
        // those formats get a transparent background unless the setting is explicitly false; every
        // other type, such as "jpg", always gets white.
        if (type.equalsIgnoreCase("gif") ||
                type.equalsIgnoreCase("png"))
        {
            boolean useTransparency = getBoolean(settings, KEY_TRANSPARENT_BACKGROUND, true);
            return !useTransparency;
        }
        return true;
    }

    /**
	 * A helper method to get an integer from a settings map
	 */
    protected static int getInteger(Map<String, Object> map, String key, int defaultValue){
		// A null map or a missing key gives the default. Any Number is accepted and truncated by
		// intValue, so 2.9 gives 2; a value of another type fails the cast with
		// ClassCastException.
		if (map == null) return defaultValue;
		Number number = (Number)map.get(key); 
		if (number == null) return defaultValue;
		return number.intValue();

	}

    /**
     * A helper method to get a boolean from a settings map
     */
	protected static boolean getBoolean(Map<String, Object> map, String key, boolean defaultValue){
		if (map == null) return defaultValue;
		// A value that is not a Boolean, such as the string "true", fails the cast with
		// ClassCastException.
		Boolean value = (Boolean)map.get(key); 
		if (value == null) return defaultValue;
		return value;
	}

	protected static float getFloat(Map<String, Object> map, String key, float defaultValue){
		// Accepts any Number the same way as getInteger, so an Integer 1 becomes 1.0f.
		if (map == null) return defaultValue;
		Number number = (Number)map.get(key); 
		if (number == null) return defaultValue;
		return number.floatValue();
	}

	protected static String getString(Map<String, Object> map, String key, String defaultValue){
		if (map == null) return defaultValue;
		// A non-String value fails the cast instead of falling back to the default.
		String value = (String)map.get(key); 
		if (value == null) return defaultValue;
		return value;		
	}

    public void writeImage(Paintable paintable, OutputStream out,
                    String type, Map<String, Object> settings,
					TaskDescription taskDescription) throws IOException
    {

        // The task description is optional. When present, cancellation is checked once before
        // rendering and again before encoding.
        if (taskDescription != null){
            taskDescription.setNote(Strings.Get("RenderingImage"));
            taskDescription.setIndeterminate(true);
            taskDescription.checkCancellation();
        }

        boolean useWhiteBackground = isUsingWhiteBackgroundForPaintables(type, settings);
        BufferedImage tempImage = null;

        // Create the Image
        BufferedImage image = null;
        // White path: the checked-out ARGB buffer is filled with white before painting, so
        // anything the paintable leaves uncovered comes out white.
        if (useWhiteBackground) {
            // The image will have a white background.
            tempImage = ImageUtilities.checkoutImage(
                    paintable.getWidth(),
                    paintable.getHeight(),
                    BufferedImage.TYPE_INT_ARGB,
                    false);

            image = tempImage;
            Graphics2D g = image.createGraphics();
            g.setColor(Color.white);
            g.fillRect(0, 0, image.getWidth(), image.getHeight());
            paintable.paint(g, true);
            g.dispose();
        } else if (paintable instanceof BufferedImagePaintable){
        	// The paintable's own image is encoded as is, without repainting; tempImage stays
        	// null, so nothing of this method's is checked in for it.
        	image = ((BufferedImagePaintable)paintable).image;
        } else {

            // The background of the image will be filled in as specified by the 
            // paintable object.  If the paintable specifies that the background
            // should not be filled (if it sets a background color that has 0 alpha)
            // then a 0 alpha value pixel will be used by the image.

            tempImage = ImageUtilities.checkoutImage(
                    paintable.getWidth(),
                    paintable.getHeight(),
                    BufferedImage.TYPE_INT_ARGB,
                    true);

            // Attempt to turn off the background paint in
            // order to get a transparent image background.
            Paintable target = paintable;
            // The unwrapping follows nested ScalablePaintable wrappers to the innermost paintable,
            // whose fill flags are toggled. Painting still goes through the outer paintable, so
            // its scaling still applies.
            while (target instanceof ScalablePaintable){
                target = ((ScalablePaintable)target).getPaintable();
            }
            BackgroundFillable bkgnd = null;
            if (target instanceof BackgroundFillable){
                bkgnd = (BackgroundFillable)target;
            }
            // The prior flag states are remembered so that only fills that were active get
            // switched back on.
            boolean wasBackgroundActive = false;
            if (bkgnd != null){
                wasBackgroundActive = bkgnd.isBackgroundFillActive();
                bkgnd.setBackgroundFillActive(false);
            }
            HasOptionalFill fillable = null;
            if (target instanceof HasOptionalFill){
                fillable = (HasOptionalFill)target;
            }
            boolean wasFillActive = false;
            if (fillable != null){
                wasFillActive = fillable.isFillActive();
                fillable.setFillActive(false);
            }

            // Painting happens while both optional fills are off, which is how a transparent
            // background is obtained.
            Graphics2D g = tempImage.createGraphics();
            paintable.paint(g, true);
            g.dispose();

            image = tempImage;

            // Each fill is restored only if it was on before, so the paintable ends in the state
            // it started in.
            if (wasBackgroundActive) {
                bkgnd.setBackgroundFillActive(true);
            }

            if (wasFillActive){
                fillable.setFillActive(true);
            }
        }


        if (taskDescription != null){
            taskDescription.checkCancellation();
        }


        // The finally block returns the checked-out buffer after encoding, including when the
        // encoder throws.
        try{
            writeImage(image, out, type, settings, taskDescription);
        }finally{
            ImageUtilities.checkinImage(tempImage);
        }
    }

    public abstract void writeImage(BufferedImage image, OutputStream out,
                    String type, Map<String, Object> settings,
                    TaskDescription taskDescription) throws IOException;
    
    public abstract Image createImage(InputStream in, String expectedFileType, TaskDescription taskDescription) throws IOException;

    /**
     * Suffixes this toolkit accepts, as passed to the expected-type argument.
     */
    public abstract String[] getReadableFileTypes();

    public abstract String[] getWriteableFileTypes();

    /**
     * Copies the stream into a temporary file and then reads the image from that file.
     */
    protected Image createImageUsingFile(InputStream in, String expectedFileType, TaskDescription taskDescription) throws IOException{
        // Printed only while debugging is on, to flag use of the temp-file route.
        if (Debugger.isDebugging()){
            System.err.println("ImageToolkit.createImageUsingFile() is being used.  This is not recommended.");
        }
        // A null type becomes the suffix "img", which createImage(File) later reads back as the
        // expected type.
        String suffix = expectedFileType;
        if (suffix == null) suffix = "img";
        // Going to check out a temporary file
        File f = FileManager.createTempFile(-1, null, "image", suffix, true);
        f.createNewFile();
        FileOutputStream out = null;
        try{
            if (taskDescription != null) {
                taskDescription.setIndeterminate(true);
                taskDescription.setNote(Strings.Get("ReadingData"));
            }
            out = new FileOutputStream(f);
            // Copies in 2048-byte chunks until read returns -1. The caller's input stream is left
            // open.
            byte[] b = new byte[2048];
            int count = in.read(b);
            while(count != -1){
                out.write(b, 0, count);
                count = in.read(b);
            }
            // The output is closed and nulled before the file is read back, so all bytes are on
            // disk and the finally block does not close it twice.
            out.close();
            out = null;
            return createImage(f, taskDescription);
        }finally{
            if (out != null) out.close();
        }
    }

}
