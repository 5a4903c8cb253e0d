/*
 * Recolors raster images and vector paints from one set of adjustment values. For an image,
 * filter(src, dst) unpacks each ARGB pixel and may apply sepia first. It then converts the pixel
 * to hue/saturation/brightness, adds half of the hue, saturate and brightness fields, and converts
 * back. Each channel then goes through a contrast lookup table, lightness is added and alpha is
 * scaled by opacity; chroma keying can instead clear a pixel to fully transparent, and a nonzero
 * sharpen runs a 3x3 convolution at the end. Paints go through filterPaint and filterColor, which
 * use the same HSB steps and share ctable, which buildCtable rebuilds only when the contrast value
 * changes. filter(VisualMember) keeps each member's first-seen fill in memberTable, so repeated
 * runs start from that fill, and an optional image is held only as a temporary file written by
 * setImage and read back by getImage.
 */
package com.t4l.raster.filters;

import com.sun.glf.goodies.GradientPaintExt;
import com.sun.glf.goodies.RadialGradientPaintExt;
import com.t4l.Closet;
import com.t4l.awt.AngularGradientPaint;
import com.t4l.awt.CachingTexturePaint;
import com.t4l.awt.CircularGradientPaintExt;
import com.t4l.awt.Fillable;
import com.t4l.awt.MiscAWT;
import com.t4l.image.ImageFactory;
import com.t4l.image.ImageUtilities;
import com.t4l.io.FileManager;
import com.t4l.io.MiscIO;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.VisualGroup;
import com.t4l.visual.VisualMember;
import com.t4l.wb.VisualMemberConverter;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.RenderingHints;
import java.awt.TexturePaint;
import java.awt.image.BufferedImage;
import java.awt.image.ConvolveOp;
import java.awt.image.Kernel;
import java.io.File;
import java.io.IOException;
import java.util.Hashtable;

/** A filter that handles lighness, brightness, constrast, saturations, and hue. */
public class MultiFilter extends SourceFilter {

  /**
   * Keys into the per-member tables kept in memberTable; the fillable key stores the member's fill
   * as it was on the first visit.
   */
  static final String backgroundfillable = "backgroundfillable.key";
  static final String fillable = "fillable.key";
  static final String hasstroke = "hasstroke.key";
  /**
   * Half of this is added to the 0..1 HSB brightness, so 1 raises it by 0.5 before clamping.
   */
  public float brightness = 0;

  /**
   * Only compared in equals, written by toString and read back by fromString; the filtering code
   * does not consult it.
   */
  public boolean chromaDefaults = false;
  /**
   * The pixel loop keys only when this is non-null, even though filter falls back to green when
   * computing the key hue and YUV.
   */
  public Color chromaKeyColor = null;
  public boolean chromaKeying = false;
  /**
   * Turned into a hue tolerance of (chromaRange + 1) * 0.05 and a YUV tolerance of 255 *
   * (chromaRange + 1) * 0.25; at 0 these are 0.05 and 63.75.
   */
  public float chromaRange = 0;
  /**
   * Chooses between the YUV/luma distance test and the plain hue distance test in the keying step.
   */
  public boolean chromaUseYUV = true;
  /**
   * Negated before it reaches buildCtable, so positive values push channels away from 128 and
   * negative values pull them toward it.
   */
  public float contrast = 0;
  /**
   * 256-entry channel lookup shared by the image path and filterColor; ctable_contrast is the
   * contrast value the table currently matches.
   */
  int[] ctable = null;
  float ctable_contrast = 0;
  /**
   * Temporary file holding the cached image; null means no image, and a non-null file alone makes
   * isUsed and the neutral check in filter treat the filter as active.
   */
  File file;
  boolean globalKey = false;
  public float hue = 0;
  public float lightness = 0;
  /**
   * Lets filter(VisualMember) reuse the fill it first saw for a member, so changing settings and
   * filtering again does not compound earlier results.
   */
  Hashtable memberTable = new Hashtable(); // key: member id, value: table of original paints

  /**
   * Multiplies each pixel's alpha; 0.5 turns alpha 255 into 127 because the product is truncated.
   */
  public float opacity = 1.0f;
  public float saturate = 0;

  /**
   * Only values above zero trigger the Sepia step; zero and negatives are treated as off.
   */
  public float sepia = 0;
  /**
   * Positive values build a sharpening kernel and negative values an averaging kernel; zero skips
   * the convolution.
   */
  public float sharpen = 0;

  /**
   * Leaves every setting at its neutral value, so filter takes its early pass-through return.
   */
  public MultiFilter() {}

  /**
   * chromaUseYUV, chromaDefaults and globalKey keep their field defaults and no image is attached.
   */
  public MultiFilter(
      float sharpen,
      float brightness,
      float contrast,
      float hue,
      float saturate,
      float sepia,
      float lightness,
      boolean chromaActive,
      Color chromaColor,
      float chromaRange,
      float opacity) {
    super();
    this.sharpen = sharpen;
    this.brightness = brightness;
    this.contrast = contrast;
    this.hue = hue;
    this.saturate = saturate;
    this.sepia = sepia;
    this.lightness = lightness;
    this.chromaKeying = chromaActive;
    this.chromaKeyColor = chromaColor;
    this.chromaRange = chromaRange;
    this.opacity = opacity;
  } // end constructor

  /**
   * Builds the contrast table for factor c: entries below 128 move toward 128 by |128 - i| * c and
   * entries from 128 up move down by the same amount. With c = 0.5, entry 0 becomes 64, 100
   * becomes 114 and 255 becomes 191; with c = -1, entry 0 becomes -128. Entries can leave 0..255,
   * and callers clamp only after adding lightness. At c = 0 the table is the identity.
   */
  private void buildCtable(float c) {
    if (ctable == null) {
      ctable = new int[256];
      // Seeding the stored factor with c - 1 guarantees it differs from c, so the first call
      // always fills the fresh table.
      ctable_contrast = c - 1;
    }
    // Skips the 256-entry rebuild when the same contrast is used again, which happens on every
    // pixel run and every filterColor call.
    if (c != ctable_contrast) {
      for (int i = 0; i < 128; i++) ctable[i] = (int) (i + Math.abs(128 - i) * (255 * c) / 255);
      for (int i = 128; i <= 255; i++) ctable[i] = (int) (i - Math.abs(128 - i) * (255 * c) / 255);
      ctable_contrast = c;
    } // end if
  } // buildCtable

  /**
   * Writes the image to a new temporary file whose name seed comes from the previous file's hash,
   * or -1 when there was none. Any exception is swallowed; since file is reassigned before the
   * write, a failed write still leaves file pointing at the new path.
   */
  private void cache(BufferedImage image) {
    try {
      file =
          FileManager.createTempFile(
              (file == null) ? -1L : file.hashCode(), null, "img", "img", true);
      MiscAWT.cache(image, file);
    } catch (Exception e2) {
    }
  } // cache()

  public boolean chromaEquals(Object obj) {
    // Only objects that are both a Chromakey and a MultiFilter get past this check, so those are
    // compared in the Chromakey branch by keying flag, key color and range.
    if (!(obj instanceof Chromakey) || !(obj instanceof MultiFilter)) return false;
    if (obj instanceof Chromakey) {
      Chromakey ck = (Chromakey) obj;
      return (ck.isChromaKeying() == isChromaKeying())
          && (ck.getChromaKeyColor().equals(getChromaKeyColor()))
          && (ck.getChromaRange() == getChromaRange());
    } // end if
    else if (obj instanceof MultiFilter) {
      MultiFilter ck = (MultiFilter) obj;
      return (ck.isChromaKeying() == isChromaKeying())
          && (ck.getChromaKeyColor().equals(getChromaKeyColor()))
          && (ck.getChromaRange() == getChromaRange());
    } // end if
    return false;
  } // end chromaEquals

  /**
   * Copies the adjustment values and re-caches the image into a fresh temp file; chromaUseYUV,
   * chromaDefaults and globalKey are not copied, so the copy has their default values, and
   * memberTable starts empty.
   */
  public Object clone() {
    MultiFilter mf = new MultiFilter();
    mf.chromaKeyColor = chromaKeyColor;
    mf.chromaKeying = chromaKeying;
    mf.chromaRange = chromaRange;
    mf.sharpen = sharpen;
    mf.brightness = brightness;
    mf.contrast = contrast;
    mf.hue = hue;
    mf.saturate = saturate;
    mf.lightness = lightness;
    mf.opacity = opacity;
    mf.sepia = sepia;
    // getImage returns null when there is no file, and setImage(null) then leaves the copy with no
    // file.
    mf.setImage(getImage());
    return mf;
  } // end clone

  /**
   * Compares every adjustment value and flag except globalKey, plus the image file path and key
   * color; memberTable is ignored.
   */
  public boolean equals(Object obj) {
    if (obj instanceof MultiFilter) {
      MultiFilter mf = (MultiFilter) obj;
      if (mf.chromaKeying != chromaKeying) return false;
      if (mf.chromaRange != chromaRange) return false;
      if (mf.lightness != lightness) return false;
      if (mf.brightness != brightness) return false;
      if (mf.contrast != contrast) return false;
      if (mf.saturate != saturate) return false;
      if (mf.hue != hue) return false;
      if (mf.sharpen != sharpen) return false;
      if (mf.opacity != opacity) return false;
      if (mf.sepia != sepia) return false;
      if (mf.chromaUseYUV != chromaUseYUV) return false;
      if (mf.chromaDefaults != chromaDefaults) return false;
      // Null-aware comparison: two null files match, and one null and one non-null do not.
      if (mf.file != null && file != null) {
        if (!mf.file.equals(file)) return false;
      } else if (mf.file != null || file != null) return false;
      if (mf.chromaKeyColor != null && chromaKeyColor != null) {
        if (!mf.chromaKeyColor.equals(chromaKeyColor)) return false;
      } else if (mf.chromaKeyColor != null || chromaKeyColor != null) return false;
      return true;
    } // end if

    return false;
  } // end equals()

  /**
   * dst may be null, the same object as src, or a separate image with src's exact size and type; a
   * mismatch prints both values to stderr and throws IllegalArgumentException.
   */
  public BufferedImage filter(BufferedImage src, BufferedImage dst) {
    if (dst != null) {
      if (src.getWidth() != dst.getWidth() || src.getHeight() != dst.getHeight()) {
        System.err.println("src.getWidth() = " + src.getWidth());
        System.err.println("src.getHeight() = " + src.getHeight());

        System.err.println("dst.getWidth() = " + dst.getWidth());
        System.err.println("dst.getHeight() = " + dst.getHeight());

        throw new IllegalArgumentException(
            "the dimensions of the source and dest image are not the same");
      } // end if
      else if (src.getType() != dst.getType()) {

        System.err.println("src.getType() = " + src.getType());
        System.err.println("dst.getType() = " + dst.getType());
        throw new IllegalArgumentException(
            "the image type of the source and dest image are not the same");
      } // end if
    } // end if
    // Same conditions as isUsed: when every setting is neutral the pixels are passed through
    // untouched.
    if ((lightness == 0)
        && (brightness == 0)
        && (contrast == 0)
        && (saturate == 0)
        && (hue == 0)
        && (sharpen == 0)
        && (opacity == 1)
        && (file == null)
        && (chromaKeyColor == null)
        && !chromaKeying
        && !(sepia > 0)) {
      // if no dest, no filter, source is dest
      if (dst == src) return src;
      // With no dst the caller gets src itself, not a copy.
      if (dst == null) return src;
      // if dest, clear and draw the image.
      Graphics2D g = dst.createGraphics();
      // Clearing first and then drawing with SrcOver leaves dst an exact copy of src, with no old
      // content showing through transparent pixels.
      g.setComposite(AlphaComposite.Clear);
      g.fillRect(0, 0, dst.getWidth(), dst.getHeight());
      g.setComposite(AlphaComposite.SrcOver);
      g.drawImage(src, 0, 0, null);
      g.dispose();
      return dst;
    } // end if

    // Without a dst, a pooled image of src's size and type from ImageUtilities receives the result
    // and is returned to the caller.
    if (dst == null) dst = ImageUtilities.checkoutImage(src.getWidth(), src.getHeight(), src.getType());

    // Holding src's lock covers the read and the write back, which matters when filterSource
    // passes one image as both src and dst.
    synchronized (src) {
      ImageFactory.fixTigerImage(src);
      int width = src.getWidth();
      int height = src.getHeight();
      // The loop treats each int as packed ARGB with alpha in the top byte, which is the layout of
      // TYPE_INT_ARGB rasters.
      int arraySize = width * height;

      float chromaHue = 0;
      float[] chromaYUV = new float[3];

      // With keying on and no key color, green supplies the key hue and YUV values.
      if (chromaKeying) {
        Color tcColor = chromaKeyColor;
        if (tcColor == null) tcColor = Color.green;
        float HSB[] =
            Color.RGBtoHSB(tcColor.getRed(), tcColor.getGreen(), tcColor.getBlue(), null);
        chromaHue = HSB[0];
        rgb2yuv(tcColor.getRed(), tcColor.getGreen(), tcColor.getBlue(), chromaYUV);
      } // end if

      // Example: chromaRange 1 gives a hue tolerance of 0.1 and a YUV tolerance of 127.5.
      float calc_chromarange = (chromaRange + 1) * 0.5f * 0.10f;
      float calc_chromarange_YUV = 255 * ((chromaRange + 1) * 0.5f) * 0.50f;

      float calc_hue = hue * 0.5f;
      float calc_sat = saturate * 0.5f;
      float calc_bri = brightness * 0.5f;
      // The negation means contrast 1 builds the table with c = -1, which stretches channels away
      // from mid-gray.
      float calc_contrast = -contrast;
      buildCtable(calc_contrast);

      // The stored image is read back from its temp file, drawn over a cleared dst at src's size
      // with quality hints, then handed to ImageUtilities.checkinImage.
      BufferedImage image = getImage();
      if (image != null) {
        Graphics2D g = dst.createGraphics();
        g.setComposite(AlphaComposite.Clear);
        g.fillRect(0, 0, dst.getWidth(), dst.getHeight());
        g.setComposite(AlphaComposite.SrcOver);
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setRenderingHint(RenderingHints.KEY_COLOR_RENDERING, RenderingHints.VALUE_COLOR_RENDER_QUALITY);
        g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
        g.drawImage(image, 0, 0, width, height, null);
        g.dispose();
        ImageUtilities.checkinImage(image);
      } // end if

      // do the pixel filter
      int savePixels[] = Closet.getIntArray(arraySize);
      src.getRaster().getDataElements(0, 0, width, height, savePixels);

      // Sepia runs on the packed pixels before the HSB step, so hue, saturation and brightness
      // shifts act on its output.
      if (sepia > 0) {
        Sepia.filter(savePixels, sepia);
      } // end if
      // Sepia and sharpen alone do not need the per-pixel loop, so they skip it.
      boolean pixelFilter =
          (brightness != 0)
              || (contrast != 0)
              || (hue != 0)
              || (lightness != 0)
              || (opacity != 1)
              || (saturate != 0)
              || (chromaKeying);
      if (pixelFilter) {
        for (int i = 0; i < savePixels.length; i++) {
          int pixel = savePixels[i];
          int alpha = ((pixel >> 24) & 0xFF);
          int r = ((pixel >> 16) & 0xFF);
          int g = ((pixel >> 8) & 0xFF);
          int b = ((pixel >> 0) & 0xFF);
          // RGB to HSB: brightness is the largest channel over 255 and saturation is the spread
          // over the largest channel. Example: (255, 128, 0) gives brightness 1, saturation 1 and
          // hue (1 - 127/255) / 6, about 0.084.
          int cmax = (r > g) ? r : g;
          if (b > cmax) cmax = b;
          int cmin = (r < g) ? r : g;
          if (b < cmin) cmin = b;
          float brightnessT = ((float) cmax) / 255.0f;
          float saturationT;
          if (cmax != 0) saturationT = ((float) (cmax - cmin)) / ((float) cmax);
          else saturationT = 0;
          float hueT;
          // Gray pixels have no defined hue and get 0, which puts them at the same hue as pure
          // red.
          if (saturationT == 0) hueT = 0;
          else {
            float redc = ((float) (cmax - r)) / ((float) (cmax - cmin));
            float greenc = ((float) (cmax - g)) / ((float) (cmax - cmin));
            float bluec = ((float) (cmax - b)) / ((float) (cmax - cmin));
            if (r == cmax) hueT = bluec - greenc;
            else if (g == cmax) hueT = 2.0f + redc - bluec;
            else hueT = 4.0f + greenc - redc;
            hueT = hueT / 6.0f;
            // Example: (255, 0, 128) gives bluec - greenc of about -0.502, so hue is -0.084 before
            // wrapping and 0.916 after.
            if (hueT < 0) hueT = hueT + 1.0f;
          }

          // A keyed pixel is set to fully transparent 0 and skips every later color adjustment.
          boolean chromaSet = false;

          if ((chromaKeying) && (chromaKeyColor != null)) {
            if (chromaUseYUV) {
              // When the key or the pixel is gray and the pixel is not fully transparent, hue and
              // chroma carry no information, so luma distance is compared instead, with tolerance
              // (chromaRange + 1) * 127.5; at chromaRange 0 luma must be within 127.5.
              if ((isBW(chromaKeyColor.getRed(), chromaKeyColor.getGreen(), chromaKeyColor.getBlue()) || isBW(r, g, b))
                  && alpha > 0) {
                // on green background, white and black bw images can still not get filtered
                // make a small exception here
                // otherwise large portions of white and black bw images disapear after filtering
                float bw = (float) 0.3 * chromaKeyColor.getRed() + (float) 0.59 * chromaKeyColor.getGreen() + (float) 0.11 * chromaKeyColor.getBlue();
                float bw2 = (float) 0.3 * r + (float) 0.59 * g + (float) 0.11 * b;
                if (bw2 > bw) chromaSet = bw2 - bw <= (calc_chromarange * 2550);
                else chromaSet = bw - bw2 <= (calc_chromarange * 2550);
              } else {
                // Only U and V are compared, so a darker or lighter shade of the key is still
                // keyed. Example with green key (0, 255, 0): key U -73.65, V -131.27; pixel (0,
                // 200, 0) gives U -57.76, V -102.96, distances 15.89 and 28.31, both under 63.75
                // at chromaRange 0, so it is cleared.
                float y = (float) 0.299 * r + (float) 0.587 * g + (float) 0.114 * b;
                float u = (b - y) * (float) 0.492;
                float v = (r - y) * (float) 0.877;
                float ud, vd;
                if (u > chromaYUV[1]) ud = u - chromaYUV[1];
                else ud = chromaYUV[1] - u;
                if (v > chromaYUV[2]) vd = v - chromaYUV[2];
                else vd = chromaYUV[2] - v;
                chromaSet = (ud < calc_chromarange_YUV) && (vd < calc_chromarange_YUV);
              }

              if (chromaSet) savePixels[i] = 0x00000000;
            } // end if chromaUseYUV
            else {
              // Hue distance on a circle. Example: key 0.95 and pixel 0.02 give 0.93, which
              // becomes 0.07; at chromaRange 0 the tolerance is 0.05, so the pixel is kept. Any
              // alpha value is tested here, and gray pixels count as hue 0.
              float d;
              if (chromaHue > hueT) d = chromaHue - hueT;
              else d = hueT - chromaHue;
              if (d > .5) d = 1 - d;
              if (d > .5) d = 1 - d;
              if (d < calc_chromarange) {
                savePixels[i] = 0x00000000;
                chromaSet = true;
              } // end if
            } // end else go
          } // end if chromaKeying

          if (!chromaSet) {
            // With hue in -1..1 the shift is at most 0.5 either way, so one wrap brings hue back
            // into 0..1; saturation and brightness are clamped instead.
            float nhue = hueT + calc_hue;
            float nsat = saturationT + calc_sat;
            float nbri = brightnessT + calc_bri;

            if (nhue < 0) nhue = nhue + 1;
            if (nhue > 1) nhue = nhue - 1;
            if (nsat < 0) nsat = 0;
            if (nsat > 1) nsat = 1;
            if (nbri < 0) nbri = 0;
            if (nbri > 1) nbri = 1;
            // HSB back to RGB using the sector (int) h of six and the position f within it.
            // Continuing the (255, 128, 0) example with no shift: h is about 0.502, case 0, p = 0
            // and t = 0.502, giving (255, 128, 0) again.
            if (nsat == 0) {
              b = g = r = (int) (nbri * 255.0f + 0.5f);
            } else {
              float h = (nhue - (int) nhue) * 6.0f;
              float f = h - (int) h;
              float p = nbri * (1.0f - nsat);
              float q = nbri * (1.0f - nsat * f);
              float t = nbri * (1.0f - (nsat * (1.0f - f)));
              switch ((int) h) {
                case 0:
                  r = (int) (nbri * 255.0f + 0.5f);
                  g = (int) (t * 255.0f + 0.5f);
                  b = (int) (p * 255.0f + 0.5f);
                  break;
                case 1:
                  r = (int) (q * 255.0f + 0.5f);
                  g = (int) (nbri * 255.0f + 0.5f);
                  b = (int) (p * 255.0f + 0.5f);
                  break;
                case 2:
                  r = (int) (p * 255.0f + 0.5f);
                  g = (int) (nbri * 255.0f + 0.5f);
                  b = (int) (t * 255.0f + 0.5f);
                  break;
                case 3:
                  r = (int) (p * 255.0f + 0.5f);
                  g = (int) (q * 255.0f + 0.5f);
                  b = (int) (nbri * 255.0f + 0.5f);
                  break;
                case 4:
                  r = (int) (t * 255.0f + 0.5f);
                  g = (int) (p * 255.0f + 0.5f);
                  b = (int) (nbri * 255.0f + 0.5f);
                  break;
                case 5:
                  r = (int) (nbri * 255.0f + 0.5f);
                  g = (int) (p * 255.0f + 0.5f);
                  b = (int) (q * 255.0f + 0.5f);
                  break;
              } // end switch
            } // end if/else

            // Indexes stay in 0..255 because the HSB step rounds from values clamped to 0..1.
            // Lightness adds 255 * lightness, so 0.2 adds 51, and only then are channels clamped.
            r = (int) (ctable[r] + (255 * lightness));
            b = (int) (ctable[b] + (255 * lightness));
            g = (int) (ctable[g] + (255 * lightness));
            r = (r < 0) ? 0 : ((r > 255) ? 255 : r);
            g = (g < 0) ? 0 : ((g > 255) ? 255 : g);
            b = (b < 0) ? 0 : ((b > 255) ? 255 : b);
            alpha = (int) (alpha * opacity);
            int rgb = ((alpha << 24) | (r << 16) | (g << 8) | (b << 0));
            savePixels[i] = rgb;
          } // end if not used chroma
        } // end for
      } // end if pixel

      // place the pixels in dest image
      dst.getRaster().setDataElements(0, 0, width, height, savePixels);
      Closet.putIntArray(savePixels);

      // if sharp
      if (sharpen != 0) {
        Kernel kernel = null;
        if (sharpen > 0) {

          float corner = 0;
          float side = sharpen * 100 / -50;
          float center = 1 + (side * -4) + (corner * -4);
          float[] elements = new float[] {corner, side, corner, side, center, side, corner, side, corner};
          kernel = new Kernel(3, 3, elements);
        } // end if
        else if (sharpen < 0) {
          float edge = -sharpen / 10;
          float center = -sharpen / 5;
          float[] elements = new float[] {edge, edge, edge, edge, center, edge, edge, edge, edge};
          kernel = new Kernel(3, 3, elements);
        } // end elseif
        // EDGE_ZERO_FILL zeroes the one-pixel border of the result; drawing that result over dst
        // with the default SrcOver leaves dst's own border pixels unchanged.
        ConvolveOp op = new ConvolveOp(kernel, ConvolveOp.EDGE_ZERO_FILL, null);
        // The scratch image is always TYPE_INT_ARGB, whatever dst's type, and goes back to the
        // pool after it is drawn.
        BufferedImage destination = ImageUtilities.checkoutImage(width, height, BufferedImage.TYPE_INT_ARGB);
        op.filter(dst, destination);
        Graphics2D g2 = dst.createGraphics();
        g2.drawImage(destination, 0, 0, null);
        g2.dispose();
        ImageUtilities.checkinImage(destination);
      } // end if
    } // end synchronized

    return dst;
  } // end filter()

  /**
   * Groups recurse into their direct children. Other members get a table keyed by their id as a
   * string; on the first visit the current fill is stored, and each later visit filters that
   * stored fill. Members that are not Fillable only get an empty table.
   */
  public void filter(VisualMember member) {
    if (member instanceof VisualGroup) {
      filterGroup((VisualGroup) member);
      return;
    } // end if
    Hashtable colorTable = null;
    if (memberTable.containsKey(member.getID() + "")) {
      colorTable = (Hashtable) memberTable.get(member.getID() + "");
    } // end
    else {
      colorTable = new Hashtable();
      memberTable.put(member.getID() + "", colorTable);
    } // end
    if (member instanceof Fillable) {
      Paint fill = null;
      if (colorTable.containsKey(fillable)) {
        fill = (Paint) colorTable.get(fillable);
      } // end if
      else {
        fill = ((Fillable) member).getFill();
        colorTable.put(fillable, fill);
      } // end if
      ((Fillable) member).setFill(filterPaint(fill));
    } // end if

  } // end filter

  /**
   * Same HSB shift, contrast table and lightness as the image loop, but without chroma keying or
   * opacity. Sepia runs last here, whereas the image path runs it first. Alpha is kept as is.
   */
  private Color filterColor(Color color) {
    float calc_hue = hue * 0.5f;
    float calc_sat = saturate * 0.5f;
    float calc_bri = brightness * 0.5f;
    float calc_contrast = -contrast;

    buildCtable(calc_contrast);
    int r, g, b;
    int alpha = color.getAlpha();
    r = color.getRed();
    g = color.getGreen();
    b = color.getBlue();
    int cmax = (r > g) ? r : g;
    if (b > cmax) cmax = b;
    int cmin = (r < g) ? r : g;
    if (b < cmin) cmin = b;

    float brightnessT = ((float) cmax) / 255.0f;
    float saturationT;
    if (cmax != 0) saturationT = ((float) (cmax - cmin)) / ((float) cmax);
    else saturationT = 0;
    float hueT;
    if (saturationT == 0) hueT = 0;
    else {
      float redc = ((float) (cmax - r)) / ((float) (cmax - cmin));
      float greenc = ((float) (cmax - g)) / ((float) (cmax - cmin));
      float bluec = ((float) (cmax - b)) / ((float) (cmax - cmin));
      if (r == cmax) hueT = bluec - greenc;
      else if (g == cmax) hueT = 2.0f + redc - bluec;
      else hueT = 4.0f + greenc - redc;
      hueT = hueT / 6.0f;
      if (hueT < 0) hueT = hueT + 1.0f;
    }
    float nhue = hueT + calc_hue;
    float nsat = saturationT + calc_sat;
    float nbri = brightnessT + calc_bri;

    if (nhue < 0) nhue = nhue + 1;
    if (nhue > 1) nhue = nhue - 1;
    if (nsat < 0) nsat = 0;
    if (nsat > 1) nsat = 1;
    if (nbri < 0) nbri = 0;
    if (nbri > 1) nbri = 1;
    if (nsat == 0) {
      b = g = r = (int) (nbri * 255.0f + 0.5f);
    } else {
      float h = (nhue - (int) nhue) * 6.0f;
      float f = h - (int) h;
      float p = nbri * (1.0f - nsat);
      float q = nbri * (1.0f - nsat * f);
      float t = nbri * (1.0f - (nsat * (1.0f - f)));
      switch ((int) h) {
        case 0:
          r = (int) (nbri * 255.0f + 0.5f);
          g = (int) (t * 255.0f + 0.5f);
          b = (int) (p * 255.0f + 0.5f);
          break;
        case 1:
          r = (int) (q * 255.0f + 0.5f);
          g = (int) (nbri * 255.0f + 0.5f);
          b = (int) (p * 255.0f + 0.5f);
          break;
        case 2:
          r = (int) (p * 255.0f + 0.5f);
          g = (int) (nbri * 255.0f + 0.5f);
          b = (int) (t * 255.0f + 0.5f);
          break;
        case 3:
          r = (int) (p * 255.0f + 0.5f);
          g = (int) (q * 255.0f + 0.5f);
          b = (int) (nbri * 255.0f + 0.5f);
          break;
        case 4:
          r = (int) (t * 255.0f + 0.5f);
          g = (int) (p * 255.0f + 0.5f);
          b = (int) (nbri * 255.0f + 0.5f);
          break;
        case 5:
          r = (int) (nbri * 255.0f + 0.5f);
          g = (int) (p * 255.0f + 0.5f);
          b = (int) (q * 255.0f + 0.5f);
          break;
      } // end switch
    } // end if/else
    r = (int) (ctable[r] + (255 * lightness));
    b = (int) (ctable[b] + (255 * lightness));
    g = (int) (ctable[g] + (255 * lightness));
    r = (r < 0) ? 0 : ((r > 255) ? 255 : r);
    g = (g < 0) ? 0 : ((g > 255) ? 255 : g);
    b = (b < 0) ? 0 : ((b > 255) ? 255 : b);

    // do the filter
    if (sepia > 0) {
      // Alpha goes in the top byte so Color(int, true) rebuilds the same alpha after Sepia.
      int argb = (alpha << 24) + (r << 16) + (g << 8) + b;
      int pixels[] = new int[]{argb};
      Sepia.filter(pixels, sepia);
      return new Color(pixels[0], true);
    } // end if
    return new Color(r, g, b, alpha);
  } // end filterColor

  /**
   * Replaces each entry of the given array with its filtered color and returns that same array.
   */
  private Color[] filterColors(Color[] color) {
    for (int i = 0; i < color.length; i++) color[i] = filterColor(color[i]);
    return color;
  } // end filterColors

  /**
   * Only direct children that are VisualMembers are visited; nested groups are reached through
   * filter, which recurses again.
   */
  private void filterGroup(VisualGroup g) {
    DocumentNode[] c = g.getChildArray();
    for (int i = 0; i < c.length; i++)
      if (c[i] instanceof VisualMember) filter((VisualMember) c[i]);
  } // end filterGroup

  /**
   * Gradient paints are rebuilt with filtered colors and their original geometry, intervals and
   * transform. A Color is filtered directly. For texture paints the image is passed to the
   * one-argument filter and the same paint object is returned. Null gives null, and any other
   * paint is returned unchanged.
   */
  private Paint filterPaint(Paint p) {
    if (p == null) return null;
    if (p instanceof CircularGradientPaintExt) {
      CircularGradientPaintExt g = (CircularGradientPaintExt) p;
      Color[] c = filterColors(g.getColors());
      return new CircularGradientPaintExt(
          g.getPoint1(), g.getPoint2(), c, g.getIntervals(), g.getTransform());
    } else if (p instanceof RadialGradientPaintExt) {
      RadialGradientPaintExt g = (RadialGradientPaintExt) p;
      Color[] c = filterColors(g.getColors());
      return new RadialGradientPaintExt(g.getBounds(), c, g.getIntervals(), g.getTransform());
    } else if (p instanceof AngularGradientPaint) {
      AngularGradientPaint g = (AngularGradientPaint) p;
      Color[] c = filterColors(g.getColors());
      return new AngularGradientPaint(g.getCenter(), g.getPoint2(), c, g.getIntervals(), g.getTransform());
    } else if (p instanceof GradientPaintExt) {
      GradientPaintExt g = (GradientPaintExt) p;
      Color[] c = filterColors(g.getColors());
      return new GradientPaintExt(
          g.getStart(), g.getEnd(), g.getIntervals(), c, g.isCyclic(), g.getTransform());
    } else if (p instanceof Color) {
      return filterColor((Color) p);
    } else if (p instanceof CachingTexturePaint) {
      CachingTexturePaint g = (CachingTexturePaint) p;
      filter(g.getImage());
    } else if (p instanceof TexturePaint) {
      TexturePaint g = (TexturePaint) p;
      filter(g.getImage());
    }
    return p;
  } // end filterPaint

  /**
   * Filters in place: src and dst are the same image, so the size and type checks always pass.
   */
  public void filterSource(BufferedImage bi) {
    filter(bi, bi);
  } // end filterSource()

  /**
   * Any missing numeric key throws an exception that is caught and stops parsing there. Fields
   * already assigned stay set and later ones keep their old values. opacity and sepia are never
   * read.
   */
  public void fromString(String string) {
    try {
      Hashtable hash = MiscIO.readTable(string);
      String ck = (String) hash.get("chromaKeying");
      // Missing keys give false, and only the exact text "true" gives true.
      chromaKeying = ((ck == null)) ? false : ck.equals("true");
      ck = (String) hash.get("chromaDefaults");
      chromaDefaults = ((ck == null)) ? false : ck.equals("true");
      ck = (String) hash.get("globalKey");
      globalKey = ((ck == null)) ? false : ck.equals("true");
      // The key color is replaced only when a red entry exists; otherwise the current color stays.
      if (hash.get("chromaKeyColor.red") != null) {
        int r = Integer.parseInt((String) hash.get("chromaKeyColor.red"));
        int g = Integer.parseInt((String) hash.get("chromaKeyColor.green"));
        int b = Integer.parseInt((String) hash.get("chromaKeyColor.blue"));
        chromaKeyColor = new Color(r, g, b);
      } // end if
      chromaRange = Float.parseFloat((String) hash.get("chromaRange"));
      sharpen = Float.parseFloat((String) hash.get("sharpen"));
      brightness = Float.parseFloat((String) hash.get("brightness"));
      lightness = Float.parseFloat((String) hash.get("lightness"));
      contrast = Float.parseFloat((String) hash.get("contrast"));
      hue = Float.parseFloat((String) hash.get("hue"));
      saturate = Float.parseFloat((String) hash.get("saturate"));
    } catch (NumberFormatException nfe2) {
    } catch (NullPointerException npe2) {
    } // end if
  } // end fromString

  public float getBrightness() {
    return brightness;
  } // end getBrightness

  public Color getChromaKeyColor() {
    return chromaKeyColor;
  } // end getChromaKeyColor

  public float getChromaRange() {
    return chromaRange;
  } // end getChromaRange

  public float getContrast() {
    return contrast;
  } // end getContrast

  public float getHue() {
    return hue;
  } // end getHue

  /**
   * Reads the image back from its temp file on each call; a missing file reference or an
   * IOException gives null.
   */
  public BufferedImage getImage() {
    if (file == null) return null;
    BufferedImage b = null;
    try {
      return MiscAWT.uncache(b, file);
    } catch (IOException e2) {
      return null;
    } // end catch
  } // end getImage()

  public File getFile() {
    return file;
  } // end getFile

  public float getLightness() {
    return lightness;
  } // end getLightness

  /**
   * Fixed name that toString writes as the name entry.
   */
  public String getName() {
    return "fxMulti";
  } // end getName

  public float getOpacity() {
    return opacity;
  } // end getOpacity

  public float getSaturate() {
    return saturate;
  } // end getSaturate

  public float getSepia() {
    return sepia;
  } // end getSepia

  public float getSharpen() {
    return sharpen;
  } // end getSharpen

  /**
   * True for any equal-channel color, so black, white and every gray count.
   */
  private boolean isBW(int r, int g, int b) {
    return (r == g) && (r == b);
  } // end isBW

  public boolean isChromaDefaults() {
    return chromaDefaults;
  } // end isChromaDefaults

  public boolean isChromaKeying() {
    return chromaKeying;
  } // end isChromaKeying

  public boolean isChromaUseYUV() {
    return chromaUseYUV;
  } // end isChromaUseYUV

  public boolean isGlobalKey() {
    return globalKey;
  } // end isGlobalKey

  /**
   * Mirrors the neutral check in filter: any non-neutral value, a key color, keying or an image
   * marks the filter as active.
   */
  public boolean isUsed() {
    if (lightness != 0) return true;
    if (brightness != 0) return true;
    if (contrast != 0) return true;
    if (saturate != 0) return true;
    if (hue != 0) return true;
    if (sharpen != 0) return true;
    if (opacity != 1) return true;
    if (chromaKeyColor != null || chromaKeying) return true;
    if (file != null) return true;
    if (sepia > 0) return true;
    return false;
  } // end isUsed

  /**
   * Sets five adjustments to random values in -1 (inclusive) to 1 (exclusive); opacity, sepia,
   * lightness and the chroma settings are left alone.
   */
  public void randomize() {
    sharpen = (float) (Math.random() * 2 - 1);
    brightness = (float) (Math.random() * 2 - 1);
    contrast = (float) (Math.random() * 2 - 1);
    hue = (float) (Math.random() * 2 - 1);
    saturate = (float) (Math.random() * 2 - 1);
  } // end randomize()

  /**
   * Luma with weights 0.299, 0.587 and 0.114, and chroma scaled by 0.492 and 0.877. Example: pure
   * green (0, 255, 0) gives Y 149.685, U -73.65 and V -131.27.
   */
  void rgb2yuv(int r, int g, int b, float[] yuv) {
    float y = (float) 0.299 * r + (float) 0.587 * g + (float) 0.114 * b;
    float u = (b - y) * (float) 0.492;
    float v = (r - y) * (float) 0.877;
    yuv[0] = y;
    yuv[1] = u;
    yuv[2] = v;
  } // end rgb2yuv

  public void setBrightness(float brightness) {
    this.brightness = brightness;
  } // end setBrightness

  public void setChromaDefaults(boolean chromaDefaults) {
    this.chromaDefaults = chromaDefaults;
  } // end setChromaDefaults

  public void setChromaKeyColor(Color chromaKeyColor) {
    this.chromaKeyColor = chromaKeyColor;
  } // end setChromaKeyColor

  public void setChromaKeying(boolean chromaKeying) {
    this.chromaKeying = chromaKeying;
  } // end setChromaKeying

  public void setChromaRange(float chromaRange) {
    this.chromaRange = chromaRange;
  } // end setChromaRange

  public void setChromaUseYUV(boolean chromaUseYUV) {
    this.chromaUseYUV = chromaUseYUV;
  } // end setChromaUseYUV

  public void setContrast(float contrast) {
    this.contrast = contrast;
  } // end setContrast

  /**
   * Chooses a loader by the file's suffix. "img" files are read with MiscAWT.uncache, and an
   * IOException is rethrown as a RuntimeException. Readable regular files in a supported format
   * are decoded by ImageUtilities, and anything else goes to VisualMemberConverter, where a null
   * result throws IllegalArgumentException. A supported suffix on a missing or unreadable file
   * changes nothing. In every successful case setImage copies the image to a new temp file, so
   * file does not end up as the argument.
   */
  public void setFile(File file) {
    if (file == null) {
      this.file = null;
      return;
    } // end if
    String type = MiscIO.getSuffix(file.getName(), true);
    if (type.equals("img")) {
      try {
        setImage(MiscAWT.uncache(null, file));
      } catch (IOException e3) {
        RuntimeException e2 = new RuntimeException();
        e2.initCause(e3);
        throw e2;
      } // end catch
    } // end if
    else {
      if (ImageUtilities.supportsReadingFileType(type)) {
        if (file.isFile() && file.canRead()) {
          setImage(ImageUtilities.createBufferedImage(file));
        }
      } // end if
      else {
        BufferedImage b = VisualMemberConverter.getBufferedImage(file);
        if (b == null) throw new IllegalArgumentException("Unknown file format");
        setImage(b);
      } // end else
    } // end else
  } // end setFile()

  public void setGlobalKey(boolean globalKey) {
    this.globalKey = globalKey;
  } // end setGlobalKey

  public void setHue(float hue) {
    this.hue = hue;
  } // end setHue

  /**
   * Null only drops the file reference; a non-null image is written to a new temp file by cache.
   */
  public void setImage(BufferedImage image) {
    if (image == null) {
      file = null;
    } // end if
    else cache(image);
  } // end setImage

  public void setLightness(float lightness) {
    this.lightness = lightness;
  } // end setLightness

  public void setOpacity(float opacity) {
    this.opacity = opacity;
  } // end setOpacity

  public void setSaturate(float saturate) {
    this.saturate = saturate;
  } // end setSaturate

  public void setSepia(float sepia) {
    this.sepia = sepia;
  } // end setSepia

  public void setSharpen(float sharpen) {
    this.sharpen = sharpen;
  } // end setSharpen

  /**
   * Uses the same key names fromString reads, adding the key color channels only when a color is
   * set. Opacity, chromaUseYUV and the image are not written, and sepia is written although
   * fromString does not read it.
   */
  public String toString() {
    if (chromaKeyColor == null) {
      return "name="
          + getName()
          + " chromaDefaults="
          + chromaDefaults
          + " chromaKeying="
          + chromaKeying
          + " globalKey="
          + globalKey
          + " chromaRange="
          + chromaRange
          + " sharpen="
          + sharpen
          + " brightness="
          + brightness
          + " lightness="
          + lightness
          + " contrast="
          + contrast
          + " hue="
          + hue
          + " saturate="
          + saturate
          + " sepia="
          + sepia;
    } // end if

    return "name="
        + getName()
        + " chromaDefaults="
        + chromaDefaults
        + " chromaKeying="
        + chromaKeying
        + " globalKey="
        + globalKey
        + " chromaKeyColor.red="
        + chromaKeyColor.getRed()
        + " chromaKeyColor.green="
        + chromaKeyColor.getGreen()
        + " chromaKeyColor.blue="
        + chromaKeyColor.getBlue()
        + " chromaRange="
        + chromaRange
        + " sharpen="
        + sharpen
        + " brightness="
        + brightness
        + " lightness="
        + lightness
        + " contrast="
        + contrast
        + " hue="
        + hue
        + " saturate="
        + saturate
        + " sepia="
        + sepia;
  } // end toString

  /**
   * Interpolates linearly: each value is this * (1 - fraction) + f * fraction, so 0 gives this
   * filter's values and 1 gives f's. Example: brightness 0.2 toward 0.6 at 0.25 gives 0.3. The
   * chroma settings come from this filter only, and no image, chromaUseYUV or globalKey carries
   * over.
   */
  public MultiFilter tween(MultiFilter f, float fraction) {
    return new MultiFilter(
            sharpen * (1 - fraction) + (f.sharpen * fraction),
            brightness * (1 - fraction) + (f.brightness * fraction),
            contrast * (1 - fraction) + (f.contrast * fraction),
            hue * (1 - fraction) + (f.hue * fraction),
            saturate * (1 - fraction) + (f.saturate * fraction),
            sepia * (1 - fraction) + (f.sepia * fraction),
            (lightness * (1 - fraction) + (f.lightness * fraction)),
            chromaKeying,
            chromaKeyColor,
            chromaRange,
            opacity * (1 - fraction) + (f.opacity * fraction));
  } // end tween

} // end class
