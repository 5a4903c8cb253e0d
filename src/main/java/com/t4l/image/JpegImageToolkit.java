/*
 * Reads and writes JPEG images with the com.sun.image.codec.jpeg codec and offers static export
 * helpers. Images of type TYPE_INT_ARGB are first drawn into a checked-out TYPE_INT_RGB buffer,
 * because JPEG stores no alpha, and the buffer is checked in once encoding ends. The static export
 * picks ImageIO when the reported Java version exceeds 1.69 and the older codec otherwise.
 * Decoding ignores the expected type and always treats the input as JPEG.
 */
package com.t4l.image;

import com.sun.image.codec.jpeg.JPEGCodec;
import com.sun.image.codec.jpeg.JPEGEncodeParam;
import com.sun.image.codec.jpeg.JPEGImageDecoder;
import com.sun.image.codec.jpeg.JPEGImageEncoder;
import com.t4l.SystemConfiguration;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;

import javax.imageio.ImageIO;

public class JpegImageToolkit extends BasicRasterImageToolkit{
	
	/**
	 * Numbers the export files "Image 0.jpg", "Image 1.jpg" and so on in the working directory. It
	 * advances on each call, even when writing fails.
	 */
	private static int ctr = 0;
	public static File exportJPEG(BufferedImage bi){
		try {
			File file = new File("Image " + (ctr++) + ".jpg");
			JpegImageToolkit.exportJPEG(bi, file, false);
			return file;
		} catch( IOException e ) {
			// An IOException is swallowed here, so a null return is the only sign of failure.
			return null;
		}
	}
	
	public static File exportJPEG(Image i){
		BufferedImage bi = ImageUtilities.createBufferedImage(i);
		return exportJPEG( bi );
	}
	
	public static void exportJPEG(BufferedImage bi, File file, boolean smallest) throws IOException
	{
		// With smallest set, the encoding quality drops from 0.8 to 0.2.
		FileOutputStream out = new FileOutputStream( file );
		JpegImageToolkit.exportJPEG(bi, out, smallest);
		out.close();
	}
	
	public static void exportJPEG(BufferedImage image, OutputStream out, boolean smallest) throws IOException{
		float quality = 0.8f;
		// The quality is applied only in the older-codec branch; the ImageIO branch uses that
		// library's default.
		if (smallest) quality = 0.2f;
		
		BufferedImage uhoh = null;
		// Only TYPE_INT_ARGB is converted; other image types are encoded as they are.
		if (image.getType() == BufferedImage.TYPE_INT_ARGB) {
			uhoh = ImageUtilities.checkoutImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_RGB);
			Graphics2D g2 = uhoh.createGraphics();
			g2.drawImage(image, 0,0,null);
			g2.dispose();
			image = uhoh;
		}
		
		// A reported version of 1.7 takes ImageIO, while 1.6 uses the older codec.
		if ( SystemConfiguration.getJavaVersion() > 1.69 ) {
			ImageIO.write( image, "jpeg", out );
		} else {
			JPEGImageEncoder encoder = JPEGCodec.createJPEGEncoder(out);
			JPEGEncodeParam param = encoder.getDefaultJPEGEncodeParam(image);
			param.setQuality(quality,false);
			encoder.setJPEGEncodeParam(param);
			encoder.encode(image);
		}

		// The converted buffer is checked in and flushed only when a conversion happened.
		if(uhoh != null){
			ImageUtilities.checkinImage( uhoh );
			uhoh.flush();
		}
	}

	public Image createImage(InputStream in, String expectedFileType) throws IOException{
		// The expected type is ignored, and the stream is always decoded as JPEG.
		return createBufferedImage(in);
	}
	
    @Deprecated
	public void writeImage(BufferedImage image, OutputStream out, String type, Map settings) throws IOException{
		// The setting is passed to the codec as a fraction in [0, 1], not as a percentage as in
		// the Jimi writer.
		float quality = getFloat(settings, KEY_JPEG_QUALITY, 0.8f);

		BufferedImage uhoh = null;
		if(image.getType() == BufferedImage.TYPE_INT_ARGB){
			uhoh = ImageUtilities.checkoutImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_RGB);
			Graphics2D g2 = uhoh.createGraphics();
			g2.drawImage(image, 0,0,null);
			g2.dispose();
			image = uhoh;
		}
		JPEGImageEncoder encoder = JPEGCodec.createJPEGEncoder(out);
		JPEGEncodeParam param = encoder.getDefaultJPEGEncodeParam(image);
		param.setQuality(quality,false);
		encoder.setJPEGEncodeParam(param);
		encoder.encode(image);
		if(uhoh != null){
			ImageUtilities.checkinImage(uhoh);
			uhoh.flush();
		}
	}
	
	public static BufferedImage createBufferedImage(InputStream in) throws IOException{
		JPEGImageDecoder decoder = JPEGCodec.createJPEGDecoder(in);
		return decoder.decodeAsBufferedImage();
	}

	/**
	 * Instance fields returned directly by the getters below, so callers share these arrays.
	 */
	String[] readableTypes = new String[]{"jpg", "jpeg", "jpe"};
	String[] writeableTypes = new String[]{"jpg"};

	public String[] getWriteableFileTypes(){return writeableTypes;}
	public String[] getReadableFileTypes(){ return readableTypes;}

}
