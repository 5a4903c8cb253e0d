/*
 * Moves one point of a VisualShape's path and can undo the move. The constructor records the
 * point's current position as the old point and a copy of the requested position as the new one.
 * doWork sets the new point. If the shape's canvas constrains its children and the outline then
 * leaves the canvas rectangle, doWork bisects between the old and new positions for a point that
 * keeps the outline inside. Merging keeps the first old point, so a series of drags on the same
 * point is undone in one step.
 */
package com.t4l.visual.action;

import com.t4l.action.Action;
import com.t4l.action.AsynchronousAction;
import com.t4l.action.LockedException;
import com.t4l.awt.MiscAWT;
import com.t4l.swing.TaskDescription;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualShape;

import java.awt.Rectangle;
import java.awt.geom.GeneralPath;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

public class SetPointAction extends AsynchronousAction {
	private static final long serialVersionUID = 1L;
	int pointIndex;
	int pathIndex;
	Point2D oldPoint;
	Point2D newPoint;
	/**
	 * Scratch objects that isValid reuses on every probe; r is set by doWork to the canvas
	 * rectangle before isValid reads it.
	 */
	private GeneralPath path;
	private Rectangle2D r2;
	private Rectangle r;
	
	public SetPointAction(InitiatingActionContext initiatingActionContext, VisualShape s, int pointIndex, int pathIndex, Point2D p, Object eventKey) throws LockedException {
		super(initiatingActionContext, new DocumentNode[] {s}, eventKey);
		this.oldPoint = s.getPoint(pointIndex,pathIndex,new Point2D.Double());
		// Cloned so that later changes to the caller's point do not move this action's target.
		this.newPoint = (Point2D)p.clone();
		this.pointIndex = pointIndex;
		this.pathIndex = pathIndex;
		setBufferedLocally(true);
	}
	
	public boolean concatenateAfter(ActionContext context,Action ea) {
		SetPointAction action = (SetPointAction)ea;
		
		// Only edits to the same path and point index merge.
		if(action.pathIndex != pathIndex)
			return false;
		
		if(action.pointIndex != pointIndex)
			return false;
			
		// Keeping the earlier old point makes undo return to the position from before the whole
		// series of moves.
		oldPoint = action.oldPoint;

		return true;
	}
	
	public void doWork(ActionContext context, TaskDescription taskDescription) throws NoninvertibleTransformException {
		VisualShape shape = (VisualShape)getChangedObjects(context)[0];
		
		try {
			shape.setPoint(pointIndex, pathIndex, this.newPoint);
		} catch (RuntimeException e) {
			System.err.println("pointIndex="+pointIndex+" pathIndex="+pathIndex);
			throw e;
		}
		
		VisualCanvas vc = shape.getCanvas();
		// Without a constraining canvas, or with the outline already inside the canvas rectangle,
		// the plain move stands and the method returns.
		if(vc != null && vc.isConstrainingChildren()) {
			r = new Rectangle(0,0,vc.getWidth(),vc.getHeight());
			if(!r.contains(MiscAWT.getBounds(shape.getOutline(true),null,null))) {
				// the shape leaves the canvas: search for a point that keeps it inside
			} else {
				return;
			}
		} else
			return;
		
		// p1 starts at the old position and p2 at the requested one; probes that keep the outline
		// inside replace p1, and probes that do not replace p2.
		Point2D p1 = (Point2D)this.oldPoint.clone();
		Point2D p2 = (Point2D)this.newPoint.clone();

		// bisect between the old and the new point
		Point2D lastT = null;
		// p is the fraction along p1 to p2 and d its step, halved each round, so the first probe
		// is the midpoint and the next sits at 0.75 or 0.25 of the new interval.
		float p = 0.5f;
		float d = 0.25f;
		Point2D t = new Point2D.Double();
		t.setLocation(p1.getX()*(1f-p)+p2.getX()*p, p1.getY()*(1f-p)+p2.getY()*p);
		// Stops once two consecutive probes lie within 1e-9 of each other.
		while(lastT == null || lastT.distance(t) > 1e-9) {
			if(isValid(shape,t)) {
				p1.setLocation(t);
				p += d;
			} else {
				p2.setLocation(t);
				p -= d;
			}
			d /= 2;
			// newPoint is replaced by the probe, so a redo starts from the adjusted position; the
			// swap alternates two Point2D objects instead of allocating a new one each round.
			newPoint = t;
			Point2D swap = lastT;
			lastT = t;
			t = swap;
			if(t == null)
				t = new Point2D.Double();
			t.setLocation(p1.getX()*(1f-p)+p2.getX()*p, p1.getY()*(1f-p)+p2.getY()*p);
		}
	    // isValid moves the shape to every probe, so this write leaves the shape at the point that
	    // was chosen.
	    shape.setPoint(pointIndex, pathIndex, newPoint);
	}

	/** Moves the point to p and returns whether the shape's outline then lies inside the canvas bounds. */
	private boolean isValid(VisualShape s, Point2D p) {
		if(path == null) {
			path = new GeneralPath();
			r2 = new Rectangle2D.Double();
		}
		try {
			s.setPoint(pointIndex, pathIndex, p);
		} catch (NoninvertibleTransformException e) {
			// Wrapped as an unchecked exception because isValid declares no checked exceptions.
			throw new RuntimeException(e.getMessage());
		}
		// Leaves the shape at p as a side effect; the caller relies on this.
		return r.contains(MiscAWT.getBounds(s.getOutline(true, true, true, path),null,r2));
	}

	public void undoWork(ActionContext context, TaskDescription taskDescription) throws NoninvertibleTransformException {
		VisualShape shape = (VisualShape)getChangedObjects(context)[0];
		try {
			shape.setPoint(pointIndex, pathIndex, this.oldPoint);
		} catch (RuntimeException e) {
			System.err.println("pointIndex="+pointIndex+" pathIndex="+pathIndex);
			throw e;
		}
	}
}
