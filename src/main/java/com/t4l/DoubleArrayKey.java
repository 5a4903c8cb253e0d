package com.t4l;

/**
 * The Closet key of a cached double[] of one length.
 */
class DoubleArrayKey {
	final int size;

	DoubleArrayKey(int size) {
		this.size = size;
	}

	public int hashCode() {
		// Equal lengths give equal keys, so all arrays of one length share one Closet entry.
		return size;
	}

	public boolean equals(Object obj) {
		return obj instanceof DoubleArrayKey && ((DoubleArrayKey) obj).size == size;
	}
}
