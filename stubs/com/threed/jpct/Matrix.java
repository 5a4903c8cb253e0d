/*
 * Stand-in for the jPCT 3-D engine (served by no registry). It is a plain stand-in, not a renderer:
 * the objects keep what they are handed and give it back, and the frame buffer is an image of the
 * size asked for. The tree's own GLRenderer.java compiles against these classes.
 */
package com.threed.jpct;

/** A 3x3 rotation, kept row by row. */
public class Matrix {
	/**
	 * Three by three here; jPCT's own Matrix is four by four.
	 */
	final float[][] m = { { 1, 0, 0 }, { 0, 1, 0 }, { 0, 0, 1 } };

	public Matrix() {
	}

	public Matrix(Matrix other) {
		for (int i = 0; i < 3; i++) {
			System.arraycopy(other.m[i], 0, m[i], 0, 3);
		}
	}

	/** Turns this rotation further by the angle (in radians) around one axis (0 = x, 1 = y, 2 = z). */
	void rotate(int axis, float angle) {
		float c = (float) Math.cos(angle);
		float s = (float) Math.sin(angle);
		int a = (axis + 1) % 3;
		int b = (axis + 2) % 3;
		for (int col = 0; col < 3; col++) {
			float ra = m[a][col];
			float rb = m[b][col];
			m[a][col] = c * ra - s * rb;
			m[b][col] = s * ra + c * rb;
		}
	}
}
