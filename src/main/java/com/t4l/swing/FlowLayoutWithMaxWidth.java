package com.t4l.swing;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Insets;

/**
 * A left-aligned FlowLayout that wraps its rows at a maximum width. Its
 * preferred size is that of the wrapped rows (a plain FlowLayout asks for
 * one long row), so the container grows downward instead of sideways.
 */
public class FlowLayoutWithMaxWidth extends FlowLayout
{
  private static final long serialVersionUID = 1L;

  protected int maxWidth;

  public FlowLayoutWithMaxWidth(int maxWidth)
  {
    super(FlowLayout.LEFT);
    this.maxWidth = maxWidth;
  }

  public Dimension preferredLayoutSize(Container target)
  {
    return layoutSize(target, true);
  }

  public Dimension minimumLayoutSize(Container target)
  {
    return layoutSize(target, false);
  }

  private Dimension layoutSize(Container target, boolean preferred)
  {
    // Holding the tree lock keeps the components from changing while they are measured.
    synchronized (target.getTreeLock())
    {
      Insets insets = target.getInsets();
      int hgap = getHgap(), vgap = getVgap();
      // An edge gap on each side is taken from the width. The floor of 1 keeps a small maxWidth
      // from making the width negative.
      int available = Math.max(1, maxWidth - insets.left - insets.right - 2 * hgap);
      int width = 0, height = 0;
      int rowWidth = 0, rowHeight = 0;
      for (int a = 0; a < target.getComponentCount(); a++)
      {
        Component c = target.getComponent(a);
        if (!c.isVisible())
          continue;
        Dimension d = preferred ? c.getPreferredSize() : c.getMinimumSize();
        // A component wider than the available width still starts a row on its own instead of
        // leaving an empty row before it.
        if (rowWidth > 0 && rowWidth + hgap + d.width > available)
        {
          width = Math.max(width, rowWidth);
          height += rowHeight + vgap;
          rowWidth = 0;
          rowHeight = 0;
        }
        rowWidth += (rowWidth > 0 ? hgap : 0) + d.width;
        rowHeight = Math.max(rowHeight, d.height);
      }
      width = Math.max(width, rowWidth);
      height += rowHeight;
      // Example: maxWidth 200, hgap 5 and no insets give 190 available. Three 80-wide components
      // fill rows of 165 and 80, so the width is 165 + 10 = 175.
      return new Dimension(width + insets.left + insets.right + 2 * hgap,
          height + insets.top + insets.bottom + 2 * vgap);
    }
  }
}
