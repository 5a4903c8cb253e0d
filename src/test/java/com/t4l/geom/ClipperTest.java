/*
 * Tests the clipping helpers. Clipper.clipToRect cuts a shape, optionally transformed, to the
 * shared 100 by 100 CLIP and returns null when nothing is left. RectangleReader.convert returns a
 * Rectangle2D only while the shape stays an axis-aligned rectangle.
 */
package com.t4l.geom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.awt.geom.AffineTransform;
import java.awt.geom.Ellipse2D;
import java.awt.geom.GeneralPath;
import java.awt.geom.Line2D;
import java.awt.geom.Rectangle2D;

import org.junit.Test;

public class ClipperTest {
	private static final Rectangle2D CLIP = new Rectangle2D.Double(0, 0, 100, 100);

	@Test
	public void closedShapeIsCutAtTheRectangle() {
		// The rectangle spans x 50 to 150 and y -20 to 40, so only x 50 to 100 and y 0 to 40 stay
		// inside CLIP.
		GeneralPath p = Clipper.clipToRect(new Rectangle2D.Double(50, -20, 100, 60), CLIP);
		Rectangle2D b = p.getBounds2D();
		assertEquals(new Rectangle2D.Double(50, 0, 50, 40), b);
	}

	/** A stroked line keeps only the part inside; it must not be closed into a sliver. */
	@Test
	public void openLineIsCutNotClosed() {
		// The line runs x -50 to 150 at y 50; its kept part, x 0 to 100, has zero-height bounds.
		GeneralPath p = Clipper.clipToRect(new Line2D.Double(-50, 50, 150, 50), CLIP);
		assertEquals(new Rectangle2D.Double(0, 50, 100, 0), p.getBounds2D());
	}

	@Test
	public void nothingInsideGivesNullWithTransform() {
		// Moved by 500, the ellipse covers 500 to 510, wholly outside CLIP; with a null transform
		// it stays inside at 0 to 10.
		assertNull(Clipper.clipToRect(new Ellipse2D.Double(0, 0, 10, 10),
				AffineTransform.getTranslateInstance(500, 500), CLIP));
		assertNotNull(Clipper.clipToRect(new Ellipse2D.Double(0, 0, 10, 10), null, CLIP));
	}

	/** The renderers use the cheap rectangle clip only when the clipping really is a rectangle. */
	@Test
	public void rectangleReaderTellsRectanglesApart() {
		GeneralPath square = new GeneralPath(new Rectangle2D.Double(1, 2, 3, 4));
		assertEquals(new Rectangle2D.Double(1, 2, 3, 4), RectangleReader.convert(square));
		assertEquals(new Rectangle2D.Double(2, 4, 6, 8),
				RectangleReader.convert(square, AffineTransform.getScaleInstance(2, 2)));
		// A 0.3 radian turn takes the square's edges off the axes, so no rectangle is returned.
		assertNull(RectangleReader.convert(square, AffineTransform.getRotateInstance(0.3)));
		assertNull(RectangleReader.convert(new Ellipse2D.Double(0, 0, 5, 5)));
	}
}
