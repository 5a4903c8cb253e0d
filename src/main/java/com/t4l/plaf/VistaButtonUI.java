package com.t4l.plaf;

import java.awt.Color;

/**
 * A button in the colors of Windows Vista: a pale gray gloss, turning blue under the mouse and when pressed.
 */
public class VistaButtonUI extends FilledButtonUI
{
  public VistaButtonUI()
  {
    // The same kind of fill as XPButtonUI, with the same last argument.
    super(new GradientFill(new Color(0xf2f2f2), new Color(0xdadada), new Color(0xc4e5f6), new Color(0x98d1ef),
        new Color(0x707070), Color.white, new Color(0x3c7fb1)), 3f);
  }
}
