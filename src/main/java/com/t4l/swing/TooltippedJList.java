package com.t4l.swing;

import java.awt.Component;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;

import javax.swing.JLabel;
import javax.swing.ListCellRenderer;

/**
 * A list that gives every row a tool tip: the tool tip of the row's renderer
 * if it has one, or else the text the row shows (so rows drawn as pictures
 * still tell their names).
 */
public class TooltippedJList extends FixedJList
{
  private static final long serialVersionUID = 1L;

  public TooltippedJList()
  {
    super();
  }

  public String getToolTipText(MouseEvent e)
  {
    // A tip the renderer gives takes precedence.
    String tip = super.getToolTipText(e);
    if (tip != null && tip.length() > 0)
      return tip;
    Point p = e.getPoint();
    // locationToIndex gives the nearest cell even for a point below the last row, so the bounds
    // check keeps empty space without a tip.
    int index = locationToIndex(p);
    if (index < 0)
      return null;
    Rectangle r = getCellBounds(index, index);
    if (r == null || !r.contains(p))
      return null;
    Object value = getModel().getElementAt(index);
    ListCellRenderer renderer = getCellRenderer();
    if (renderer != null)
    {
      // The renderer is called only to read its text; focus is passed as false.
      Component c = renderer.getListCellRendererComponent(this, value, index,
          isSelectedIndex(index), false);
      if (c instanceof JLabel)
      {
        String text = ((JLabel)c).getText();
        // Blank label text falls back to the value's toString().
        if (text != null && text.trim().length() > 0)
          return text;
      }
    }
    return value == null ? null : value.toString();
  }
}
