package com.t4l.plaf;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.RenderingHints;
import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;

import javax.swing.JComponent;
import javax.swing.JSlider;
import javax.swing.SwingConstants;

/**
 * A slider drawn as a strip of color (a gradient, or whatever paint
 * getTrackPaint gives) with a thumb of two small arrows pointing at the
 * current position from either side of the strip.
 */
public class ColorStripSliderUI extends AbstractColorSliderUI
{
  /** The extent of the thumb along the strip. */
  protected int thumbSize;
  /** The thickness of the whole slider across the strip. */
  protected int stripThickness;

  /**
   * @param slider the slider.
   * @param c1 the color at the minimum.
   * @param c2 the color at the maximum.
   * @param autoSnap whether a click moves the thumb straight to the pointer.
   * @param thumbSize the extent of the thumb along the strip.
   * @param stripThickness the thickness of the slider across the strip.
   */
  public ColorStripSliderUI(JSlider slider, Color c1, Color c2, boolean autoSnap, int thumbSize,
      int stripThickness)
  {
    super(slider, c1, c2, autoSnap);
    this.thumbSize = thumbSize;
    this.stripThickness = stripThickness;
  }

  /**
   * A vertical slider runs the strip top to bottom; any other orientation is treated as
   * horizontal.
   */
  boolean isVertical()
  {
    return slider.getOrientation() == SwingConstants.VERTICAL;
  }

  public Dimension getPreferredSize(JComponent c)
  {
    // The preferred length along the strip is fixed at 150 pixels.
    return isVertical() ? new Dimension(stripThickness, 150) : new Dimension(150, stripThickness);
  }

  public Dimension getMinimumSize(JComponent c)
  {
    // Two thumbs long, so the track (content length less thumbSize) is at least thumbSize long.
    // For example, thumbSize 12 gives a minimum of 24 and a 12-pixel track.
    return isVertical() ? new Dimension(stripThickness, thumbSize * 2) : new Dimension(
        thumbSize * 2, stripThickness);
  }

  /** The size of the arrows on either side of the strip. */
  int getArrowSize()
  {
    // At least 3 pixels, otherwise half the thumb or a fifth of the thickness, whichever is
    // smaller. For example, thumbSize 12 and stripThickness 20 give min(6, 4) = 4.
    return Math.max(3, Math.min(thumbSize / 2, stripThickness / 5));
  }

  protected void calculateTrackRect()
  {
    int arrow = getArrowSize();
    if (isVertical())
    {
      // The thumb's center reaches both ends of the track without the thumb leaving the content
      // area.
      trackRect.y = contentRect.y + thumbSize / 2;
      trackRect.height = contentRect.height - thumbSize;
      // Room for one arrow on each side is kept outside the track, where paintThumb draws them.
      trackRect.x = contentRect.x + arrow;
      trackRect.width = contentRect.width - 2 * arrow;
    }
    else
    {
      trackRect.x = contentRect.x + thumbSize / 2;
      trackRect.width = contentRect.width - thumbSize;
      trackRect.y = contentRect.y + arrow;
      trackRect.height = contentRect.height - 2 * arrow;
    }
  }

  protected Dimension getThumbSize()
  {
    return isVertical() ? new Dimension(stripThickness, thumbSize) : new Dimension(thumbSize,
        stripThickness);
  }

  public void paintFocus(Graphics g)
  {
    // the thumb's arrows turn blue while the slider has the focus
  }

  public void paintTrack(Graphics g0)
  {
    // A copy, so the paint and color set here do not leak into the caller's graphics.
    Graphics2D g = (Graphics2D)g0.create();
    Point2D start, end;
    if (isVertical())
    {
      // The paint runs along the track from its first pixel to its end, so the color follows the
      // slider's value.
      start = new Point2D.Float(trackRect.x, trackRect.y);
      end = new Point2D.Float(trackRect.x, trackRect.y + trackRect.height);
    }
    else
    {
      start = new Point2D.Float(trackRect.x, trackRect.y);
      end = new Point2D.Float(trackRect.x + trackRect.width, trackRect.y);
    }
    Paint paint = getTrackPaint(start, end);
    g.setPaint(paint);
    g.fill(trackRect);
    g.setColor(Color.gray);
    // drawRect covers width + 1 by height + 1 pixels, so 1 is taken off to stay inside the filled
    // track.
    g.drawRect(trackRect.x, trackRect.y, trackRect.width - 1, trackRect.height - 1);
    g.dispose();
  }

  public void paintThumb(Graphics g0)
  {
    Graphics2D g = (Graphics2D)g0.create();
    g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
    int a = getArrowSize();
    GeneralPath p = new GeneralPath();
    if (isVertical())
    {
      // Each arrow's tip touches a long edge of the track at the thumb's center, and its base lies
      // a pixels outside, in the margin calculateTrackRect kept.
      float y = thumbRect.y + thumbRect.height / 2f;
      float x0 = trackRect.x, x1 = trackRect.x + trackRect.width;
      p.moveTo(x0, y);
      p.lineTo(x0 - a, y - a);
      p.lineTo(x0 - a, y + a);
      p.closePath();
      p.moveTo(x1, y);
      p.lineTo(x1 + a, y - a);
      p.lineTo(x1 + a, y + a);
      p.closePath();
    }
    else
    {
      float x = thumbRect.x + thumbRect.width / 2f;
      float y0 = trackRect.y, y1 = trackRect.y + trackRect.height;
      p.moveTo(x, y0);
      p.lineTo(x - a, y0 - a);
      p.lineTo(x + a, y0 - a);
      p.closePath();
      p.moveTo(x, y1);
      p.lineTo(x - a, y1 + a);
      p.lineTo(x + a, y1 + a);
      p.closePath();
    }
    // Disabled is checked first. Focus uses the RGB of FilledButtonUI.FOCUS_COLOR, but opaque.
    g.setColor(!slider.isEnabled() ? Color.lightGray : slider.hasFocus() ? new Color(0x3d80df)
        : Color.darkGray);
    g.fill(p);
    g.setStroke(new BasicStroke(1));
    // A 1-pixel white outline keeps the arrows visible against dark backgrounds.
    g.setColor(Color.white);
    g.draw(p);
    g.dispose();
  }
}
