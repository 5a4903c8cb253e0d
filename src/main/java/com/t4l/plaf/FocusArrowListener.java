package com.t4l.plaf;

import java.awt.Component;
import java.awt.Container;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

/**
 * Lets the arrow keys move the keyboard focus between the components of a
 * container: the focus goes to the nearest focusable sibling in the arrow's
 * direction.
 */
public class FocusArrowListener extends KeyAdapter
{
  public void keyPressed(KeyEvent e)
  {
    int dx = 0, dy = 0;
    switch (e.getKeyCode())
    {
      case KeyEvent.VK_LEFT:
        dx = -1;
        break;
      case KeyEvent.VK_RIGHT:
        dx = 1;
        break;
      case KeyEvent.VK_UP:
        dy = -1;
        break;
      case KeyEvent.VK_DOWN:
        dy = 1;
        break;
      default:
        // Other keys are left alone and not consumed.
        return;
    }
    Component src = e.getComponent();
    Component next = getNeighbor(src, dx, dy);
    if (next != null)
    {
      next.requestFocus();
      // Consumed only when the focus moved, so at an edge the key still reaches other listeners.
      e.consume();
    }
  }

  /** The nearest focusable sibling of c in the direction (dx, dy), or null. */
  static Component getNeighbor(Component c, int dx, int dy)
  {
    Container parent = c == null ? null : c.getParent();
    if (parent == null)
      return null;
    Point center = getCenter(c.getBounds());
    Component best = null;
    double bestScore = Double.MAX_VALUE;
    // Only siblings within the same parent are considered.
    for (Component other : parent.getComponents())
    {
      if (other == c || !other.isVisible() || !other.isEnabled() || !other.isFocusable())
        continue;
      Point p = getCenter(other.getBounds());
      // The distance in the arrow's direction. Components level with or behind this one are
      // skipped.
      int along = (p.x - center.x) * dx + (p.y - center.y) * dy;
      if (along <= 0)
        continue;
      // For example, with the right arrow, a sibling at (+30, +10) scores 30 + 2*10 = 50, the same
      // as one at (+50, 0). On a tie the earlier child wins, since the comparison is strict.
      int across = Math.abs((p.x - center.x) * dy) + Math.abs((p.y - center.y) * dx);
      // components straight ahead come before those off to the side
      double score = along + 2.0 * across;
      if (score < bestScore)
      {
        bestScore = score;
        best = other;
      }
    }
    return best;
  }

  static Point getCenter(Rectangle r)
  {
    // Integer halves, so odd sizes round down.
    return new Point(r.x + r.width / 2, r.y + r.height / 2);
  }
}
