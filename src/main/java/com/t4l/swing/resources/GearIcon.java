/*
 * Paints a gear sign of a given square size as one Area: a disc, plus four full-length bars
 * rotated about the center, minus a center hole. The shape is built at the origin and then moved
 * to x, y on a copy of the Graphics, so the antialiasing hint and the translation never reach the
 * caller.
 */
package com.t4l.swing.resources;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Rectangle2D;

import javax.swing.Icon;

/** A painted gear (the usual "settings" sign) of eight teeth. */
public class GearIcon implements Icon
{
  protected final int size;
  /** The color of the gear; null for the foreground of the component. */
  protected final Color color;

  public GearIcon(int size, Color color)
  {
    this.size = size;
    this.color = color;
  }

  public int getIconWidth()
  {
    return size;
  }

  public int getIconHeight()
  {
    return size;
  }

  public void paintIcon(Component c, Graphics g0, int x, int y)
  {
    // The copy is disposed at the end, so the caller's Graphics keeps its own hints, color and
    // origin.
    Graphics2D g = (Graphics2D)g0.create();
    g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
    g.setColor(color != null ? color : PlusIcon.getColor(c));
    // For size 24: center 12, body radius 8.4, tooth width 4 and hole radius 3.6.
    double center = size / 2.0;
    double body = size * 0.35;
    double tooth = size / 6.0;
    Area gear = new Area(new Ellipse2D.Double(center - body, center - body, 2 * body, 2 * body));
    // The bar runs the full height, so it sticks out on both sides of the disc and gives two
    // opposite teeth.
    Rectangle2D t = new Rectangle2D.Double(center - tooth / 2, 0, tooth, size);
    // Rotations of 0, 45, 90 and 135 degrees give four bars, which make the eight teeth.
    for (int i = 0; i < 4; i++)
    {
      gear.add(new Area(AffineTransform.getRotateInstance(i * Math.PI / 4, center, center)
          .createTransformedShape(t)));
    }
    double hole = size * 0.15;
    gear.subtract(new Area(new Ellipse2D.Double(center - hole, center - hole, 2 * hole, 2 * hole)));
    g.translate(x, y);
    g.fill(gear);
    g.dispose();
  }
}
