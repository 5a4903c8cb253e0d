/*
 * Declares a background fill color together with a switch that turns that fill on or off.
 */
package com.t4l.awt;

import java.awt.Color;

public interface BackgroundFillable {
    public Color getBackgroundFill();

    public void setBackgroundFill(Color fill);

    public void setBackgroundFillActive(boolean state);

    public boolean isBackgroundFillActive();
}
