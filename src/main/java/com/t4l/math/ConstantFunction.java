package com.t4l.math;

/**
 *  A ConstantFunction is a type of {@link Function} that always returns the same
 *  value, forever and ever (amen).  Useful if you have a Function instance that
 *  you need, but it's just a constant value that never changes, you can use a
 *  ConstantFunction to pass in.  Some ways to create a new ConstantFunction...
 *
 *  <pre>
 *   ConstantFunction f1 = new ConstantFunction(Math.PI);
 *   Function f2 = new ConstantFunction(1);
 *   new ConstantFunction(4).evaluate(76);
 *  </pre>
 *
 *  The f1, f2 objects will both always return the same value, and there's no
 *  real need to name one, it just takes up typing, so the last example also
 *  evaluates to 4, even though you call it with 76.
 */
public class ConstantFunction implements Function {

	/**
	 * Package-visible and not final, so code in com.t4l.math can change the returned value after
	 * construction.
	 */
	double value;

    /** This will construct a new instance of the object, returning the "value" from the
     *  {@link Function#evaluate evaluate} method.
     */
	public ConstantFunction(double constant) {
		value=constant;
	}

    /** Outputs (but does not modify, no matter what the value of input) <code>value</code>.
     *
     *  @param x Input to this function, but it won't modify it or use it.
     *  @return Outputs <code>value</code> with no modifications.
     */
	public double evaluate(double x) { return value; }

	public String toString() {
		// Example: new ConstantFunction(4) prints "ConstantFunction[ value=4.0 ]".
		return "ConstantFunction[ value="+value+" ]";
	}
}
