/*
 * Shows or hides visual members as an undoable action. The constructors end with the array form,
 * which throws if no changed objects remain. doWork records each member's visibility by ID on its
 * first run and then applies the new state; undoWork restores it by ID. abortIfLocked returns
 * false, and concatenateAfter always returns false.
 */
package com.t4l.visual.action;

import com.t4l.action.Action;
import com.t4l.action.AsynchronousAction;
import com.t4l.action.LockedException;
import com.t4l.swing.TaskDescription;
import com.t4l.visual.VisualMember;

import java.util.Hashtable;

/**
 * Undoable action that sets the visibility of visual members.
 */
public class SetVisibilityAction extends AsynchronousAction {
	private static final long serialVersionUID = 1l;
	//~ Instance fields ****************************************************************************

	Hashtable<Long, Boolean> originals;
	boolean newState;

	//~ Constructors *******************************************************************************

	public SetVisibilityAction(InitiatingActionContext context, boolean newState) throws LockedException {
		// Only this constructor filters its input; the selection is cut down to VisualMember
		// instances before being passed on.
		this(context, isolateVisualMembers(context.getSelectionModel().getSelection()), newState);
	}

	public SetVisibilityAction(InitiatingActionContext context, VisualMember member, boolean newState) throws LockedException {
		this(context, new VisualMember[] { member }, newState);
	}
	public SetVisibilityAction(InitiatingActionContext context, VisualMember[] members, boolean newState) throws LockedException {
		super(context,members);
		this.newState = newState;

		if (getChangedObjects(context).length == 0) {
			// An empty selection, or one with no visual members, fails here instead of producing
			// an action that does nothing.
			throw new RuntimeException(
			  "No objects in the selection were VisualComponents, or the selection was empty.");
		}
	}
	@Override
	public boolean abortIfLocked() { return false; }

	//~ Methods ************************************************************************************

	public static VisualMember[] isolateVisualMembers(Object [] nodes) {
		// The first pass counts the matches so the result array has exactly that size. The second
		// pass fills it in the original order, and null entries are skipped because instanceof is
		// false for them.
		int ctr = 0;

		for (int i=0;i<nodes.length;i++)
			if (nodes[i] instanceof VisualMember) ctr++;

		VisualMember [] members = new VisualMember[ctr];
		ctr = 0;
		for (int i=0;i<nodes.length;i++)
			if (nodes[i] instanceof VisualMember) members[ctr++] = (VisualMember)nodes[i];

		return members;
	}
	public boolean concatenateAfter(ActionContext context, Action earlierAction) {
		return false;
	}

	public void doWork(ActionContext context, TaskDescription ti) {
		Object[] changed = getChangedObjects(context);

		// Visibility is recorded only on the first run, so a redo after an undo does not replace
		// the original states with the values it set itself.
		if (originals == null) {
			originals = new Hashtable<Long, Boolean>();
			for (int i=0;i<changed.length;i++) {
				VisualMember member = (VisualMember) changed[i];
				originals.put(new Long(member.getID()), new Boolean(member.isVisible()));
			}
		}
		for (int i=0;i<changed.length;i++) {
			VisualMember member = (VisualMember) changed[i];
			member.setVisible(newState);
		}
	}

	public void undoWork(ActionContext context, TaskDescription ti) {
		Object[] changed = getChangedObjects(context);
		for (int i=0;i<changed.length;i++) {
			VisualMember member = (VisualMember) changed[i];
			// Lookup is by member ID rather than by position, so the order of the changed objects
			// does not matter here.
			Boolean visible = originals.get(new Long(member.getID()));
			member.setVisible(visible);
		}
	}
}
