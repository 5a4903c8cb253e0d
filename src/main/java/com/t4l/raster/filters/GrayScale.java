/*
 * Converts each pixel of the image to gray in place from weighted red, green and blue, keeping
 * alpha as it was.
 */
package com.t4l.raster.filters;

import com.t4l.Closet;

import java.awt.image.BufferedImage;
import java.awt.image.WritableRaster;

/**
 * GrayScale Convert color image to gray scale
 */
public class GrayScale extends SourceFilter {
	
	public String getName() {
		return "fxGrayscale";
	}
	
	public void filterSource(BufferedImage bi) {

		int width = bi.getWidth();
		int height = bi.getHeight();

		WritableRaster raster = bi.getRaster();
		int arraySize = width * height;
		int[] savePixels = Closet.getIntArray(arraySize);
		raster.getDataElements(0, 0, width, height, savePixels);

		for (int i = 0; i < savePixels.length; i++) {
			int pixel = savePixels[i];
			int alpha = (pixel >> 24) & 0xff;
			int r = (pixel >> 16) & 0xff;
			int g = (pixel >> 8) & 0xff;
			int b = (pixel >> 0) & 0xff;

			// The weights sum to 1, so gray stays within 0 to 255; pure red 255 gives 76.5,
			// truncated to 76.
			int gray = (int) (0.3 * r + 0.59 * g + 0.11 * b);
			int rgb = (alpha << 24) |  (gray << 16) | (gray << 8) | (gray << 0);
			savePixels[i] = rgb;
		}

		raster.setDataElements(0, 0, bi.getWidth(), bi.getHeight(), savePixels);

		Closet.putIntArray(savePixels);
	}
	
	public Object clone() {
		return new GrayScale();
	}
}
