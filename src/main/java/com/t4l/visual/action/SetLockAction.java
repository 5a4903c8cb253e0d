/*
 * Locks or unlocks selected components as an undoable action. The public constructor keeps only
 * lockable VisualComponents from the selection, reduced through filterRootObjects, and
 * construction fails if none remain. doWork records each component's locked, cloneable and
 * protected flags by ID on its first run, then applies updateLocks. undoWork restores all three
 * flags. concatenateAfter returns false, so lock actions are never merged.
 */
package com.t4l.visual.action;

import com.t4l.action.Action;
import com.t4l.action.AsynchronousAction;
import com.t4l.action.LockedException;
import com.t4l.swing.TaskDescription;
import com.t4l.tree.DocumentNode;
import com.t4l.tree.DocumentNodeUtils;
import com.t4l.visual.VisualComponent;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

public class SetLockAction
	extends AsynchronousAction
{
    private static final long serialVersionUID = 1L;
	Hashtable<Long, Boolean> originalLocked,
		originalCloneable,
		originalProtected;
	boolean newState;

	public SetLockAction(InitiatingActionContext ac, boolean newState)
		throws LockedException
	{
		this(ac, isolateLockableComponents(ac.getSelectionModel().getSelection()), newState);
	}

	protected SetLockAction(InitiatingActionContext ac, DocumentNode[] vc, boolean newState)
		throws LockedException
	{
		super(ac, vc);
		this.newState = newState;
		// Throwing here makes an empty or ineligible selection fail at construction instead of
		// yielding an action with no effect.
		if (getChangedObjects(ac).length == 0)
			throw new RuntimeException("No objects in the selection were VisualComponents, or the selection was empty.");
	}

	public boolean abortIfLocked() { return false; }
	
	protected static DocumentNode[] isolateLockableComponents(DocumentNode[] obj)
	{
		List<DocumentNode> p = new ArrayList<DocumentNode>();
		for (int i = 0; i < obj.length; i++)
			if ((obj[i] instanceof VisualComponent)
			&& (obj[i].isLockable()))
				p.add(obj[i]);
		return DocumentNodeUtils.filterRootObjects(DocumentNodeUtils.toDocumentNodeArray(p));
	}

	public boolean concatenateAfter(ActionContext context, Action earlierAction)
	{
		return false;
	}
	
	public void doWork(ActionContext context, TaskDescription task)
	{
		DocumentNode[] obj = getChangedObjects(context);
		// Recorded only once, so a redo keeps the flags from before the first run.
		if (originalLocked == null)
		{
			originalLocked = new Hashtable<Long, Boolean>();
			originalCloneable = new Hashtable<Long, Boolean>();
			originalProtected = new Hashtable<Long, Boolean>();
			for (int i = 0; i < obj.length; i++)
			{
				VisualComponent c = (VisualComponent)obj[i];
				originalLocked.put(new Long(c.getID()), new Boolean(c.isLocked()));
				originalCloneable.put(new Long(c.getID()), new Boolean(c.isCloneable()));
				originalProtected.put(new Long(c.getID()), new Boolean(c.isProtected()));
			}
		}

		for (int i = 0; i < obj.length; i++)
		{
			VisualComponent c = (VisualComponent)obj[i];
			updateLocks(c, newState);
		}

	}
	
	public void undoWork(ActionContext context, TaskDescription task)
	{
		Object[] obj = getChangedObjects(context);
		for (int i = 0; i < obj.length; i++)
		{
			VisualComponent c = (VisualComponent)obj[i];
			// All three flags come back from the first-run maps, including ones updateLocks left
			// untouched.
			c.setLocked(originalLocked.get(new Long(c.getID())).booleanValue());
			c.setCloneable(originalCloneable.get(new Long(c.getID())).booleanValue());
			c.setProtected(originalProtected.get(new Long(c.getID())).booleanValue());
		}
	}
	
	/**
	 * A component changes if it is not cloneable and its lock differs from state, or if it is
	 * cloneable and state is true; a change sets the lock and clears cloneable and protected.
	 * Example: cloneable and unlocked with state true becomes locked, not cloneable and not
	 * protected, while a cloneable component with state false is left as is.
	 */
	protected void updateLocks(VisualComponent c, boolean state)
	{
		if ((! c.isCloneable()) && (c.isLocked() != state)
		|| (state && c.isCloneable()))
		{
			c.setLocked(state);
			c.setCloneable(false);
			c.setProtected(false);
		}
	}
}
