package com.t4l.swing;

import java.awt.Color;

/** A component that offers colors to choose from. */
public interface ColorPalette
{
  /** The chosen color. */
  public Color getColor();

  /** Shows a color as the chosen one. */
  public void setColor(Color c);
}
