package com.t4l.math;

/** This is an interface that can be used to create functions that can be called
 *  with &quot;<i>evaluate(x)</i>&quot; to get an output (y-value).
 *
 *  A Function might be <i>f(x) = x<sup>2</sup></i> would be written like this...
 *  <pre>
 *   public class SquaredFunction implements Function {
 *     // return x-squared
 *     public double evaluate(double x) { return x*x; }
 *     // to print this out in a reasonable manner...
 *     public String toString() { return "x*x"; }
 *   }
 *  </pre>
 *
 *  Or a Function might be &quot;<i>f(x) = x</i>&quot; with a slope and an y-intercept,
 *  both of which are chosen in the constructor...
 *  <pre>
 *   public class LinearFunction implements Function {
 *     double slope, yIntercept;
 *     // constructor to create the function
 *     public LinearFunction(double s, double y) {
 *       slope = s;
 *       yIntercept = y;
 *     }
 *     // this is an algebraic formula...
 *     public double evaluate(double x) {
 *       return slope*x + yIntercept;
 *     }
 *     // to print this out in a reasonable manner...
 *     public String toString() {
 *       if (yIntercept&lt;0) return slope+"x"+yIntercept;
 *       return slope+"x+"+yIntercept;
 *     }
 *   }
 *  </pre>
 *
 *  <p>A Function may also be defined in another manner like the Pythagorean Equation
 *  where you are trying to determine &quot;c&quot; given &quot;a&quot; and &quot;b&quot;,
 *  as long as you know that there's a non-set &quot;b&quot; value (used also as
 *  variable &quot;x&quot;). So, solving for &quot;c&quot;, if a=5 then the function is
 *  <i>f(x) = Sqrt( (x*x) + (5*5) )</i> and sample pseudo code to create and use
 *  this would be like this...
 *  <pre>
 *    // programmatically, you know what &quot;a&quot; is, so partially set it...
 *    Function f = new Function() {
 *        double a = setSomeValue();
 *        public double evaluate(double b) {
 *          return Math.sqrt( (b*b) + (a*a) );
 *        }
 *    };
 *    // pretend b = 2...
 *    double c = f.evaluate(2);
 *  </pre>
 *
 *  <p>Sometimes it is useful to always return the same value ("evaluate(x) === c").
 *  To do this easily, check out {@link com.t4l.math.ConstantFunction ConstantFunction}
 *  and see its usage example for some sample code.
 *
 *  <p>In essence... if you need an X-Y coordinate system, as well as a formula describing
 *  the behavior of the graph, the Function interface and class paradigm should be useful.
 */
public interface Function {

    /** This will use the property of <tt>this</tt> class such that for any x-value,
     *  you provide, the corresponding y-value will be returned.
     */
    public double evaluate(double x);

}
