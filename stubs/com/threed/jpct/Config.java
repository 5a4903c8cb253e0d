/*
 * Stand-in for the jPCT 3-D engine (served by no registry). It is a plain stand-in, not a renderer:
 * the objects keep what they are handed and give it back, and the frame buffer is an image of the
 * size asked for. The tree's own GLRenderer.java compiles against these classes.
 */
package com.threed.jpct;

/** The engine's global settings. */
public final class Config {
	public static int maxPolysVisible = 4096;
	public static boolean fadeoutLight = true;
	public static boolean isIndoor = false;
	public static float farPlane = 1000f;
	public static boolean autoMaintainAspectRatio = true;

	public static boolean autoAdjustGLLighting = true;
	public static boolean glAverageAmbient = false;
	public static boolean glFixedBlitting = false;
	public static boolean glFullscreen = false;
	public static boolean glMipmap = false;
	public static boolean glTrilinear = false;
	public static boolean glUseCaches = true;
	public static boolean glUseIgnorantBlits = false;
	public static boolean glVerbose = false;
	public static int glRefresh = 0;
	public static int glTextureDepth = 32;
	public static int glZBufferDepth = 16;
	public static float glTextureAmplifier = 1f;
	public static float glTextureAdd = 0f;
	public static String glWindowName = "jPCT";

	private Config() {
	}

	/** Settings for open scenes: the frame is cleared to the background color each time. */
	public static void tuneForOutdoor() {
		isIndoor = false;
	}

	public static Boolean booleanValueOf(boolean b) {
		return Boolean.valueOf(b);
	}
}
