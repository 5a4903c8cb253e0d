/*
 * Sets the protected flag on the lockable components in the current selection; SetLockAction
 * applies it through updateLocks.
 */
package com.t4l.visual.action;

import com.t4l.action.Action;
import com.t4l.action.LockedException;
import com.t4l.visual.VisualComponent;

public class SetProtectedAction extends SetLockAction {
	private static final long serialVersionUID = 1L;

	public SetProtectedAction(Action.InitiatingActionContext initiatingActionContext, boolean newState) throws LockedException {
		super(initiatingActionContext, isolateLockableComponents(initiatingActionContext.getSelectionModel().getSelection()), newState);
	}

	/**
	 * The locked and cloneable flags are cleared whatever newState is; only the protected flag
	 * follows the argument.
	 */
	protected void updateLocks(VisualComponent c, boolean newState) {
		c.setLocked(false);
		c.setCloneable(false);
		c.setProtected(newState);
	}
}
