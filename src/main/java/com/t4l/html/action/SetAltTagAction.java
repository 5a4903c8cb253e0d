/*
 * Undoable action that sets the name of each VisualMember among the given objects to one shared
 * string. The constructor keeps only VisualMember objects. On its first run doWork records the
 * current names and then writes the new value, and undoWork writes the recorded names back by
 * position. When merged after an earlier action of this type, it takes over the earlier recorded
 * names, so one undo returns to the state before the whole run.
 */
package com.t4l.html.action;

import com.t4l.action.Action;
import com.t4l.action.AsynchronousAction;
import com.t4l.action.LockedException;
import com.t4l.swing.TaskDescription;
import com.t4l.visual.VisualMember;

public class SetAltTagAction extends AsynchronousAction {

	private static final long serialVersionUID = 1L;

	String newValue;
	String[] oldValues;

	public SetAltTagAction(Action.InitiatingActionContext context, Object[] obj, String newValue) throws LockedException {
		super(context, isolateVisualMemberObjects(obj));
		this.newValue = newValue;
		// Fails when none of the supplied objects was a VisualMember.
		if (getChangedObjects(context).length == 0)
			throw new IllegalArgumentException("Illegal attempt to change the alt tag when there supported members provided.");
	}

	/**
	 * Works in two passes: it counts the matches, then fills an array of that size in input order.
	 * For example, {member, "x", null, member} gives a two-element array, because non-members and
	 * nulls fail instanceof.
	 */
	public static VisualMember[] isolateVisualMemberObjects(Object[] obj) {
		int ctr = 0;
		for (int i = 0; i < obj.length; i++)
			if (obj[i] instanceof VisualMember)
				ctr++;
		VisualMember[] members = new VisualMember[ctr];
		ctr = 0;
		for (int i = 0; i < obj.length; i++) {
			if (obj[i] instanceof VisualMember) {
				members[ctr++] = (VisualMember) obj[i];
			}
		}
		return members;
	}

	@Override
	protected void doWork(Action.ActionContext context, TaskDescription taskDescription) throws Exception {
		Object[] obj = getChangedObjects(context);

		// Names are recorded only once, so a redo, or an action that already took the earlier
		// action's names, keeps the values from before any change.
		if (oldValues == null) { // may have been concatenated since..
			oldValues = new String[obj.length];
			for (int i = 0; i < obj.length; i++)
				oldValues[i] = ((VisualMember) obj[i]).getName();
		}

		for (int i = 0; i < obj.length; i++)
			((VisualMember) obj[i]).setName(newValue);
	}

	@Override
	protected void undoWork(Action.ActionContext context, TaskDescription taskDescription) throws Exception {
		Object[] obj = getChangedObjects(context);
		// Pairs oldValues[i] with the i-th changed object, so this needs the same order as when
		// the names were recorded.
		for (int i = 0; i < obj.length; i++)
			((VisualMember) obj[i]).setName(oldValues[i]);
	}

	@Override
	protected boolean concatenateAfter(Action.ActionContext context, Action earlierAction) {
		// pretty simple -- new value is duplicate, so need to record the old
		// (which was before the earlier changes, so:)
		SetAltTagAction earlier = (SetAltTagAction) earlierAction;
		this.oldValues = earlier.oldValues;
		return true;
	}
}
