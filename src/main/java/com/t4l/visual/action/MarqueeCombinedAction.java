/*
 * Groups several actions under the CombinedAction machinery for marquee edits; each constructor
 * and override forwards straight to CombinedAction and the class holds no state of its own, so
 * running, undoing and joining behave as in the parent.
 */
package com.t4l.visual.action;

import com.t4l.action.Action;
import com.t4l.action.CombinedAction;
import com.t4l.action.LockedException;
import com.t4l.swing.TaskDescription;
import com.t4l.tree.DocumentNode;

public class MarqueeCombinedAction extends CombinedAction {

	/**
	 * Fixed stream identifier; changing it stops earlier serialized instances of this class from
	 * being read back.
	 */
	public static final long serialVersionUID = ( long ) -238468291;

	public MarqueeCombinedAction( InitiatingActionContext context, Action firstAction, Action secondAction )
			throws LockedException {
		super( context, firstAction, secondAction );
	}

	public MarqueeCombinedAction( InitiatingActionContext context, Action[] actions ) throws LockedException {
		super( context, actions );
	}

	/**
	 * Passes the changed nodes explicitly along with the actions.
	 */
	public MarqueeCombinedAction( InitiatingActionContext context, DocumentNode[] objects, Action[] actions )
			throws LockedException {
		super( context, objects, actions );
	}

	/**
	 * Returns whatever CombinedAction decides, with no marquee-specific rule added.
	 */
	@Override
	protected boolean concatenateAfter( ActionContext context, Action earlierAction ) {
		return super.concatenateAfter( context, earlierAction );
	}

	@Override
	protected void doWork( ActionContext context, TaskDescription taskDescription ) throws Exception {
		super.doWork( context, taskDescription );
	}

	@Override
	public void setSelectionBeforeAction( DocumentNode[] newObjects ) {
		super.setSelectionBeforeAction( newObjects );
	}

	@Override
	protected void undoWork( ActionContext context, TaskDescription taskDescription ) throws Exception {
		super.undoWork( context, taskDescription );
	}

}
