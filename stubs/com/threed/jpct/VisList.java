/*
 * Stand-in for the jPCT 3-D engine (served by no registry). It is a plain stand-in, not a renderer:
 * the objects keep what they are handed and give it back, and the frame buffer is an image of the
 * size asked for. The tree's own GLRenderer.java compiles against these classes.
 */
package com.threed.jpct;

/** The polygons that are visible in a frame: for each, its object and polygon numbers. */
class VisList {
	Object3D[] vorg;
	int[] vnum;
	int[] vnumOrg;
	int anzpoly;

	VisList(int size) {
		vorg = new Object3D[size];
		vnum = new int[size];
		vnumOrg = new int[size];
		anzpoly = -1;
	}
}
