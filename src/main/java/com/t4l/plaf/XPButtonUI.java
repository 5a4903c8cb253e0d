package com.t4l.plaf;

import java.awt.Color;

/**
 * A button in the colors of Windows XP: a pale beige fill with a gray-blue frame.
 */
public class XPButtonUI extends FilledButtonUI
{
  public XPButtonUI()
  {
    // The same kind of fill as VistaButtonUI, with the same last argument.
    super(new GradientFill(new Color(0xfefefe), new Color(0xeae9e1), new Color(0xe1e1d5), new Color(0xcecec3),
        new Color(0x7d8a98), null, new Color(0xf8b330)), 3f);
  }
}
