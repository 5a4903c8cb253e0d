package com.t4l.awt;

import static org.junit.Assert.assertEquals;

import com.t4l.geom.RectangularTransform;

import java.awt.geom.GeneralPath;
import java.awt.geom.PathIterator;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

import org.junit.Test;

public class TransformTest {
	/** A resize maps the old bounds onto the new ones, and its inverse maps them back. */
	@Test
	public void rectangularTransformMapsBoundsAndInverts() throws Exception {
		Transform t = new Transform(new RectangularTransform(new Rectangle2D.Double(10, 10, 100, 50),
				new Rectangle2D.Double(0, 0, 200, 200)));
		// (110, 60) is the old bottom-right corner. x scales by 200 / 100 and y by 200 / 50, both
		// landing on 200.
		Point2D p = t.transform(new Point2D.Double(110, 60), null);
		assertEquals(200, p.getX(), 1e-9);
		assertEquals(200, p.getY(), 1e-9);
		Point2D back = t.createInverse().transform(p, null);
		assertEquals(110, back.getX(), 1e-9);
		assertEquals(60, back.getY(), 1e-9);
	}

	/** A resized even-odd shape keeps its rule, so its holes stay empty. */
	@Test
	public void resizeKeepsTheEvenOddRule() throws Exception {
		Transform t = new Transform(new RectangularTransform(new Rectangle2D.Double(0, 0, 10, 10),
				new Rectangle2D.Double(0, 0, 20, 20)));
		GeneralPath ring = new GeneralPath(GeneralPath.WIND_EVEN_ODD);
		ring.append(new Rectangle2D.Double(0, 0, 10, 10), false);
		// The inner square runs the same way as the outer one, so only the even-odd rule leaves it
		// as a hole.
		ring.append(new Rectangle2D.Double(2, 2, 6, 6), false);
		assertEquals(PathIterator.WIND_EVEN_ODD, t.transform(ring).getPathIterator(null).getWindingRule());
	}
}
