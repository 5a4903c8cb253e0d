/*
 * Defines how the timeline's index thumb is painted, with a factory that picks a rounded style on
 * Mac systems and the default style elsewhere.
 */
package com.obberex;

import java.awt.Component;
import java.awt.Graphics;

public abstract class TimelineThumb {

	public abstract void paint(Graphics g, Component c, boolean hasFocus, boolean mouseDown, int x, int y, int width, int height);

	public abstract boolean hasShadow();

	public static DefaultTimelineThumb createDefaultThumb() {
		// Uppercasing os.name makes the match ignore case; RoundedTimelineThumb must extend
		// DefaultTimelineThumb to fit the declared return type.
		if (System.getProperty("os.name").toUpperCase().indexOf("MAC")!=-1)
			return new RoundedTimelineThumb();
		return new DefaultTimelineThumb();
	}

}
