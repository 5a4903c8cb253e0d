/*
 * Recolors an ARGB image in place, so each pixel keeps its own alpha (optionally scaled) but takes
 * one fixed RGB color, premultiplied when the image type is premultiplied. compose copies every
 * pixel into an int array taken from Closet, rewrites each one through pixel, writes them back and
 * then hands the array back to Closet.
 */
package com.t4l.awt;

import com.t4l.Closet;
import com.t4l.reflect.Reflection;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.awt.image.WritableRaster;

/**
 * Applies the SourceIn composition rule to an image: every pixel takes
 * the given color while keeping its own (optionally scaled) alpha.
 **/
public class SourceInComposite {
  public static void compose(BufferedImage bi, Color color) {
    compose(bi,color,1);
  }
  public static void compose(BufferedImage bi, Color color, float alphaMultiplier) {
    if (bi.getType() != BufferedImage.TYPE_INT_ARGB && bi.getType() != BufferedImage.TYPE_INT_ARGB_PRE)
      throw new IllegalArgumentException("The "+SourceInComposite.class.getName()+" class requires a BufferedImage of type BufferedImage.TYPE_INT_ARGB.  Here it is passed an image of type "+Reflection.nameStaticField(BufferedImage.class, new Integer(bi.getType())));
    if ((alphaMultiplier > 1) || (alphaMultiplier <0)) {
      throw new IllegalArgumentException ("The alpha multiplier must be between zero and one.");
    }
    // The color's own alpha is dropped, so only the image's alpha ends up in each new pixel.
    int rgb = color.getRGB() & 0x00FFFFFF;
    boolean pre = bi.getType() == BufferedImage.TYPE_INT_ARGB_PRE;
    WritableRaster dstOut = bi.getRaster();
    int[] pixels = Closet.getIntArray(bi.getWidth()*bi.getHeight());
    dstOut.getDataElements(0,0,dstOut.getWidth(),dstOut.getHeight(),pixels);
    // A multiplier of .98 or more leaves alpha as it is; at 0.5, an alpha of 200 becomes 100.
    if (alphaMultiplier < .98) {
      for (int i = 0; i < pixels.length; i++)
        pixels[i] = pixel((int) (((pixels[i]>>24) & 0x000000FF)*alphaMultiplier), rgb, pre);
    }
    else {
      for (int i = 0; i < pixels.length; i++)
        pixels[i] = pixel((pixels[i]>>24) & 0x000000FF, rgb, pre);
    }
    dstOut.setDataElements(0,0,dstOut.getWidth(),dstOut.getHeight(),pixels);
    Closet.putIntArray(pixels);
  }
  private static int pixel(int a, int rgb, boolean pre) {
    if (pre) {
      // Premultiplied channels are scaled by a/255; red 255 at alpha 128 gives 255*128/255 = 128.
      int r = ((rgb>>16) & 0xFF)*a/255;
      int g = ((rgb>>8) & 0xFF)*a/255;
      int b = (rgb & 0xFF)*a/255;
      rgb = (r<<16) | (g<<8) | b;
    }
    return (a<<24) + rgb;
  }
}
