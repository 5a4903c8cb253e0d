/*
 * Sets one joint, chosen by point and path index, on a single VisualShape as an undoable action.
 * If the shape's canvas constrains its children and the new joint pushes the outline outside the
 * canvas rectangle, doWork searches between the old and new joint for one that fits. It stores
 * that result as newJoint, so a redo applies the clamped joint. Joints of differing types are not
 * blended: the old joint is restored and ConstraintsException thrown. Consecutive edits of the
 * same joint merge and keep the first old joint.
 */
package com.t4l.visual.action;

import com.t4l.action.Action;
import com.t4l.action.AsynchronousAction;
import com.t4l.action.LockedException;
import com.t4l.awt.Joint;
import com.t4l.awt.MiscAWT;
import com.t4l.swing.TaskDescription;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualShape;

import java.awt.Rectangle;
import java.awt.geom.GeneralPath;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Rectangle2D;

public class SetJointAction
	extends AsynchronousAction
{
    private static final long serialVersionUID = 1L;
	int pointIndex, pathIndex;
	Joint oldJoint, newJoint;
	/**
	 * Scratch objects reused by isValid on every search step; r holds the canvas bounds and is set
	 * by doWork before isValid is called.
	 */
	private GeneralPath path;
	private Rectangle2D r2;
	private Rectangle r;
	
	public SetJointAction(InitiatingActionContext context, VisualShape s, int pointIndex, int pathIndex, Joint newJoint, Object eventKey)
		throws LockedException
	{
		super(context, new DocumentNode[] { s }, eventKey);
		// Read at construction, so undo returns to the joint as it was when the action was
		// created.
		oldJoint = s.getJoint(pointIndex, pathIndex);
		this.newJoint = (Joint)newJoint.clone();
		this.pointIndex = pointIndex;
		this.pathIndex = pathIndex;
		setBufferedLocally(true);
	}

	public boolean concatenateAfter(ActionContext context, Action earlierAction)
	{
		SetJointAction saa = (SetJointAction)earlierAction;
		// Only edits of the same path and point merge; any other pair stays separate undo steps.
		if (saa.pathIndex != pathIndex)
			return false;
		if (saa.pointIndex != pointIndex)
			return false;
		oldJoint = saa.oldJoint;
		return true;
	}
	
	public void doWork(ActionContext context, TaskDescription task)
		throws NoninvertibleTransformException
	{
		VisualShape s = (VisualShape)getChangedObjects(context)[0];
		try
		{
			s.setJoint(pointIndex, pathIndex, newJoint);
		}
		catch(RuntimeException ex)
		{
			// Logs the indices before rethrowing, so a failure shows which joint was addressed.
			System.err.println("pointIndex=" + pointIndex + " pathIndex=" + pathIndex);
			throw ex;	
		}
		VisualCanvas vc = s.getCanvas();
		if (vc != null)
			if (vc.isConstrainingChildren())
			{
				r = new Rectangle(0, 0, vc.getWidth(), vc.getHeight());
				if (! r.contains(MiscAWT.getBounds(s.getOutline(true), null, null)))
				{
					float p;
					float d;
					Joint j1, j2, lastJ, j;

					// bisect between the old and new joint for the closest one that keeps the shape inside the canvas
					if ((oldJoint.getType() == Joint.TYPE_SMOOTH)
					&& (newJoint.getType() == Joint.TYPE_SMOOTH))
					{
						// Each step blends the current ends at p; a candidate that fits becomes
						// the lower end and raises p, one that doesn't becomes the upper end and
						// lowers p, and the step d halves each time (0.25, 0.125, ...). The loop
						// stops once two successive candidates differ by at most 1e-9.
						j1 = oldJoint; j2 = newJoint; lastJ = null;
						p = .5F; d = .25F;
						for (j = Joint.blendJoints(j1, j2, p);
						(lastJ == null) || (distance(j, lastJ) > .000000001);
						j = Joint.blendJoints(j1, j2, p))
						{
							if (isValid(s, j))
							{
								j1 = j;
								p += d;
							}
							else
							{
								j2 = j;
								p -= d;
							}
							d = d / 2;
							newJoint = j;
							// Keeps the candidate just tested in lastJ for the next distance
							// check; j is reassigned by the loop update anyway.
							Joint temp = lastJ;
							lastJ = j;
							j = temp;
						}
						s.setJoint(pointIndex, pathIndex, newJoint);
					}
					else if ((oldJoint.getType() == Joint.TYPE_ANGLED)
						&& (newJoint.getType() == Joint.TYPE_ANGLED))
					{
						j1 = oldJoint; j2 = newJoint; lastJ = null;
						p = .5F; d = .25F;
						for (j = Joint.blendJoints(j1, j2, p);
						(lastJ == null) || (distance(j, lastJ) > .000000001);
						j = Joint.blendJoints(j1, j2, p))
						{
							if (isValid(s, j))
							{
								j1 = j;
								p += d;
							}
							else
							{
								j2 = j;
								p -= d;
							}
							d = d / 2;
							newJoint = j;
							Joint temp = lastJ;
							lastJ = j;
							j = temp;
						}
						s.setJoint(pointIndex, pathIndex, newJoint);
					}
					else
					{
						// The old joint is restored before throwing so the shape is not left
						// outside the canvas.
						s.setJoint(pointIndex, pathIndex, oldJoint);
						throw new ConstraintsException();
					}
				}
			}
	}

	/**
	 * The larger of the two handle-vector differences; handles differing by (3,4) and (0,1) give
	 * max(5, 1) = 5.
	 */
	private double distance(Joint j1, Joint j2)
	{
		return Math.max(
			Math.sqrt(
			(j1.dx1 - j2.dx1) * (j1.dx1 - j2.dx1)
			+ (j1.dy1 - j2.dy1) * (j1.dy1 - j2.dy1)),
		Math.sqrt(
			(j1.dx2 - j2.dx2) * (j1.dx2 - j2.dx2)
			+ (j1.dy2 - j2.dy2) * (j1.dy2 - j2.dy2)));
	}
	
	/**
	 * Applies the candidate to the shape as a side effect, so the shape holds the last tested
	 * joint until doWork sets its final choice.
	 */
	private boolean isValid(VisualShape s, Joint j)
	{
		if (path == null)
		{
			path = new GeneralPath();
			r2 = new Rectangle2D.Double();
		}
		s.setJoint(pointIndex, pathIndex, j);
		return r.contains(MiscAWT.getBounds(s.getOutline(true, true, true, path), null, r2));
	}
	
	public void undoWork(ActionContext context, TaskDescription task)
		throws NoninvertibleTransformException
	{
		VisualShape s = (VisualShape)getChangedObjects(context)[0];
		try
		{
			s.setJoint(pointIndex, pathIndex, oldJoint);
		}
		catch(RuntimeException ex)
		{
			System.err.println("pointIndex=" + pointIndex + " pathIndex=" + pathIndex);
			throw ex;	
		}
		
	}

	public int getPointIndex() { return pointIndex; }

	public int getPathIndex() { return pathIndex; }

}
