package com.t4l.plaf;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.RoundRectangle2D;

import javax.swing.AbstractButton;
import javax.swing.ButtonModel;
import javax.swing.JComponent;
import javax.swing.plaf.basic.BasicToggleButtonUI;

/**
 * A button look with no frame until it matters: a selected or pressed button
 * gets a rounded gray frame on a light fill, and a button under the mouse a
 * fainter frame.
 */
public class RoundedBorderUI extends BasicToggleButtonUI
{
  static final Color SELECTED_FILL = new Color(0, 0, 0, 30);
  static final Color SELECTED_FRAME = new Color(0, 0, 0, 110);
  static final Color ROLLOVER_FRAME = new Color(0, 0, 0, 60);

  public void installUI(JComponent c)
  {
    // Without rollover the model never reports isRollover, and the faint frame would never appear.
    super.installUI(c);
    ((AbstractButton)c).setRolloverEnabled(true);
  }

  public void paint(Graphics g0, JComponent c)
  {
    AbstractButton b = (AbstractButton)c;
    ButtonModel m = b.getModel();
    // A press counts only while armed, so dragging off a pressed button drops its frame.
    boolean down = m.isSelected() || (m.isPressed() && m.isArmed());
    // A disabled button gets no frame, even when it is selected.
    if (b.isEnabled() && (down || m.isRollover()))
    {
      Graphics2D g = (Graphics2D)g0.create();
      g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
      // The half-pixel offset and the size minus 1 keep the 1-pixel stroke on whole pixels inside
      // the bounds.
      RoundRectangle2D r = new RoundRectangle2D.Float(0.5f, 0.5f, c.getWidth() - 1,
          c.getHeight() - 1, 8, 8);
      if (down)
      {
        g.setColor(SELECTED_FILL);
        g.fill(r);
      }
      g.setStroke(new BasicStroke(1));
      g.setColor(down ? SELECTED_FRAME : ROLLOVER_FRAME);
      g.draw(r);
      g.dispose();
    }
    // Called after the frame, so the icon and text lie over it.
    super.paint(g0, c);
  }

  /** The frame painted in paint() already shows that the button is pressed. */
  protected void paintButtonPressed(Graphics g, AbstractButton b)
  {
  }
}
