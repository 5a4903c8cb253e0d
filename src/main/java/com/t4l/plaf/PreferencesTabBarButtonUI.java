package com.t4l.plaf;

import java.awt.Color;

/**
 * A tab of a preferences tab bar: no frame and no fill until the tab is selected or pressed, then a gray fill.
 */
public class PreferencesTabBarButtonUI extends FilledButtonUI
{
  public PreferencesTabBarButtonUI()
  {
    // The top color is null when not pressed, so there is no fill. Pressed, it runs from fully
    // transparent black to black with alpha 0x33.
    super(new GradientFill(null, null, new Color(0x000000, true), new Color(0x33000000, true),
        null, null, null), 4f);
  }
}
