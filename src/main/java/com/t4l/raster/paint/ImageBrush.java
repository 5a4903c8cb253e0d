/*
 * Stamps a fixed image centred on each dot, using only the dot's x and y. The image field is
 * transient, so serialization writes and reads it through MiscAWT's cache and uncache.
 */
package com.t4l.raster.paint;

import com.t4l.awt.MiscAWT;
import com.t4l.image.ImageUtilities;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class ImageBrush extends Brush {
   private static final long serialVersionUID = 1L;

   public transient BufferedImage image;

   public ImageBrush(BufferedImage image) {
      this.image = image;
   }

   @Override
   public Dimension getBrushSize() {
      return new Dimension(image.getWidth(), image.getHeight());
   }

   @Override
   public String getBrushKey() {
      return Integer.toString(image.hashCode());
   }

   @Override
   public Rectangle paintDot(Graphics2D g, DotLocation loc) {

      int stampW = image.getWidth();
      int stampH = image.getHeight();

      // Integer halving centres the stamp: a 7-pixel stamp at x = 10 starts at 7 and covers 7 to
      // 13, and the returned rectangle is the area painted.
      Rectangle r = new Rectangle(loc.getX() - stampW / 2, loc.getY()
            - stampH / 2, stampW, stampH);

      g.drawImage(image, r.x, r.y, r.x + stampW, r.y + stampH, 0, 0, stampW,
            stampH, null, null);

      return r;
   }

   @Override
   public void dispose() {
      // Hands the image back to ImageUtilities through checkinImage.
      ImageUtilities.checkinImage(image);
   }

   private void writeObject(ObjectOutputStream stream)
         throws IOException {
      stream.defaultWriteObject();
      MiscAWT.cache(image, stream);
   }

   private void readObject(ObjectInputStream stream)
         throws IOException, ClassNotFoundException {
      stream.defaultReadObject();
      image = MiscAWT.uncache(null, stream);
   }

   @Override
   public String toString() {
      return "image brush: "+ image;
   }

}
