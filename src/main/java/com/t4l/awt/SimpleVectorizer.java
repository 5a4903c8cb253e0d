package com.t4l.awt;

import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.Serializable;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * This is a simple implementation of the Vectorizer class.  It just stores the 
 * points in a vector.
 */
public class SimpleVectorizer extends Vectorizer {
  /**
   * Marks the fitted shape as stale; cleared again by clearCachedInfo whenever a vertex changes.
   */
  boolean reset = true;
  /**
   * Transient, so after deserialization it is null; the null checks in clearCachedInfo and
   * translate allow for that.
   */
  transient GeneralPath cachedShape = new GeneralPath();
  /**
   * Ratio limit of sampled Bezier length to polyline length; a candidate curve longer than 1.15
   * times the route is rejected outright.
   */
  double curveTolerance = 1.15;
  /**
   * Largest average point-to-curve distance accepted before a span is split in two and fitted
   * again.
   */
  double errorMargin = 1.3;
  Vector list;

  /**
   * A recorded point; its index is its position in list, and angles holds the averaged, incoming
   * and outgoing directions filled in by getAngles.
   */
  class Vertex extends Point2D implements Comparable, Serializable {
    float x, y;
    int index;
    long when;
    double[] angles;
    public Vertex(float x, float y, int index, long when) {
      this.x = x;
      this.y = y;
      this.index = index;
      this.when = when;
    }
    public boolean equals(Object obj) {
      if (!(obj instanceof Vertex))
        return false;
      Vertex v = (Vertex)obj;
      if (x != v.x)
        return false;
      if (y != v.y)
        return false;
      if (when != v.when)
        return false;
      if (index != v.index)
        return false;
      return true;
    }
    public String toString() {
      return "( "+Integer.toString(index)+", "+java.lang.Float.toString(x)+", "+java.lang.Float.toString(y)+", "+when+")";
    }
    /**
     * Parses three tokens as x, y and time, so the text written by toString (index first) does not
     * read back in the same order. Index is left at zero here and assigned when the vertex is
     * added.
     */
    public Vertex(String s) throws NumberFormatException {
      StringTokenizer t = new StringTokenizer(s, ", (){}[]");
      s = t.nextToken();
      x = java.lang.Float.parseFloat(s);
      s = t.nextToken();
      y = java.lang.Float.parseFloat(s);
      s = t.nextToken();
      when = Long.parseLong(s);
    }
    public double getX() {return x;}
    public double getY() {return y;}
    public void setLocation(double x, double y) {
      this.x = (float) x;
      this.y = (float) y;
    }
    public int compareTo(Object obj) {
      Vertex p = (Vertex)obj;
      // Orders by position in the list; subtraction is safe because indices are non-negative list
      // positions.
      return index - p.index;
    }
  }
  
  public SimpleVectorizer() {}
  public SimpleVectorizer(InputStream in) throws IOException, NumberFormatException {
    super(in);
  }
  public SimpleVectorizer(Vectorizer v) {
    super(v);
  }
  public void clear(Reader reader) throws IOException {
    clear();
    BufferedReader lines = new BufferedReader(reader);
    for (String s = lines.readLine(); s !=null; s = lines.readLine()) {
      Vertex v = new Vertex(s);
      addPoint(v);
    }
  }
  public void setPoint(int index, float x, float y, long when) {
    Vertex v = (Vertex)list.get(index);
    // Only a real change clears the cached shape and notifies listeners, so repeated identical
    // updates cost nothing.
    if (!(v.x == x && v.y == y && v.when == when)) {
      v.x = x;
      v.y = y;
      v.when = when;
      clearCachedInfo();
      fireChangeListeners();
    }
  }
  private void clearCachedInfo() {
    if (cachedShape != null)
      cachedShape.reset();
    reset = true;
  }
  public void translate(float dx, float dy, boolean notifyChangeListeners) {
    for (int i=0; i < list.size(); i++) {
      Vertex v = (Vertex)list.get(i);
      v.x += dx;
      v.y += dy;
    }
    // Shifts the fitted shape in place instead of refitting, because translation does not change
    // the fit.
    if (cachedShape != null) {
      AffineTransform shift = new AffineTransform();
      shift.translate(dx, dy);
      cachedShape.transform(shift);
    }
    if (notifyChangeListeners && (dx != 0 || dy != 0))
      super.fireChangeListeners();
  }
  public int addPoint(float x, float y, long when) {
    if (list == null) 
      list = new Vector();
    Vertex newVertex = new Vertex(x,y,list.size(),when);
    return this.addPoint(newVertex);
  }
  /**
   * Overwrites the vertex index with its list position, so parsed vertices always get consecutive
   * indices.
   */
  private int addPoint(Vertex vertex) {
    if (list == null)
      list = new Vector();
    vertex.index = list.size();
    list.add(vertex);
    // The first point starts the polyline with moveTo; later points extend it with lineTo.
    if (list.size() == 1) {
      cachedPath.reset();
      cachedPath.moveTo(vertex.x, vertex.y);
    }
    else {
      cachedPath.lineTo(vertex.x, vertex.y);
    }
    // Two coordinates per point, for example 5 points give 10.
    cachedPathSize = list.size() * 2;
    fireChangeListeners();
    return list.size();
  }
  public void removePoint() {
    if (list == null) 
      list = new Vector();
    if (list.size() == 0)
      return;
    // Removes only the last point and leaves the cached shape as it is.
    list.remove(list.size()-1);
    fireChangeListeners();
  }
  /**
   * Returns the closed curved shape fitted to the vector's points.
   *
   * @return  a copy of the fitted shape
   */
  public Shape getShape() {
    return this.getShape(true);
  }
  /**
   * Returns the curved shape fitted to the vector's points.
   *
   * @param  closePath  <code> true</code> to close the path, <code>false</code> to keep open.
   * @return            a copy of the fitted shape
   */
  public Shape getShape(boolean closePath) {
    this.closePath = closePath;
    createCachedShape();
    // A copy, so callers cannot change the cached shape.
    return new GeneralPath(cachedShape);
  }
  boolean closePath = true;
  /**
   * Result layout: [1] is the direction arriving at v, [2] the direction leaving v, and [0] their
   * mean. Each direction is walked along neighbours lying within directionRadius, but the first
   * neighbour is always used.
   */
  protected double[] getAngles(Vertex v) {
    double[] angles = new double[3];
    v.angles = angles;
    boolean running = true;
    double dx=0, dy=0;
    int step = 0;
    int size = list.size();
    double angle = 0;
    //@todo make this a parameter
    double directionRadius = 4;
    while (running) {
      step++;
      if (v.index +step < size) {
        Vertex v2 = (Vertex)list.get(v.index+step);
        dx = v2.x - v.x;
        dy = v2.y - v.y;
        double tempAngle = Math.atan2(dy, dx);
        if (Math.sqrt(dx*dx + dy*dy) < directionRadius || step == 1) {
          // Unwraps atan2 so consecutive angles never jump by more than pi. For example, 3.1
          // followed by -3.1 becomes 3.18.
          if (Math.abs(angle-tempAngle) > Math.PI) {
            if (angle < 0)
              tempAngle -= 2*Math.PI;
            if (angle > 0)
              tempAngle += 2*Math.PI;
          }
          angle = tempAngle;
        }
        else
          running = false;
      }
      else
        running = false;
    }
    angles[2] = angle;
    running = true;
    step = 0;
    // Starts from the outgoing angle, so the incoming walk is unwrapped against it. The extra
    // step++ below means only every second earlier vertex is sampled.
    while (running) {
      step++;
      if (v.index -step >= 0) {
        Vertex v2 = (Vertex)list.get(v.index - step);
        dx = -(v2.x - v.x);
        dy = -(v2.y - v.y);
        double tempAngle = Math.atan2(dy, dx);
        if (Math.sqrt(dx*dx + dy*dy) < directionRadius || step == 1) {
          if (Math.abs(angle-tempAngle) > Math.PI) {
            if (angle < 0)
              tempAngle -= 2*Math.PI;
            if (angle > 0)
              tempAngle += 2*Math.PI;
          }
          angle = tempAngle;
        }
        else
          running = false;
      }
      else
        running = false;
      step++;
    }
    angles[1] = angle;

    // When the two directions lie more than pi apart, a plain mean would point backwards, so the
    // other branch is used instead.
    if (Math.abs(angles[1] - angles[2]) > Math.PI)
      angles[0] = 2*Math.PI - (angles[1]+angles[2])/2;
    else
      angles[0] = (angles[1] + angles[2])/2;
    return angles;
  }
  /**
   * Computes the length of the polyline running through the vertices between two vertices.
   *
   * @param  v1  one end of the polyline
   * @param  v2  the other end of the polyline
   * @return     the summed length of the segments between them
   */
  protected double getPathLength(Vertex v1, Vertex v2) {
    if (v2.index < v1.index) {
      Vertex t = v1;
      v1 = v2;
      v2 = t;
    }
    double sum = 0;
    Vertex prev = v1;
    // Sums the segments from the lower index up to the higher one; equal vertices give 0.
    for (int i = v1.index +1; i <= v2.index; i++) {
      Vertex t = (Vertex)list.get(i);
      sum += Math.sqrt((t.x-prev.x) * (t.x-prev.x) + (t.y-prev.y) * (t.y-prev.y));
      prev = t;
    }
    return sum;
  }
  protected void createCachedShape() {
    if (cachedShape == null)
      cachedShape = new GeneralPath();
    if (list == null)
      list = new Vector();
    cachedShape.reset();
    // With fewer than two points there is nothing to fit, so the shape is a single moveTo, at the
    // origin when the list is empty.
    if (list.size() < 2) {
      float x = 0, y = 0;
      if (list.size() == 1) {
        Vertex v = (Vertex)list.get(0);
        x = v.x;
        y = v.y;
      }
      cachedShape.moveTo(x, y);
      if (closePath)
        cachedShape.closePath();
      cachedPathSize = list.size()*2;
      return;
    }
    Vertex v = null;
    // After this loop v is the last vertex, which is the end of the whole curve fitted below.
    for (int i = 0; i < list.size(); i++) {
      v = (Vertex) list.get(i);
      v.angles = getAngles(v);
    }
    Vertex v0 = (Vertex)list.get(0);
    cachedShape.moveTo(v0.x, v0.y);
    // Fits the whole route from the first to the last vertex, using the one-sided end directions
    // at both ends.
    curveTo(cachedShape, v0,v, getPathLength(v0,v), false, false);
    if (closePath)
      cachedShape.closePath();
    cachedPathSize = list.size()*2;
  }
  private double error = 0;
  private double minimumDistance;
  private double lastX, lastY;
  private double x,y;
  private double distance;
  private final double[] scratchPath = new double[32];
  private double t;
  private double totalCurveDistance;
  private int k;
  private double a1,b1,c1,d1;
  private double a2,b2,c2,d2;
  private Vertex v,lastV;
  private double dotprod, projlenSq;

  /**
   *  Computes the squared distance from point PX,PY to the line the contains
   *  the points X1,Y1 and X2,Y2.
   *
   * @param  X1  first point in line L
   * @param  Y1  first point in line L
   * @param  X2  second point in line L
   * @param  Y2  second point in line L
   * @param  PX  the point to measure the distance to line L
   * @param  PY  the point to measure the distance to line L
   * @return     the squared distance
   */
  private double ptLineDistSq(double X1, double Y1, double X2, double Y2, double PX, double PY) {
    X2 -= X1;
    Y2 -= Y1;
    PX -= X1;
    PY -= Y1;
    dotprod = (PX * X2 + PY * Y2);
    // Divides by zero if both line points coincide.
    projlenSq = dotprod * dotprod / (X2 * X2 + Y2 * Y2);
    return ((PX * PX + PY * PY) - projlenSq);
  }

  /**
   *  Computes the squared distance from point PX,PY to the line-segment that
   *  the contains the points X1,Y1 and X2,Y2.
   *
   * @param  X1  first point in line-segment L
   * @param  Y1  first point in line-segment L
   * @param  X2  second point in line-segment L
   * @param  Y2  second point in line-segment L
   * @param  PX  the point to measure the distance to line-segment L
   * @param  PY  the point to measure the distance to line-segment L
   * @return     the squared distance
   */
  private double ptSegDistSq(double X1, double Y1, double X2, double Y2, double PX, double PY) {
    // Adjust vectors relative to X1,Y1
    // X2,Y2 becomes relative vector from X1,Y1 to end of segment
    X2 -= X1;
    Y2 -= Y1;
    // PX,PY becomes relative vector from X1,Y1 to test point
    PX -= X1;
    PY -= Y1;
    dotprod = PX * X2 + PY * Y2;
    if (dotprod <= 0.0) {
      // PX,PY is on the side of X1,Y1 away from X2,Y2
      projlenSq = 0.0;
    } else {
      // PX,PY becomes vector from test point to X2,Y2
      PX = X2 - PX;
      PY = Y2 - PY;
      dotprod = PX * X2 + PY * Y2;
      if (dotprod <= 0.0) {
        // will take square of PX,PY below
        projlenSq = 0.0;
      } else {
        // segment length squared is X2,Y2 dot product X2,Y2
        projlenSq = dotprod * dotprod / (X2 * X2 + Y2 * Y2);
      }
    }
    return (PX * PX + PY * PY) - projlenSq;
  }
  /**
   * Check the error for the reference points in between two vertices.
   * @param v1 the vertex at the start of the curve
   * @param v2 the vertex at the end of the curve
   * @param control1 the control point for v1
   * @param control2 the control point for v2
   * @param s the path length between v1 and v2
   * @param checkLeftHalf true to include the left half of the curve when computing the error
   * @param checkRightHalf true to include the right half of the curve when computing the error
   * @return the error (the average distance a point on the route is away from the Bezier curve
   * specified by the arguments).
   */
  private double checkCurveError(Vertex v1, Vertex v2, Point2D control1, Point2D control2, double s, boolean checkLeftHalf, boolean checkRightHalf) {
    // A span with no vertices inside it has nothing to measure, so MAX_VALUE makes the fit reject
    // it.
    if (v2.index-v1.index - 1 <= 0) //note that if there are no intermediate vertices then we will just use the x,y position of v2 which is equivalent to what you get with any other curve end, and we return a very large number here since this is a bogus reference
      return java.lang.Double.MAX_VALUE;
    totalCurveDistance =0;
    // Power-basis coefficients of the cubic Bezier: B(t) = a t^3 + b t^2 + c t + d, per axis.
    a1 = -v1.x + 3*control1.getX() - 3*control2.getX() + v2.x;
    a2 = -v1.y + 3*control1.getY() - 3*control2.getY() + v2.y;

    b1 = 3*v1.x - 6*control1.getX() + 3*control2.getX();
    b2 = 3*v1.y - 6*control1.getY() + 3*control2.getY();

    c1 = -3*v1.x + 3*control1.getX();
    c2 = -3*v1.y + 3*control1.getY();

    d1 = v1.x;
    d2 = v1.y;

    for (k = 0; k < (scratchPath.length/2); k++) {
      // 16 samples with t = 2k/31 give 0, 2/31, and so on up to 30/31, so t never quite reaches 1.
      t = 2.0*k/(scratchPath.length-1);
      scratchPath[2*k+0] = t*t*t*a1 + t*t*b1 + t*c1 + d1;
      scratchPath[2*k+1] = t*t*t*a2 + t*t*b2 + t*c2 + d2;
      if (k > 0)
        totalCurveDistance += Math.sqrt((scratchPath[2*k+0]-scratchPath[2*k-2])*(scratchPath[2*k+0]-scratchPath[2*k-2])+(scratchPath[2*k+1]-scratchPath[2*k-1])*(scratchPath[2*k+1]-scratchPath[2*k-1]));
    }
    // Rejects curves whose sampled length strays too far from the route's length s.
    if (totalCurveDistance/s > curveTolerance)
      return java.lang.Double.MAX_VALUE;

    error = 0;
    double t = 0;
    double sum = 0;
    int ctr = 0;
    lastV = v1;
    // Each inner vertex's fractional arc position t picks which half it belongs to. The error is
    // measured against the sampled polyline, not the exact curve.
    for (k=v1.index+1; k<v2.index; k++) {
      v = (Vertex)list.get(k);
      sum += Math.sqrt((v.x-lastV.x)*(v.x-lastV.x)+(v.y-lastV.y)*(v.y-lastV.y));
      t = sum/s;
      lastV = v;
      if ((checkLeftHalf && t<= 0.5) || (checkRightHalf && t>=0.5)) {
        ctr++;
        minimumDistance = java.lang.Double.MAX_VALUE;
        lastX = scratchPath[0];
        lastY = scratchPath[1];
        for (int j=1; j<(scratchPath.length/2);j++) {
          x = scratchPath[2*j+0];
          y = scratchPath[2*j+1];
          distance = ptSegDistSq(lastX,lastY,x,y,v.x,v.y);
          if (distance < minimumDistance) {
            minimumDistance = distance;
          }
          lastX = x;
          lastY = y;
        }
        error += Math.sqrt(minimumDistance);
      }
    }
    // If no vertex falls in a checked half, ctr is 0 and the result is NaN, which the comparison
    // in curveTo never treats as smaller.
    error /= ctr;
    return error;
  }
  /**
   * Returns the number of path segments appended. Recursion splits at the middle index until a
   * curve fits within errorMargin or only a single segment remains.
   */
  private int curveTo(GeneralPath path, Vertex v1, Vertex v2, double s, boolean useAverageAngleForV1, boolean useAverageAngleForV2) {
    if (v1 == v2)
      return 0;
    double theta1 = v1.angles[0];
    // Adds pi to reverse the end direction, so the second control point lies behind v2.
    double theta2 = v2.angles[0]+Math.PI;
    if (!useAverageAngleForV1)
      theta1 = v1.angles[2];
    if (!useAverageAngleForV2)
      theta2 = v2.angles[1]+Math.PI;
    double minMultiplierError = java.lang.Double.MAX_VALUE;
    Point2D.Float c1 = new Point2D.Float();
    Point2D.Float c2 = new Point2D.Float();
    double minMultiplier1 = 1/3.0, minMultiplier2 = 1/3.0;
    double multiplier1 = 1/3.0, multiplier2 = multiplier1;

    //try to find the multipliers for the extent of the angles from the vertices to the control points that minimize the error.
    for (multiplier1 = 0; multiplier1 < 1; multiplier1 += 0.05) {
      for (multiplier2 = 0; multiplier2 < 1; multiplier2 += 0.05) {
        c1.setLocation((float)(v1.x+s*multiplier1*Math.cos(theta1)), (float)(v1.y +s*multiplier1*Math.sin(theta1)));
        c2.setLocation((float)(v2.x+s*multiplier2*Math.cos(theta2)), (float)(v2.y +s*multiplier2*Math.sin(theta2)));
        double error = checkCurveError(v1,v2,c1,c2,s,true,true);
        if (error < minMultiplierError) {
          minMultiplier1 = multiplier1;
          minMultiplier2 = multiplier2;
          minMultiplierError = error;
        }
      }
    }
    c1.setLocation((float)(v1.x+s*multiplier1*Math.cos(theta2)), (float)(v1.y +s*multiplier1*Math.cos(theta2)));
    c2.setLocation((float)(v2.x+s*multiplier2*Math.sin(theta2)), (float)(v2.y +s*multiplier2*Math.sin(theta2)));
    checkCurveError(v1,v2,c1,c2,s,false,true);
    if (minMultiplierError < errorMargin) {
      c1.setLocation((float)(v1.x+s*minMultiplier1*Math.cos(theta1)), (float)(v1.y +s*minMultiplier1*Math.sin(theta1)));
      c2.setLocation((float)(v2.x+s*minMultiplier2*Math.cos(theta2)), (float)(v2.y +s*minMultiplier2*Math.sin(theta2)));
      path.curveTo(c1.x, c1.y, c2.x, c2.y, v2.x, v2.y);
      return 1;
    }
    if (v1.index+1 == v2.index) {
      path.lineTo(v2.x,v2.y);
      return 1;
    }
    else {
      // Split vertices use the averaged angle on both sides, so the two halves meet with a shared
      // tangent.
      Vertex v = (Vertex)list.get((v1.index + v2.index)/2);
      double arcLength1 = getPathLength(v1,v);
      double arcLength2 = s-arcLength1;
      return curveTo(path, v1, v, arcLength1, useAverageAngleForV1,true) + curveTo(path, v, v2, arcLength2, true, useAverageAngleForV2);
    }
  }
  public long[] getTimes(long[] dest, int offset) {
    if (list == null)
      list = new Vector();
    // A buffer that is too small is replaced by one of exactly size(), and offset is reset to 0.
    if (dest == null || dest.length - offset < size()) {
      dest = new long[size()];
      offset = 0;
    }
    for (int i=0; i < list.size(); i++) {
      Vertex v = (Vertex)list.get(i);
      dest[offset + i] = v.when;
    }
    return dest;
  }
  public int size() {
    if (list == null)
      list = new Vector();
    return list.size();
  }
  public float[] getPoints(float[] array, int offset) {
    if (list == null)
      list = new Vector();
    int s = list.size();
    // A buffer that is too small is replaced and offset is reset to 0.
    if (array == null || array.length-offset < (2*s)) {
      array = new float[2*s];
      offset = 0;
    }
    for (int i=0; i < (2*s); i+=2) {
      Vertex v = (Vertex)list.get(i/2);
      array[offset + i] = v.x;
      array[offset + i+1] = v.y;
    }
    return array;
  }
  public Point2D getPoint(int i) {
    Vertex v = (Vertex)list.get(i);
    return new Point2D.Float(v.x,v.y);
  }
    
  public void clear() {
    if (list ==  null)
      list = new Vector();
    if (list.size() == 0)
      return;
    list.clear();
    this.clearCachedInfo();
    this.fireChangeListeners();
  }
}
