/*
 * Stores the x positions of vertical guides and the y positions of horizontal guides, plus a grid
 * spacing, and works out how far a dragged point or rectangle must move to snap onto them. getDX
 * and getDY do the snapping math, and only do so when the guides or grid are visible and the
 * matching snap flag is on; the rectangle and point helpers build on them. Changes to visibility,
 * locking and the two snap flags are reported to registered PropertyChangeListeners. State
 * round-trips through text: toString writes the keys that assign(String) reads, and Java
 * serialization uses that same string.
 */
package com.t4l.awt;

import com.t4l.doc.Assignable;
import com.t4l.io.MiscIO;
import com.t4l.math.MiscMath;
import com.t4l.math.UnitConversion;

import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Hashtable;
import java.util.Vector;

import org.apache.commons.lang.ArrayUtils;

public class Guides implements Assignable,Serializable
{
  /*
   * Holds a collection of horizontal and vertical guide positions along with
   * the properties of the collection as a whole, such as visibility, locking,
   * snapping and the grid.
   */
  
  protected boolean guideSnapOn = true;
  protected boolean gridSnapOn = false;
  protected boolean gridVisible = false;
  
  private void writeObject(ObjectOutputStream out) throws IOException
  {
    // Serialized form is the toString text, so only what toString writes survives; grid visibility
    // and listeners are not part of it.
    out.writeObject(this.toString());
  }
  
  private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
  {
    String s = (String) in.readObject();
    // Rebuilds state by parsing the string back through assign.
    assign(s);
  }
  
  public void setGuideSnapOn(boolean b)
  {
    if(b != guideSnapOn)
    {
      guideSnapOn = b;
      // Old value is the negation of b because the event only fires when the flag actually
      // changed.
      firePropertyListeners(GUIDE_SNAP_PROPERTY,new Boolean(!b),new Boolean(b));
    }
  }
  
  public void setGridSnapOn(boolean b)
  {
    if(b != this.gridSnapOn)
    {
      gridSnapOn = b;
      firePropertyListeners(GRID_SNAP_PROPERTY,new Boolean(!b),new Boolean(b));
    }
  }
  
  public void setGridVisible(boolean visible)
  {
    // Unlike the other setters, this one fires no property event.
    gridVisible = visible;
  }
  
  public boolean isGridVisible()
  {
    return gridVisible;
  }
  
  public boolean isGuideSnapOn()
  {
    return guideSnapOn;
  }
  
  public boolean isGridSnapOn()
  {
    return gridSnapOn;
  }
  
  /**
   * Grid spacing in pixels; -1 (or any non-positive value) means no grid, which turns off grid
   * snapping and makes getGrid return null.
   */
  double gridX = -1;
  double gridY = -1;
  
  public double getGridX()
  {
    return gridX;
  }
  
  public int getGuidesCount()
  {
    return hGuides.length + vGuides.length;
  }
  
  public double getGridY()
  {
    return gridY;
  }
  
  public void setGridX(double d)
  {
    gridX = d;
  }
  
  public void setGridY(double d)
  {
    gridY = d;
  }
  
  /**
   * If guides or the grid are visible, move p to where it would snap to the
   * nearest guide or grid line. Returns true if p was moved to a new location.
   */
  public boolean adjustPoint(Point2D p, float tolerance)
  {
    // p is changed in place; starting from a zero offset, each axis moves by exactly the distance
    // to its snap line, or not at all.
    if(!this.areVisible() && !this.isGridVisible()) return false;
    float dx = this.getDX((float) p.getX(),0,tolerance);
    float dy = this.getDY((float) p.getY(),0,tolerance);
    p.setLocation(p.getX() + dx,p.getY() + dy);
    
    return dx != 0 || dy != 0;
  }
  
  public void setGrid(MeasuredDimension2D gridDim, double resolution)
  {
    if(gridDim == null)
    {
      setGridX(-1);
      setGridY(-1);
      return;
    }
    // Works on a clone so converting to pixels does not change the caller's dimension.
    MeasuredDimension2D d = (MeasuredDimension2D) gridDim.clone();
    d.setUnits(UnitConversion.Unit.PIXELS,resolution);
    setGridX(d.getWidth());
    setGridY(d.getHeight());
  }
  
  public float getDX(float x, float dx)
  {
    return getDX(x,dx,6f);
  }
  
  public float getDX(float x, float dx, float tolerance)
  {
    // Returns a corrected offset so that x plus the result lands on a snap line; with nothing in
    // range the requested dx comes back unchanged.
    if(!areVisible() && !isGridVisible()) return dx;
    
    int minIndex = -1;
    float minError = 0;
    float x2 = x + dx;
    if(guideSnapOn && areVisible())
    {
      for(int i = 0; i < vGuides.length; i++)
      {
        // Guides are only candidates when strictly closer than tolerance; the nearest one wins,
        // and on ties the earliest index is kept.
        float error = (float) Math.abs(vGuides[i] - x2);
        if(error < tolerance)
        {
          if(minIndex == -1 || error < minError)
          {
            minIndex = i;
            minError = error;
          }
        }
      }
    }
    int minGrid = -1;
    float minGridError = 0;
    if(gridSnapOn && isGridVisible() && gridX > 0)
    {
      float x3 = 0;
      int ctr = 0;
      while(x3 < x2 + gridX)
      {
        float error = Math.abs(x3 - x2);
        if(error < tolerance)
        {
          if(minGrid == -1 || error < minGridError)
          {
            minGrid = ctr;
            minGridError = error;
          }
        }
        x3 += gridX;
        ctr++;
      }
    }
    if(minIndex != -1 && minGrid != -1)
    {
      // both a guide and a grid line are in range: take the closer one
      if(minGridError < minError)
      {
        // Worked example: vGuides={100}, x=90, dx=7, tolerance 6 gives x2=97 and a guide error of
        // 3; a 20-pixel grid also has an error of 3. The grid needs a strictly smaller error to
        // win, so the guide is used and the method returns 100-90=10.
        x2 = (float) gridX * minGrid;
      }
      else
      {
        x2 = (float) vGuides[minIndex];
      }
      return x2 - x;
    }
    if(minIndex != -1)
    {
      x2 = (float) vGuides[minIndex];
      return x2 - x;
    }
    if(minGrid != -1)
    {
      x2 = (float) gridX * minGrid;
      return x2 - x;
    }
    return dx;
  }
  
  public float getDY(float y, float dy)
  {
    return getDY(y,dy,6f);
  }
  
  public float getDY(float y, float dy, float tolerance)
  {
    // Mirror of the x version, using horizontal guides and gridY.
    if(!areVisible() && !isGridVisible()) return dy;
    int minIndex = -1;
    float minError = 0;
    float y2 = y + dy;
    
    if(guideSnapOn && areVisible())
    {
      for(int i = 0; i < hGuides.length; i++)
      {
        float error = (float) Math.abs(hGuides[i] - y2);
        if(error < tolerance)
        {
          if(minIndex == -1 || error < minError)
          {
            minIndex = i;
            minError = error;
          }
        }
      }
    }
    int minGrid = -1;
    float minGridError = 0;
    if(gridSnapOn && isGridVisible() && gridY > 0)
    {
      float y3 = 0;
      int ctr = 0;
      while(y3 < y2 + gridY)
      {
        float error = Math.abs(y3 - y2);
        if(error < tolerance)
        {
          if(minGrid == -1 || error < minGridError)
          {
            minGrid = ctr;
            minGridError = error;
          }
        }
        y3 += gridY;
        ctr++;
      }
    }
    if(minIndex != -1 && minGrid != -1)
    {
      // both a guide and a grid line are in range: take the closer one
      if(minGridError < minError)
      {
        y2 = (float) gridY * minGrid;
      }
      else
      {
        y2 = (float) hGuides[minIndex];
      }
      return y2 - y;
    }
    if(minIndex != -1)
    {
      y2 = (float) hGuides[minIndex];
      return y2 - y;
    }
    if(minGrid != -1)
    {
      y2 = (float) gridY * minGrid;
      return y2 - y;
    }
    return dy;
  }
  
  public float getDX(Rectangle2D r, float dx)
  {
    // Rectangle snapping uses a default tolerance of 5, while the single-coordinate overloads use
    // 6.
    return getDX(r,dx,5);
  }
  
  public float getDY(Rectangle2D r, float dy)
  {
    return getDY(r,dy,5);
  }
  
  public float getDX(Rectangle2D r, float dx, float tolerance)
  {
    // Tries to snap the left and right edges by the same offset and keeps the one that changes dx
    // the least. For example, with dx=4, if the left edge gives 6 and the right edge gives 3, the
    // right edge wins. If one edge is unaffected, the other edge's result is used.
    if(!areVisible() && !isGridVisible()) return dx;
    float x1 = (float) r.getX();
    float x2 = (float) (r.getWidth() + r.getX());
    float dx1 = getDX(x1,dx,tolerance);
    float dx2 = getDX(x2,dx,tolerance);
    if(dx1 == dx) return dx2;
    if(dx2 == dx) return dx1;
    if(Math.abs(dx - dx1) < Math.abs(dx - dx2)) return dx1;
    return dx2;
  }
  
  public float getDY(Rectangle2D r, float dy, float tolerance)
  {
    if(!areVisible() && !isGridVisible()) return dy;
    float y1 = (float) r.getY();
    float y2 = (float) (r.getHeight() + r.getY());
    float dy1 = getDY(y1,dy,tolerance);
    float dy2 = getDY(y2,dy,tolerance);
    // Top and bottom edges are handled like the left and right edges in getDX.
    if(dy1 == dy) return dy2;
    if(dy2 == dy) return dy1;
    if(Math.abs(dy - dy1) < Math.abs(dy - dy2)) return dy1;
    return dy2;
  }

  public Object clone()
  {
    return new Guides(this);
  }
  
  /**
   * Copies all guides from source, which is either another Guides object or
   * a String as produced by toString().
   */
  public void assign(Object obj) throws IllegalArgumentException
  {
    if(obj instanceof String)
    {
      try
      {
        String s = (String) obj;
        Hashtable<String,String> table = MiscIO.readTable(s);
        s = table.get("visible");
        
        // Any visible value other than false or no counts as visible, while locked is only true
        // for true or yes.
        if(s.equalsIgnoreCase("false") || s.equalsIgnoreCase("no"))
          visible = false;
        else
          visible = true;
        
        s = table.get("locked");
        if(s.equalsIgnoreCase("true") || s.equalsIgnoreCase("yes"))
          locked = true;
        else
          locked = false;
        
        // The snap keys are optional; when one is absent, the current flag is kept.
        s = table.get("snap-on");
        if(s != null)
        {
          guideSnapOn = s.equalsIgnoreCase("true") || s.equalsIgnoreCase("yes");
        }
        
        s = table.get("grid-snap-on");
        if(s != null)
        {
          gridSnapOn = s.equalsIgnoreCase("true") || s.equalsIgnoreCase("yes");
        }
        
        hGuides = MiscMath.parseDoubles(table.get("horizontal"));
        vGuides = MiscMath.parseDoubles(table.get("vertical"));
        // Grid sizes are only replaced when present, since toString omits non-positive sizes.
        if(table.containsKey("gridX"))
          gridX = Double.parseDouble(table.get("gridX"));
        if(table.containsKey("gridY"))
          gridY = Double.parseDouble(table.get("gridY"));
        
      }
      catch(RuntimeException e)
      {
        // Reports which text failed and rethrows, so callers still see the original exception.
        System.err.println("An error occurred while parsing \""+obj+"\"");
        throw e;
      }
    }
    else if(obj instanceof Guides)
    {
      
      Guides g = (Guides) obj;
      // These setters copy the arrays, so this object never shares guide storage with g.
      setHorizontalGuides(g.getHorizontalGuides());
      setVerticalGuides(g.getVerticalGuides());
      // Setters fire property events for any flag that differs from this object's current state.
      setVisible(g.areVisible());
      setLocked(g.areLocked());
      // The grid is copied through getGrid, so if either source size is not positive, both sizes
      // here become -1.
      setGrid(g.getGrid(),72);
      setGridSnapOn(g.isGridSnapOn());
      setGuideSnapOn(g.isGuideSnapOn());
      setGridVisible(g.isGridVisible());
    }
    else
      throw new IllegalArgumentException(
          "Illegal argument of type \""+obj.getClass().getName()+"\".");
  }
  
  public Guides(Guides g)
  {
    // Field initializers have already run, so listeners is still null and no events reach anyone
    // during this copy.
    assign(g);
  }
  
  public Guides(String s)
  {
    assign(s);
  }
  
  public void setHorizontalGuides(double[] d)
  {
    setHorizontalGuides(d,true);
  }
  
  public void setVerticalGuides(double[] d)
  {
    setVerticalGuides(d,true);
  }
  
  /**
   * With cloneArray true, later changes to the caller's array do not affect the stored guides;
   * both public overloads always copy.
   */
  private void setHorizontalGuides(double[] d, boolean cloneArray)
  {
    if(cloneArray)
    {
      double[] t = new double[d.length];
      System.arraycopy(d,0,t,0,d.length);
      hGuides = t;
    }
    else
      hGuides = d;
  }
  
  private void setVerticalGuides(double[] d, boolean cloneArray)
  {
    if(cloneArray)
    {
      double[] t = new double[d.length];
      System.arraycopy(d,0,t,0,d.length);
      vGuides = t;
    }
    else
      vGuides = d;
  }
  
  /**
   * Y positions of horizontal guides (snapped by getDY); vGuides below holds x positions of
   * vertical guides (snapped by getDX).
   */
  double[] hGuides = new double[0];
  double[] vGuides = new double[0];
  
  public String toString()
  {
    // Keys match those read by assign(String), so this text can be fed back to assign or the
    // String constructor.
    String s = "visible="+visible+" locked="+locked+" horizontal="
        +MiscMath.toString(hGuides)+" vertical="+MiscMath.toString(vGuides);
    if(gridX > 0) s += " gridX="+gridX;
    if(gridY > 0) s += " gridY="+gridY;
    s += " snap-on="+guideSnapOn;
    s += " grid-snap-on="+gridSnapOn;
    return s;
  }
  
  public MeasuredDimension2D getGrid()
  {
    if(gridX > 0 && gridY > 0) return new MeasuredDimension2D(gridX,gridY,
        UnitConversion.Unit.PIXELS);
    return null;
  }
  
  public Guides()
  {
    
  }
  
  /**
   * Grows the array by one and returns the new guide's index, which equals the old count.
   */
  public int addHorizontalGuide(double y)
  {
    double[] d = new double[hGuides.length + 1];
    System.arraycopy(hGuides,0,d,0,hGuides.length);
    d[d.length - 1] = y;
    hGuides = d;
    return hGuides.length - 1;
  }
  
  public int addVerticalGuide(double x)
  {
    double[] d = new double[vGuides.length + 1];
    System.arraycopy(vGuides,0,d,0,vGuides.length);
    d[d.length - 1] = x;
    vGuides = d;
    return vGuides.length - 1;
  }
  
  /**
   * index must be within range. Later guides shift down one slot, so {10,20,30} with index 1
   * becomes {10,30} and the old index 2 becomes 1.
   */
  public void removeHorizontalGuide(int index)
  {
    double[] d = new double[hGuides.length - 1];
    System.arraycopy(hGuides,0,d,0,index);
    System.arraycopy(hGuides,index + 1,d,index,d.length - index);
    hGuides = d;
  }
  
  public void removeVerticalGuide(int index)
  {
    double[] d = new double[vGuides.length - 1];
    System.arraycopy(vGuides,0,d,0,index);
    System.arraycopy(vGuides,index + 1,d,index,d.length - index);
    vGuides = d;
  }
  
  public double[] getHorizontalGuides()
  {
    double[] d = new double[hGuides.length];
    System.arraycopy(hGuides,0,d,0,d.length);
    return d;
  }
  
  public int getHorizontalGuideCount()
  {
    return hGuides.length;
  }
  
  /**
   * Returns the first guide strictly within tolerance in array order, not necessarily the closest
   * one, or -1 if none qualifies.
   */
  public int getHorizontalGuideCloseTo(double y, double tolerance)
  {
    for(int i = 0; i < hGuides.length; i++)
    {
      if(Math.abs(y - hGuides[i]) < tolerance) return i;
    }
    return -1;
  }
  
  public int getVerticalGuideCloseTo(double x, double tolerance)
  {
    for(int i = 0; i < vGuides.length; i++)
    {
      if(Math.abs(x - vGuides[i]) < tolerance) return i;
    }
    return -1;
  }
  
  boolean locked = false;
  boolean visible = true;
  
  public static final String VISIBLE_PROPERTY = "guides visible";
  public static final String LOCKED_PROPERTY = "guides locked";
  public static final String GUIDE_SNAP_PROPERTY = "guides snapped";
  public static final String GRID_SNAP_PROPERTY = "grids snapped";
  
  Vector<PropertyChangeListener> listeners;
  
  public boolean areLocked()
  {
    return locked;
  }
  
  public boolean areVisible()
  {
    return visible;
  }
  
  public boolean setVisible(boolean b)
  {
    if(b == visible) return false;
    visible = b;
    firePropertyListeners(VISIBLE_PROPERTY,new Boolean(!b),new Boolean(b));
    return true;
  }
  
  public void clear()
  {
    hGuides = new double[0];
    vGuides = new double[0];
  }
  
  public boolean setLocked(boolean b)
  {
    if(b == locked) return false;
    locked = b;
    firePropertyListeners(LOCKED_PROPERTY,new Boolean(!b),new Boolean(b));
    return true;
  }
  
  public void addPropertyListener(PropertyChangeListener l)
  {
    // The listener list is created on first use; adding the same listener twice has no effect.
    if(listeners == null) listeners = new Vector<PropertyChangeListener>();
    if(listeners.contains(l)) return;
    listeners.add(l);
  }
  
  public void removePropertyListener(PropertyChangeListener l)
  {
    if(listeners == null) return;
    listeners.remove(l);
  }
  
  protected void firePropertyListeners(String name, Object oldValue, Object newValue)
  {
    if(listeners == null) return;
    PropertyChangeListener p;
    for(int i = 0; i < listeners.size(); i++)
    {
      p = listeners.get(i);
      try
      {
        // Each listener gets its own event, and a listener's exception is printed rather than
        // thrown, so the remaining listeners are still notified.
        p.propertyChange(new PropertyChangeEvent(this,name,oldValue,newValue));
      }
      catch(Exception e)
      {
        e.printStackTrace();
      }
    }
  }
  
  public int getVerticalGuideCount()
  {
    return vGuides.length;
  }
  
  public double getHorizontalGuide(int index)
  {
    return hGuides[index];
  }
  
  public double getMinHorizontalGuide()
  {
    // Returns -1 when there are no horizontal guides, because min needs a non-empty array.
    if(hGuides.length > 0) return min(hGuides);
    return -1;
  }
  
  public double getMaxHorizontalGuide()
  {
    if(hGuides.length > 0) return max(hGuides);
    return -1;
  }
  
  public double getMinVerticalGuide()
  {
    if(vGuides.length > 0) return min(vGuides);
    return -1;
  }
  
  /**
   * Requires at least one element; it starts from array[0] and scans the rest.
   */
  protected static double min(double[] array)
  {
    double min = array[0];
    for(int i = 1; i < array.length; i++)
    {
      if(array[i] < min) min = array[i];
    }
    return min;
  }
  
  protected static double max(double[] array)
  {
    double max = array[0];
    for(int i = 1; i < array.length; i++)
    {
      if(array[i] > max) max = array[i];
    }
    return max;
  }
  
  public double getMaxVerticalGuide()
  {
    if(vGuides.length > 0) return max(vGuides);
    return -1;
  }
  
  public double getVerticalGuide(int index)
  {
    return vGuides[index];
  }
  
  public boolean setHorizontalGuide(int index, double value)
  {
    // Reports whether the value changed; it writes in place and fires no event.
    if(value == hGuides[index]) return false;
    hGuides[index] = value;
    return true;
  }
  
  public boolean setVerticalGuide(int index, double value)
  {
    if(value == vGuides[index]) return false;
    vGuides[index] = value;
    return true;
  }
  
  public double[] getVerticalGuides()
  {
    double[] d = new double[vGuides.length];
    System.arraycopy(vGuides,0,d,0,d.length);
    return d;
  }
  
  public boolean equals(Object obj)
  {
    if(!(obj instanceof Guides)) return false;
    else
    {
      Guides self = this;
      Guides other = (Guides) obj;
      
      // Compares flags, grid sizes, lock, visibility and both guide arrays element by element;
      // grid visibility and listeners are not compared.
      return
      self.gridSnapOn == other.gridSnapOn &&
      self.gridX == other.gridX &&
      self.gridY == other.gridY &&
      self.guideSnapOn == other.guideSnapOn &&
      self.gridSnapOn == other.gridSnapOn &&
      ArrayUtils.isEquals(self.hGuides,other.hGuides) &&
      self.locked == other.locked &&
      ArrayUtils.isEquals(self.vGuides,other.vGuides) &&
      self.visible == other.visible;
      
    }
  }
}
