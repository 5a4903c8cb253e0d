/*
 * Adds, in every constructor, a mouse listener that on a left-button press over an enabled slider
 * converts the pressed pixel into a value through the BasicSliderUI and sets it, so the thumb
 * jumps to the click.
 */
package com.t4l.swing;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.BoundedRangeModel;
import javax.swing.JSlider;
import javax.swing.SwingUtilities;
import javax.swing.plaf.SliderUI;
import javax.swing.plaf.basic.BasicSliderUI;

/**
 * A JSlider whose thumb jumps straight to the point where the track is
 * clicked, instead of moving one block towards it.
 */
public class BetterSlider extends JSlider
{
  private static final long serialVersionUID = 1L;

  MouseAdapter jumpListener = new MouseAdapter()
  {
    public void mousePressed(MouseEvent e)
    {
      if (!isEnabled() || !SwingUtilities.isLeftMouseButton(e))
        return;
      SliderUI ui = getUI();
      // Other slider UIs offer no pixel-to-value method to call, so presses on them keep only the
      // UI's own behavior.
      if (!(ui instanceof BasicSliderUI))
        return;
      BasicSliderUI basic = (BasicSliderUI)ui;
      // The coordinate along the slider's axis is mapped onto its value range.
      int value = getOrientation() == HORIZONTAL ? basic.valueForXPosition(e.getX())
          : basic.valueForYPosition(e.getY());
      setValue(value);
    }
  };

  public BetterSlider()
  {
    super();
    addMouseListener(jumpListener);
  }

  public BetterSlider(BoundedRangeModel brm)
  {
    super(brm);
    addMouseListener(jumpListener);
  }

  public BetterSlider(int orientation)
  {
    super(orientation);
    addMouseListener(jumpListener);
  }

  public BetterSlider(int min, int max)
  {
    super(min, max);
    addMouseListener(jumpListener);
  }

  public BetterSlider(int min, int max, int value)
  {
    super(min, max, value);
    addMouseListener(jumpListener);
  }

  public BetterSlider(int orientation, int min, int max, int value)
  {
    super(orientation, min, max, value);
    addMouseListener(jumpListener);
  }
}
