/*
 * Stand-in for the jPCT 3-D engine (served by no registry). It is a plain stand-in, not a renderer:
 * the objects keep what they are handed and give it back, and the frame buffer is an image of the
 * size asked for. The tree's own GLRenderer.java compiles against these classes.
 */
package com.threed.jpct;

import java.util.ArrayList;
import java.util.List;

/** An object of the scene: it keeps its name, texture, rotation, translation and children. */
public class Object3D {
	boolean isBlended, isEnvmapped, isBumpmapped, isTrans;
	int transValue;
	int[] texture = new int[0];
	int[] basemap = new int[0];
	Mesh objMesh = new Mesh(0, 0);
	Vectors objVectors = new Vectors(0);

	private String name = "";
	private String textureName;
	private int collisionMode;
	private boolean built;
	private Matrix rotation = new Matrix();
	private final SimpleVector translation = new SimpleVector();
	private final List<Object3D> children = new ArrayList<Object3D>();

	public void setName(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public void setTexture(String textureName) {
		this.textureName = textureName;
	}

	public String getTextureName() {
		return textureName;
	}

	/** Texture coordinates are laid around a sphere; the stand-in keeps no polygons to lay them on. */
	public void calcTextureWrapSpherical() {
	}

	public void setCollisionMode(int mode) {
		this.collisionMode = mode;
	}

	public int getCollisionMode() {
		return collisionMode;
	}

	public Matrix getRotationMatrix() {
		return rotation;
	}

	public void setRotationMatrix(Matrix rotation) {
		this.rotation = rotation;
	}

	public void build() {
		// Only sets the flag, while jPCT's build also works out normals and the bounding box.
		built = true;
	}

	public boolean isBuilt() {
		return built;
	}

	public void rotateX(float angle) {
		rotation.rotate(0, angle);
	}

	public void rotateY(float angle) {
		rotation.rotate(1, angle);
	}

	public void rotateZ(float angle) {
		rotation.rotate(2, angle);
	}

	public void translate(float x, float y, float z) {
		translation.add(new SimpleVector(x, y, z));
	}

	/** The center in world space: the object's own center (its origin) moved by its translation. */
	public SimpleVector getTransformedCenter() {
		return new SimpleVector(translation);
	}

	public void addChild(Object3D child) {
		children.add(child);
	}

	public Object3D[] getChildren() {
		return children.toArray(new Object3D[children.size()]);
	}
}
