/*
 * Stores (x, y) points kept sorted and unique by x, and evaluates the curve they define. Every
 * call to add or set clears the cached function. The next evaluate then rebuilds it from the
 * points, so a change is seen by the following evaluation. All public methods are synchronized on
 * the instance, so the point set and the cache are read and rebuilt under one lock.
 */
package com.t4l.math;

import java.awt.geom.Point2D;
import java.util.Comparator;
import java.util.Iterator;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * A LinearPiecewiseFunction is a piecewise function in which two points can be connected
 * with a linear function.  By default, two adjacent points will be connected with a straight line.
 * See PiecewiseFunction for more information on piecewise functions.
 * 
 */
public class LinearPiecewiseFunction implements Function {
  
  // Point2D's used here represent x, y
  static Comparator<Point2D> xComparator = new Comparator<Point2D>() {
    // Orders by x alone, so a TreeSet using it treats two points with equal x as the same element,
    // whatever their y.
    public int compare(Point2D o1, Point2D o2) {
      if (o1.getX() < o2.getX()) {
        return -1;
      } else if (o1.getX() > o2.getX()) {
        return 1;
      } else {
        return 0;
      }
    }
  };
  
  SortedSet<Point2D> points = new TreeSet<Point2D>(xComparator);
  /**
   * Cached result of validateFunction; null means it must be rebuilt from points before
   * evaluating.
   */
  Function function;
  
  public synchronized void add(double x, double y) {
    function = null;
    // add returns false when a point with this x is already stored, and the old y stays in place.
    if (!this.points.add(new Point2D.Double(x, y))) {
      throw new IllegalArgumentException("x = " + x + " already exists");
    }
  }
  
  public synchronized boolean set(double x, double y) {
    function = null;
    if (this.points.add(new Point2D.Double(x, y))) {
      return true;
    }
    // Reached only when x already exists. The stored point is found and moved in place, which
    // keeps the set's order because y plays no part in the comparator.
    Iterator<Point2D> iter = points.iterator();
    while (iter.hasNext()) {
      Point2D p = (iter.next());
      if (p.getX() == x) {
        if (p.getY() == y) {
          return false;
        }
        p.setLocation(x, y);
        return true;
      }
    }
    return true;
  }
  
  public synchronized Double get(double x) {
    Iterator<Point2D> iter = this.points.iterator();
    while (iter.hasNext()) {
      Point2D p = (iter.next());
      if (p.getX() == x) {
        return new Double(p.getY());
      }
    }
    return null;
  }
  
  public synchronized String toString() {
    StringBuffer sb = new StringBuffer();
    sb.append("LinearPiecewiseFunction[ ");
    Iterator<Point2D> iter = this.points.iterator();
    while (iter.hasNext()) {
      Point2D p = (iter.next());
      sb.append("( " + p.getX() + ", " + p.getY() + ") ");
    }
    sb.append("]");
    return sb.toString();
  }

  public synchronized double evaluate(double x) {
    validateFunction();
    return this.function.evaluate(x);
  }
  
  private void validateFunction() {
    if (this.function != null) {
      return;
    }
    // An empty set leaves nothing to evaluate, so evaluate fails here.
    if (this.points.size() == 0) {
      throw new RuntimeException();
    } else if (this.points.size() == 1) {
      this.function = new ConstantFunction(this.points.iterator().next().getY());
      return;
    }
    // With n points there are n + 1 pieces and n breakpoints: a constant before the first x, one
    // line per neighboring pair, and a constant after the last x. For (0,0) and (2,4) the pieces
    // are constant 0, the line from (0,0) to (2,4), and constant 4, with breakpoints {0, 2}.
    Function[] functions = new Function[this.points.size() + 1];
    double[] breakpoints = new double[this.points.size()];
    Iterator<Point2D> iter = this.points.iterator();
    Point2D last = iter.next();
    functions[0] = new ConstantFunction(last.getY());
    breakpoints[0] = last.getX();
    int i = 1;
    while (iter.hasNext()) {
      Point2D p = iter.next();
      functions[i] = new LinearFunction(last.getX(), last.getY(), p.getX(), p.getY());
      breakpoints[i] = p.getX();
      last = p;
      i++;
    }
    functions[i] = new ConstantFunction(last.getY());
    this.function = new PiecewiseFunction(functions, breakpoints);
  }
  
}
