package com.t4l.plaf;

import java.awt.Color;

/**
 * A light gray button with slightly rounded corners and a bevelled top edge.
 */
public class BevelButtonUI extends FilledButtonUI
{
  public BevelButtonUI()
  {
    // The colors are literal values here, not read from the look and feel's defaults.
    super(new GradientFill(new Color(0xfafafa), new Color(0xe2e2e2), new Color(0xc8c8c8), new Color(0xb4b4b4),
        new Color(0x8c8c8c), Color.white, new Color(0x6e6e6e)), 4f);
  }

  /** Bevel buttons are at least 24 pixels tall. */
  protected int getPreferredHeight()
  {
    return 24;
  }
}
