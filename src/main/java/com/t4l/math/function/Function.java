/*
 * Declares a real function of one variable and its inverse, which returns an array of x values.
 */
package com.t4l.math.function;

public interface Function {
	public double evaluate(double x);
	public double[] evaluateInverse(double f);
}
