/*
 * Lays out a line as an optional prefix layout followed by a main layout on the same baseline,
 * with the main shifted right by the prefix's advance. The constructor reads both layouts' metrics
 * once into fields, and every getter combines these cached values. Drawing, outlines and caret
 * queries delegate to the main layout and translate the result by prefixAdvance. Hit tests shift
 * the point the other way, so callers work in whole-line coordinates while character offsets
 * always index the main text only.
 */
package com.t4l.awt;

import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.font.TextHitInfo;
import java.awt.font.TextLayout;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.Rectangle2D;

/**
   A line of text made of an optional prefix followed by the main content.
 */

public class TextLine
{
   /**
    * May be null; main must not be, since the constructor reads its metrics unconditionally.
    */
   DetailedTextLayout prefix;
   DetailedTextLayout main;

   /**
    * Read once in the constructor; with no prefix every prefix value is zero, so the sums and
    * maxima below reduce to the main layout's own values.
    */
   float mainAscent;
   float prefixAscent;

   float mainDescent;
   float prefixDescent;

   float mainLeading;
   float prefixLeading;

   float mainAdvance;
   /**
    * Visible advance leaves out trailing whitespace of the main text, while the prefix is always
    * counted at its full advance.
    */
   float mainVisibleAdvance;
   float prefixAdvance;

   public TextLine(DetailedTextLayout prefix, DetailedTextLayout main)
   {
      this.prefix = prefix;
      this.main = main;

      mainAscent = main.getAscent();
      mainDescent = main.getDescent();
      mainLeading = main.getLeading();
      mainAdvance = main.getAdvance();
      mainVisibleAdvance = main.getVisibleAdvance();

      if (prefix != null)
      {
         prefixAscent = prefix.getAscent();
         prefixDescent = prefix.getDescent();
         prefixLeading = prefix.getLeading();
         prefixAdvance = prefix.getAdvance();
      }
      else
      {
         prefixAscent = 0;
         prefixDescent = 0;
         prefixLeading = 0;
         prefixAdvance = 0;
      }
   }

   public TextLine(DetailedTextLayout main)
   {
      this(null, main);
   }

   public DetailedTextLayout getPrefix()
   {
      return prefix;
   }

   public DetailedTextLayout getContent()
   {
      return main;
   }

   /**
    * Only the main layout feeds the hash, so two lines that differ just in prefix can share a hash
    * code.
    */
   public int hashCode()
   {
      return main.hashCode();
   }

   /**
    * Both parts share baseline y; for example, with a prefix advance of 12 and x = 10, the prefix
    * starts at 10 and the main text at 22.
    */
   public void draw(Graphics2D g, float x, float y)
   {
      if (prefix != null)
         prefix.draw(g, x, y);
      main.draw(g, x + prefixAdvance, y);
   }

   public TextLine getJustifiedLayout(float lineWidth)
   {
      return this;
   }

   /**
    * The main outline is translated right by the prefix width and the prefix stays at the origin;
    * the optional transform is then applied to the combined path.
    */
   public Shape getOutline(AffineTransform transform)
   {
      GeneralPath path = new GeneralPath();
      path.append(main.getOutline(AffineTransform.getTranslateInstance(prefixAdvance, 0)), false);
      if (prefix != null)
         path.append(prefix.getOutline(null), false);
      if (transform != null)
         path.transform(transform);

      return path;
   }

   public float getAdvance()
   {
      return prefixAdvance + mainAdvance;
   }

   /**
    * Direction, orientation and character count come from the main layout alone; prefix characters
    * are not part of the offset space.
    */
   public boolean isLeftToRight()
   {
      return main.isLeftToRight();
   }

   public boolean isVertical()
   {
      return main.isVertical();
   }

   public int getCharacterCount()
   {
      return main.getCharacterCount();
   }

   /**
    * The caret is computed in main-layout space and moved right by the prefix width so it lines up
    * with what draw renders.
    */
   public Shape getCaretShape(TextHitInfo info)
   {
      Shape returnValue;

      returnValue = main.getCaretShape(info);

      return MiscAWT.translate(returnValue, prefixAdvance, 0);
   }

   public Shape getCaretShape(TextHitInfo info, Rectangle2D bounds)
   {
      Shape returnValue;

      returnValue = main.getCaretShape(info, bounds);

      return MiscAWT.translate(returnValue, prefixAdvance, 0);
   }

   /**
    * Only element 0 is shifted, which adds the prefix width to the caret's horizontal position;
    * the array returned by main is modified in place.
    */
   public float[] getCaretInfo(TextHitInfo info)
   {
      float[] returnValue;

      returnValue = main.getCaretInfo(info);
      returnValue[0] += prefixAdvance;

      return returnValue;
   }

   public float[] getCaretInfo(TextHitInfo info, Rectangle2D bounds)
   {
      float[] returnValue;

      returnValue = main.getCaretInfo(info, bounds);
      returnValue[0] += prefixAdvance;

      return returnValue;
   }

   /**
    * The line's vertical metrics are the larger of the two parts', so a taller prefix font
    * enlarges the whole line.
    */
   public float getLeading()
   {
      return Math.max(mainLeading, prefixLeading);
   }

   public float getAscent()
   {
      return Math.max(prefixAscent, mainAscent);
   }

   public float getDescent()
   {
      return Math.max(prefixDescent, mainDescent);
   }

   public float getVisibleAdvance()
   {
      return prefixAdvance + mainVisibleAdvance;
   }

   public Shape[] getCaretShapes(int offset)
   {
      Shape[] caretShapes;

      caretShapes = main.getCaretShapes(offset);

      return translateShapes(caretShapes, prefixAdvance, 0);
   }

   public Shape[] getCaretShapes(int offset, Rectangle2D bounds)
   {
      Shape[] caretShapes;

      caretShapes = main.getCaretShapes(offset, bounds);

      return translateShapes(caretShapes, prefixAdvance, 0);
   }

   public Shape[] getCaretShapes(int offset,
                                 Rectangle2D bounds,
                                 TextLayout.CaretPolicy policy)
   {
      Shape[] caretShapes;

      caretShapes = main.getCaretShapes(offset, bounds, policy);

      return translateShapes(caretShapes, prefixAdvance, 0);
   }

   /**
    * Shifts each shape and writes it back into the same array. When both offsets are zero, as when
    * there is no prefix, the array comes back untouched.
    */
   private Shape[] translateShapes(Shape[] array, float dx, float dy)
   {
      if (dx == 0 && dy == 0)
         return array;

      for (int i = 0; i < array.length; i++)
      {
         array[i] = MiscAWT.translate(array[i], dx, dy);
      }

      return array;
   }

   /**
    * Inverse of the drawing offset: a click at x = 30 with a 12-unit prefix is tested at 18 in the
    * main layout, and a point over the prefix gives a negative x.
    */
   public TextHitInfo hitTestChar(float x, float y)
   {
      return main.hitTestChar(x - prefixAdvance, y);
   }

   public TextHitInfo hitTestChar(float x, float y, Rectangle2D r)
   {
      return main.hitTestChar(x - prefixAdvance, y, r);
   }
}
