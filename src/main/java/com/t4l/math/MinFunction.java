package com.t4l.math;

/**
 * MinFunction is a function that takes on the minimum y value of a set of
 * functions that are passed in.
 */
public class MinFunction implements Function {

  Function[] functions;

  public MinFunction(Function f1, Function f2) {
    this(new Function[] { f1, f2 });

  }

  /**
   * At least one function is required, because evaluate starts from functions[0].
   */
  public MinFunction(Function[] f) {
    if (f.length == 0) {
      throw new IllegalArgumentException();
    }
    this.functions = new Function[f.length];
    // Copying the array means that later changes to the caller's array do not affect this
    // function.
    System.arraycopy(f, 0, this.functions, 0, f.length);

  }

  public String toString() {
    StringBuffer sb = new StringBuffer();
    sb.append("MinFunction[");
    for (int i = 0; i < this.functions.length; i++) {
      if (i != 0)
        sb.append(", ");
      sb.append(" " + this.functions[i].toString());
    }
    sb.append(" ]");
    return sb.toString();
  }

  public double evaluate(double x) {
    double returnValue = this.functions[0].evaluate(x);
    for (int i = 1; i < this.functions.length; i++) {
      returnValue = Math.min(returnValue, this.functions[i].evaluate(x));
    }
    return returnValue;
  }
}
