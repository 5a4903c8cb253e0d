package com.t4l.math;

/** This interface can be used to create a function that can be called with
 * &quot;<i>evaluateInverse(y)</i>&quot; to get an output (x-value), or used as
 * a normal {@link Function}.  This interface is the same as the normal {@link
 * Function} with the additional requirement of implementing this inverse behavior.
 *
 * <p>Sample code might look like this...
 *
 * <pre>
 *   // this is an inverse function of f(x) = ln(x)
 *   public class LogarithmicFunction implements InvertibleFunction {
 *     double x;
 *     // constructor to create the function
 *     public LogarithmicFunction(double logInput) {
 *       x = logInput;
 *     }
 *     // this is an algebraic formula...
 *     public double evaluate(double z) {
 *       return Math.log(z);
 *     }
 *     // this gets a value corresponding to the given y by evaluating the function
 *     public double evaluateInverse(double z) {
 *       return Math.exp(z);
 *     }
 *     public String toString() {
 *       return "log(" + x + ")";
 *     }
 *   }
 * </pre>
 *
 * @see Function
 */
public interface InvertibleFunction extends Function {


    /**
     * This will use the property of <tt>this</tt> class such that for any y-value,
     * you provide, the corresponding x-value will be returned.
     */
    public double evaluateInverse(double y);

}
