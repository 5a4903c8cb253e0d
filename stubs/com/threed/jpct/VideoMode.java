/*
 * Stand-in for the jPCT 3-D engine (served by no registry). It is a plain stand-in, not a renderer:
 * the objects keep what they are handed and give it back, and the frame buffer is an image of the
 * size asked for. The tree's own GLRenderer.java compiles against these classes.
 */
package com.threed.jpct;

/** A display mode: size, color depth, depth buffer bits and refresh rate. */
public class VideoMode {
	public final int width;
	public final int height;
	public final int bpp;
	public final int zbuffer;
	public final int refresh;

	public VideoMode(int width, int height, int bpp, int zbuffer, int refresh) {
		this.width = width;
		this.height = height;
		this.bpp = bpp;
		this.zbuffer = zbuffer;
		this.refresh = refresh;
	}

	public String toString() {
		return width + "x" + height + "x" + bpp + " z" + zbuffer + " @" + refresh;
	}
}
