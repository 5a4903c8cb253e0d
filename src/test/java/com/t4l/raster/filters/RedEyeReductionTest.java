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
    assertEquals(0xff505078, bi.getRGB(0, 0));
    assertEquals(0xff6496f0, bi.getRGB(1, 0));
    assertEquals(0xffc8c832, bi.getRGB(2, 0));
  }
}
