package com.t4l.visual.action;

import com.t4l.action.Action;
import com.t4l.action.LockedException;
import com.t4l.awt.MiscAWT;
import com.t4l.awt.Vectorizer;
import com.t4l.io.SerializableFile;
import com.t4l.swing.TaskDescription;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualShape;

import java.awt.Rectangle;
import java.awt.geom.GeneralPath;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.io.File;

/*
 * Adds a new point to a shape.
 *
 * If bestFit is "true" the point is inserted after the point of the
 * path that was hit, otherwise it is added to the first path.
 *
 */

public class AddPointAction extends Action {
  // The point which was clicked on:
  Point2D point, origPoint;

  // Indices of the path and the added point, or -1 if not yet known:
  int thePath = -1, thePoint = -1;

  // The original shape:
  SerializableFile originalShape;

  // Indicates if the point is inserted into the path that was hit:
  boolean bestFit;

  public AddPointAction(InitiatingActionContext iac, VisualShape shape, Point2D point, boolean bestFit, Object eventKey) throws LockedException {
    super(iac, new DocumentNode[] {shape}, eventKey);
    this.bestFit = bestFit;
    this.point = this.origPoint = point;
  }

  public VisualShape getVisualShape(ActionContext c) {
    return (VisualShape)getChangedObjects(c)[0];
  }

  /**
   * Determines if the two add-point actions can be merged.
   */
  public boolean concatenateAfter(ActionContext c, Action a) {
    // When merging, the earlier action's path and point indices, origPoint and saved shape are
    // taken over. This action's own point is kept as the latest drag position.
    AddPointAction ms = (AddPointAction)a;
    if(bestFit!=ms.bestFit) {
      return false;
    }
    // Once indices are known, both actions must refer to the same inserted point to be merged.
    if(thePath!=-1 || thePoint!=-1)
      if(thePath!=ms.thePath || thePoint!=ms.thePoint) {
        return false;
      }
    thePath = ms.thePath;
    thePoint = ms.thePoint;
    origPoint = ms.origPoint;
    originalShape = ms.originalShape;
    return true;
  }

  /**
   * This action uniquely defines these two values, once the first
   * calculation is made.
   */
  public int getPath() {
    return thePath;
  }
  public int getPoint() {
    return thePoint;
  }
  
  // Set by undoWork so the next doWork restores the original shape:
  boolean undone = false;


  /**
   * Adds the point, then keeps the shape inside the canvas if required.
   */
  public void doWork(ActionContext c, TaskDescription progressDescription) {
    Object[] obj = getChangedObjects(c);
    VisualShape s = (VisualShape)obj[0];
    try {
      // Make an original copy only if one is needed!!!
      if(originalShape==null) {
        originalShape = new SerializableFile(writeObject(s, true), true);
      } else {
        // After an undo, the original shape is reloaded and the indices are cleared, so the point
        // is inserted again from scratch.
        if(undone) {
          undone = false;
          File file = originalShape==null?
            null:originalShape.getFile();
          if(
            file!=null && file.exists()
          ) s.assign(readObject(file));
          thePath = -1;
          thePoint = -1;
        }
      }
      // Add the point

      if(thePath==-1) {
        // Best fit inserts right after the hit point, so thePoint is incremented to name the new
        // point.
        if(bestFit) {
          int[] hit = s.getHitInfo(origPoint);
          thePath = hit[0];
          thePoint = hit[1];
          s.addPoint(thePath, thePoint+1, (float)origPoint.getX(), (float)origPoint.getY(), true);
          thePoint++;
        } else {
          thePath = 0;
          thePoint = s.addPoint(0, (float)origPoint.getX(), (float)origPoint.getY());
        }
      }
      // The new point is first placed at origPoint and then moved to the requested position.
      s.setPoint(thePoint, thePath, point);
    } catch(NoninvertibleTransformException e) {
      throw(new RuntimeException(e.getMessage()));
    }
    
    VisualCanvas vc = s.getCanvas();
    if(
      vc!=null &&
      vc.isConstrainingChildren()
    ) {
      // The shape must stay entirely inside the canvas.
      r = new Rectangle(0, 0, vc.getWidth(), vc.getHeight());
      // This part runs only when the canvas constrains its children and the outline now leaves the
      // canvas.
      if(
        !r.contains(
          MiscAWT.getBounds(
            s.getOutline(true), null, null
          )
        )
      ) {
        // Bisect between origPoint and point to find the farthest
        // point that keeps the shape inside the canvas.
        Point2D
          p1 = (Point2D)origPoint.clone(),
          p2 = (Point2D)point.clone(),
          lastT = null;
        // p is the fraction from origPoint (0) toward point (1). Each step halves d: 0.5, then
        // 0.75 or 0.25, and so on. The loop stops when successive guesses move less than 1e-9.
        float p= 0.5f, d = 0.25f;
        Point2D t = new Point2D.Double();
        t.setLocation(
          p1.getX()*(1-p)+p2.getX()*(p),
          p1.getY()*(1-p)+p2.getY()*(p)
        );
        while(lastT==null||lastT.distance(t)>1e-9) {
          if(isValid(s, t)) {
            p1.setLocation(t);
            p+=d;
          } else {
            p2.setLocation(t);
            p-=d;
          }
          d/=2;
          // point ends up as the last tested location, which can be slightly outside the canvas if
          // that last test failed. It is then set on the shape again.
          point = t;
          // Two Point2D objects are swapped back and forth so that no new object is allocated on
          // each step.
          Point2D z = lastT;
          lastT = t;
          t = z;
          if(t==null) t = new Point2D.Double();
          t.setLocation(
            p1.getX()*(1-p)+p2.getX()*(p),
            p1.getY()*(1-p)+p2.getY()*(p)
          );
        }
        try {
          s.setPoint(thePoint, thePath, point);
        } catch(NoninvertibleTransformException e) {
          throw(new RuntimeException(e.getMessage()));
        }
      }
    }
  }
  private Rectangle2D r2;
  private Rectangle r;
  private GeneralPath path;
  /**
   * Testing moves the actual shape's point. r must already be set by doWork before this is called.
   */
  private boolean isValid(VisualShape s, Point2D p) {
    if(path==null) {
      path = new GeneralPath();
      r2 = new Rectangle2D.Double();
    }
    try {
      s.setPoint(thePoint, thePath, p);
    } catch(NoninvertibleTransformException e) {
      throw(new RuntimeException(e.getMessage()));
    }
    return r.contains(
        MiscAWT.getBounds(s.getOutline(true, true, true, path), null, r2)
    );
  }

  /**
   * Removes the added point and restores the original shape.
   */
  public void undoWork(ActionContext c, TaskDescription progressDescription) throws Exception {
    Object[] obj = getChangedObjects(c);
    VisualShape s = (VisualShape)obj[0];
    if(s==null) return;
    // The closed state is read before deleting, because deleting or reassigning may change it.
    boolean isPathClosed = s.isPathClosed(thePath);
    Vectorizer v = s.getVectorizer();
    // A finished shape has the point deleted. An unfinished one being vectorized has its last
    // point removed from the vectorizer instead.
    if(
      s.isFinished() &&
      thePoint<s.getPointCount(thePath)
    ) {
      s.deletePoint(thePoint, thePath);
    } else
    if(
      !s.isFinished() &&
      v!=null
    ) {
      v.removePoint();
    }
    File file = originalShape==null?
      null:originalShape.getFile();
    if(
      file!=null &&
      file.exists()
    ) {
      s.assign(readObject(file));
    }
    s.setPathClosed(thePath, isPathClosed);
    undone = true;
  }
};
