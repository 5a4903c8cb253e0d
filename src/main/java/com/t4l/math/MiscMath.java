/*
 * Static helpers for reading doubles from text, printing double arrays and comparing numbers
 * within a tolerance.
 */
package com.t4l.math;

import java.util.Vector;

public class MiscMath {
  
  public static final float EPSILON = 0.0000000001f;
  
  public static double[] parseDoubles(String s) {
    if (s == null) { throw new NullPointerException("The argument provided was null."); }
    // Input equal to "null" after trimming, in any case, yields a null array rather than an empty
    // one.
    if (s.trim().equalsIgnoreCase("null")) return null;
    Vector v = new Vector<String>();
    String t = "";
    int i = 0;
    for (i = 0; i < s.length(); i++) {
      char c = s.charAt(i);
      if (c == ',') {
        t = t.trim();
        if (t.length() > 0) {
          v.add(t);
        }
        t = "";
      } else if (c == '[' || c == ']' || c == '{' || c == '}') {
        ;
      } else {
        t += c;
      }
    }
    if (t.length() > 0) v.add(t);
    // Tokens that fail to parse are removed. i advances only on success because remove shifts the
    // next token into slot i. For "[1, x, 2.5]" the tokens 1, x and 2.5 give {1.0, 2.5}.
    for (i = 0; i < v.size();) {
      s = (String) v.get(i);
      try {
        Double d = new Double(s);
        v.set(i, d);
        i++;
      } catch (NumberFormatException e) {
        v.remove(i);
      }
    }
    double[] d = new double[v.size()];
    for (i = 0; i < d.length; i++) {
      Double d2 = (Double) v.get(i);
      d[i] = d2.doubleValue();
    }
    return d;
  }
  
  public static String toString(double[][] matrix){
    StringBuffer sb = new StringBuffer();
    sb.append("[\t");
    for(int i = 0; i < matrix.length; i++){
      sb.append("[");
      if(matrix[i] == null) sb.append(" null ");
      else{
        for(int j = 0; j < matrix[i].length-1; j++){
          sb.append(" " + matrix[i][j] + ",");
        }
        if(matrix[i].length>0) sb.append(" " + matrix[i][matrix[i].length-1]);
        sb.append("]");
        if(i < matrix.length-1) sb.append("\n");
      }
    }
    sb.append("\t]");
    return sb.toString();
  }
  
  public static String toString(double[] array){
    StringBuffer sb = new StringBuffer();
    if(array == null) return "null";
    sb.append("[");
    for(int i = 0; i < array.length-1; i++){
      sb.append(" " + array[i] + ",");
    }
    if(array.length>0) sb.append(" " + array[array.length-1]);
    sb.append(" ]");
    return sb.toString();
  }
  
  /**
   * The test is strict, so a difference exactly equal to tolerance counts as unequal, and a
   * tolerance of zero never matches.
   */
  public static boolean equals(float lhs, float rhs, float tolerance){
    return Math.abs(lhs - rhs) < tolerance;
  }
  
  public static boolean equals(double lhs, double rhs, double tolerance){
    return Math.abs(lhs - rhs) < tolerance;
  }
  
}
