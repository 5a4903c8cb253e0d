package com.t4l.awt;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.font.TextAttribute;
import java.awt.geom.Rectangle2D;
import java.text.AttributedString;

/**
 * A single-line version of the SimpleTextBox class that removes any extra
 * text from a text pane if it does not fit in the allotted width.
 **/
public class SingleLineSimpleTextBox extends SimpleTextBox {
  FontMetrics metrics;
  public SingleLineSimpleTextBox(String fontName, float size, String text, Color color, boolean useSystemDefaults) {
    super(fontName, size, text, color, useSystemDefaults);
  }
  public SingleLineSimpleTextBox(Font font, String text, Color color, boolean useSystemDefaults) {
    super(font, text, color, useSystemDefaults);
  }
  public SingleLineSimpleTextBox(SimpleTextBox t) {
    super(t);
  }
  /**
   * Draws the text on one line, cutting it short with "..." if it is
   * too wide for the text box.
   *
   * @param g the graphics context
   * @param drawCursor true to draw a cursor
   *
   * @param includeSelection true to fill the bounding boxes for the current text selection
   * @return the bounds used by the rendered text, null if the text doesn't fit in the box.
   **/
  public synchronized Rectangle2D draw(Graphics2D g, boolean drawCursor, boolean includeSelection) {
    synchronized(lock){
      g.getFontRenderContext();
      // Compared by reference, so an equal but distinct Font still re-reads the metrics.
      if (metrics == null || metrics.getFont() != getFont())
        metrics = g.getFontMetrics(getFont());
      String linetext = this.text;
      Rectangle2D tbounds = metrics.getStringBounds(linetext, g);
      // Trimming starts by dropping 4 characters and drops one more on each pass. For example,
      // "abcdefgh" first becomes "abcd...".
      int trim = 4;
      do {
        // The 5-pixel margin leaves room past the measured string width.
        if (getBounds().getWidth() < tbounds.getWidth() + 5) {
          // too short to cut down any further
          if (trim >= text.length())
            return null;
          // Always cuts from the full text, so each pass is one character shorter than the last.
          linetext = linetext.substring(0, text.length()-trim) + "...";
          tbounds = metrics.getStringBounds(linetext, g);
          trim++;
          if (trim == text.length())
            return null;
        }
        else
          break;
      } while(true);

      AttributedString as = new AttributedString(linetext);
      as.addAttribute(TextAttribute.FONT, getFont());
      as.addAttribute(TextAttribute.FOREGROUND, color);
      TextBox.SelectionBehavior behavior = TextBox.SelectionBehavior.INCLUDE;
      if (!includeSelection)
        behavior = TextBox.SelectionBehavior.HIDE;
      return super.draw(g, as, hAlignment, vJustification, vAlignment, drawCursor, defaultCursorSize, behavior);
    }
  }
}
