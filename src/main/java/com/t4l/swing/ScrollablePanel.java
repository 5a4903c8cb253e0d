package com.t4l.swing;

import java.awt.Dimension;
import java.awt.LayoutManager;
import java.awt.Rectangle;

import javax.swing.JPanel;
import javax.swing.Scrollable;
import javax.swing.SwingConstants;

/**
 * A panel for a vertically scrolling pane: it always takes the width of the
 * viewport (so its contents wrap instead of scrolling sideways), and it fills
 * the viewport's height when it is shorter than that.
 */
public class ScrollablePanel extends JPanel implements Scrollable
{
  private static final long serialVersionUID = 1L;

  /** The number of pixels one click of a scroll arrow moves. */
  static final int UNIT_INCREMENT = 16;

  public ScrollablePanel()
  {
    super();
  }

  public ScrollablePanel(LayoutManager layout)
  {
    super(layout);
  }

  public Dimension getPreferredScrollableViewportSize()
  {
    return getPreferredSize();
  }

  public int getScrollableUnitIncrement(Rectangle visibleRect, int orientation, int direction)
  {
    return UNIT_INCREMENT;
  }

  public int getScrollableBlockIncrement(Rectangle visibleRect, int orientation, int direction)
  {
    int size = orientation == SwingConstants.VERTICAL ? visibleRect.height : visibleRect.width;
    // One page less one unit, so the last strip of the old view stays in sight: a 400-pixel-high
    // view moves 384. It never moves less than one unit, even in a tiny viewport.
    return Math.max(UNIT_INCREMENT, size - UNIT_INCREMENT);
  }

  public boolean getScrollableTracksViewportWidth()
  {
    return true;
  }

  public boolean getScrollableTracksViewportHeight()
  {
    // Stretches to the viewport only when the viewport is taller than the panel's preferred
    // height; otherwise the panel keeps its height and the pane scrolls. With no parent it never
    // stretches.
    return getParent() != null && getParent().getHeight() > getPreferredSize().height;
  }
}
