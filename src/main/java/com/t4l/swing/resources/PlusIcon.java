package com.t4l.swing.resources;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;

import javax.swing.Icon;

/** A painted plus sign, in the foreground color of the component it is painted on. */
public class PlusIcon implements Icon
{
  protected final int width, height;

  public PlusIcon(int width, int height)
  {
    this.width = width;
    this.height = height;
  }

  public int getIconWidth()
  {
    return width;
  }

  public int getIconHeight()
  {
    return height;
  }

  static Color getColor(Component c)
  {
    // A null component or a null foreground gives black.
    Color color = c == null ? null : c.getForeground();
    if (color == null)
      color = Color.black;
    if (c != null && !c.isEnabled())
      color = new Color(color.getRed(), color.getGreen(), color.getBlue(), color.getAlpha() / 3);
    return color;
  }

  /** The thickness of the bars of a sign of the given size. */
  static int getThickness(int width, int height)
  {
    // The bar is at least one pixel. For 10x16 the thickness is 2; for 3x3 it is 1, because 3 / 4
    // is 0.
    return Math.max(1, Math.min(width, height) / 4);
  }

  public void paintIcon(Component c, Graphics g, int x, int y)
  {
    g.setColor(getColor(c));
    int t = getThickness(width, height);
    g.fillRect(x, y + (height - t) / 2, width, t);
    // The vertical bar is centered horizontally and crosses the horizontal bar in the middle.
    g.fillRect(x + (width - t) / 2, y, t, height);
  }
}
