/*
 * Stand-in for the jPCT 3-D engine (served by no registry). It is a plain stand-in, not a renderer:
 * the objects keep what they are handed and give it back, and the frame buffer is an image of the
 * size asked for. The tree's own GLRenderer.java compiles against these classes.
 */
package com.threed.jpct;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;

/** The lights of a world and how far the lighting may go beyond full brightness. */
public class Lights {
	boolean oglNeedsRescaling = false;
	int rgbScale = 1;
	private int overbright = 0;
	final List<SimpleVector> positions = new ArrayList<SimpleVector>();
	final List<Color> colors = new ArrayList<Color>();

	public void setOverbrightLighting(int overbright) {
		this.overbright = overbright;
	}

	public int getOverbrightLighting() {
		return overbright;
	}

	void add(SimpleVector position, Color color) {
		positions.add(new SimpleVector(position));
		colors.add(color);
	}
}
