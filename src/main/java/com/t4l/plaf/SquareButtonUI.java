package com.t4l.plaf;

import java.awt.Color;

/**
 * A button with square corners, a white-to-gray fill and a gray frame.
 */
public class SquareButtonUI extends FilledButtonUI
{
  public SquareButtonUI()
  {
    // Unlike the Vista and XP buttons, this one passes 0f as the last argument.
    super(new GradientFill(Color.white, new Color(0xeeeeee), new Color(0xcccccc), new Color(0xbbbbbb),
        new Color(0x999999), null, new Color(0x777777)), 0f);
  }
}
