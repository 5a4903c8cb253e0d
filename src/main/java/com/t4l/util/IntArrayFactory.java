package com.t4l.util;

/**
 * Hands out a scratch int array per thread, so a loop that needs one buffer per row doesn't
 * allocate it again on every call.
 */
public class IntArrayFactory {
	private static final IntArrayFactory staticFactory = new IntArrayFactory();

	public static IntArrayFactory getStaticFactory() {
		return staticFactory;
	}

	/**
	 * One array per thread, so threads never share a buffer.
	 */
	private final ThreadLocal<int[]> arrays = new ThreadLocal<int[]>();

	/**
	 * @return this thread's array, at least minSize long; its contents are left from earlier
	 *         use.
	 */
	public int[] getArray(int minSize) {
		int[] array = arrays.get();
		// Arrays only grow: after getArray(100), getArray(50) returns the same 100-long array.
		if (array == null || array.length < minSize) {
			array = new int[minSize];
			arrays.set(array);
		}
		return array;
	}
}
