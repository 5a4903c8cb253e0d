/*
 * Converts a Batik linear gradient with BatikFilter and paints the result across a 100-by-1 image.
 * The test checks that red holds at the start, blue at the end and an even blend in between.
 */
package com.t4l.svg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;

import org.apache.batik.ext.awt.LinearGradientPaint;
import org.junit.Test;

public class BatikFilterTest {
  /** An SVG linear gradient, turned into the program's own gradient paint, still paints its colours. */
  @Test
  public void linearGradientPaintsItsColours() {
    LinearGradientPaint svg = new LinearGradientPaint(new Point2D.Float(0, 0), new Point2D.Float(100, 0),
        new float[] { 0, 1 }, new Color[] { Color.red, Color.blue });
    Paint paint = (Paint) new BatikFilter(false).filter(svg, null);
    assertTrue(paint instanceof com.sun.glf.goodies.GradientPaintExt);

    BufferedImage bi = new BufferedImage(100, 1, BufferedImage.TYPE_INT_RGB);
    Graphics2D g = bi.createGraphics();
    g.setPaint(paint);
    g.fillRect(0, 0, 100, 1);
    g.dispose();
    Color left = new Color(bi.getRGB(0, 0)), right = new Color(bi.getRGB(99, 0)), middle = new Color(bi.getRGB(50, 0));
    // The ends allow 15 levels of slack, for the blending at the first and last pixel centres.
    assertTrue(left.getRed() > 240 && left.getBlue() < 15);
    assertTrue(right.getBlue() > 240 && right.getRed() < 15);
    // At x 50, halfway between the stops at 0 and 100, red and blue may differ by at most 12.
    assertEquals(middle.getRed(), middle.getBlue(), 12);
  }
}
