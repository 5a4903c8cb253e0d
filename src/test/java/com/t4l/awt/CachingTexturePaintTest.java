/*
 * Checks that two CachingTexturePaint objects made from one 2x1 black-and-white picture, but
 * anchored one pixel apart, still paint their own patterns after Java serialization. The helper
 * fill paints each pattern and samples one pixel, so an anchor lost when the object is read back
 * shows up as a different color.
 */
package com.t4l.awt;

import static org.junit.Assert.assertEquals;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import org.junit.Test;

public class CachingTexturePaintTest {
	/** Two patterns from one picture, anchored apart, keep their own anchors when read back from a saved file. */
	@Test
	public void patternsReadBackKeepTheirOwnAnchors() throws Exception {
		BufferedImage texture = new BufferedImage(2, 1, BufferedImage.TYPE_INT_ARGB);
		texture.setRGB(0, 0, Color.black.getRGB());
		texture.setRGB(1, 0, Color.white.getRGB());
		CachingTexturePaint left = new CachingTexturePaint(texture, new Rectangle2D.Double(0, 0, 2, 1));
		// This one is built from the first paint, with its anchor moved one pixel right, so its
		// columns fall one pixel later than the first paint's.
		CachingTexturePaint right = new CachingTexturePaint(left, new Rectangle2D.Double(1, 0, 2, 1));
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ObjectOutputStream out = new ObjectOutputStream(bytes);
		// Both go into one stream, as several patterns sit in one saved file, and they are read
		// back in the same order.
		out.writeObject(left);
		out.writeObject(right);
		out.close();
		ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()));
		CachingTexturePaint leftRead = (CachingTexturePaint) in.readObject();
		CachingTexturePaint rightRead = (CachingTexturePaint) in.readObject();
		assertEquals(fill(right), fill(rightRead));
		assertEquals(fill(left), fill(leftRead));
	}

	private static int fill(CachingTexturePaint paint) {
		// A 2x1 target matches the texture, so each of its pixels lands on one texture column.
		BufferedImage image = new BufferedImage(2, 1, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = image.createGraphics();
		g.setPaint(paint);
		g.fillRect(0, 0, 2, 1);
		g.dispose();
		return image.getRGB(1, 0);
	}
}
