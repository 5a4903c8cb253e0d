/*
 * Stand-in for the jPCT 3-D engine (served by no registry). It is a plain stand-in, not a renderer:
 * the objects keep what they are handed and give it back, and the frame buffer is an image of the
 * size asked for. The tree's own GLRenderer.java compiles against these classes.
 */
package com.threed.jpct;

/** Makes the basic shapes; each is an object named after its shape. */
public final class Primitives {
	private Primitives() {
	}

	/**
	 * Sizes are ignored and no polygons are made, while jPCT builds real meshes.
	 */
	private static Object3D shape(String name) {
		Object3D o = new Object3D();
		o.setName(name);
		return o;
	}

	public static Object3D getPlane(int quads, float scale) {
		return shape("plane");
	}

	public static Object3D getSphere(int faces, float scale) {
		return shape("sphere");
	}

	public static Object3D getCone(int faces, float scale) {
		return shape("cone");
	}

	public static Object3D getPyramide(float scale) {
		return shape("pyramide");
	}

	public static Object3D getDoubleCone(int faces, float scale) {
		return shape("doublecone");
	}

	public static Object3D getCylinder(int faces, float scale) {
		return shape("cylinder");
	}
}
