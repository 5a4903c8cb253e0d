/*
 * Stand-in for the jPCT 3-D engine (served by no registry). It is a plain stand-in, not a renderer:
 * the objects keep what they are handed and give it back, and the frame buffer is an image of the
 * size asked for. The tree's own GLRenderer.java compiles against these classes.
 */
package com.threed.jpct;

/** The per-vertex data of an object: transformed coordinates, colors and texture coordinates. */
class Vectors {
	float[] xTr, yTr, zTr;
	float[] srOrg, sgOrg, sbOrg;
	float[] nuOrg, nvOrg;
	float[] eu, ev;

	Vectors(int size) {
		xTr = new float[size];
		yTr = new float[size];
		zTr = new float[size];
		srOrg = new float[size];
		sgOrg = new float[size];
		sbOrg = new float[size];
		nuOrg = new float[size];
		nvOrg = new float[size];
		eu = new float[size];
		ev = new float[size];
	}
}
