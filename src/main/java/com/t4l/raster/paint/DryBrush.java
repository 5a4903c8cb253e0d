/*
 * Builds a round brush stamp from Perlin noise by inverting the noise alpha into a black stamp and
 * then clearing everything outside the inscribed circle. One BrushImage is cached in lastImage and
 * shared by createPreviewImage and createBrush. When the requested fill or width changes, the old
 * image is disposed and a new one is built from randomSeed. Both entry points are synchronized
 * because they read and replace that cache, and both reject sizes that are not square.
 */
package com.t4l.raster.paint;

import com.t4l.awt.PerlinPaint;
import com.t4l.image.ImageUtilities;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Ellipse2D;
import java.awt.geom.GeneralPath;
import java.awt.image.BufferedImage;

/**
 * Round brush whose stamp is a Perlin noise texture with a faded edge.
 */
public class DryBrush extends AbstractBrushFactory {

   class BrushImage extends PerlinBrushImage {

      public BrushImage(Dimension size, Paint paint, long randomSeed) {
         super(size, paint, randomSeed);
      }

      @Override
      protected PerlinPaint getPerlinPaint() {
         // Both axes are scaled by 2.8 squared, which is 7.84, and a fresh long is drawn from the
         // inherited random on every call.
         return new PerlinPaint(AffineTransform.getScaleInstance(2.8 * 2.8, 2.8 * 2.8), 3,
               0, 145, random.nextLong());
      }

      @Override
      protected Shape getOutline(Dimension size) {
         return DryBrush.this.getOutline(size);
      }

      @Override
      protected void updateImage() {
         Graphics2D g = image.createGraphics();
         g.setComposite(AlphaComposite.Clear);
         g.fillRect(0, 0, image.getWidth(), image.getHeight());
         g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 1.0f));
         g.setPaint(getPerlinPaint());
         g.fillRect(0, 0, image.getWidth(), image.getHeight());
         g.dispose();

         // invert the noise alpha into an opaque-black stamp
         int row[] = new int[image.getWidth()];
         for (int y = 0; y < image.getHeight(); y++) {
            image.getRaster().getDataElements(0, y, row.length, 1, row);
            for (int x = 0; x < row.length; x++) {
               int alpha = row[x] >> 24 & 0xff;
               // Colour is dropped to black and alpha is flipped, so a noise pixel with alpha 200
               // becomes black at alpha 55, and fully transparent noise becomes solid black.
               row[x] = ((255 - alpha) << 24);
            }
            image.getRaster().setDataElements(0, y, row.length, 1, row);
         }

         g = image.createGraphics();

         int centerX = image.getWidth() / 2;
         int centerY = image.getHeight() / 2;
         // r is the radius of the largest circle centred in the stamp; for a 9-pixel square it is
         // 4.
         int r = Math.min(centerX, centerY);

         // erase rings from the radius outward to soften the edge
         g.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
               RenderingHints.VALUE_ANTIALIAS_ON);
         // Strokes are at most 2 pixels wide and thinner when r is under 8; for example, r = 4
         // gives 1.
         g.setStroke(new BasicStroke(Math.min(2, r * 0.25f)));
         g.setComposite(AlphaComposite.Clear);
         Ellipse2D ellipse = new Ellipse2D.Float();
         // Rings run from radius r to 2r - 1, one pixel apart, which reaches past the corners at
         // about 1.41 r; the colour alpha climbs 50, 100 and so on, capping at 255 from j = r + 5.
         for (int j = r; j < r * 2; j++) {
            int alpha = Math.min((j - r) * 50 + 50, 255);
            g.setColor(new Color(0, 0, 0, alpha));
            ellipse.setFrame(centerX - j, centerY - j, j * 2, j * 2);
            g.draw(ellipse);
         }
         g.dispose();
      }
   }

   long randomSeed;

   /**
    * Cached stamp shared by both factory methods and replaced only under the object lock.
    */
   BrushImage lastImage;

   @Override
   public Shape getOutline(Dimension size) {
      GeneralPath shape = new GeneralPath();

      shape.append(new Ellipse2D.Float(0, 0, size.width, size.height), false);

      return shape;
   }

   @Override
   public synchronized BufferedImage createPreviewImage(Dimension size,
         Paint fill) {
      if (size.width != size.height)
         throw new IllegalArgumentException(
               "this brush can only be used when the width & height are the same.");

      // Rebuilds only when there is no cache, the fill no longer equals the cached paint, or the
      // width differs; height need not be compared because sizes are square.
      if (lastImage == null || !lastImage.paint.equals(fill)
            || (lastImage.width != size.width)) {
         if (lastImage != null) {
            lastImage.dispose();
         }
         lastImage = new BrushImage(size, fill, randomSeed);
      }

      // The checked-out image is cleared first so only the stamp ends up in it.
      BufferedImage image = ImageUtilities.checkoutImage(size.width,
            size.height);

      Graphics2D g = image.createGraphics();
      g.setComposite(AlphaComposite.Clear);
      g.fillRect(0, 0, image.getWidth(), image.getHeight());
      g.dispose();

      g = image.createGraphics();
      g.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
            RenderingHints.VALUE_ANTIALIAS_ON);

      // Drawing twice with the default source-over rule deepens partial alpha: a pixel at 0.5 ends
      // at 0.75, while opaque and empty pixels are unchanged.
      for (int i = 0; i < 2; i++) {
         g.drawImage(lastImage.image, 0, 0, null);
      }
      g.dispose();
      return image;
   }

   @Override
   public synchronized Brush createBrush(Dimension size, Paint fill) {
      if (size.width != size.height)
         throw new IllegalArgumentException(
               "this brush can only be used when the width & height are the same.");

      if (lastImage == null || !lastImage.paint.equals(fill)
            || (lastImage.width != size.width)) {
         if (lastImage != null) {
            lastImage.dispose();
         }
         lastImage = new BrushImage(size, fill, randomSeed);
      }

      // The brush wraps the cached image object itself, not a copy.
      return new ImageBrush(lastImage.image);
   }

   @Override
   public String getName() {
      return "brush";
   }

   @Override
   public boolean has3D() {
      return false;
   }

   @Override
   public boolean hasSoftness() {
      return false;
   }

   @Override
   public double calculateSpacing() {
      return 0.1;
   }

   @Override
   public int hashCode() {
      // The hash depends only on the name, so every instance hashes alike.
      return getName().hashCode();
   }

   @Override
   public RefreshPolicy getRefreshPolicy() {
      return RefreshPolicy.REFRESH_ON_MOUSE_RELEASE;
   }

}
