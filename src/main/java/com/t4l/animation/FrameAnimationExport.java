/*
 * Writes a single BufferedImage to disk as a JPEG or a one-frame GIF, and builds zero-padded
 * numbered names for frame sequences. Each File variant creates the file and opens a stream. JPEG
 * encoding goes through the stream overload, while the GIF path reduces colors and encodes itself.
 */
package com.t4l.animation;

import com.sun.image.codec.jpeg.JPEGCodec;
import com.sun.image.codec.jpeg.JPEGEncodeParam;
import com.sun.image.codec.jpeg.JPEGImageEncoder;
import com.t4l.awt.ColorReducer;
import com.t4l.awt.DiffusionFilter;
import com.t4l.gif.Gif;

import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class FrameAnimationExport {
	
	/**
	 * expands a number to fit %leadingzeros
	 * examples: addDigits ("image", 8, 3) = "image008"
	 * 	addDigits ("image", 18, 3) = "image018"
	 * @param original
	 * @param x the number
	 * @param zeros
	 */
	public static String addDigits(String original, int x, int zeros) {
		// Pads on the left only; a number already wider than zeros is kept whole, so
		// addDigits("f", 1234, 3) gives "f1234".
		String s = Integer.toString(x);
			while (s.length() < zeros) {
				s = "0" + s;
			}
		return original + s;
	}
	/**
	 * exports to jpg
	 * @param bi the image
	 * @param os the destination stream
	 * @param quality the JPEG quality
	 * @throws IOException
	 */
	public static void exportJPG(BufferedImage bi, OutputStream os, float quality) throws IOException {
		// JPEG stores no alpha, so ARGB images are first drawn onto an opaque RGB copy of the same
		// size.
		if (bi.getType()==BufferedImage.TYPE_INT_ARGB) {
			BufferedImage uhoh = new BufferedImage(bi.getWidth(), bi.getHeight(), BufferedImage.TYPE_INT_RGB);
			uhoh.getGraphics().drawImage(bi, 0,0, null);
			bi = uhoh;
		}
		
		// The stream is left open; the caller that supplied it closes it.
		JPEGImageEncoder encoder = JPEGCodec.createJPEGEncoder(os);
		JPEGEncodeParam param = encoder.getDefaultJPEGEncodeParam(bi);
		// Quality is on the codec's 0 to 1 scale; the false argument does not force baseline
		// quantization tables.
		param.setQuality(quality, false);
		encoder.setJPEGEncodeParam(param);	
		encoder.encode(bi);
	}
	public static void exportJPG(BufferedImage bi, File file, float quality) throws Exception {
		file.createNewFile();
		FileOutputStream out = new FileOutputStream(file);
		exportJPG(bi, out, quality);
		out.close();
	}

	public static void exportGIF(BufferedImage bi, File file, boolean applyDiffusion) throws Exception {
		file.createNewFile();
		FileOutputStream out = new FileOutputStream(file);

		
		// GIF palettes hold at most 256 colors, so the reducer first gathers the image's colors
		// and shrinks them to that count.
		ColorReducer cr = new ColorReducer();
		cr.addImage(bi);
		cr.reduceTo(256);
		
		BufferedImage indexedImage = new BufferedImage(
				bi.getWidth(),
				bi.getHeight(),
				BufferedImage.TYPE_BYTE_INDEXED,
				cr.getIndexColorModel(false));

			// The filter maps the source pixels onto the reduced palette, writing into
			// indexedImage; applyDiffusion is passed straight through to it.
			DiffusionFilter filter = new DiffusionFilter(cr.getIndexColorModel(false), 2, applyDiffusion);
			filter.diffuse(bi, indexedImage);

			Gif gifenc = new Gif((IndexColorModel)indexedImage.getColorModel(), -1);

			// Only one frame is added, so the output is a still GIF.
			gifenc.addFrame(indexedImage, true);

			indexedImage.flush();

			gifenc.encode(out);
		out.close();
	}
}
