/*
 * Keeps a set of number ranges, merging overlapping ones as each is added, and answers whether
 * other ranges or lines overlap them. Ranges sit in a TreeSet ordered by min then max, and add
 * swaps in a rebuilt set rather than editing the old one. Overlap comes from
 * NumberRange.collidesWith, so ranges that only touch, such as [0, 1] and [1, 2], are neither
 * merged nor colliding.
 */
package com.t4l.math;

import com.t4l.TechnicalException;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeSet;

public class NumberLine {
  
  /**
   * Pairs a range of this line with an overlapping range of another line; getCollisions adds one
   * per pair found.
   */
  static class NumberRangeCollision {
    public final NumberRange myRange;
    public final NumberRange otherRange;
    NumberRangeCollision(NumberRange myRange, NumberRange otherRange){
      this.myRange = myRange;
      this.otherRange = otherRange;
    }
  }
  
  Set<NumberRange> ranges = new TreeSet<NumberRange>();
  
  public boolean isEmpty(){
    return ranges.isEmpty();
  }
  
  public synchronized void add(double min, double max, Object userObject){
    Set<NumberRange> newRanges = new TreeSet<NumberRange>();
    NumberRange newRange = new NumberRange(min, max, userObject);
    Iterator<NumberRange> i = ranges.iterator();
    while(i.hasNext()){
      NumberRange r = i.next();
      // Each stored range that collides with the new range, as widened so far, is absorbed into
      // it. The merge keeps only the new user object. Adding [2, 5] to {[0, 3], [4, 6], [8, 9]}
      // gives {[0, 6], [8, 9]}.
      if(r.collidesWith(newRange)){
        newRange = new NumberRange(Math.min(r.getMin(), newRange.getMin()), Math.max(r.getMax(), newRange.getMax()), newRange.getUserObject());
      }
      else{
        newRanges.add(r);
      }
    }
    newRanges.add(newRange);
    ranges = newRanges;
  }
  
  public synchronized NumberRange[] getNumberRanges(){
    return ranges.toArray(new NumberRange[ranges.size()]);
  }
  
  public synchronized void add(double min, double max){
    add(min, max, (Object)null);
  }
  
  public synchronized boolean collidesWith(double min, double max){
    Iterator<NumberRange> myRanges = ranges.iterator();
    while(myRanges.hasNext()){
      NumberRange myRange = myRanges.next();
      if(myRange.collidesWith(min, max)) return true;
    }
    return false;
  }
  
  public synchronized String toString(){
    return "NumberLine[ " + ranges + " ]";
  }
  
  /**
   * If the LinearFunction's slope is negative, <code>this</code> will be transformed into a number line in the reverse direction.
   */
  public synchronized NumberLine transform(LinearFunction f){
    // A zero slope would send every range to one point, and a vertical line has no single value
    // per x, so both are refused.
    if(f.isVertical() || (f.slope == 0d)) throw new TechnicalException("the transform function has an illegal slope: " + f);
    NumberLine newNumberLine = new NumberLine();
    Iterator<NumberRange> iter = ranges.iterator();
    while(iter.hasNext()){
      NumberRange r = iter.next();
      double newMin = f.evaluate(r.min);
      double newMax = f.evaluate(r.max);
      // A negative slope maps min above max, so the ends are reordered: f(x) = -2x sends [1, 3] to
      // [-6, -2]. User objects are not carried over.
      newNumberLine.add(Math.min(newMin, newMax), Math.max(newMin, newMax));
    }
    return newNumberLine;
  }
  
  public synchronized boolean collidesWith(NumberLine other){
    Iterator<NumberRange> myRanges = ranges.iterator();
    while(myRanges.hasNext()){
      NumberRange myRange = myRanges.next();
      Iterator<NumberRange> otherRanges = other.ranges.iterator();
      while(otherRanges.hasNext()){
        NumberRange otherRange = otherRanges.next();
        // Tries every pair of ranges, stopping at the first overlap.
        if(otherRange.collidesWith(myRange)) return true;
      }
    }
    return false;
  }
  
  public synchronized Set<NumberRangeCollision> getCollisions(NumberLine other){
    Set<NumberRangeCollision> collisions = new HashSet<NumberRangeCollision>();
    Iterator<NumberRange> myRanges = ranges.iterator();
    while(myRanges.hasNext()){
      NumberRange myRange = myRanges.next();
      Iterator<NumberRange> otherRanges = other.ranges.iterator();
      while(otherRanges.hasNext()){
        NumberRange otherRange = otherRanges.next();
        if(otherRange.collidesWith(myRange)) collisions.add(new NumberRangeCollision(myRange, otherRange));
      }
    }
    return collisions;
  }
  
  public synchronized Set<NumberRange> getCollisions(double rangeMin, double rangeMax){
    Set<NumberRange> collisions = new HashSet<NumberRange>();
    Iterator<NumberRange> myRanges = ranges.iterator();
    while(myRanges.hasNext()){
      NumberRange myRange = myRanges.next();
      if(myRange.collidesWith(rangeMin, rangeMax)) collisions.add(myRange);
    }
    return collisions;
  }
  
}
