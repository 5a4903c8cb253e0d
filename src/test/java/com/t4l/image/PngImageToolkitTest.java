package com.t4l.image;

import static org.junit.Assert.assertEquals;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import org.junit.Test;

public class PngImageToolkitTest {

	/** The smallest PNG, as a saved project's pictures and previews are written, reads back pixel for pixel. */
	@Test
	public void smallestPngReadsBack() throws Exception {
		BufferedImage bi = new BufferedImage(300, 300, BufferedImage.TYPE_INT_ARGB);
		for (int y = 0; y < 300; y++)
			for (int x = 0; x < 300; x++)
				bi.setRGB(x, y, 0xff000000 | ((x * 7 + y) & 0xff) << 16 | ((x ^ y) & 0xff) << 8 | (x * y) & 0xff);
		File file = File.createTempFile("preview", ".png");
		PngImageToolkit.exportPNG(bi, file);
		BufferedImage read = ImageIO.read(file);
		for (int y = 0; y < 300; y++)
			for (int x = 0; x < 300; x++)
				assertEquals("pixel " + x + "," + y, bi.getRGB(x, y), read.getRGB(x, y));
		file.delete();
	}
}
