package com.t4l.math;

/**
 * A function made of pieces: with n breakpoints b[0] &lt; ... &lt; b[n-1] and n+1 functions,
 * functions[0] applies below b[0], functions[i] from b[i-1] up to b[i], and functions[n] from
 * b[n-1] on.
 */
public class PiecewiseFunction implements Function {
	private final Function[] functions;
	private final double[] breakpoints;

	public PiecewiseFunction(Function[] functions, double[] breakpoints) {
		// The order of the breakpoints isn't checked; the search in evaluate relies on them
		// ascending.
		if (functions.length != breakpoints.length + 1) {
			throw new IllegalArgumentException("There must be one more function (" + functions.length + ") than breakpoints (" + breakpoints.length + ").");
		}
		this.functions = functions;
		this.breakpoints = breakpoints;
	}

	public double evaluate(double x) {
		// the number of breakpoints at or below x picks the piece
		int low = 0;
		int high = breakpoints.length;
		while (low < high) {
			int mid = (low + high) >>> 1;
			// <= sends a value equal to a breakpoint into the piece above. With breakpoints {0,
			// 10}, x = 10 uses functions[2] and x = -1 uses functions[0].
			if (breakpoints[mid] <= x) low = mid + 1;
			else high = mid;
		}
		return functions[low].evaluate(x);
	}
}
