package com.t4l.awt;

import static org.junit.Assert.assertEquals;

import java.awt.geom.GeneralPath;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;

import org.junit.Test;

public class ShrinkingLassoTest {
	/** A lone dot away from the left edge is outlined by its own square. */
	@Test
	public void aLoneDotIsOutlinedByItsSquare() throws Exception {
		BufferedImage bi = new BufferedImage(5, 5, BufferedImage.TYPE_INT_ARGB);
		// One opaque black pixel; the rest stay fully transparent.
		bi.setRGB(2, 2, 0xFF000000);
		GeneralPath outline = new GeneralPath();
		ShrinkingLasso.tracePixels(outline, bi, null, 0, 0);
		// The outline runs along pixel edges, so the dot at (2, 2) gives the unit square from (2,
		// 2) to (3, 3).
		assertEquals(new Rectangle2D.Double(2, 2, 1, 1), outline.getBounds2D());
	}
}
