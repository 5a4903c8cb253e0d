/*
 * Stand-in for the jPCT 3-D engine (served by no registry). It is a plain stand-in, not a renderer:
 * the objects keep what they are handed and give it back, and the frame buffer is an image of the
 * size asked for. The tree's own GLRenderer.java compiles against these classes.
 */
package com.threed.jpct;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

/** A texture image, kept as ARGB texels, with the number a renderer gave it. */
public class Texture {
	public static final int MARKER_NOTHING = 0;
	public static final int MARKER_DELETE_AND_UPLOAD = 1;

	int[] texels;
	int width, height;
	private int openGLID;
	private int marker = MARKER_NOTHING;

	/** Loads the image file; a file that can't be read is logged and gives a one-texel white texture. */
	public Texture(String filename) {
		BufferedImage image = null;
		try {
			image = ImageIO.read(new File(filename));
		} catch (IOException e) {
			Logger.log("Couldn't read texture " + filename + ": " + e.getMessage(), Logger.ERROR);
		}
		if (image == null) {
			refill(new int[] { 0xffffffff }, 1, 1);
		} else {
			int w = image.getWidth(), h = image.getHeight();
			refill(image.getRGB(0, 0, w, h, null, 0, w), w, h);
		}
	}

	public Texture(int[] texels, int width, int height, boolean useAlpha) {
		refill(texels, width, height);
	}

	public void refill(int[] texels, int width, int height) {
		this.texels = texels.clone();
		this.width = width;
		this.height = height;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	public int getOpenGLID() {
		return openGLID;
	}

	public void setOpenGLID(int id) {
		this.openGLID = id;
	}

	public int getMarker() {
		return marker;
	}

	public void setMarker(int marker) {
		this.marker = marker;
	}
}
