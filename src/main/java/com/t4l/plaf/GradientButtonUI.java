package com.t4l.plaf;

import java.awt.Color;

/**
 * A square button with a strong white-to-gray gradient, as at the foot of a source list.
 */
public class GradientButtonUI extends FilledButtonUI
{
  public GradientButtonUI()
  {
    // Square corners (radius 0). No highlight line and no rollover border.
    super(new GradientFill(Color.white, new Color(0xd6d6d6), new Color(0xaaaaaa), new Color(0xc4c4c4),
        new Color(0xa0a0a0), null, null), 0f);
  }
}
