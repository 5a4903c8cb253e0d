/*
 * Stand-in for the jPCT 3-D engine (served by no registry). It is a plain stand-in, not a renderer:
 * the objects keep what they are handed and give it back, and the frame buffer is an image of the
 * size asked for. The tree's own GLRenderer.java compiles against these classes.
 */
package com.threed.jpct;

/**
 * Maps a point of the frame buffer back into camera space. The view spans the camera's field of
 * view across the width at distance 1 (as the renderer's frustum does), so a screen point at depth z
 * lies at ((x/w - 0.5) * fov * z, (y/h - 0.5) * fovY * z, z).
 */
public final class Interact2D {
	private Interact2D() {
	}

	public static SimpleVector reproject2D3DBlit(Camera camera, FrameBuffer buffer, int x, int y, float z) {
		return reproject2D3DBlit(camera, buffer, x, y, z, 1f);
	}

	/** The same for a buffer rendered at scale times its output size. */
	public static SimpleVector reproject2D3DBlit(Camera camera, FrameBuffer buffer, int x, int y, float z, float scale) {
		float w = buffer.getOutputWidth() * scale;
		float h = buffer.getOutputHeight() * scale;
		float fov = camera.getFOV();
		float fovY = Config.autoMaintainAspectRatio ? fov * (h / w) : fov;
		return new SimpleVector((x / w - 0.5f) * fov * z, (y / h - 0.5f) * fovY * z, z);
	}
}
