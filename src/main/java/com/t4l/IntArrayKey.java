package com.t4l;

/**
 * The Closet key of a cached int[] of one length.
 */
class IntArrayKey {
	final int size;

	IntArrayKey(int size) {
		this.size = size;
	}

	public int hashCode() {
		// Equal lengths give equal keys, so all arrays of one length share one Closet entry.
		return size;
	}

	public boolean equals(Object obj) {
		return obj instanceof IntArrayKey && ((IntArrayKey) obj).size == size;
	}
}
