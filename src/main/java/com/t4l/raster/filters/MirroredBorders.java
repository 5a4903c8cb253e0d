package com.t4l.raster.filters;

import com.t4l.image.ImageUtilities;

import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.image.AffineTransformOp;
import java.awt.image.BufferedImage;

/**
 * Pads an image with mirrored copies of its edges, for filters that need pixels past the border.
 */
public class MirroredBorders {

  public MirroredBorders() {
  }

  int borderSize = 0;

  /**
   * size = size of the Border param src = the original image
   * 
   * Use returnCropped() to return to original size.
   * 
   */
  public BufferedImage filter(BufferedImage src, int size) {
    BufferedImage bi = ImageUtilities.checkoutImage(
        src.getWidth(),
        src.getHeight(),
        BufferedImage.TYPE_INT_ARGB,
        true);
    Graphics2D g = bi.createGraphics();
    g.drawImage(src, 0, 0, null);
    g.dispose();
    
    // Kept for returnCropped, which must be called on the same instance after filter with the same
    // border.
    borderSize = size;
    // creates a new buffered image enlarged by the border on every side
    int width = bi.getWidth() + borderSize * 2;
    int height = bi.getHeight() + borderSize * 2;
    BufferedImage temp = ImageUtilities.checkoutImage(
        width,
        height,
        BufferedImage.TYPE_INT_ARGB,
        true);

    Graphics2D g2d = temp.createGraphics();
    // draw the original image in the center
    g2d.drawImage(bi, borderSize, borderSize, null);

    // draw the left diagonal side as a mirror
    BufferedImage part = bi.getSubimage(0, 0, borderSize, borderSize);

    // Flipping both ways turns each corner block by 180 degrees, mirroring it across the corner
    // point.
    part = flip(part, true);
    part = flip(part, false);

    g2d.drawImage(
        part,
        0,
        0,
        null);

    // draw the right diagonal side as a mirror
    part = bi.getSubimage(bi.getWidth() - borderSize, 0, borderSize, borderSize);
    part = flip(part, true);
    part = flip(part, false);
    g2d.drawImage(
        part,
        width - borderSize,
        0,
        null);

    // draw the left bottom diagonal side as a mirror
    part = bi.getSubimage(0, bi.getHeight() - borderSize, borderSize, borderSize);
    part = flip(part, true);
    part = flip(part, false);
    g2d.drawImage(
        part,
        0,
        height - borderSize,
        null);

    // draw the right bottom diagonal side as a mirror
    part = bi.getSubimage(
        bi.getWidth() - borderSize,
        bi.getHeight() - borderSize,
        borderSize,
        borderSize);
    part = flip(part, true);
    part = flip(part, false);
    g2d.drawImage(
        part,
        width - borderSize,
        height - borderSize,
        null);

    // draw the left side as a mirror
    part = bi.getSubimage(0, 0, borderSize, bi.getHeight());
    // Side strips are flipped on one axis only, mirroring them across that edge.
    part = flip(part, true);
    g2d.drawImage(
        part,
        0,
        borderSize,
        null);

    // draw the right side as a mirror
    part = bi.getSubimage(bi.getWidth() - borderSize, 0, borderSize, bi.getHeight());
    part = flip(part, true);
    g2d.drawImage(
        part,
        width - borderSize,
        borderSize,
        null);

    // draw the top side as a mirror
    part = bi.getSubimage(0, 0, bi.getWidth(), borderSize);
    part = flip(part, false);
    g2d.drawImage(
        part,
        borderSize,
        0,
        null);

    // draw the bottom side as a mirror
    part = bi.getSubimage(
        0,
        bi.getHeight() - borderSize,
        bi.getWidth(),
        borderSize);
    part = flip(part, false);
    g2d.drawImage(
        part,
        borderSize,
        height - borderSize,
        null);

    g2d.dispose();
    // The copy goes back to the pool; the returned image is not pooled and belongs to the caller.
    ImageUtilities.checkinImage(bi); 
    temp.getData();
    return temp;
  }

  public BufferedImage returnCropped(BufferedImage bi) {
    return bi.getSubimage(
        borderSize,
        borderSize,
        bi.getWidth() - borderSize * 2,
        bi.getHeight() - borderSize * 2);
  }

  public BufferedImage flip(BufferedImage bi, boolean horizontal) {
    // Only used on the horizontal path; the vertical path replaces it.
    AffineTransform transform = AffineTransform.getScaleInstance(-1, 1);

    if (horizontal) {
      transform.translate(-bi.getWidth(), 0);
    } else {
      transform = AffineTransform.getScaleInstance(1, -1);
      transform.translate(0, -bi.getHeight());
    }

    AffineTransformOp atop = new AffineTransformOp(
        transform,
        AffineTransformOp.TYPE_NEAREST_NEIGHBOR);
    bi = atop.filter(bi, null);
    return bi;
  }

}
