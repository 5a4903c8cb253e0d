package com.t4l.awt;

import static org.junit.Assert.assertEquals;

import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

import org.junit.Test;

public class DistortTransformTest {
  /** The distortion narrows the top edge of the rectangle to its middle third and keeps the bottom edge. */
  @Test
  public void narrowsTopEdgeToMiddleThird() throws NoninvertibleTransformException {
    DistortTransform t = new DistortTransform(new Rectangle2D.Double(0, 0, 300, 100));
    // The top corners at 0 and 300 land on 100 and 200, the ends of the middle third.
    assertPoint(100, 0, t.transform(new Point2D.Double(0, 0), null));
    assertPoint(200, 0, t.transform(new Point2D.Double(300, 0), null));
    assertPoint(0, 100, t.transform(new Point2D.Double(0, 100), null));
    assertPoint(300, 100, t.transform(new Point2D.Double(300, 100), null));
    // A perspective map: the rectangle's center goes where the trapezoid's diagonals cross, not halfway down.
    Point2D center = t.transform(new Point2D.Double(150, 50), null);
    // The diagonals from (100, 0) to (300, 100) and from (200, 0) to (0, 100) meet a quarter of
    // the way down, at y = 25.
    assertPoint(150, 25, center);
    assertPoint(150, 50, t.createInverse().transform(center, null));
  }

  /** Inverse-transforming an array of points undoes the distortion, as for a single point. */
  @Test
  public void inverseTransformsAnArrayOfPoints() throws NoninvertibleTransformException {
    DistortTransform t = new DistortTransform(new Rectangle2D.Double(0, 0, 300, 100));
    double[] points = { 100, 0, 150, 25 };
    // Works in place on one array: 2 points, 4 doubles.
    t.inverseTransform(points, 0, points, 0, 2);
    assertPoint(0, 0, new Point2D.Double(points[0], points[1]));
    assertPoint(150, 50, new Point2D.Double(points[2], points[3]));
  }

  private static void assertPoint(double x, double y, Point2D p) {
    assertEquals(x, p.getX(), 1e-6);
    assertEquals(y, p.getY(), 1e-6);
  }
}
