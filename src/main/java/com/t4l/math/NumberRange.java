/*
 * Represents a closed interval [min, max] with an optional user object, and tests containment and
 * overlap against other intervals. In doxy mode, bounds and test values are rounded to three
 * decimals before comparing. Doxy mode starts from a roaming preference that defaults to true.
 * Ordering uses the raw bounds only.
 */
package com.t4l.math;

import com.t4l.TechnicalException;
import com.t4l.prefs.PreferenceManager;

public class NumberRange
implements Comparable<NumberRange>
{
	
  final double min;
  final double max;
  final Object userObject;
  
  public static final String NUMBER_RANGE_DOXY_MODE = "numberRange.roundMode";
  
  /**
   * Read once per instance at construction; setGetDoxyWithIt changes it for this range alone.
   */
  private boolean doxyMode = PreferenceManager.roaming.getBoolean(NUMBER_RANGE_DOXY_MODE, true);
	
  public NumberRange(double min, double max){
    this(min, max, null);
  }
  
  public NumberRange(double min, double max, Object userObject){
    if(max < min) throw new IllegalArgumentException("max = " + max + ", min = " + min);
    this.min = min;
    this.max = max;
    this.userObject = userObject;
  }
  
  public double getMin(){
    if(doxyMode) return doxify(min);
    else return min;
  }
  
  public double getMax(){
    if(doxyMode) return doxify(max);
    else return max;
  }
  
  public Object getUserObject(){
    return userObject;
  }
  
  public boolean contains(NumberRange r){
    return contains(r.min, r.max);
  }
  
  public boolean collidesWith(NumberRange r){
    return collidesWith(r.min, r.max);
  }
  
  public boolean collidesWith(double min, double max){
    return collidesWith(this.min, this.max, min, max, this.doxyMode);
  }
  
  public static boolean collidesWith(
      final double aMin,
      final double aMax, 
      final double bMin, 
      final double bMax, 
      final boolean doxyMode){
    if(aMax < aMin) throw new TechnicalException("aMax = " + aMax + ", aMin = " + aMin);
    if(bMax < bMin) throw new TechnicalException("bMax = " + bMax + ", bMin = " + bMin);
    if(doxyMode){
      // A collision needs positive shared length, so a range ending where the other starts does
      // not collide. When rounded, [0, 1.0004] and [1, 2] only touch, since 1.0004 becomes 1.0.
      if(doxify(bMax) <= doxify(aMin)) return false;
      if(doxify(bMin) >= doxify(aMax)) return false;
      return true;
    }
    else{
      if(bMax <= aMin) return false;
      if(bMin >= aMax) return false;
      return true;
    }
  }
  
  public boolean contains(double t){
    if(this.doxyMode){
      double doxyT = doxify(t);
      return doxyT >= doxify(min) && doxyT <= doxify(max);
    }
    else{
      return t >= min && t <= max;
    }
  }
  
  public NumberRange getOverlap(NumberRange r2){
    double newMin = Math.max(this.getMin(), r2.getMin());
    double newMax = Math.min(this.getMax(), r2.getMax());
    // Touching ranges give a zero-width overlap; null means they do not meet.
    if(newMin <= newMax){
      return new NumberRange(newMin, newMax, null);
    }
    else{
      return null;
    }
  }
  
  public boolean contains(double min, double max){
    if(this.doxyMode){
      return doxify(min) >= doxify(this.min) && doxify(max) <= doxify(this.max);
    }
    else{
      return min >= this.min && max <= this.max;
    }
  }
  
  public String toString(){
    if(userObject == null) return "Range[ " + min + ", " + max + " ]";
    else return "Range[ " + min + ", " + max + ", " + userObject + " ]";
  }
  
  /**
   * userObject is ignored, so a TreeSet counts two ranges with equal bounds as one.
   */
  public int compareTo(NumberRange r) {
    int c = Double.compare(min, r.min);
    if(c != 0) return c;
    else return Double.compare(max, r.max);
  }
  
  public void setGetDoxyWithIt(boolean doxyMode){
    this.doxyMode = doxyMode;
  }
  
  private static double doxify(double d){
    int numDecimals = 3;
    // Rounds to the nearest thousandth: 1.23456 becomes 1234.56, rounds to 1235, and returns
    // 1.235.
    double d2 = d *  Math.pow(10, numDecimals);
    long longVersion = Math.round(d2);
    return longVersion / Math.pow(10, numDecimals);
  }
  
}
