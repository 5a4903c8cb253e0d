package com.t4l.plaf;

import java.awt.Color;

/**
 * A button shaped like a rounded rectangle, with a soft gray fill.
 */
public class RoundRectButtonUI extends FilledButtonUI
{
  public RoundRectButtonUI()
  {
    // Radius 8, a white highlight line along the top, and a separate border color while the
    // pointer is over the button.
    super(new GradientFill(new Color(0xf8f8f8), new Color(0xdedede), new Color(0xbdbdbd), new Color(0xd0d0d0),
        new Color(0x888888), Color.white, new Color(0x666666)), 8f);
  }
}
