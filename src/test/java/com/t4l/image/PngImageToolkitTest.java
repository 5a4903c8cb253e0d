package com.t4l.image;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import org.junit.Test;

public class PngImageToolkitTest {

	/** The smallest PNG, as a saved project's pictures and previews are written, reads back pixel for pixel. */
	@Test
	public void smallestPngReadsBack() throws Exception {
		// The pattern sets alpha to 0xff, so every pixel is opaque and can compare equal after the
		// read.
		BufferedImage bi = new BufferedImage(300, 300, BufferedImage.TYPE_INT_ARGB);
		// Each channel gets its own pattern, so a swapped, dropped or shifted channel shows as a
		// mismatch. The & 0xff keeps each value in 0..255.
		for (int y = 0; y < 300; y++)
			for (int x = 0; x < 300; x++)
				bi.setRGB(x, y, 0xff000000 | ((x * 7 + y) & 0xff) << 16 | ((x ^ y) & 0xff) << 8 | (x * y) & 0xff);
		File file = File.createTempFile("preview", ".png");
		PngImageToolkit.exportPNG(bi, file);
		BufferedImage read = ImageIO.read(file);
		// The check needs exact equality on all 90000 pixels, so any loss in writing fails it.
		for (int y = 0; y < 300; y++)
			for (int x = 0; x < 300; x++)
				assertEquals("pixel " + x + "," + y, bi.getRGB(x, y), read.getRGB(x, y));
		file.delete();
	}

	/** A grayscale TIFF, as a scanner saves one, opens as a picture with its black and white kept. */
	@Test
	public void grayTiffOpens() throws Exception {
		// A new gray image is all 0 (black). The loop sets the right half, x 10..19, to 255
		// (white).
		BufferedImage gray = new BufferedImage(20, 10, BufferedImage.TYPE_BYTE_GRAY);
		for (int y = 0; y < 10; y++)
			for (int x = 10; x < 20; x++)
				gray.getRaster().setSample(x, y, 0, 255);
		File file = File.createTempFile("scan", ".tif");
		ImageIO.write(gray, "tiff", file);
		Image read = ImageUtilities.createImage(file);
		assertNotNull(read);
		// (2,5) lies in the black left half and (17,5) in the white right half.
		assertEquals(0xff000000, ((BufferedImage) read).getRGB(2, 5));
		assertEquals(0xffffffff, ((BufferedImage) read).getRGB(17, 5));
		file.delete();
	}
}
