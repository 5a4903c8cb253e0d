package com.t4l.visual.action;

import com.t4l.action.Action;
import com.t4l.action.LockedException;
import com.t4l.io.SerializableFile;
import com.t4l.swing.TaskDescription;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.VisualShape;

/**
 * An action for removing points from a shape.
 */
public class RemovePointAction extends Action
{
	/**
	 * A selectedPoint of -1 means the whole path at selectedPath is removed rather than one point.
	 */
	int selectedPoint;
	int selectedPath;

	SerializableFile oldCopy;

	public RemovePointAction(InitiatingActionContext context, VisualShape s, int selectedPath, Object eventKey)
			throws LockedException
	{
		this(context, s, selectedPath, -1, eventKey);
	}

	/**
	 * Constructs a remove point action.
	 *
	 * @param context The initiating action context.
	 * @param s The shape from which to remove a point.
	 * @param selectedPoint The point that is being removed.
	 * @param eventKey The event coalesing key.
	 * @throws LockedException Thrown if the members are locked.
	 */
	public RemovePointAction(InitiatingActionContext context, VisualShape s, int selectedPath, int selectedPoint,
			Object eventKey) throws LockedException
	{
		super(context, new DocumentNode[] { s }, eventKey);
		this.selectedPath = selectedPath;
		this.selectedPoint = selectedPoint;
	}

	/**
	 * Concatenate after an earlier action.
	 *
	 * @param context The action context.
	 * @param earlierAction The earlier action.
	 */
	public boolean concatenateAfter(ActionContext context, Action earlierAction)
	{
		return false;
	}

	/**
	 * Do the work for this action.
	 *
	 * @param context The action context.
	 * @param taskDescription For progress reporting on long operations.
	 */
	public void doWork(ActionContext context, TaskDescription taskDescription)
	{
		Object[] obj = getChangedObjects(context);
		VisualShape s = (VisualShape) obj[0];
		// The shape is serialized only on the first run. A redo keeps the copy of the shape as it
		// was before any removal, which undo needs.
		if (oldCopy == null)
		{
			oldCopy = new SerializableFile(writeObject(s, true), true);
		}
		if (selectedPoint == -1)
		{
			s.deletePath(selectedPath);
		}
		else
		{
			s.deletePoint(selectedPoint, selectedPath);
		}
	}

	/**
	 * Undo the work for this action.
	 *
	 * @param context The action context.
	 * @param taskDescription For progress reporting on long operations.
	 */
	public void undoWork(ActionContext context, TaskDescription taskDescription)
	{
		Object[] obj = getChangedObjects(context);
		VisualShape s = (VisualShape) obj[0];
		// Undo replaces the whole shape with its saved serialized copy. It does not re-insert the
		// single point or path.
		s.assign(readObject(oldCopy.getFile()));
	}
}
