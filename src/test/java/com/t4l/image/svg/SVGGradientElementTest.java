/*
 * Writes an SVG to a temporary file and loads it through SVGToVisualCanvas. The SVG has a linear
 * and a radial gradient that share three stops. The canvas is painted into a 200 by 100 RGB image,
 * and one pixel is sampled in each half. Both sampled points sit where the 25% green stop lands,
 * so each must come out nearly pure green.
 */
package com.t4l.image.svg;

import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.Test;

import com.t4l.prefs.PreferenceManager;
import com.t4l.visual.VisualCanvas;

public class SVGGradientElementTest {
  @BeforeClass
  public static void preferences() {
    PreferenceManager.initialize("Pixie 4 Prefs.pref", null);
  }

  /** Imported linear and radial gradients put each stop's colour at the stop's offset. */
  @Test
  public void gradientStopsSitAtTheirOffsets() throws Exception {
    // The stops are red at 0, green at 25% and blue at 1. The middle offset is written as a
    // percentage, so that form is parsed as part of the check.
    String stops = "<stop offset=\"0\" stop-color=\"#ff0000\"/><stop offset=\"25%\" stop-color=\"#00ff00\"/>"
        + "<stop offset=\"1\" stop-color=\"#0000ff\"/>";
    File file = File.createTempFile("gradient", ".svg");
    // With userSpaceOnUse, both gradients use page coordinates. The linear one runs from x 0 to
    // 100 across the left rectangle, and the radial one is centred at (150,50) with radius 40
    // inside the right rectangle.
    Files.write(file.toPath(), ("<svg xmlns=\"http://www.w3.org/2000/svg\" width=\"200\" height=\"100\"><defs>"
        + "<linearGradient id=\"l\" gradientUnits=\"userSpaceOnUse\" x1=\"0\" y1=\"0\" x2=\"100\" y2=\"0\">" + stops + "</linearGradient>"
        + "<radialGradient id=\"r\" gradientUnits=\"userSpaceOnUse\" cx=\"150\" cy=\"50\" r=\"40\">" + stops + "</radialGradient></defs>"
        + "<rect x=\"0\" y=\"0\" width=\"100\" height=\"100\" fill=\"url(#l)\"/>"
        + "<rect x=\"100\" y=\"0\" width=\"100\" height=\"100\" fill=\"url(#r)\"/></svg>").getBytes("UTF-8"));
    VisualCanvas canvas = new SVGToVisualCanvas().loadSVG(file);
    BufferedImage bi = new BufferedImage(200, 100, BufferedImage.TYPE_INT_RGB);
    Graphics2D g = bi.createGraphics();
    canvas.paint(0, g, true, true, false);
    g.dispose();
    // At (25,50) the linear offset is 25/100 = 0.25. At (160,50) the distance from the radial
    // centre is 10, and 10/40 = 0.25, so both pixels fall on the green stop.
    Color linear = new Color(bi.getRGB(25, 50)), radial = new Color(bi.getRGB(160, 50));
    // A margin of 15 allows for rounding in the painted colour but still rejects a blend toward
    // the red stop.
    assertTrue(linear.toString(), linear.getGreen() > 240 && linear.getRed() < 15);
    assertTrue(radial.toString(), radial.getGreen() > 240 && radial.getRed() < 15);
  }
}
