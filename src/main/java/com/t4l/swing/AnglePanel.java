/*
 * Draws a round dial whose handle points along the current angle, and lets the user press or drag
 * to set it: a mouse position becomes the angle of its offset from the panel's center, and
 * optionally a displacement equal to its distance over the radius. Mouse input and every public
 * setter pass through setAngleAndDisplacement, which normalizes the angle, clamps the displacement
 * and fires events only when a value differs. A LocalizedString tooltip is kept so updateLocale
 * can reread its text.
 */
package com.t4l.swing;

import com.t4l.i18n.Localizable;
import com.t4l.i18n.LocalizedString;
import com.t4l.util.Strings;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Line2D;
import java.util.Locale;
import java.util.Vector;

import javax.swing.JComponent;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.MouseInputAdapter;

/**
 * A dial to choose an angle, and optionally a displacement (how far from the
 * center the handle sits, from 0 to 1).
 * <p>
 * Angles are in radians, measured clockwise from the positive x-axis (as in
 * screen coordinates, where y grows downward). Every change notifies both the
 * ChangeListeners and the ActionListeners.
 */
public class AnglePanel extends JComponent implements Localizable
{
  private static final long serialVersionUID = 1L;

  /** The angle between two tick marks. */
  static final double TICK_ANGLE = Math.PI / 4;

  /**
   * Kept within -PI..PI and 0..1 by setAngleAndDisplacement; displacement starts at the rim.
   */
  float angle = 0;
  float displacement = 1;
  boolean editingDisplacement;
  boolean paintingTicks;
  boolean snapToTicks;
  Vector<ChangeListener> changeListeners = new Vector<ChangeListener>();
  Vector<ActionListener> actionListeners = new Vector<ActionListener>();
  LocalizedString tooltip;

  MouseInputAdapter mouseListener = new MouseInputAdapter()
  {
    public void mousePressed(MouseEvent e)
    {
      if (!isEnabled())
        return;
      requestFocus();
      update(e);
    }

    public void mouseDragged(MouseEvent e)
    {
      if (!isEnabled())
        return;
      update(e);
    }

    void update(MouseEvent e)
    {
      // Positions are taken from the center; since y grows downward, atan2(dy, dx) gives the
      // clockwise angle, so a point straight below the center gives PI/2.
      double cx = getWidth() / 2.0, cy = getHeight() / 2.0;
      double r = getRadius();
      double dx = e.getX() - cx, dy = e.getY() - cy;
      // At the exact center the direction is undefined, so the press is ignored rather than
      // jumping to angle 0.
      if (dx == 0 && dy == 0)
        return;
      double theta = Math.atan2(dy, dx);
      if (snapToTicks)
        theta = Math.round(theta / TICK_ANGLE) * TICK_ANGLE;
      float d = displacement;
      // Distance over radius, capped at 1 so dragging outside the rim keeps the handle on it; r >
      // 0 keeps a tiny panel from dividing by zero.
      if (editingDisplacement && r > 0)
        d = (float)Math.min(1, Math.sqrt(dx * dx + dy * dy) / r);
      setAngleAndDisplacement((float)theta, d);
    }
  };

  public AnglePanel()
  {
    this(false);
  }

  /** @param editingDisplacement whether the user also drags the displacement. */
  public AnglePanel(boolean editingDisplacement)
  {
    this(editingDisplacement, true, false);
  }

  /**
   * @param editingDisplacement whether the user also drags the displacement.
   * @param paintingTicks whether tick marks are painted every 45 degrees.
   * @param snapToTicks whether the angle the user picks snaps to the nearest tick.
   */
  public AnglePanel(boolean editingDisplacement, boolean paintingTicks, boolean snapToTicks)
  {
    this.editingDisplacement = editingDisplacement;
    this.paintingTicks = paintingTicks;
    this.snapToTicks = snapToTicks;
    addMouseListener(mouseListener);
    addMouseMotionListener(mouseListener);
    setPreferredSize(new Dimension(40, 40));
  }

  double getRadius()
  {
    // Half the shorter side less a 3-pixel margin, never negative; a 40 by 40 panel gives 17.
    return Math.max(0, Math.min(getWidth(), getHeight()) / 2.0 - 3);
  }

  /** The angle in radians, from -PI to PI. */
  public float getAngle()
  {
    return angle;
  }

  public void setAngle(float angle)
  {
    setAngleAndDisplacement(angle, displacement);
  }

  /** The displacement, from 0 (the center) to 1 (the rim). */
  public float getDisplacement()
  {
    return displacement;
  }

  public void setDisplacement(float displacement)
  {
    setAngleAndDisplacement(angle, displacement);
  }

  void setAngleAndDisplacement(float angle, float displacement)
  {
    // atan2(sin, cos) folds any angle into -PI..PI, so 3PI/2 becomes -PI/2 and equal directions
    // compare equal below.
    angle = (float)Math.atan2(Math.sin(angle), Math.cos(angle));
    displacement = Math.max(0, Math.min(1, displacement));
    // Unchanged values return here, so no repaint or events fire for a set that changes nothing,
    // such as repeated drag events at one point.
    if (angle == this.angle && displacement == this.displacement)
      return;
    this.angle = angle;
    this.displacement = displacement;
    repaint();
    fireChangeListeners();
    fireActionListeners();
  }

  public void setEditingDisplacement(boolean b)
  {
    editingDisplacement = b;
    repaint();
  }

  public void setPaintingTicks(boolean b)
  {
    paintingTicks = b;
    repaint();
  }

  public void setToolTipText(LocalizedString tooltip)
  {
    this.tooltip = tooltip;
    setToolTipText(tooltip == null ? null : tooltip.getLocalizedText());
  }

  public void setToolTipText(Strings strings, String key)
  {
    // Dropping the localized string means updateLocale will not overwrite this fixed text.
    this.tooltip = null;
    setToolTipText(strings.get(key));
  }

  public void updateLocale(Locale locale)
  {
    if (tooltip != null)
      setToolTipText(tooltip.getLocalizedText());
  }

  public void addChangeListener(ChangeListener l)
  {
    // Adding the same listener twice has no effect, so it is notified once per change.
    if (!changeListeners.contains(l))
      changeListeners.add(l);
  }

  public void removeChangeListener(ChangeListener l)
  {
    changeListeners.remove(l);
  }

  public void addActionListener(ActionListener l)
  {
    if (!actionListeners.contains(l))
      actionListeners.add(l);
  }

  public void removeActionListener(ActionListener l)
  {
    actionListeners.remove(l);
  }

  protected void fireChangeListeners()
  {
    ChangeEvent e = new ChangeEvent(this);
    // Iterates a copy so a listener may add or remove listeners while being notified.
    for (ChangeListener l : new Vector<ChangeListener>(changeListeners))
      l.stateChanged(e);
  }

  protected void fireActionListeners()
  {
    ActionEvent e = new ActionEvent(this, ActionEvent.ACTION_PERFORMED, "angle");
    for (ActionListener l : new Vector<ActionListener>(actionListeners))
      l.actionPerformed(e);
  }

  protected void paintComponent(Graphics g0)
  {
    // Paints on a copy of the graphics so the antialiasing hint and strokes do not reach later
    // painting; the copy is disposed at the end.
    Graphics2D g = (Graphics2D)g0.create();
    g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
    double cx = getWidth() / 2.0, cy = getHeight() / 2.0;
    double r = getRadius();
    Ellipse2D circle = new Ellipse2D.Double(cx - r, cy - r, 2 * r, 2 * r);
    g.setColor(isEnabled() ? Color.white : new Color(0xeeeeee));
    g.fill(circle);
    g.setColor(isEnabled() ? Color.gray : Color.lightGray);
    g.setStroke(new BasicStroke(1));
    g.draw(circle);
    if (paintingTicks)
    {
      for (int a = 0; a < 8; a++)
      {
        // Eight ticks, one every PI/4 from angle 0, each drawn from 80 percent of the radius out
        // to the rim.
        double t = a * TICK_ANGLE;
        g.draw(new Line2D.Double(cx + Math.cos(t) * r * 0.8, cy + Math.sin(t) * r * 0.8,
            cx + Math.cos(t) * r, cy + Math.sin(t) * r));
      }
    }
    // Without displacement editing the handle sits on the rim, whatever the stored displacement.
    double d = editingDisplacement ? displacement * r : r;
    double x = cx + Math.cos(angle) * d, y = cy + Math.sin(angle) * d;
    g.setColor(isEnabled() ? Color.darkGray : Color.gray);
    g.setStroke(new BasicStroke(1.5f));
    g.draw(new Line2D.Double(cx, cy, x, y));
    g.fill(new Ellipse2D.Double(x - 3, y - 3, 6, 6));
    g.dispose();
  }
}
