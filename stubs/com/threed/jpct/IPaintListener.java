/*
 * Stand-in for the jPCT 3-D engine (served by no registry). It is a plain stand-in, not a renderer:
 * the objects keep what they are handed and give it back, and the frame buffer is an image of the
 * size asked for. The tree's own GLRenderer.java compiles against these classes.
 */
package com.threed.jpct;

/** Told when a renderer starts and finishes painting a frame. */
public interface IPaintListener {
	void startPainting();

	void finishedPainting();
}
