/*
 * Value key for cached images. Two keys are equal when width, height, type and the optional string
 * key all match, and a null key matches only another null key.
 */
package com.t4l;

class ImageDescriptor {
	final String key;
	final int width;
	final int height;
	final int type;
	public ImageDescriptor(int width, int height, int type, String key) {
		this.key = key;
		this.width = width;
		this.height = height;
		this.type = type;
	}
	/**
	 * The hash omits type, so descriptors that differ only in type collide while equals still
	 * tells them apart. For example, 10x20 with a null key hashes to 200.
	 */
	public int hashCode() {
		return (key == null ? 0 : key.hashCode()) + width * height;
	}
	public boolean equals(Object obj) {
		if (obj == this) return true;
		if (!(obj instanceof ImageDescriptor)) return false;
		ImageDescriptor i = (ImageDescriptor)obj;
		if (width != i.width || height != i.height || type != i.type) return false;
		if (key == null && i.key == null) return true;
		else if (key == null || i.key == null) return false;
		else return key.equals(i.key);
	}
}
