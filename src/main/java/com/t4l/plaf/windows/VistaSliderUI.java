/*
 * Paints a JSlider by replacing BasicSliderUI's track, thumb and focus painting and its thumb
 * size. A track listener records in thumbRollover whether the mouse is over the thumb. paintThumb
 * reads that flag, along with dragging and focus, to choose the blue colors.
 */
package com.t4l.plaf.windows;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.geom.GeneralPath;
import java.awt.geom.RoundRectangle2D;

import javax.swing.JSlider;
import javax.swing.plaf.basic.BasicSliderUI;

/**
 * A slider in the manner of Windows Vista: a thin sunken track and a glossy
 * thumb that turns blue under the mouse and while dragged. The thumb points
 * down toward the ticks when the slider paints ticks.
 */
public class VistaSliderUI extends BasicSliderUI
{
  static final Color TRACK_TOP = new Color(0xb0b0b0);
  static final Color TRACK_BOTTOM = new Color(0xe7eaea);
  static final Color THUMB_FRAME = new Color(0x707070);
  static final Color THUMB_FRAME_HOT = new Color(0x3c7fb1);

  /**
   * Changed only through setThumbRollover, which repaints only when the value really changes.
   */
  boolean thumbRollover = false;

  public VistaSliderUI(JSlider slider)
  {
    super(slider);
  }

  protected Dimension getThumbSize()
  {
    // In either orientation, the long side of the thumb lies across the track.
    return slider.getOrientation() == JSlider.HORIZONTAL ? new Dimension(11, 20) : new Dimension(
        20, 11);
  }

  protected TrackListener createTrackListener(JSlider slider)
  {
    return new TrackListener()
    {
      public void mouseMoved(java.awt.event.MouseEvent e)
      {
        super.mouseMoved(e);
        // thumbRect holds the thumb's current bounds; the base handler runs first, so its own
        // mouse handling is kept.
        setThumbRollover(thumbRect.contains(e.getPoint()));
      }

      public void mouseExited(java.awt.event.MouseEvent e)
      {
        super.mouseExited(e);
        setThumbRollover(false);
      }
    };
  }

  void setThumbRollover(boolean b)
  {
    if (b != thumbRollover)
    {
      thumbRollover = b;
      // Only the thumb's area is repainted, not the whole slider.
      slider.repaint(thumbRect);
    }
  }

  public void paintFocus(Graphics g)
  {
    // focus is shown by the blue thumb frame
  }

  public void paintTrack(Graphics g0)
  {
    Graphics2D g = (Graphics2D)g0.create();
    Rectangle r = trackRect;
    Rectangle track;
    // Draws a band 4 pixels thick, centered across trackRect; with a trackRect 21 high at y 10, it
    // covers y 18 to 21.
    if (slider.getOrientation() == JSlider.HORIZONTAL)
      track = new Rectangle(r.x, r.y + r.height / 2 - 2, r.width, 4);
    else
      track = new Rectangle(r.x + r.width / 2 - 2, r.y, 4, r.height);
    g.setPaint(new GradientPaint(track.x, track.y, TRACK_TOP, track.x, track.y + track.height,
        TRACK_BOTTOM));
    g.fill(track);
    g.setColor(new Color(0x9a9a9a));
    // Width and height minus one keep the outline inside the band.
    g.drawRect(track.x, track.y, track.width - 1, track.height - 1);
    g.dispose();
  }

  public void paintThumb(Graphics g0)
  {
    Graphics2D g = (Graphics2D)g0.create();
    g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
    Rectangle r = thumbRect;
    // A disabled slider is never hot, whatever the mouse or focus does.
    boolean hot = slider.isEnabled() && (thumbRollover || isDragging() || slider.hasFocus());
    java.awt.Shape shape;
    if (slider.getPaintTicks() && slider.getOrientation() == JSlider.HORIZONTAL)
    {
      // a pentagon pointing down at the ticks
      GeneralPath p = new GeneralPath();
      // Half-pixel offsets put the antialiased 1-pixel edges on pixel centers. For an 11 by 20
      // thumb at the origin, y1 is 20 - 5.5 - 1 = 13.5 and the tip is at 18.5, so the point is 5
      // pixels tall.
      float x0 = r.x + 0.5f, x1 = r.x + r.width - 1.5f, y0 = r.y + 0.5f;
      float y1 = r.y + r.height - r.width / 2f - 1;
      p.moveTo(x0, y0);
      p.lineTo(x1, y0);
      p.lineTo(x1, y1);
      p.lineTo((x0 + x1) / 2, r.y + r.height - 1.5f);
      p.lineTo(x0, y1);
      p.closePath();
      shape = p;
    }
    else
    {
      // Used for vertical sliders and for sliders without ticks.
      shape = new RoundRectangle2D.Float(r.x + 0.5f, r.y + 0.5f, r.width - 2, r.height - 2, 4, 4);
    }
    Color top = !slider.isEnabled() ? new Color(0xf4f4f4) : hot ? new Color(0xe5f4fc)
        : new Color(0xf2f2f2);
    Color bottom = !slider.isEnabled() ? new Color(0xf4f4f4) : hot ? new Color(0x9dd5f2)
        : new Color(0xd5d5d5);
    g.setPaint(new GradientPaint(0, r.y, top, 0, r.y + r.height, bottom));
    g.fill(shape);
    g.setStroke(new BasicStroke(1));
    g.setColor(!slider.isEnabled() ? new Color(0xadb2b5) : hot ? THUMB_FRAME_HOT : THUMB_FRAME);
    g.draw(shape);
    g.dispose();
  }
}
