/*
 * Stand-in for the jPCT 3-D engine (served by no registry). It is a plain stand-in, not a renderer:
 * the objects keep what they are handed and give it back, and the frame buffer is an image of the
 * size asked for. The tree's own GLRenderer.java compiles against these classes.
 */
package com.threed.jpct;

import java.util.HashMap;
import java.util.Map;

/** The one table of textures, by name; a texture's number is its place in the textures array. */
public final class TextureManager {
	private static TextureManager instance;

	Texture[] textures = new Texture[0];
	private final Map<String, Integer> ids = new HashMap<String, Integer>();

	private TextureManager() {
	}

	public static synchronized TextureManager getInstance() {
		if (instance == null) {
			instance = new TextureManager();
		}
		return instance;
	}

	public synchronized boolean containsTexture(String name) {
		return ids.containsKey(name);
	}

	public synchronized void addTexture(String name, Texture texture) {
		if (ids.containsKey(name)) {
			throw new RuntimeException("A texture with the name '" + name + "' has been declared twice!");
		}
		Texture[] grown = new Texture[textures.length + 1];
		System.arraycopy(textures, 0, grown, 0, textures.length);
		grown[textures.length] = texture;
		ids.put(name, textures.length);
		textures = grown;
	}

	public synchronized void replaceTexture(String name, Texture texture) {
		Integer id = ids.get(name);
		if (id == null) {
			addTexture(name, texture);
		} else {
			textures[id] = texture;
		}
	}

	public synchronized Texture getTexture(String name) {
		Integer id = ids.get(name);
		return id == null ? null : textures[id];
	}

	/** Forgets the numbers a renderer gave the textures, as when its display is gone. */
	public synchronized void flushOpenGLIDs() {
		for (Texture t : textures) {
			if (t != null) {
				t.setOpenGLID(0);
			}
		}
	}
}
