/*
 * Paints the same AngularGradientPaint into a left 32x32 square, then a right one, then the left
 * again, each on a fresh 64x32 image. The two left results must match pixel for pixel.
 */
package com.t4l.awt;

import static org.junit.Assert.assertArrayEquals;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;

import org.junit.Test;

public class AngularGradientPaintContextTest {
	/** A region painted again after another region was painted shows its own colors, not the other region's. */
	@Test
	public void repaintedRegionKeepsItsOwnPixels() {
		AngularGradientPaint paint = new AngularGradientPaint(new Point2D.Float(32, 16), new Point2D.Float(64, 16),
				new Color[] { Color.red, Color.green, Color.blue }, new float[] { 0.5f, 0.5f });
		int[] first = fill(paint, 0);
		fill(paint, 32);
		assertArrayEquals(first, fill(paint, 0));
	}

	private static int[] fill(AngularGradientPaint paint, int x) {
		BufferedImage image = new BufferedImage(64, 32, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setPaint(paint);
		g.fillRect(x, 0, 32, 32);
		g.dispose();
		// Reads the painted 32x32 square back row by row, with a scan width of 32.
		return image.getRGB(x, 0, 32, 32, null, 0, 32);
	}
}
