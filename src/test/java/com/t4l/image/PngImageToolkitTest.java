package com.t4l.image;

import static org.junit.Assert.assertEquals;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import org.junit.Test;

public class PngImageToolkitTest {

	/** The smallest PNG, as a saved project's preview is written, reads back with its pixels. */
	@Test
	public void smallestPngReadsBack() throws Exception {
		BufferedImage bi = new BufferedImage(5, 4, BufferedImage.TYPE_INT_ARGB);
		bi.setRGB(3, 2, 0xff336699);
		File file = File.createTempFile("preview", ".png");
		PngImageToolkit.exportPNG(bi, file);
		BufferedImage read = ImageIO.read(file);
		assertEquals(0xff336699, read.getRGB(3, 2));
		file.delete();
	}
}
