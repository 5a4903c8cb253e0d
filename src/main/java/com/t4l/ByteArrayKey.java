package com.t4l;

/**
 * The Closet key of a cached byte[] of one length.
 */
class ByteArrayKey {
	final int size;

	ByteArrayKey(int size) {
		this.size = size;
	}

	public int hashCode() {
		// Equal lengths give equal keys, so all arrays of one length share one Closet entry.
		return size;
	}

	public boolean equals(Object obj) {
		return obj instanceof ByteArrayKey && ((ByteArrayKey) obj).size == size;
	}
}
