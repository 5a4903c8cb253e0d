/*
 * Checks that ColorReducer notices alpha and cuts the colors to a limit, and that its index model
 * adds one slot, after the colors, for transparency.
 */
package com.t4l.awt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;

import org.junit.Test;

public class ColorReducerTest {
	/** A GIF palette: an image's colors reduced to fit, with one slot kept for transparency. */
	@Test
	public void reducesImageColorsToPalette() throws Exception {
		BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_ARGB);
		for (int y = 0; y < 64; y++) {
			for (int x = 0; x < 64; x++) {
				// The left half is opaque and the right half has alpha 0x80. Red is x*4 and green
				// is y*4, so each of the 4096 pixels has its own color.
				image.setRGB(x, y, (x < 32 ? 0xff000000 : 0x80000000) | (x * 4) << 16 | (y * 4) << 8);
			}
		}
		ColorReducer reducer = new ColorReducer();
		reducer.addImage(image);
		assertTrue(reducer.containsAlphaComponent());
		reducer.reduceTo(15);
		assertTrue(reducer.getColorCount() <= 15);
		IndexColorModel model = reducer.getIndexColorModel(true);
		// With true, the model has one entry beyond the reduced colors, and that last slot is the
		// transparent one.
		assertEquals(reducer.getColorCount() + 1, model.getMapSize());
		assertEquals(reducer.getColorCount(), model.getTransparentPixel());
	}
}
