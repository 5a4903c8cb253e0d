/*
 * Stand-in for the jPCT 3-D engine (served by no registry). It is a plain stand-in, not a renderer:
 * the objects keep what they are handed and give it back, and the frame buffer is an image of the
 * size asked for. The tree's own GLRenderer.java compiles against these classes.
 */
package com.threed.jpct;

/** A renderer the frame buffer hands its drawing to. */
public interface IRenderer {
	int RENDERER_SOFTWARE = 1;
	int RENDERER_OPENGL = 2;

	void init(int width, int height, int bits, int zbuffer);

	void setPaintListener(IPaintListener listener);

	void dispose();

	void execute(int method, Object[] params);

	void drawStrip(VisList sourceList, int pos, int numberOf, FrameBuffer buffer, World world);

	void drawPolygon(VisList sourceList, int pos, FrameBuffer buffer, World world);

	void drawVertexArray(VisList sourceList, int lastPos, FrameBuffer buffer, World world);

	void drawWireframe(VisList sourceList, int pos, int color, FrameBuffer buffer);

	VideoMode[] getAvailableVideoModes();

	boolean isInitialized();
}
