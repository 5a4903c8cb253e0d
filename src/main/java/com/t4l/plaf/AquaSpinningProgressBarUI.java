/*
 * Draws the spokes of a spinning indicator in a square of the given size: lines radiating from the
 * center, each gray with an alpha from getOpacity, halved while the bar is disabled.
 */
package com.t4l.plaf;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Line2D;

/**
 * The Mac-style spinning progress indicator: twelve gray spokes around a
 * center, the brightest one turning clockwise.
 */
public class AquaSpinningProgressBarUI extends SpinningProgressBarUI
{
  protected void paintSteps(Graphics2D g, int size)
  {
    double center = size / 2.0;
    // A tenth of the size but never under 1.5; a 32-pixel square gives 3.2.
    float width = Math.max(1.5f, size / 10f);
    g.setStroke(new BasicStroke(width, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
    // Pulling in by half the stroke keeps the round caps inside the square.
    double outer = center - width / 2;
    double inner = outer * 0.5;
    for (int i = 0; i < STEPS; i++)
    {
      // Subtracting a quarter turn puts spoke 0 straight up; since screen y grows downward, later
      // spokes go clockwise.
      double theta = 2 * Math.PI * i / STEPS - Math.PI / 2;
      // For example, opacity 0.5 on an enabled bar gives alpha 127.
      int alpha = (int)(255 * getOpacity(i) * (progressBar.isEnabled() ? 1 : 0.5));
      g.setColor(new Color(0x40, 0x40, 0x40, alpha));
      g.draw(new Line2D.Double(center + Math.cos(theta) * inner, center + Math.sin(theta) * inner,
          center + Math.cos(theta) * outer, center + Math.sin(theta) * outer));
    }
  }
}
