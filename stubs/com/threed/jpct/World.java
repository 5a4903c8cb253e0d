/*
 * Stand-in for the jPCT 3-D engine (served by no registry). It is a plain stand-in, not a renderer:
 * the objects keep what they are handed and give it back, and the frame buffer is an image of the
 * size asked for. The tree's own GLRenderer.java compiles against these classes.
 */
package com.threed.jpct;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;

/** The scene: its objects, lights, camera, ambient light and fog. */
public class World {
	int ambientRed, ambientGreen, ambientBlue;
	float fogColorR, fogColorG, fogColorB;
	float fogDistance;
	/** 1 asks the renderer to turn fog on, 2 to turn it off, 0 for no change. */
	int fogModeChanged;
	final Lights lights = new Lights();

	private final Camera camera = new Camera();
	private final List<Object3D> objects = new ArrayList<Object3D>();

	public Camera getCamera() {
		return camera;
	}

	public Lights getLights() {
		return lights;
	}

	public void addLight(SimpleVector position, Color color) {
		lights.add(position, color);
	}

	public void addObject(Object3D object) {
		objects.add(object);
	}

	public void removeAllObjects() {
		objects.clear();
	}

	public Object3D getObjectByName(String name) {
		for (Object3D o : objects) {
			if (name.equals(o.getName())) {
				return o;
			}
		}
		return null;
	}

	/** Transforms and lights the scene for the buffer; the stand-in has no renderer to hand it to. */
	public void renderScene(FrameBuffer buffer) {
		buffer.setWorld(this);
	}

	/** Draws the rendered scene into the buffer; with no renderer the buffer keeps what it holds. */
	public void draw(FrameBuffer buffer) {
		buffer.setWorld(this);
	}
}
