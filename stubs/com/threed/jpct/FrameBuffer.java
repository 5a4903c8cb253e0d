/*
 * Stand-in for the jPCT 3-D engine (served by no registry). It is a plain stand-in, not a renderer:
 * the objects keep what they are handed and give it back, and the frame buffer is an image of the
 * size asked for. The tree's own GLRenderer.java compiles against these classes.
 */
package com.threed.jpct;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

/** The image a frame is drawn into, of the size asked for, shown through Graphics.drawImage. */
public class FrameBuffer {
	private final int width, height, samplingMode;
	private final BufferedImage image;
	private int renderer = IRenderer.RENDERER_SOFTWARE;
	private boolean boundingBoxMode = true;
	private World world;

	public FrameBuffer(int width, int height, int samplingMode) {
		this.width = width;
		this.height = height;
		this.samplingMode = samplingMode;
		this.image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
	}

	/**
	 * Only records the number, while jPCT starts that renderer here.
	 */
	public void enableRenderer(int renderer) {
		this.renderer = renderer;
	}

	public int getRenderer() {
		return renderer;
	}

	public void setBoundingBoxMode(boolean mode) {
		this.boundingBoxMode = mode;
	}

	public boolean getBoundingBoxMode() {
		return boundingBoxMode;
	}

	/** Asks for fast access to the pixels: the image keeps its pixels in one int array already. */
	public void optimizeBufferAccess() {
		image.setAccelerationPriority(0f);
	}

	public void clear(Color color) {
		Graphics2D g = image.createGraphics();
		g.setColor(color);
		g.fillRect(0, 0, width, height);
		g.dispose();
	}

	/** Makes what was drawn ready to be shown; the stand-in draws straight into the shown image. */
	public void update() {
		image.flush();
	}

	public void display(Graphics g) {
		g.drawImage(image, 0, 0, null);
	}

	public int getOutputWidth() {
		return width;
	}

	public int getOutputHeight() {
		return height;
	}

	public int getSamplingMode() {
		return samplingMode;
	}

	void setWorld(World world) {
		this.world = world;
	}

	World getWorld() {
		return world;
	}
}
