/*
 * Flood fills a region of an image starting from a seed pixel. makeMask walks the four-connected
 * neighbours of the seed and accepts those whose colour lies within tolerance of the seed. It
 * writes the accepted pixels as opaque black into an ARGB mask and records their bounding box in
 * effectedRect. fill then paints the configured solid colour, texture or gradient into that mask
 * with a source-in rule, so colour lands only on masked pixels, and composites the mask onto the
 * image at fillAlpha. quickFill is a separate static fill that replaces exact colour matches in
 * place.
 */
package com.t4l.raster.paint;

import com.sun.glf.goodies.GradientPaintExt;
import com.sun.glf.goodies.RadialGradientPaintExt;
import com.t4l.Closet;
import com.t4l.awt.CachingTexturePaint;
import com.t4l.awt.IsTexturePaint;
import com.t4l.image.ImageUtilities;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.awt.image.WritableRaster;
import java.io.File;

public class FloodFiller {

   public static int FILL_TYPE_SOLID = 0;

   public static int FILL_TYPE_PATTERN = 1;

   public static int FILL_TYPE_GRADIENT = 2;

   public static int GRADIENT_TYPE_LINEAR = 0;

   public static int GRADIENT_TYPE_RADIAL = 1;

   int fillType = FILL_TYPE_SOLID;

   int gradientType = GRADIENT_TYPE_LINEAR;

   Color[] fillColor;

   float[] gradientIntervals;

   Color seedColor;

   Paint paint;

   /**
    * Seed ARGB value, split into channels below, against which makeMask tests every neighbour.
    */
   int seedPixel;

   int seedAlpha;

   int seedRed, seedGreen, seedBlue;

   /**
    * Scales both acceptance limits in makeMask; at the default 0.5, alpha up to 127 passes around
    * a transparent seed, and channel differences up to 62 pass otherwise.
    */
   float tolerance = 0.5f;

   int[] pixels;

   int width, height;

   int fillInt;

   /**
    * Opaque black in ARGB; a mask pixel holding it is part of the flood and also counts as
    * visited.
    */
   int blackInt = 0xff000000;

   /**
    * Bounding box of the last flood, set by makeMask and used by fill as the area to paint and the
    * value to return.
    */
   Rectangle effectedRect;

   float fillAlpha = 1.0f;

   private final Object synchronizationLock = new Object();

   double angle = Math.PI / 4;

   double displacement = 1;

   boolean cycleGradient = false;

   public String toString() {
      String c = "";
      if (fillColor != null) {
         for (int i = 0; i < fillColor.length; i++)
            c += fillColor[i] + " ";
      }
      return "FloodFiller colors=\"" + c + "\" ";
   }

   public Rectangle fill(BufferedImage bimg, int x, int y) {
      // The whole mask, paint and composite sequence runs under the lock because makeMask leaves
      // its results in fields that fill reads.
      synchronized (synchronizationLock) {
         BufferedImage mask = makeMask(bimg, null, x, y);
         int width = bimg.getWidth();
         int height = bimg.getHeight();

         Graphics2D g2 = mask.createGraphics();
         // Source-in keeps the mask's alpha and replaces its colour, so the fill shows only where
         // the flood reached; painting just effectedRect is enough because every flooded pixel
         // lies inside it.
         g2.setComposite(AlphaComposite.SrcIn);
         g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
               RenderingHints.VALUE_ANTIALIAS_ON);
         g2.setRenderingHint(RenderingHints.KEY_ALPHA_INTERPOLATION,
               RenderingHints.VALUE_ALPHA_INTERPOLATION_QUALITY);
         g2.setRenderingHint(RenderingHints.KEY_RENDERING,
               RenderingHints.VALUE_RENDER_QUALITY);

         if (fillType == FILL_TYPE_SOLID) {
            // With no colour, or no pattern in the next branch, the method returns null without
            // drawing anything.
            if (fillColor == null)
               return null;

            g2.setColor(fillColor[0]);
            g2.fill(effectedRect);
         } else if (fillType == FILL_TYPE_PATTERN) {
            if (paint == null)
               return null;

            g2.setPaint(paint);
            g2.fill(effectedRect);
         } else if (fillType == FILL_TYPE_GRADIENT) {
            Paint p = null;
            if (gradientType == GRADIENT_TYPE_RADIAL)
               p = makeRadialGradientPaint(fillColor, gradientIntervals, x, y,
                     effectedRect);
            else
               p = makeLinearGradientPaint(fillColor, gradientIntervals, x, y,
                     angle, effectedRect);

            if (p != null) {
               g2.setPaint(p);
               g2.fill(effectedRect);
            } else {
               // When no gradient could be made, for example because there are fewer than two
               // colours or the constructor failed, the rectangle is cleared so the mask adds
               // nothing.
               g2.setComposite(AlphaComposite.Clear);
               g2.fill(effectedRect);
            }
         }

         g2.dispose();

         Graphics2D g = bimg.createGraphics();

         // fillAlpha scales the whole composited fill, so 0.5 blends the new colour halfway over
         // the old pixels.
         AlphaComposite alpha2 = AlphaComposite.getInstance(
               AlphaComposite.SRC_OVER, fillAlpha);
         g.setComposite(alpha2);
         g.drawImage(mask, 0, 0, width, height, null);
         g.dispose();
         mask.flush();

         ImageUtilities.checkinImage(mask);
         mask = null;
      }
      return effectedRect;
   }

   /**
    * The mask is opaque black for the part that got flooded and transparent
    * for the ignored part.
    */
   public BufferedImage makeMask(BufferedImage bimg, BufferedImage mask, int x,
         int y, float tolerance) {
      // The tolerance given here is stored and stays in effect for later calls.
      this.tolerance = tolerance;
      return makeMask(bimg, mask, x, y);
   }

   public BufferedImage makeMask(BufferedImage bimg, BufferedImage mask, int x,
         int y) {
      // A caller-supplied mask must be INT_ARGB and exactly the image's size; when none is given,
      // a new one is checked out after the flood.
      if (mask != null && mask.getType() != BufferedImage.TYPE_INT_ARGB) {
         throw new IllegalArgumentException(
               "Mask must be of type INT_ARGB");
      }

      width = bimg.getWidth();
      height = bimg.getHeight();
      if (mask != null &&
          (mask.getWidth() != width || mask.getHeight() != height))
      {
         throw new IllegalArgumentException("Mask must be "+ width +"x"+ height +
            " pixels ("+ mask.getWidth() +"x"+ mask.getHeight() +")");
      }

      seedColor = new Color(bimg.getRGB(x, y));
      pixels = Closet.getIntArray(width * height);
      // Copying into an int[] requires the image to have an int-packed raster.
      bimg.getRaster().getDataElements(0, 0, width, height, pixels);

      seedPixel = pixels[(y * width) + x];
      seedAlpha = (seedPixel >> 24) & 0xff;
      seedRed = (seedPixel >> 16) & 0xff;
      seedGreen = (seedPixel >> 8) & 0xff;
      seedBlue = (seedPixel >> 0) & 0xff;

      int x1 = x, y1 = y;
      int x2 = x, y2 = y;
      // Mask pixels double as the visited set: each pixel is marked black before it is queued, so
      // it enters the queue at most once, and the queue never needs more than width * height
      // slots.
      int[] mpixels = Closet.getIntArray(width * height, true);
      mpixels[(y * width) + x] = blackInt;
      int[] pixelQueue = Closet.getIntArray(pixels.length);
      int pixelQueueSize = 0;
      // Positions are packed as (y << 16) + x, so both coordinates must stay below 65536; for
      // example, (3, 2) packs to 131075.
      pixelQueue[0] = (y << 16) + x;
      pixelQueueSize = 1;
      int[][] directions = { { 1, 0 }, { -1, 0 }, { 0, 1 }, { 0, -1 } };
      while (pixelQueueSize > 0) {
         // Slot 0 is taken and the last entry is moved into its place, so pixels come out in no
         // fixed order; this is harmless because each test compares against the seed, not against
         // the neighbour it came from.
         x = pixelQueue[0] & 0x0000ffff;
         y = (pixelQueue[0] >> 16) & 0x0000ffff;
         pixelQueueSize--;
         pixelQueue[0] = pixelQueue[pixelQueueSize];

         for (int i = 0; i < directions.length; i++) {
            int x3 = x + directions[i][0];
            int y3 = y + directions[i][1];

            if (x3 < 0 || y3 < 0 || x3 >= width || y3 >= height) {
               continue;
            }

            boolean canAdd = true;

            int tp = (y3 * width) + x3;
            if (mpixels[tp] == blackInt) {
               canAdd = false;
            } else if (x3 < width && y3 < height) {
               int pixel = pixels[(y3 * width) + x3];
               int alpha = (pixel >> 24) & 0xff;
               int red = (pixel >> 16) & 0xff;
               int green = (pixel >> 8) & 0xff;
               int blue = (pixel >> 0) & 0xff;

               int max = 0, diff = 0;
               // Around a transparent seed only alpha is compared; at tolerance 0.5, a neighbour
               // with alpha up to 127 is accepted.
               if (seedAlpha == 0) {
                  if (alpha <= tolerance * 254) {
                     canAdd = true;
                  } else {
                     canAdd = false;
                  }
               } else if (alpha == 0) {
                  canAdd = false;
               } else {
                  diff = red - seedRed;
                  if (diff < 0) {
                     diff = -diff;
                  }
                  if (diff > max) {
                     max = diff;
                  }

                  diff = green - seedGreen;
                  if (diff < 0) {
                     diff = -diff;
                  }
                  if (diff > max) {
                     max = diff;
                  }

                  diff = blue - seedBlue;
                  if (diff < 0) {
                     diff = -diff;
                  }
                  if (diff > max) {
                     max = diff;
                  }

                  // At tolerance 0.5 the limit is 62.5, so a largest difference of 62 passes and
                  // 63 stops.
                  if (max > tolerance * 125) {
                     canAdd = false;
                  } else {
                     canAdd = true;
                  }
               }
            } else {
               canAdd = false;
            }

            if (canAdd) {
               mpixels[(y3 * width) + x3] = blackInt;
               pixelQueue[pixelQueueSize] = (y3 << 16) + x3;
               pixelQueueSize++;
               if (x3 < x1) {
                  x1 = x3;
               }
               if (y3 < y1) {
                  y1 = y3;
               }
               if (x3 > x2) {
                  x2 = x3;
               }
               if (y3 > y2) {
                  y2 = y3;
               }
            }
         }
      }

      // The source pixels and the queue go back to Closet before the mask is written.
      Closet.putIntArray(pixels);
      Closet.putIntArray(pixelQueue);
      pixels = null;
      pixelQueue = null;

      if (mask == null) {
         mask = ImageUtilities.checkoutImage(width, height, BufferedImage.TYPE_INT_ARGB, true);
      }
      WritableRaster raster = mask.getRaster();
      // setDataElements copies mpixels into the raster, so the array can be returned to Closet
      // afterwards.
      raster.setDataElements(0, 0, width, height, mpixels);

      // Bounds are inclusive, so a flood covering x from 3 to 7 gives a width of 5.
      effectedRect = new Rectangle(x1, y1, x2 - x1 + 1, y2 - y1 + 1);

      Closet.putIntArray(mpixels);
      return mask;
   }

   public Rectangle getBounds() {
      return effectedRect;
   }

   public float getTolerance() {
      return tolerance;
   }

   public void setTolerance(float tolerance) {
      this.tolerance = tolerance;
   }

   public float getFillAlpha() {
      return fillAlpha;
   }

   public void setFillAlpha(float fillAlpha) {
      this.fillAlpha = fillAlpha;
   }

   public void setFillColor(Color c) {
      Color[] t = { c };
      fillColor = t;
   }

   public void setFillColor(Color[] c) {
      setFillColor(c, null);
   }

   public void setFillColor(Color[] c, float[] gradientIntervals) {
      fillColor = c;
      if (gradientIntervals != null) {
         // The colours are replaced even if this count check then throws; null intervals skip the
         // check.
         if (gradientIntervals.length != (c.length - 1)) {
            throw new IllegalArgumentException(
                  "the number of intervals should be (number of colors - 1)");
         }
      }
      this.gradientIntervals = gradientIntervals;
   }

   public Color[] getFillColor() {
      return fillColor;
   }

   public float[] getGradientIntervals() {
      return gradientIntervals;
   }

   public void setAngle(double angle) {
      this.angle = angle;
   }

   public double getAngle() {
      return angle;
   }

   public void setDisplacement(double displacement) {
      this.displacement = displacement;
   }

   public double getDisplacement() {
      return displacement;
   }

   public void setFillPaint(Paint p) {
      // Only texture paints and plain colours are accepted; a null paint fails with a
      // NullPointerException at getClass.
      if (p instanceof IsTexturePaint) {
         setFillType(FILL_TYPE_PATTERN);
         setFillPattern(((IsTexturePaint)p).getImage());
      } else if (p instanceof Color) {
         setFillType(FILL_TYPE_SOLID);
         setFillColor((Color)p);
      } else {
         throw new IllegalArgumentException("Unknown paint type for fill: "+
            p.getClass());
      }
   }

   public void setFillPattern(File f) {
      // Any failure while loading the file is rethrown as an IllegalArgumentException with no
      // message or cause.
      try {
         BufferedImage image = ImageUtilities.createBufferedImage(f);
         setFillPattern(image);
      } catch (Exception e) {
         throw new IllegalArgumentException();
      }
   }

   public void setFillPattern(BufferedImage b) {
      paint = new CachingTexturePaint(b, new Rectangle(0, 0, b.getWidth(),
            b.getHeight()));
   }

   public void setFillType(int t) {
      fillType = t;
   }

   public void setFillType(int t, int g) {
      fillType = t;
      gradientType = g;
   }

   public int getFillType() {
      return fillType;
   }

   public boolean isCycleGradient() {
      return cycleGradient;
   }

   public void setCycleGradient(boolean cycleGradient) {
      this.cycleGradient = cycleGradient;
   }

   private Paint makeLinearGradientPaint(Color[] colors, float[] intervals,
         int x, int y, double angle, Rectangle rect) {
      // Fewer than two colours yield null, which fill treats as nothing to paint.
      if (colors.length < 2)
         return null;

      // Fit linear paint to the angle
      double d = Math.min(rect.width, rect.height) * 0.5;

      // The axis passes through the seed and reaches half the smaller side of the flood bounds
      // each way; for a 100 x 60 box at pi/4, d is 30 and both offsets are about 21.2, giving (x -
      // 21, y - 21) to (x + 21, y + 21).
      double offy = (d * Math.cos(angle));
      double offx = (d * Math.sin(angle));
      Point start = new Point((int) (x - offx), (int) (y - offy));
      Point end = new Point((int) (x + offx), (int) (y + offy));

      if (intervals == null) {
         // Without intervals, every gap between colours gets 1.0.
         intervals = new float[colors.length - 1];
         for (int i = 0; i < intervals.length; i++) {
            intervals[i] = 1.0f;
         }
      }

      GradientPaintExt gp = null;
      // A constructor exception is swallowed, so the method returns null.
      try {
         gp = new GradientPaintExt(start, end,
               intervals, colors, cycleGradient);
      } catch (Exception e) {
      }
      return gp;
   }

   private Paint makeRadialGradientPaint(Color[] colors, float[] intervals,
         int x, int y, Rectangle rect) {
      if (colors.length < 2)
         return null;

      // The full smaller side is used here, and the angle field shapes the box: for a 40 x 80
      // flood at pi/4, d is 40, the offsets are near 28.3, and the bounds are (x - 28, y - 28, 56,
      // 56), centred on the seed.
      double d = Math.min(rect.width, rect.height);
      double offy = (d * Math.cos(angle));
      double offx = (d * Math.sin(angle));
      Rectangle bounds = new Rectangle((int) (x - offx), (int) (y - offy),
            (int) (offx * 2), (int) (offy * 2));

      if (intervals == null) {
         intervals = new float[colors.length - 1];
         for (int i = 0; i < intervals.length; i++) {
            intervals[i] = 1.0f;
         }
      }

      RadialGradientPaintExt gp = null;
      try {
         gp = new RadialGradientPaintExt(bounds, colors, intervals);
      } catch (Exception e) {
      }
      return gp;
   }

   /**
    * Lets you quickly flood fill without the mask
    */
   public static void quickFill(BufferedImage bimg, int x, int y, int fillc) {
      int width = bimg.getWidth();
      int height = bimg.getHeight();
      WritableRaster raster = bimg.getRaster();

      // Passing null makes the raster return a new int[], which is written back in one step at the
      // end; the raster must be int-packed.
      int[] pixels = (int[]) raster.getDataElements(0, 0, width, height, null);
      // Only pixels exactly equal to the seed's value are replaced.
      int targetc = pixels[(y * width) + x];
      // Filling with the colour already present would leave refilled pixels still matching the
      // target and requeue them without end, so the method returns early.
      if (targetc == fillc) {
         return;
      }

      int[] pixelQueue = new int[pixels.length];
      int pixelQueueSize = 0;
      pixelQueue[0] = (y << 16) + x;
      pixelQueueSize = 1;

      // Pixels are recoloured as they are queued, so none is queued twice and the queue fits in
      // width * height slots.
      pixels[(y * width) + x] = fillc;
      while (pixelQueueSize > 0) {
         x = pixelQueue[0] & 0x0000ffff;
         y = (pixelQueue[0] >> 16) & 0x0000ffff;
         pixelQueueSize--;
         pixelQueue[0] = pixelQueue[pixelQueueSize];

         if (x > 0 && pixels[(y * width) + (x - 1)] == targetc) {
            pixels[(y * width) + (x - 1)] = fillc;
            pixelQueue[pixelQueueSize] = (y << 16) + (x - 1);
            pixelQueueSize++;
         }

         if (y > 0 && pixels[((y - 1) * width) + x] == targetc) {
            pixels[((y - 1) * width) + x] = fillc;
            pixelQueue[pixelQueueSize] = ((y - 1) << 16) + x;
            pixelQueueSize++;
         }

         if (x < width - 1 && pixels[(y * width) + (x + 1)] == targetc) {
            pixels[(y * width) + (x + 1)] = fillc;
            pixelQueue[pixelQueueSize] = (y << 16) + (x + 1);
            pixelQueueSize++;
         }

         if (y < height - 1 && pixels[((y + 1) * width) + x] == targetc) {
            pixels[((y + 1) * width) + x] = fillc;
            pixelQueue[pixelQueueSize] = ((y + 1) << 16) + x;
            pixelQueueSize++;
         }
      }
      raster.setDataElements(0, 0, width, height, pixels);
   }

}
