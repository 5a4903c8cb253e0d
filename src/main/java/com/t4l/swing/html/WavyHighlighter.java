package com.t4l.swing.html;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.Shape;

import javax.swing.plaf.TextUI;
import javax.swing.text.BadLocationException;
import javax.swing.text.Highlighter;
import javax.swing.text.JTextComponent;

/**
 * Underlines a range of text with a red wavy line, as spell checkers mark a
 * misspelled word.
 */
public class WavyHighlighter implements Highlighter.HighlightPainter
{
  protected final Color color;

  public WavyHighlighter()
  {
    this(Color.red);
  }

  public WavyHighlighter(Color color)
  {
    this.color = color;
  }

  public void paint(Graphics g, int p0, int p1, Shape bounds, JTextComponent c)
  {
    TextUI ui = c.getUI();
    try
    {
      Rectangle r0 = ui.modelToView(c, p0);
      Rectangle r1 = ui.modelToView(c, p1);
      if (r0 == null || r1 == null)
        return;
      g.setColor(color);
      // The same y means both ends lie on one line.
      if (r0.y == r1.y)
      {
        // The baseline is two pixels above the bottom of the line, so the 2-pixel-high wave ends
        // at the line's bottom edge.
        paintWave(g, r0.x, r1.x, r0.y + r0.height - 2);
        return;
      }
      // the range runs over several lines
      Rectangle alloc = bounds.getBounds();
      // Runs from the start to the right edge, then across full-width middle lines, then from the
      // left edge to the end. Each middle line takes the first line's height.
      paintWave(g, r0.x, alloc.x + alloc.width, r0.y + r0.height - 2);
      for (int y = r0.y + r0.height; y < r1.y; y += r0.height)
        paintWave(g, alloc.x, alloc.x + alloc.width, y + r0.height - 2);
      paintWave(g, alloc.x, r1.x, r1.y + r1.height - 2);
    }
    catch (BadLocationException e)
    {
      // the range is no longer in the document: nothing to underline
    }
  }

  /** Paints a wave two pixels high from x0 to x1 along the baseline y. */
  static void paintWave(Graphics g, int x0, int x1, int y)
  {
    for (int x = x0; x < x1; x += 2)
    {
      // Alternates every 2 pixels. With x0 = 10, the stroke 10-12 runs from y down to y+2, and
      // 12-14 runs back up. Math.min cuts the last stroke at x1.
      int dy = ((x - x0) / 2) % 2 == 0 ? 0 : 2;
      g.drawLine(x, y + dy, Math.min(x + 2, x1), y + 2 - dy);
    }
  }
}
