/*
 * Changes the bubble type and anchor type of one or more VisualBubbles as an undoable asynchronous
 * action. On its first run, doWork records each bubble's old pair by node ID, and undoWork puts
 * those pairs back. After either direction, the cached shapes of each bubble's nearest enclosing
 * VisualGroup are cleared so the group's outline is rebuilt. A hook added to the action does the
 * same clearing for the changed nodes and for the selection after the action.
 */
package com.t4l.visual.action;

import com.t4l.action.Action;
import com.t4l.action.ActionHook;
import com.t4l.action.AsynchronousAction;
import com.t4l.action.LockedException;
import com.t4l.swing.TaskDescription;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.VisualBubble;
import com.t4l.visual.VisualGroup;
import com.t4l.visual.VisualMember;

import java.util.Hashtable;

/** Sets the bubble type and anchor type of one or more bubbles.
 */
public class SetBubbleTypeAction extends AsynchronousAction
{
    private static final long serialVersionUID = 1L;

    /** Clears the cached shapes of the groups that contain the changed
     * nodes and the nodes selected after the action.
     * */
    public static ActionHook CLEAR_GROUPS_HOOK = new ActionHook()
    {
        public void run(Action.ActionContext context, Action action)
        {
            DocumentNode[] nodes = action.getChangedObjects(context, false);
            SetBubbleTypeAction.clearGroups(nodes);
            nodes = action.getSelectionAfterAction(context, false);
            SetBubbleTypeAction.clearGroups(nodes);
        }
    };

    /**
     * newBubbleType and newAnchorType are the pair that doWork applies. oldTypes maps a node ID,
     * as a Long, to an int array holding the bubble type followed by the anchor type.
     */
    int newBubbleType, newAnchorType;
    Hashtable oldTypes;

    public SetBubbleTypeAction(
        final Action.InitiatingActionContext context,
        final VisualBubble bubble,
        final int bubbleType,
        final int anchorType)
        throws LockedException
    {
        // Wraps the single bubble in a one-element array and passes it to the array constructor.
        this(context, new VisualBubble[] { bubble }, bubbleType, anchorType);
    }

    public SetBubbleTypeAction(final Action.InitiatingActionContext context, final VisualBubble[] bubbles,
        final int bubbleType, final int anchorType)
        throws LockedException
    {
        super(context, bubbles);
        newBubbleType = bubbleType;
        newAnchorType = anchorType;
        addActionHook(CLEAR_GROUPS_HOOK);
    }

    protected boolean concatenateAfter(Action.ActionContext context, Action earlierAction)
    {
        // Returning false refuses to merge this action with an earlier one.
        return false;
    }

    protected void doWork(Action.ActionContext context, TaskDescription taskDescription)
        throws Exception
    {
        DocumentNode[] obj = getChangedObjects(context);
        // Old pairs are recorded only on the first run, so a redo reuses the values captured
        // before the first change.
        if (oldTypes == null) {
            oldTypes = new Hashtable();
            for (int i = 0; i < obj.length; i++) {
                int type = ((VisualBubble) obj[i]).getBubbleType();
                int anchor = ((VisualBubble) obj[i]).getAnchorType();
                oldTypes.put(new Long(obj[i].getID()), new int[] { type, anchor });
            }
        }
        for (int i = 0; i < obj.length; i++) {
            ((VisualBubble) obj[i]).setBubble(newBubbleType, newAnchorType);
        }
        clearGroups(obj);
    }

    protected void undoWork(Action.ActionContext context, TaskDescription taskDescription)
        throws Exception
    {
        DocumentNode[] obj = getChangedObjects(context);
        for (int i = 0; i < obj.length; i++) {
            // Needs doWork to have run first. A node with no entry in the map would give null
            // here, and reading old[0] would then throw.
            int[] old = (int[]) oldTypes.get(new Long(obj[i].getID()));
            ((VisualBubble) obj[i]).setBubble(old[0], old[1]);
        }
        clearGroups(obj);
    }

    /**
     * Nodes with no VisualGroup above them in the member chain are skipped.
     */
    protected static void clearGroups(DocumentNode[] obj)
    {
        for (int i = 0; i < obj.length; i++) {
            VisualGroup group = getGroup(obj[i]);
            if (group != null) {
                group.clearCachedShapes(true);
            }
        }
    }

    private static VisualGroup getGroup(DocumentNode n)
    {
        // Walks up the parents while the node is a VisualMember and returns the first VisualGroup
        // it meets, which may be the node itself. It returns null at the first node that is not a
        // member, or at a null parent.
        while (n instanceof VisualMember) {
            if (n instanceof VisualGroup) {
                return (VisualGroup) n;
            }
            else {
                n = n.getParent();
            }
        }
        return null;
    }

}
