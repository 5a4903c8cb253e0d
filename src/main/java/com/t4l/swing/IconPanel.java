/*
 * Draws a single icon inside the panel's insets and sizes the panel to fit it. setIcon replaces
 * the icon, then revalidates and repaints so that layout picks up the new size. getPreferredSize
 * adds the insets to the icon's width and height, treating a null icon as zero by zero, and
 * getMinimumSize returns that same size so layouts cannot shrink the panel below it.
 */
package com.t4l.swing;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Insets;

import javax.swing.Icon;
import javax.swing.JPanel;

/** A transparent panel that paints an icon in its upper left corner, at the icon's size. */
public class IconPanel extends JPanel
{
  private static final long serialVersionUID = 1L;

  protected Icon icon;

  public IconPanel(Icon icon)
  {
    this.icon = icon;
    setOpaque(false);
  }

  public Icon getIcon()
  {
    return icon;
  }

  public void setIcon(Icon icon)
  {
    this.icon = icon;
    revalidate();
    repaint();
  }

  public Dimension getPreferredSize()
  {
    if (isPreferredSizeSet())
      return super.getPreferredSize();
    Insets i = getInsets();
    int w = icon == null ? 0 : icon.getIconWidth();
    int h = icon == null ? 0 : icon.getIconHeight();
    // With a 16 by 16 icon and 2-pixel insets on every side, this gives 20 by 20.
    return new Dimension(w + i.left + i.right, h + i.top + i.bottom);
  }

  public Dimension getMinimumSize()
  {
    return getPreferredSize();
  }

  protected void paintComponent(Graphics g)
  {
    super.paintComponent(g);
    if (icon != null)
    {
      Insets i = getInsets();
      icon.paintIcon(this, g, i.left, i.top);
    }
  }
}
