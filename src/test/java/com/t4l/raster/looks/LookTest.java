/*
 * Fills a 60 by 4 image with blue, applies a Look with an active bevel edge of amount 3, and
 * checks that the rendered image keeps its 60 by 4 size and is opaque in the middle.
 */
package com.t4l.raster.looks;

import static org.junit.Assert.assertEquals;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

import org.junit.Test;

public class LookTest {

  /** A bevelled edge on a line thinner than the bevel's blur is drawn, the line's size kept. */
  @Test
  public void aBevelOnAThinLineIsDrawn() {
    BufferedImage line = new BufferedImage(60, 4, BufferedImage.TYPE_INT_ARGB);
    Graphics2D g = line.createGraphics();
    g.setColor(Color.blue);
    g.fillRect(0, 0, 60, 4);
    g.dispose();
    Look look = new Look();
    look.getEdge().setActive(true);
    look.getEdge().setType("bevel");
    look.getEdge().setBevelAmount(3);
    LookRendering rendering = new LookRendering(line, false);
    look.apply(rendering);
    BufferedImage bi = rendering.getImage(false);
    assertEquals(60, bi.getWidth());
    assertEquals(4, bi.getHeight());
    // Shifting by 24 without sign keeps only the alpha byte of the ARGB pixel, so 255 means fully
    // opaque at (30, 2).
    assertEquals(255, bi.getRGB(30, 2) >>> 24);
  }
}
