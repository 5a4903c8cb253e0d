package com.t4l.swing;

import java.awt.Point;
import java.awt.Rectangle;
import java.util.Vector;

import javax.swing.JList;
import javax.swing.ListModel;

/**
 * A JList that maps a point to a row only when the point lies inside that
 * row: a plain JList maps a click in the empty space below the last row to
 * the last row, which then gets selected.
 */
public class FixedJList extends JList
{
  private static final long serialVersionUID = 1L;

  public FixedJList()
  {
    super();
  }

  public FixedJList(ListModel model)
  {
    super(model);
  }

  public FixedJList(Object[] data)
  {
    super(data);
  }

  public FixedJList(Vector<?> data)
  {
    super(data);
  }

  /** Returns -1 when the point is not inside any row. */
  public int locationToIndex(Point p)
  {
    // A negative index, such as for an empty list, is passed through unchanged.
    int index = super.locationToIndex(p);
    if (index < 0)
      return index;
    Rectangle r = getCellBounds(index, index);
    // A point in the empty space below the last row lies outside that row's bounds and gives -1.
    if (r == null || !r.contains(p))
      return -1;
    return index;
  }
}
