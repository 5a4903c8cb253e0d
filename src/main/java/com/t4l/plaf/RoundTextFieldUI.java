package com.t4l.plaf;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.RenderingHints;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Line2D;
import java.awt.geom.RoundRectangle2D;

import javax.swing.JComponent;
import javax.swing.border.AbstractBorder;
import javax.swing.plaf.UIResource;
import javax.swing.plaf.basic.BasicTextFieldUI;
import javax.swing.text.JTextComponent;

/**
 * A text field drawn as a rounded pill, as search fields are. When the
 * field's client property "useSearchIcon" is Boolean.TRUE, a magnifying glass
 * is drawn at its left end.
 */
public class RoundTextFieldUI extends BasicTextFieldUI
{
  /** The client property that asks for the magnifying glass. */
  public static final String USE_SEARCH_ICON = "useSearchIcon";

  static final Color OUTLINE = new Color(0x8c8c8c);
  static final Color FOCUS = new Color(0x3d, 0x80, 0xdf, 0xa0);

  /**
   * Only the exact value Boolean.TRUE turns the glass on. Any other value, a missing property or a
   * component that is not a JComponent leaves it off.
   */
  static boolean usesSearchIcon(Component c)
  {
    return c instanceof JComponent
        && Boolean.TRUE.equals(((JComponent)c).getClientProperty(USE_SEARCH_ICON));
  }

  /** Leaves room for the round ends, and for the magnifying glass when it is shown. */
  static class RoundBorder extends AbstractBorder implements UIResource
  {
    private static final long serialVersionUID = 1L;

    public Insets getBorderInsets(Component c)
    {
      // The right end gets half the height, so text stays clear of the round end, and never less
      // than 8. A 22-pixel field gets 11.
      int end = Math.max(8, c.getHeight() / 2);
      // The height minus 3 is the same inner height that paintSafely uses, so the text starts 3
      // pixels past the end of the handle. For a 23-pixel field, h is 20, the center is 15.5 and
      // the radius is 4. The handle ends at 22.7, which rounds up to 23, so the left inset is 26.
      int left = usesSearchIcon(c) ? (int)Math.ceil(getSearchIconRight(c.getHeight() - 3)) + 3 : end;
      return new Insets(3, left, 3, end);
    }

    public Insets getBorderInsets(Component c, Insets insets)
    {
      // Fills the insets object the caller passed in, as this overload of AbstractBorder is meant
      // to do.
      Insets i = getBorderInsets(c);
      insets.set(i.top, i.left, i.bottom, i.right);
      return insets;
    }
  }

  /** Where the magnifying glass of a field of inner height h is centered, from the left. */
  static float getSearchIconCenter(float h)
  {
    // The 1.5 is the margin of the pill's shape. The center then sits half an inner height plus 4
    // from it, inside the round left end.
    return 1.5f + h / 2 + 4;
  }

  static float getSearchIconRadius(float h)
  {
    // At least 3 pixels, so a small field still shows a readable glass.
    return Math.max(3, h / 5);
  }

  /** The right end of the magnifying glass's handle. */
  static float getSearchIconRight(float h)
  {
    // The handle is drawn out to 1.8 radii from the center on each axis in paintSafely. Keep this
    // factor and the one there equal, or the inset will no longer clear the handle.
    return getSearchIconCenter(h) + 1.8f * getSearchIconRadius(h);
  }

  public void installUI(JComponent c)
  {
    super.installUI(c);
    // The corners outside the pill must show the parent behind the field.
    c.setOpaque(false);
    // Only a border installed by a look and feel is replaced. A border the application set is
    // kept.
    if (c.getBorder() == null || c.getBorder() instanceof UIResource)
      c.setBorder(new RoundBorder());
  }

  protected void paintSafely(Graphics g0)
  {
    JTextComponent field = getComponent();
    // Works on a copy, so the hints and strokes set here do not reach super.paintSafely, which is
    // given g0.
    Graphics2D g = (Graphics2D)g0.create();
    g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
    // The 1.5 margin on each side holds the outer half of the 3-pixel focus stroke. Using an arc
    // equal to h makes both ends fully round.
    float w = field.getWidth() - 3, h = field.getHeight() - 3;
    RoundRectangle2D shape = new RoundRectangle2D.Float(1.5f, 1.5f, w, h, h, h);
    g.setColor(field.isEnabled() ? field.getBackground() : new Color(0xf0f0f0));
    g.fill(shape);
    // The focus ring is drawn first so the 1-pixel outline lies on top of it.
    if (field.hasFocus())
    {
      g.setColor(FOCUS);
      g.setStroke(new BasicStroke(3));
      g.draw(shape);
    }
    g.setColor(OUTLINE);
    g.setStroke(new BasicStroke(1));
    g.draw(shape);
    if (usesSearchIcon(field))
    {
      // The glass sits 1 pixel above the vertical middle so the handle below it fits in the field.
      float cx = getSearchIconCenter(h), cy = 1.5f + h / 2 - 1, r = getSearchIconRadius(h);
      g.setStroke(new BasicStroke(1.5f));
      g.setColor(Color.gray);
      g.draw(new Ellipse2D.Float(cx - r, cy - r, 2 * r, 2 * r));
      g.draw(new Line2D.Float(cx + r * 0.7f, cy + r * 0.7f, cx + r * 1.8f, cy + r * 1.8f));
    }
    g.dispose();
    // This runs last so the text is drawn over the pill. The field is not opaque, so the basic UI
    // does not fill over the pill first.
    super.paintSafely(g0);
  }
}
