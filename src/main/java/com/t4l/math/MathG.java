package com.t4l.math;

/**
 * Rounding to int without going through Math's long and double results.
 */
public class MathG {
	public static int ceilInt(double d) {
		int i = (int) d;
		// The cast truncates toward zero: 2.3 gives 2, then 3. For -1.5 it gives -1, which is
		// already the ceiling.
		return (d > i) ? i + 1 : i;
	}

	public static int ceilInt(float f) {
		int i = (int) f;
		return (f > i) ? i + 1 : i;
	}

	/**
	 * Rounds half up, as Math.round does.
	 */
	public static int roundInt(double d) {
		return (int) Math.floor(d + 0.5);
	}

	public static int roundInt(float f) {
		return (int) Math.floor(f + 0.5f);
	}
}
