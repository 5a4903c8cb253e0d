package com.t4l.visual.job;

import static org.junit.Assert.assertEquals;

import java.awt.Rectangle;
import java.awt.image.BufferedImage;

import org.junit.Test;

public class CropJobTest {
  /** Two pictures that differ only in one row have a difference box one row high. */
  @Test
  public void contrastBoundsOfAOneRowChange() {
    BufferedImage before = new BufferedImage(20, 20, BufferedImage.TYPE_INT_ARGB);
    BufferedImage after = new BufferedImage(20, 20, BufferedImage.TYPE_INT_ARGB);
    for (int x = 3; x < 8; x++)
      after.setRGB(x, 5, 0xffff0000);
    assertEquals(new Rectangle(3, 5, 5, 1), CropJob.getContrastBounds(after, before));
  }
}
