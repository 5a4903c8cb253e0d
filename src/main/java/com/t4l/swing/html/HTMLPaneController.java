/*
 * Lets a host map the pane between screen and pane coordinates, and supply focus, repaint and
 * input context.
 */
package com.t4l.swing.html;

import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.awt.im.InputContext;

public interface HTMLPaneController {
  void repaintScreenRect(Rectangle screenRect);
  boolean hasFocus();
  AffineTransform getTransformFromScreen();
  InputContext getInputContext();
}
