/*
 * Marks the lockable components in the current selection as cloneable or not cloneable. It reuses
 * SetLockAction and changes only how the flags of each component are updated.
 */
package com.t4l.visual.action;

import com.t4l.action.Action;
import com.t4l.action.LockedException;
import com.t4l.visual.VisualComponent;

public class SetCloneableAction extends SetLockAction
{

    private static final long serialVersionUID = 1L;

    public SetCloneableAction(Action.InitiatingActionContext context, boolean newState)
        throws LockedException
    {
        super(
            context,
            isolateLockableComponents(context.getSelectionModel().getSelection()),
            newState);
    }

    protected void updateLocks(VisualComponent c, boolean newState)
    {
        // Only components whose cloneable flag differs from newState are changed. For them, locked
        // is set to newState and protected is cleared.
        if (c.isCloneable() != newState) {
            c.setLocked(newState);
            c.setCloneable(newState);
            c.setProtected(false);
        }
    }

}
