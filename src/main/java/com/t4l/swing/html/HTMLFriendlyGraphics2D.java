/*
 * Substitutes two drawing behaviours on top of OptimizedGraphics2D: fills of one-pixel-wide
 * rectangles become fills one device pixel wide, centred in the user-space pixel, and every fill
 * drawn with a ProxyColor paint uses the color's own paint instead.
 */
package com.t4l.swing.html;

import com.t4l.awt.ProxyColor;
import com.t4l.graphics.OptimizedGraphics2D;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Shape;
import java.awt.geom.Rectangle2D;

/**
 * Draws one-pixel selections differently to fix HTML problem.
 */
class HTMLFriendlyGraphics2D extends OptimizedGraphics2D {
  public HTMLFriendlyGraphics2D(Graphics2D g) {
    super(g);
  }

  /**
   * Child graphics are wrapped again, so these substitutions also apply to them.
   */
  public Graphics create() {
    return new HTMLFriendlyGraphics2D((Graphics2D) g.create());
  }

  public void fillRect(int x, int y, int w, int h) {
    // For example, a scale of 2 gives lineWidth 0.5, so a fill at x=10 covers 10.25 to 10.75. Only
    // the horizontal scale is read, so shear and rotation are ignored.
    if(w == 1) {
      double midX = x + 0.5;
      double lineWidth = 1./getTransform().getScaleX();
      Rectangle2D r = new Rectangle2D.Double(midX - lineWidth / 2., y, lineWidth, h);
      fill(r);
    } else {
      super.fillRect(x, y, w, h);
    }
  }


  public void fill(Shape shape) {
    // The ProxyColor stays the current paint outside this call, so getPaint still returns it to
    // callers.
    Paint originalPaint = this.getPaint();
    if(originalPaint instanceof ProxyColor) {
      ProxyColor proxy = (ProxyColor) originalPaint;
      setPaint(proxy.getPaint());
    }
    super.fill(shape);
    if(originalPaint instanceof ProxyColor) {
      setPaint(originalPaint);
    }
  }

}
