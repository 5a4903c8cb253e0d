package com.t4l.frames;

/**
 * The Frames application, a sibling of this product whose classes are not part of it. The tree
 * only uses this class to find the resources stored beside it.
 */
public final class Frames {
	/**
	 * Private and empty: the class is never instantiated and only anchors resource lookup.
	 */
	private Frames() {
	}
}
