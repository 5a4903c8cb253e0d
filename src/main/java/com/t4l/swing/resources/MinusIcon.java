package com.t4l.swing.resources;

import java.awt.Component;
import java.awt.Graphics;

import javax.swing.Icon;

/** A painted minus sign, in the foreground color of the component it is painted on. */
public class MinusIcon implements Icon
{
  protected final int width, height;

  public MinusIcon(int width, int height)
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

  public void paintIcon(Component c, Graphics g, int x, int y)
  {
    g.setColor(PlusIcon.getColor(c));
    // The thickness comes from PlusIcon so a minus and a plus of the same size have matching bars.
    int t = PlusIcon.getThickness(width, height);
    // This centers the bar vertically. For 12x12, t is 3 and the bar starts at y + 4.
    g.fillRect(x, y + (height - t) / 2, width, t);
  }
}
