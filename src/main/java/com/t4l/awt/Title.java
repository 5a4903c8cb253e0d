/*
 * Holds a text block's font, size step, colours, alignment and vertical placement, and draws it
 * wrapped into a given area. A size step becomes a point size through getRealSize, which scales
 * with the smaller of the area's sides. getCachedLayouts splits the text at newlines, wraps each
 * piece to the area width and caches the resulting TextLayouts. getWidth, getHeight and drawTitle
 * all use this cache. Setters that change layout inputs (font, size, text) clear it, while colour
 * and frame setters do not because colours are only applied at draw time.
 */
package com.t4l.awt;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.font.FontRenderContext;
import java.awt.font.LineBreakMeasurer;
import java.awt.font.TextAttribute;
import java.awt.font.TextLayout;
import java.awt.geom.AffineTransform;
import java.text.AttributedString;
import java.util.Vector;

public class Title
{
   /**
    * Only the face matters for layout; each layout derives its point size from getRealSize.
    */
   Font font;
   /**
    * An abstract step rather than a point size; see getRealSize.
    */
   int size;
   String text;
   Color color;
   /**
    * Outline colour drawn around each glyph; null means no outline.
    */
   Color frame = null;
   /**
    * Alignment 0, 1, 2 mean left, center, right and placement 0, 1, 2 mean top, center, bottom;
    * other values leave the position unadjusted.
    */
   int alignment;
   int placement;

   public Title(String fontName, int size, String text, Color c, int alignment, int placement)
   {
      setFont(new Font(fontName, Font.PLAIN, 14));
      setSize(size);
      setText(text);
      setColor(c);
      setAlignment(alignment);
      setPlacement(placement);
   }

   public Title()
   {
   }

   /**
    * Copies field references, and the setters leave the new copy with no cached layouts.
    */
   public Title(Title t)
   {
      setFont(t.font);
      setSize(t.size);
      setColor(t.color);
      setText(t.text);
      setAlignment(t.alignment);
      setPlacement(t.placement);
      frame = t.frame;
   }

   public Font getFont()
   {
      return font;
   }

   public void setFont(Font f)
   {
      font = f;
      cache();
   }

   public String getText()
   {
      return text;
   }

   public void setText(String s)
   {
      // Unchanged text keeps the cache instead of forcing a relayout.
      if (text != null && text.equals(s))
      {
         return;
      }
      text = s;
      cache();
   }

   public int getSize()
   {
      return size;
   }

   public float getRealSize(float width, float height)
   {
      // The shorter side is floored at 300, so small areas never shrink the text below the base
      // scale.
      float min = Math.min(width, height);

      min = Math.max(min, 300f);

      // Integer arithmetic on the step: size 34 gives 33*20/33 + 12 = 32, and an area whose short
      // side is 600 doubles that to 64.
      return (min / 300f * ((size - 1) * 20 / 33 + 12));
   }

   /* returns the actual size achieved */
   public float setRealSize(float f, float width, float height)
   {
      float min = Math.min(width, height);

      min = Math.max(min, 300f);

      // Inverts getRealSize and rounds to a step: f = 24 in a 300 by 300 area gives (24 - 12) *
      // 1.65 + 1.5 = 21.3, so step 21. That maps back through 400/33 = 12 to 24, which is returned
      // because rounding may not hit f exactly.
      int i = (int) (((f * 300f / min) - 12f) * 33f / 20f + 1 + .5f);
      setSize(i);
      return getRealSize(width, height);
   }

   public void setSize(int i)
   {
      size = i;
      cache();
   }

   public Color getFrame()
   {
      return frame;
   }

   public void setFrame(Color c)
   {
      // Colour changes need no relayout, so the cache is kept.
      frame = c;
   }

   public Color getColor()
   {
      return color;
   }

   public void setColor(Color c)
   {
      color = c;
   }

   public int getAlignment()
   {
      return alignment;
   }

   public int getPlacement()
   {
      return placement;
   }

   public void setAlignment(int i)
   {
      alignment = i;
   }

   public void setPlacement(int i)
   {
      placement = i;
   }

   public void cache()
   {
      // Dropping the layouts makes the next getWidth, getHeight or drawTitle rebuild them for the
      // size it is given.
      cachedLayouts = null;
   }

   public boolean equals(Object obj)
   {
      if (!(obj instanceof Title))
         return false;

      if (obj == this)
         return true;

      Title t = (Title) obj;

      if (size != t.size)
         return false;
      if (alignment != t.alignment)
         return false;
      if (placement != t.placement)
         return false;
      // Colour, font and text are compared with equals on this object's values, and frame colours
      // only when both are non-null.
      if (!color.equals(t.color))
         return false;
      if (!font.equals(t.font))
         return false;
      if ((frame == null) != (t.frame == null))
         return false;
      if (frame != null && !frame.equals(t.frame))
         return false;
      if (!text.equals(t.text))
         return false;

      return true;
   }

   public float getWidth(Graphics2D g, float width, float height)
   {
      return getWidth(g.getFontRenderContext(), width, height);
   }

   public float getWidth(FontRenderContext frc, float width, float height)
   {
      float textWidth = 0;

      // Layouts are built lazily for the given area; an existing cache is reused even if it was
      // built for a different size.
      if (cachedLayouts == null)
      {
         getCachedLayouts(frc, width, height);
      }

      for (int i = 0; i < cachedLayouts.length; i++)
      {
         // Width is the widest wrapped line's visible advance, ignoring trailing spaces.
         textWidth = Math.max(textWidth, cachedLayouts[i].getVisibleAdvance());
      }

      return textWidth;
   }

   public float getHeight(Graphics2D g, float width, float height)
   {
      return getHeight(g.getFontRenderContext(), width, height);
   }

   public float getHeight(FontRenderContext frc, float width, float height)
   {
      float h = 0;

      if (cachedLayouts == null)
      {
         getCachedLayouts(frc, width, height);
      }

      for (int i = 0; i < cachedLayouts.length; i++)
      {
         // Each wrapped line contributes ascent + descent + leading; drawTitle advances y by the
         // same amounts.
         h += cachedLayouts[i].getAscent() + cachedLayouts[i].getDescent() + cachedLayouts[i].getLeading();
      }

      return h;
   }

   /**
    * One static scratch list is shared by every instance, cleared before and after use while
    * splitting and wrapping.
    */
   private static Vector buffer = new Vector();
   /**
    * A single-space layout is shared by all instances so empty text still has one line of height
    * to measure and draw.
    */
   private static TextLayout[] emptyLayout;
   /**
    * Line feed, the character text is split on.
    */
   private static char separator = (char) 10;

   public void drawTitle(Graphics2D g, float width, float height)
   {
      drawTitle(g, 0, 0, width, height);
   }

   /**
    * Area the cache was built for; -1 lets any first real size count as larger.
    */
   private float lastCachedWidth = -1;
   private float lastCachedHeight = -1;
   TextLayout[] cachedLayouts;

   public void drawTitle(Graphics2D g, float x, float y, float width, float height)
   {
      FontRenderContext frc = g.getFontRenderContext();
      float textHeight;
      float originalX;
      float originalY = y;

      // Only a larger area forces a rebuild. A smaller one reuses the wider layouts and relies on
      // the bottom-edge check below to stop drawing overflow.
      if (width > lastCachedWidth || height > lastCachedHeight)
      {
         cache();
      }

      g.setFont(font);
      g.setPaint(color);

      // Empty text is replaced by the shared space layout before the null check, so
      // getCachedLayouts never runs on an empty string here.
      if (text.length() == 0)
      {
         if (emptyLayout == null)
         {
            emptyLayout = new TextLayout[1];
            emptyLayout[0] = new TextLayout(new AttributedString(" ").getIterator(), frc);
         }
         cachedLayouts = emptyLayout;
      }

      if (cachedLayouts == null)
      {
         getCachedLayouts(frc, width, height);
      }

      textHeight = getHeight(g, width, height);

      if (placement == 0) // top
         y += 0;
      else if (placement == 1) // center
         y += (height - 8 - textHeight) / 2;
      else if (placement == 2) // bottom
         y += (height - 8 - textHeight);

      originalX = x;

      for (int i = 0; i < cachedLayouts.length; i++)
      {
         if (alignment == 0) // left
         {
            x = originalX;
         }
         else if (alignment == 1) // center
         {
            // Each line is aligned separately by its visible advance, so centered multi-line text
            // has a ragged but centered shape.
            x = originalX + (width - 8 - cachedLayouts[i].getVisibleAdvance()) / 2;
         }
         else if (alignment == 2) // right
         {
            x = originalX + (width - 8 - cachedLayouts[i].getVisibleAdvance());
         }

         if (!cachedLayouts[i].isLeftToRight())
         {
            // Right-to-left layouts are pushed toward the right edge by the unused width.
            x += width - 8 - cachedLayouts[i].getAdvance();
         }

         y += cachedLayouts[i].getAscent();

         // Drawing stops at the first line whose descent would pass the area's bottom; setting i
         // to the length ends the loop, so later lines are skipped even if shorter.
         if (y + cachedLayouts[i].getDescent() > originalY + height)
         {
            i = cachedLayouts.length;
            continue;
         }

         if (frame != null)
         {
            // The outline is stroked before the filled glyphs, so the fill covers the inner half
            // of the frame stroke.
            Shape shape = cachedLayouts[i].getOutline(AffineTransform.getTranslateInstance(4 + x, 4 + y));
            g.setPaint(frame);
            g.draw(shape);
         }
         g.setPaint(color);
         cachedLayouts[i].draw(g, 4 + x, 4 + y);

         y += cachedLayouts[i].getDescent() + cachedLayouts[i].getLeading();
      }
   }

   /**
    * Rebuilds cachedLayouts from scratch and records the area they were built for, which drawTitle
    * uses to decide when to rebuild.
    */
   private void getCachedLayouts(FontRenderContext frc, float width, float height)
   {
      String temp = text;
      String[] lines;
      int handledText;
      float fontSize;

      buffer.clear();

      // split the text into lines at each separator
      while (temp.length() > 0)
      {
         // Each piece ending at a separator gets a trailing space, and a trailing separator adds
         // no empty line: "A\nB" becomes "A " and "B", while "A\n" yields only "A ".
         if (temp.indexOf(separator) != -1)
         {
            buffer.add(temp.substring(0, temp.indexOf(separator)) + " ");
            temp = temp.substring(temp.indexOf(separator) + 1);
         }
         else
         {
            buffer.add(temp);
            temp = "";
         }
      }

      lines = new String[buffer.size()];
      lines = (String[]) buffer.toArray(lines);
      buffer.clear();

      handledText = 0;

      fontSize = getRealSize(width, height);

      for (int i = 0; i < lines.length; i++)
      {
         AttributedString as = new AttributedString(lines[i]);
         // The derived font overrides the point size of the stored font for every layout.
         as.addAttribute(TextAttribute.FONT, font.deriveFont(fontSize));
         LineBreakMeasurer lbm = new LineBreakMeasurer(as.getIterator(), frc);
         lbm.setPosition(0);

         while (lbm.getPosition() < lines[i].length())
         {
            // Wraps to the area width minus the 8-unit margin, clamped at 0. Each call consumes at
            // least part of the line, so the loop ends once the measurer reaches the line's
            // length.
            TextLayout layout = lbm.nextLayout(Math.max(width - 8, 0));
            buffer.add(layout);
         }

         handledText += lines[i].length();
      }

      TextLayout[] temp2 = new TextLayout[buffer.size()];
      cachedLayouts = (TextLayout[]) buffer.toArray(temp2);

      // Recorded only here, so a cache made earlier by getWidth or getHeight also sets the size
      // that drawTitle compares against.
      lastCachedWidth = width;
      lastCachedHeight = height;
   }
}
