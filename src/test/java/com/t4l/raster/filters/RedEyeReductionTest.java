package com.t4l.raster.filters;

import static org.junit.Assert.assertEquals;

import java.awt.image.BufferedImage;

import org.junit.Test;

public class RedEyeReductionTest {

  /** Red falls to the smaller of green and blue only where it is above both; it never rises. */
  @Test
  public void lowersRedOnlyWhereItIsAboveGreenAndBlue() {
    BufferedImage bi = new BufferedImage(3, 1, BufferedImage.TYPE_INT_ARGB);
    bi.setRGB(0, 0, 0xffc85078); // a red pupil, 200,80,120
    bi.setRGB(1, 0, 0xff6496f0); // sky, 100,150,240
    bi.setRGB(2, 0, 0xffc8c832); // yellow, 200,200,50
    new RedEyeReduction().filterSource(bi);
    // 200 is above both 80 and 120, so red drops to min(80, 120) = 80 (0x50), and green and blue
    // stay as they were.
    assertEquals(0xff505078, bi.getRGB(0, 0));
    // Red 100 is below green, so the sky colour is left alone.
    assertEquals(0xff6496f0, bi.getRGB(1, 0));
    // Red 200 equals green and is not above it, so yellow keeps its red.
    assertEquals(0xffc8c832, bi.getRGB(2, 0));
  }

  /** Removing noise with an even size such as 4 keeps a flat grey image grey. */
  @Test
  public void removesNoiseWithAnEvenSize() {
    BufferedImage bi = new BufferedImage(8, 8, BufferedImage.TYPE_INT_ARGB);
    for (int y = 0; y < 8; y++)
      for (int x = 0; x < 8; x++)
        bi.setRGB(x, y, 0xff808080);
    // (4, 4) is far enough from the edges of the 8 by 8 image for a size-4 window to lie inside
    // it.
    new RemoveNoise(RemoveNoise.TYPE_MEDIAN, 4).filterSource(bi);
    assertEquals(0xff808080, bi.getRGB(4, 4));
  }

  /** The hue effect as it is first applied leaves a colour as it is. */
  @Test
  public void newHueAdjustKeepsTheColour() {
    BufferedImage bi = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);
    bi.setRGB(0, 0, 0xffff0000);
    new HSLAdjust().filterSource(bi);
    assertEquals(0xffff0000, bi.getRGB(0, 0));
  }

  /** Oil paint on a white picture with one black dot keeps the white around the dot. */
  @Test
  public void oilPaintKeepsAWhiteBackgroundWhite() {
    BufferedImage bi = new BufferedImage(9, 9, BufferedImage.TYPE_INT_ARGB);
    for (int y = 0; y < 9; y++)
      for (int x = 0; x < 9; x++)
        bi.setRGB(x, y, 0xffffffff);
    bi.setRGB(4, 4, 0xff000000);
    new OilPaint().filterSource(bi);
    // (3, 4) is next to the dot, so any black spread out of the dot would show there.
    assertEquals(0xffffffff, bi.getRGB(3, 4));
  }
}
