/*
 * Draws a wrapped Paintable scaled uniformly to fit a fixed box and centred in it, with black bars
 * on the unused sides. getTransform computes the mapping and paint applies it into a pooled image
 * before copying that to the target. Audio lookup and disposal pass through to the wrapped object.
 */
package com.t4l.slideshow;

import com.t4l.audio.AudioEntry;
import com.t4l.audio.HasAudioEntry;
import com.t4l.awt.AffineTransformUtils;
import com.t4l.awt.DisposablePaintable;
import com.t4l.awt.Paintable;
import com.t4l.image.ImageUtilities;
import com.t4l.visual.HiddenNamePaintable;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.io.File;

class CenteredPaintable implements DisposablePaintable {
  final Paintable p;
  Dimension bounds;
  
  public CenteredPaintable(Paintable p, Dimension bounds) {
    this.p = p;
    setBounds(bounds);
  }
  
  protected void setBounds(Dimension bounds) {
    this.bounds = bounds;
  }
  
  
  /**
   * Scales by the smaller of the width and height ratios and maps the source's origin, top-right
   * and bottom-left corners into the centred box. E.g. a 400x200 source in 800x600 bounds gives
   * ratios 2 and 3, so the scale is 2 and the drawn area runs from (0,100) to (800,500).
   */
  public AffineTransform getTransform() {
    float wRatio = (float)bounds.width / (float)p.getWidth();
    float hRatio = (float)bounds.height / (float)p.getHeight();
    float ratio = Math.min(wRatio, hRatio);
    float newWidth = p.getWidth() * ratio;
    float newHeight = p.getHeight() * ratio;
    
    return AffineTransformUtils.createTransform(
        new Point2D.Double(0.0, 0.0),
        new Point2D.Double(p.getWidth(), 0.0),
        new Point2D.Double(0.0, p.getHeight()),
        new Point2D.Double(
            bounds.width / 2f - newWidth / 2f,
            bounds.height / 2f - newHeight / 2f),
        new Point2D.Double(
            bounds.width / 2f + newWidth / 2f,
            bounds.height / 2f - newHeight / 2f),
        new Point2D.Double(
            bounds.width / 2f - newWidth / 2f,
            bounds.height / 2f + newHeight / 2f));
  }
  
  public int getWidth() {
    return bounds.width;
  }
  public int getHeight() {
    return bounds.height;
  }
  public File getAudioFile() {
    Object data = p;
    // A HiddenNamePaintable is unwrapped to its canvas before asking for an audio entry.
    if (data instanceof HiddenNamePaintable) {
      data = ((HiddenNamePaintable)data).getCanvas();
    }
    if (data instanceof HasAudioEntry) {
      AudioEntry e = ((HasAudioEntry)data).getAudioEntry();
      if (e == null) {
        return null;
      }
      return e.getFile();
    }
    return null;
  }
  
  public void paint(Graphics g, boolean topleft) {
    BufferedImage image = ImageUtilities.checkoutImage(getWidth(), getHeight());
    
    // The image is filled black, then the source's own area is filled white under the transform
    // before the source paints, so only the letterbox bars stay black.
    Graphics2D imageGraphics = image.createGraphics();
    imageGraphics.setColor(Color.black);
    imageGraphics.fillRect(0, 0, bounds.width, bounds.height);
    
    imageGraphics.transform(getTransform());
    imageGraphics.setColor(Color.white);
    imageGraphics.fillRect(0, 0, p.getWidth(), p.getHeight());
    p.paint(imageGraphics, true);
    imageGraphics.dispose();
    
    
    g = g.create();
    g.drawImage(image, 0, 0, null);
    g.dispose();
    // The pooled image is returned only after it has been drawn onto g.
    ImageUtilities.checkinImage(image);
  }
  
  public void dispose() {
    if (p instanceof DisposablePaintable) {
      ((DisposablePaintable)p).dispose();
    }
  }
}
