/*
 * Stand-in for the jPCT 3-D engine (served by no registry). It is a plain stand-in, not a renderer:
 * the objects keep what they are handed and give it back, and the frame buffer is an image of the
 * size asked for. The tree's own GLRenderer.java compiles against these classes.
 */
package com.threed.jpct;

/** Where the scene is seen from, the point it looks at, and its field of view. */
public class Camera {
	private SimpleVector position = new SimpleVector();
	private SimpleVector lookAt = new SimpleVector(0, 0, 1);
	private float fov = 1.25f;

	public SimpleVector getPosition() {
		return new SimpleVector(position);
	}

	public void setPosition(SimpleVector position) {
		this.position = new SimpleVector(position);
	}

	public void lookAt(SimpleVector point) {
		this.lookAt = new SimpleVector(point);
	}

	public SimpleVector getLookAt() {
		return new SimpleVector(lookAt);
	}

	public float getFOV() {
		return fov;
	}

	public void setFOV(float fov) {
		this.fov = fov;
	}
}
