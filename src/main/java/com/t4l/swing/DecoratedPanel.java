package com.t4l.swing;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.LayoutManager;
import java.awt.Paint;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.geom.GeneralPath;

import javax.swing.JPanel;

/**
 * A panel painted as a rounded (or bevelled) rectangle in its background
 * color, with an optional glossy glaze over its upper part, soft inner shadow
 * and highlight strokes, and a border.
 * <p>
 * Each corner has a size in pixels and a curvature: 1 for a round corner, 0
 * for a straight bevel.
 */
public class DecoratedPanel extends JPanel
{
  private static final long serialVersionUID = 1L;

  /** Blends two colors (alpha included): a fraction of 0 gives c1, 1 gives c2. */
  public static Color blendColors(Color c1, Color c2, float fraction)
  {
    // The fraction is clamped, so values outside 0..1 give c1 or c2.
    float f = Math.max(0, Math.min(1, fraction));
    // Black and white at 0.5 give (128, 128, 128) with alpha 255, since 127.5 rounds up.
    return new Color(Math.round(c1.getRed() * (1 - f) + c2.getRed() * f),
        Math.round(c1.getGreen() * (1 - f) + c2.getGreen() * f),
        Math.round(c1.getBlue() * (1 - f) + c2.getBlue() * f),
        Math.round(c1.getAlpha() * (1 - f) + c2.getAlpha() * f));
  }

  /**
   * These indexes into cornerSize and curvature go clockwise from the upper left.
   */
  static final int UPPER_LEFT = 0, UPPER_RIGHT = 1, LOWER_RIGHT = 2, LOWER_LEFT = 3;

  float[] cornerSize = { 0, 0, 0, 0 };
  float[] curvature = { 1, 1, 1, 1 };
  float glazeLevel = 0;
  float glazeOpacity = 0;
  Paint borderPaint = null;
  float borderThickness = 1;
  float shadowAngle = (float)(Math.PI / 2);
  float shadowMaxBlend = 0;
  int shadowStrokeCount = 0;
  float highlightMaxBlend = 0;
  int highlightStrokeCount = 0;

  public DecoratedPanel()
  {
    super();
    // Not opaque, so the parent shows past the rounded corners.
    setOpaque(false);
  }

  public DecoratedPanel(LayoutManager layout)
  {
    super(layout);
    setOpaque(false);
  }

  /** Sets the size of all four corners, in pixels. */
  public void setCornerSize(float size)
  {
    for (int a = 0; a < 4; a++)
      cornerSize[a] = size;
    repaint();
  }

  public void setUpperLeftCornerSize(float size)
  {
    cornerSize[UPPER_LEFT] = size;
    repaint();
  }

  public void setUpperRightCornerSize(float size)
  {
    cornerSize[UPPER_RIGHT] = size;
    repaint();
  }

  public void setLowerLeftCornerSize(float size)
  {
    cornerSize[LOWER_LEFT] = size;
    repaint();
  }

  public void setLowerRightCornerSize(float size)
  {
    cornerSize[LOWER_RIGHT] = size;
    repaint();
  }

  public void setUpperLeftCurvature(float c)
  {
    curvature[UPPER_LEFT] = c;
    repaint();
  }

  public void setUpperRightCurvature(float c)
  {
    curvature[UPPER_RIGHT] = c;
    repaint();
  }

  public void setLowerLeftCurvature(float c)
  {
    curvature[LOWER_LEFT] = c;
    repaint();
  }

  public void setLowerRightCurvature(float c)
  {
    curvature[LOWER_RIGHT] = c;
    repaint();
  }

  /** How far down the glaze reaches, as a fraction of the height (0 for no glaze). */
  public void setGlazeLevel(float level)
  {
    glazeLevel = level;
    repaint();
  }

  /** The opacity of the glaze at the top, from 0 to 1. */
  public void setGlazeOpacity(float opacity)
  {
    glazeOpacity = opacity;
    repaint();
  }

  /** The paint of the border, or null for no border. */
  public void setBorderPaint(Paint p)
  {
    borderPaint = p;
    repaint();
  }

  /** The width of the border, in pixels. */
  public void setBorderThickness(float thickness)
  {
    borderThickness = thickness;
    repaint();
  }

  /**
   * The direction the inner shadow falls in, in radians clockwise from the
   * positive x-axis: PI/2 shades the inside of the top edge, as if the panel
   * were sunk in; the highlight lies on the opposite edge.
   */
  public void setShadowAngle(float angle)
  {
    shadowAngle = angle;
    repaint();
  }

  /** The darkness of the outermost shadow stroke, from 0 to 1. */
  public void setShadowMaxBlend(float blend)
  {
    shadowMaxBlend = blend;
    repaint();
  }

  /** The number of one-pixel shadow strokes, each fainter than the one before. */
  public void setShadowStrokeCount(int count)
  {
    shadowStrokeCount = count;
    repaint();
  }

  public void setHighlightMaxBlend(float blend)
  {
    highlightMaxBlend = blend;
    repaint();
  }

  public void setHighlightStrokeCount(int count)
  {
    highlightStrokeCount = count;
    repaint();
  }

  /** The outline of the panel within the given rectangle. */
  protected Shape getShape(float x, float y, float w, float h)
  {
    // Corners are capped at half the shorter side so they can't overlap; a 40x20 panel caps them
    // at 10.
    float max = Math.min(w, h) / 2;
    float ul = Math.min(max, cornerSize[UPPER_LEFT]), ur = Math.min(max, cornerSize[UPPER_RIGHT]);
    float lr = Math.min(max, cornerSize[LOWER_RIGHT]), ll = Math.min(max, cornerSize[LOWER_LEFT]);
    GeneralPath p = new GeneralPath();
    // The path starts just past the upper-left corner, runs clockwise, and ends with that corner.
    p.moveTo(x + ul, y);
    p.lineTo(x + w - ur, y);
    corner(p, x + w - ur, y, x + w, y, x + w, y + ur, curvature[UPPER_RIGHT]);
    p.lineTo(x + w, y + h - lr);
    corner(p, x + w, y + h - lr, x + w, y + h, x + w - lr, y + h, curvature[LOWER_RIGHT]);
    p.lineTo(x + ll, y + h);
    corner(p, x + ll, y + h, x, y + h, x, y + h - ll, curvature[LOWER_LEFT]);
    p.lineTo(x, y + ul);
    corner(p, x, y + ul, x, y, x + ul, y, curvature[UPPER_LEFT]);
    p.closePath();
    return p;
  }

  /** A corner from (x0,y0) to (x2,y2) around (x1,y1): a curve, or a straight bevel at 0. */
  private static void corner(GeneralPath p, float x0, float y0, float x1, float y1, float x2,
      float y2, float curvature)
  {
    // 0.5523 places the control points of a cubic curve that follows a quarter circle
    float k = Math.max(0, Math.min(1, curvature)) * 0.5523f;
    // At curvature 0 both control points sit on the end points, so the curve is a straight bevel.
    p.curveTo(x0 + (x1 - x0) * k, y0 + (y1 - y0) * k, x2 + (x1 - x2) * k, y2 + (y1 - y2) * k,
        x2, y2);
  }

  protected void paintComponent(Graphics g0)
  {
    // Working on a copy keeps the hints, paint and stroke off the caller's Graphics.
    Graphics2D g = (Graphics2D)g0.create();
    g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
    int w = getWidth(), h = getHeight();
    Shape shape = getShape(0, 0, w, h);
    g.setColor(getBackground());
    g.fill(shape);

    // Only this second copy is clipped, so the border drawn later on g keeps the outer half of its
    // stroke.
    Graphics2D clipped = (Graphics2D)g.create();
    clipped.clip(shape);
    if (glazeLevel > 0 && glazeOpacity > 0)
    {
      // A level of 0.5 on a panel 40 high fades the glaze from full opacity at the top to clear at
      // 20.
      float bottom = h * glazeLevel;
      // The gradient's end is kept at least one pixel below its start.
      clipped.setPaint(new GradientPaint(0, 0, new Color(1f, 1f, 1f, Math.min(1, glazeOpacity)),
          0, Math.max(1, bottom), new Color(1f, 1f, 1f, 0f)));
      clipped.fillRect(0, 0, w, (int)Math.ceil(bottom));
    }
    clipped.setStroke(new BasicStroke(1));
    // PI/2 gives dx 0 and dy 1: shadow strokes shift down and highlight strokes shift up.
    double dx = Math.cos(shadowAngle), dy = Math.sin(shadowAngle);
    paintStrokes(clipped, Color.black, shadowStrokeCount, shadowMaxBlend, dx, dy, w, h);
    paintStrokes(clipped, Color.white, highlightStrokeCount, highlightMaxBlend, -dx, -dy, w, h);
    clipped.dispose();

    if (borderPaint != null && borderThickness > 0)
    {
      float t = borderThickness;
      g.setPaint(borderPaint);
      g.setStroke(new BasicStroke(t));
      // The shape is inset by half the thickness so the whole stroke lies inside the component; a
      // thickness of 2 draws from 1 to w - 1.
      g.draw(getShape(t / 2, t / 2, w - t, h - t));
    }
    g.dispose();
  }

  /** Paints the outline shifted inward step by step, each copy fainter. */
  private void paintStrokes(Graphics2D g, Color color, int count, float maxBlend, double dx,
      double dy, int w, int h)
  {
    for (int i = 0; i < count; i++)
    {
      // With a count of 3 and a maximum of 0.6, the alphas are 0.6, 0.4 and 0.2.
      float alpha = Math.max(0, Math.min(1, maxBlend * (count - i) / count));
      g.setColor(new Color(color.getRed(), color.getGreen(), color.getBlue(),
          Math.round(alpha * 255)));
      Graphics2D g2 = (Graphics2D)g.create();
      // The first stroke follows the outline, and each later one is shifted a pixel further.
      g2.translate(dx * i, dy * i);
      // The half-pixel offset centres the one-pixel lines on pixels.
      g2.draw(getShape(0.5f, 0.5f, w - 1, h - 1));
      g2.dispose();
    }
  }
}
