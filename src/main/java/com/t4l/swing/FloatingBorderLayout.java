package com.t4l.swing;

import java.awt.AWTEvent;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager2;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.AWTEventListener;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.util.HashMap;
import java.util.Map;

import javax.swing.SwingUtilities;
import javax.swing.Timer;

/**
 * A layout in which the main components fill the container and others float
 * over them along one edge: components added with the constraint "top",
 * "bottom", "left" or "right" get their preferred size and sit centered on
 * that edge; any other component (or one with the constraint "center") fills
 * the container.
 * <p>
 * With auto-hiding on, the floating components are hidden once the mouse has
 * rested for the given time, and come back as soon as it moves over the
 * container; they stay while the mouse is over them.
 */
public class FloatingBorderLayout implements LayoutManager2
{
  public static final String TOP = "top";
  public static final String BOTTOM = "bottom";
  public static final String LEFT = "left";
  public static final String RIGHT = "right";
  public static final String CENTER = "center";

  protected final Container container;
  protected final boolean autoHide;
  protected final Map<Component, String> constraints = new HashMap<Component, String>();
  protected Timer hideTimer;

  AWTEventListener mouseListener = new AWTEventListener()
  {
    public void eventDispatched(AWTEvent event)
    {
      // The listener is registered with the toolkit, so it sees mouse events of the whole
      // application. It ignores them while the container is not showing.
      if (!(event instanceof MouseEvent) || !container.isShowing())
        return;
      MouseEvent e = (MouseEvent)event;
      Component src = e.getComponent();
      // where nothing under the mouse listens for it, the event comes from the window itself
      if (src == null || !(src == container || SwingUtilities.isDescendingFrom(src, container)
          || src == SwingUtilities.getRoot(container)))
        return;
      // Any mouse activity over the container or its window brings the floating components back.
      setFloatingVisible(true);
      // Component bounds are relative to the container, so the point is converted into its space.
      Point p = SwingUtilities.convertPoint(src, e.getPoint(), container);
      // Over a floating component the timer is stopped so it stays. Anywhere else the rest time
      // starts again from this event.
      if (isOverFloatingComponent(p))
        hideTimer.stop();
      else
        hideTimer.restart();
    }
  };

  /**
   * @param container the container this layout is for.
   * @param autoHide whether floating components hide while the mouse rests.
   * @param durationMillis how long the mouse must rest before they hide.
   */
  public FloatingBorderLayout(Container container, boolean autoHide, int durationMillis)
  {
    this.container = container;
    this.autoHide = autoHide;
    hideTimer = new Timer(durationMillis, new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        setFloatingVisible(false);
      }
    });
    // The timer fires once per rest and is restarted by the next mouse event.
    hideTimer.setRepeats(false);
    if (autoHide)
    {
      Toolkit.getDefaultToolkit().addAWTEventListener(mouseListener,
          AWTEvent.MOUSE_EVENT_MASK | AWTEvent.MOUSE_MOTION_EVENT_MASK);
      // Starting right away hides the floating components even if the mouse never moves.
      hideTimer.start();
    }
  }

  boolean isFloating(Component c)
  {
    String s = constraints.get(c);
    // A component with no recorded constraint counts as filling, not floating.
    return s != null && !s.equals(CENTER);
  }

  boolean isOverFloatingComponent(Point p)
  {
    for (Component c : container.getComponents())
    {
      if (isFloating(c) && c.isVisible() && c.getBounds().contains(p))
        return true;
    }
    return false;
  }

  /** Shows or hides every floating component. */
  public void setFloatingVisible(boolean b)
  {
    for (Component c : container.getComponents())
    {
      // Only components whose visibility differs are changed, so repeated calls cause no extra
      // visibility changes.
      if (isFloating(c) && c.isVisible() != b)
        c.setVisible(b);
    }
  }

  public void addLayoutComponent(Component comp, Object constraint)
  {
    // Constraints are case-insensitive, so "Top" means "top". A non-String or unknown constraint
    // means CENTER.
    String s = constraint instanceof String ? ((String)constraint).toLowerCase() : CENTER;
    if (!s.equals(TOP) && !s.equals(BOTTOM) && !s.equals(LEFT) && !s.equals(RIGHT))
      s = CENTER;
    constraints.put(comp, s);
  }

  public void addLayoutComponent(String name, Component comp)
  {
    addLayoutComponent(comp, name);
  }

  public void removeLayoutComponent(Component comp)
  {
    constraints.remove(comp);
  }

  public void layoutContainer(Container parent)
  {
    Insets i = parent.getInsets();
    int x = i.left, y = i.top;
    int w = parent.getWidth() - i.left - i.right, h = parent.getHeight() - i.top - i.bottom;
    // floating components go in front, so they are painted over the others
    for (Component c : parent.getComponents())
    {
      if (isFloating(c) && parent.getComponentZOrder(c) != 0)
        parent.setComponentZOrder(c, 0);
    }
    for (Component c : parent.getComponents())
    {
      String s = constraints.get(c);
      if (s == null || s.equals(CENTER))
      {
        c.setBounds(x, y, w, h);
        continue;
      }
      Dimension d = c.getPreferredSize();
      // A floating component is cut down to the space available. Example: a width of 400 and a
      // preferred width of 100 put a top component at x + 150.
      int cw = Math.min(w, d.width), ch = Math.min(h, d.height);
      if (s.equals(TOP))
        c.setBounds(x + (w - cw) / 2, y, cw, ch);
      else if (s.equals(BOTTOM))
        c.setBounds(x + (w - cw) / 2, y + h - ch, cw, ch);
      else if (s.equals(LEFT))
        c.setBounds(x, y + (h - ch) / 2, cw, ch);
      else
        c.setBounds(x + w - cw, y + (h - ch) / 2, cw, ch);
    }
  }

  public Dimension preferredLayoutSize(Container parent)
  {
    // Every component overlaps the others, so the preferred size is the largest one in each
    // dimension, not a sum.
    Dimension d = new Dimension(0, 0);
    for (Component c : parent.getComponents())
    {
      Dimension p = c.getPreferredSize();
      d.width = Math.max(d.width, p.width);
      d.height = Math.max(d.height, p.height);
    }
    Insets i = parent.getInsets();
    d.width += i.left + i.right;
    d.height += i.top + i.bottom;
    return d;
  }

  public Dimension minimumLayoutSize(Container parent)
  {
    Insets i = parent.getInsets();
    // The minimum is just the insets, since the filling components may shrink to nothing.
    return new Dimension(i.left + i.right, i.top + i.bottom);
  }

  public Dimension maximumLayoutSize(Container target)
  {
    return new Dimension(Integer.MAX_VALUE, Integer.MAX_VALUE);
  }

  public float getLayoutAlignmentX(Container target)
  {
    return 0.5f;
  }

  public float getLayoutAlignmentY(Container target)
  {
    return 0.5f;
  }

  /** This layout keeps no sizes between layouts, so there is nothing to forget. */
  public void invalidateLayout(Container target)
  {
  }
}
