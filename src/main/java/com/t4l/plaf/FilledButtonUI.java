package com.t4l.plaf;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Dimension;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Paint;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.geom.Area;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RoundRectangle2D;

import javax.swing.AbstractButton;
import javax.swing.ButtonModel;
import javax.swing.JComponent;
import javax.swing.border.EmptyBorder;
import javax.swing.plaf.UIResource;
import javax.swing.plaf.basic.BasicButtonUI;

/**
 * A button look that fills a (possibly rounded) rectangle with the paints of
 * a {@link ButtonFill}, then paints the button's text and icon over it.
 * <p>
 * Buttons in a cluster (see {@link ButtonCluster}) carry the client
 * properties {@link #HORIZONTAL_POSITION} and {@link #VERTICAL_POSITION}, each
 * "first", "middle", "last" or "only": only the outer corners of a cluster
 * are rounded. One instance may be shared by many buttons.
 */
public abstract class FilledButtonUI extends BasicButtonUI
{
  /** Client property: where a button sits in a horizontal cluster. */
  public static final String HORIZONTAL_POSITION = "JButton.segmentHorizontalPosition";
  /** Client property: where a button sits in a vertical cluster. */
  public static final String VERTICAL_POSITION = "JButton.segmentVerticalPosition";

  /** Where the keyboard focus ring is painted. */
  public static enum PaintFocus
  {
    /** Around the outside of the button's shape. */
    OUTSIDE,
    /** Just inside the button's shape. */
    INSIDE,
    /** Not at all. */
    NONE
  }

  /**
   * Partly transparent (alpha 0xb0), so the ring blends with what is behind it.
   */
  static final Color FOCUS_COLOR = new Color(0x3d, 0x80, 0xdf, 0xb0);

  protected final ButtonFill fill;
  protected final float cornerRadius;

  /**
   * @param fill the paints of this look.
   * @param cornerRadius the radius of the outer corners; 0 for square corners.
   */
  protected FilledButtonUI(ButtonFill fill, float cornerRadius)
  {
    this.fill = fill;
    this.cornerRadius = cornerRadius;
  }

  /** Where the focus ring of a button is painted. */
  public PaintFocus getFocusPainting(AbstractButton b)
  {
    // Subclasses override this to draw the ring inside the shape, or not at all.
    return PaintFocus.OUTSIDE;
  }

  /** The composite the button is painted with: disabled buttons are half transparent. */
  protected Composite getComposite(AbstractButton b)
  {
    if (b.isEnabled())
      return AlphaComposite.SrcOver;
    return AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.5f);
  }

  /** The least preferred height of a button, or 0 to use the height of its contents. */
  protected int getPreferredHeight()
  {
    return 0;
  }

  public void installUI(JComponent c)
  {
    super.installUI(c);
    AbstractButton b = (AbstractButton)c;
    // Not opaque and no content fill, so nothing rectangular is painted behind a rounded shape.
    b.setOpaque(false);
    b.setContentAreaFilled(false);
    // Needed for the rollover border in GradientFill.getBorder, which reads the model's rollover
    // state.
    b.setRolloverEnabled(true);
    // A border set by the application is kept. PaddingBorder is itself a UIResource, so it is
    // replaced on the next install.
    if (b.getBorder() == null || b.getBorder() instanceof UIResource)
      b.setBorder(new PaddingBorder());
  }

  public Dimension getPreferredSize(JComponent c)
  {
    Dimension d = super.getPreferredSize(c);
    // A null size from the superclass is passed on as it is.
    if (d == null)
      return null;
    d.height = Math.max(d.height, getPreferredHeight());
    return d;
  }

  static String getPosition(JComponent c, String key)
  {
    Object value = c.getClientProperty(key);
    // A missing or non-String value counts as "only", so a lone button gets all four corners
    // rounded.
    return value instanceof String ? (String)value : "only";
  }

  /** The outline of a button, with only the corners at the ends of its cluster rounded. */
  protected Shape getShape(AbstractButton b, float x, float y, float w, float h)
  {
    String hPos = getPosition(b, HORIZONTAL_POSITION);
    String vPos = getPosition(b, VERTICAL_POSITION);
    boolean left = hPos.equals("first") || hPos.equals("only");
    boolean right = hPos.equals("last") || hPos.equals("only");
    boolean top = vPos.equals("first") || vPos.equals("only");
    boolean bottom = vPos.equals("last") || vPos.equals("only");
    // The radius is capped at half the shorter side. For example, cornerRadius 8 with h 15 gives r
    // 7.5.
    float r = Math.min(cornerRadius, Math.min(w, h) / 2);
    // A "middle" button in either direction has no outer corner, so it stays a plain rectangle.
    if (r <= 0 || !(left || right) || !(top || bottom))
      return new Rectangle2D.Float(x, y, w, h);
    Area area = new Area(new RoundRectangle2D.Float(x, y, w, h, 2 * r, 2 * r));
    // square off every corner that is not an outer corner of the cluster
    if (!(left && top))
      area.add(new Area(new Rectangle2D.Float(x, y, r, r)));
    if (!(right && top))
      area.add(new Area(new Rectangle2D.Float(x + w - r, y, r, r)));
    if (!(left && bottom))
      area.add(new Area(new Rectangle2D.Float(x, y + h - r, r, r)));
    if (!(right && bottom))
      area.add(new Area(new Rectangle2D.Float(x + w - r, y + h - r, r, r)));
    return area;
  }

  /**
   * Order of layers: outside focus ring, fill, top highlight, border, inside focus ring, then text
   * and icon.
   */
  public void paint(Graphics g0, JComponent c)
  {
    AbstractButton b = (AbstractButton)c;
    Graphics2D g = (Graphics2D)g0.create();
    g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
    // Set before everything, so a disabled button's text and icon are faded too.
    g.setComposite(getComposite(b));
    PaintFocus focus = b.isFocusPainted() && b.hasFocus() ? getFocusPainting(b) : PaintFocus.NONE;
    // The 3-pixel OUTSIDE ring reaches 1.5 pixels beyond the outline, so the shape is shrunk by 2
    // on every side. For example, an 80x24 button gives a shape at (2.5, 2.5), 75x19.
    int inset = focus == PaintFocus.OUTSIDE ? 2 : 0;
    Rectangle r = new Rectangle(inset, inset, c.getWidth() - 2 * inset, c.getHeight() - 2 * inset);
    // The half-pixel offset puts 1-pixel strokes on pixel centers. The size less 1 keeps the right
    // and bottom edges inside r.
    Shape shape = getShape(b, r.x + 0.5f, r.y + 0.5f, r.width - 1, r.height - 1);

    // Drawn before the fill, so the fill covers the ring's inner half and only the outer part
    // shows.
    if (focus == PaintFocus.OUTSIDE)
    {
      g.setColor(FOCUS_COLOR);
      g.setStroke(new BasicStroke(3));
      g.draw(shape);
    }

    // A null fill means the button has no fill in this state.
    Paint fillPaint = fill.getFill(b, r);
    if (fillPaint != null)
    {
      g.setPaint(fillPaint);
      g.fill(shape);
    }
    Color highlight = fill.getShadowHighlight(b);
    if (highlight != null)
    {
      Graphics2D g2 = (Graphics2D)g.create();
      // Clipped to the shape, so the highlight line does not stick out past rounded corners. The
      // clip is kept on a copy so the border is not clipped.
      g2.clip(shape);
      g2.setColor(highlight);
      g2.drawLine(r.x + 1, r.y + 1, r.x + r.width - 2, r.y + 1);
      g2.dispose();
    }
    Paint border = fill.getBorder(b, r);
    if (border != null)
    {
      g.setPaint(border);
      g.setStroke(new BasicStroke(1));
      g.draw(shape);
    }
    if (focus == PaintFocus.INSIDE)
    {
      g.setColor(FOCUS_COLOR);
      g.setStroke(new BasicStroke(2));
      // Inside focus ring: 1 pixel further in than the outline, and 2 pixels wide.
      g.draw(getShape(b, r.x + 1.5f, r.y + 1.5f, r.width - 3, r.height - 3));
    }
    // Draws the text and icon over the fill. The focus and pressed hooks it calls are empty here.
    super.paint(g, c);
    g.dispose();
  }

  /** The focus ring is painted with the button's shape in paint(). */
  protected void paintFocus(Graphics g, AbstractButton b, Rectangle viewRect, Rectangle textRect,
      Rectangle iconRect)
  {
  }

  /** The button's shape already shows that it is pressed. */
  protected void paintButtonPressed(Graphics g, AbstractButton b)
  {
  }

  /** Room around a button's text and icon. */
  static class PaddingBorder extends EmptyBorder implements UIResource
  {
    private static final long serialVersionUID = 1L;

    PaddingBorder()
    {
      // 3 pixels above and below, 8 at the left and right.
      super(new Insets(3, 8, 3, 8));
    }
  }

  /**
   * A vertical gradient that turns darker while the button is pressed or
   * selected, and a plain border color.
   */
  static class GradientFill extends ButtonFill
  {
    final Color top, bottom, pressedTop, pressedBottom, border, highlight, rollover;

    GradientFill(Color top, Color bottom, Color pressedTop, Color pressedBottom, Color border,
        Color highlight, Color rollover)
    {
      this.top = top;
      this.bottom = bottom;
      this.pressedTop = pressedTop;
      this.pressedBottom = pressedBottom;
      this.border = border;
      this.highlight = highlight;
      this.rollover = rollover;
    }

    static boolean isPressed(AbstractButton b)
    {
      ButtonModel m = b.getModel();
      // Pressed counts only while armed (the pointer is still over the button). A selected toggle
      // looks pressed.
      return (m.isPressed() && m.isArmed()) || m.isSelected();
    }

    public Color getShadowHighlight(AbstractButton b)
    {
      // No top highlight while pressed.
      return isPressed(b) ? null : highlight;
    }

    public Paint getBorder(AbstractButton b, Rectangle r)
    {
      // The rollover color is used only when one is given and the button is enabled.
      if (rollover != null && b.getModel().isRollover() && b.isEnabled())
        return rollover;
      return border;
    }

    public Paint getFill(AbstractButton b, Rectangle r)
    {
      boolean pressed = isPressed(b);
      Color c1 = pressed ? pressedTop : top;
      Color c2 = pressed ? pressedBottom : bottom;
      // A null top color for the current state means no fill at all.
      if (c1 == null)
        return null;
      // The x coordinates are equal, so the gradient is vertical, from r's top edge to its bottom
      // edge.
      return new GradientPaint(0, r.y, c1, 0, r.y + r.height, c2);
    }
  }
}
