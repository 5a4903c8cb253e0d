/*
 * Paints a filled triangle pointing north, east, south or west inside a width-by-height box at x,
 * y. The constructor rejects any other direction, so the last branch of paintIcon only ever draws
 * WEST.
 */
package com.t4l.swing.resources;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.GeneralPath;

import javax.swing.Icon;
import javax.swing.SwingConstants;

/**
 * A painted solid triangle pointing in one of the directions
 * SwingConstants.NORTH, EAST, SOUTH or WEST.
 */
public class TriangleIcon implements Icon
{
  protected final int direction, width, height;
  /** The color of the triangle; null for the foreground of the component. */
  protected final Color color;

  public TriangleIcon(int direction, int width, int height)
  {
    // A null color makes paintIcon use the component's foreground, dimmed when the component is
    // disabled.
    this(direction, width, height, null);
  }

  public TriangleIcon(int direction, int width, int height, Color color)
  {
    if (direction != SwingConstants.NORTH && direction != SwingConstants.EAST
        && direction != SwingConstants.SOUTH && direction != SwingConstants.WEST)
      throw new IllegalArgumentException("Unsupported direction: " + direction);
    this.direction = direction;
    this.width = width;
    this.height = height;
    this.color = color;
  }

  public int getIconWidth()
  {
    return width;
  }

  public int getIconHeight()
  {
    return height;
  }

  public void paintIcon(Component c, Graphics g0, int x, int y)
  {
    // The copy keeps the antialiasing hint and the color off the caller's Graphics.
    Graphics2D g = (Graphics2D)g0.create();
    g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
    g.setColor(color != null ? color : PlusIcon.getColor(c));
    GeneralPath p = new GeneralPath();
    // The base runs along the bottom edge and the apex sits at the top middle; width 8 and height
    // 6 at 0,0 give (0,6), (4,0) and (8,6).
    if (direction == SwingConstants.NORTH)
    {
      p.moveTo(x, y + height);
      // Dividing by 2f keeps the half pixel of an odd width, so width 7 puts the apex at 3.5 and
      // not at 3.
      p.lineTo(x + width / 2f, y);
      p.lineTo(x + width, y + height);
    }
    else if (direction == SwingConstants.SOUTH)
    {
      p.moveTo(x, y);
      p.lineTo(x + width / 2f, y + height);
      p.lineTo(x + width, y);
    }
    else if (direction == SwingConstants.EAST)
    {
      // The base is the left edge and the apex sits at the middle of the right edge.
      p.moveTo(x, y);
      p.lineTo(x + width, y + height / 2f);
      p.lineTo(x, y + height);
    }
    else
    {
      // Mirrors EAST: the base is the right edge and the apex sits at the middle of the left edge.
      p.moveTo(x + width, y);
      p.lineTo(x, y + height / 2f);
      p.lineTo(x + width, y + height);
    }
    // Closing the path joins the third point back to the first, so fill gets a whole triangle.
    p.closePath();
    g.fill(p);
    g.dispose();
  }
}
