/*
 * Undoable action that moves the anchor of VisualBubble nodes to one new point. doWork captures
 * the first bubble's current anchor once as oldAnchor and then sets newAnchor on every changed
 * node; undoWork restores oldAnchor on all of them. When merged with an earlier action of this
 * type, it takes over that action's oldAnchor, so one undo returns to the anchor before the whole
 * series. A hook added in the constructor resets the handles of every VisualTransformControls of
 * the editor, and the required locks cover the changed nodes and their descendants.
 */
package com.t4l.visual.controls;

import com.t4l.action.Action;
import com.t4l.action.LockedException;
import com.t4l.collaboration.locking.DocumentNodeLock;
import com.t4l.collaboration.locking.Lock;
import com.t4l.doc.DocumentEditor;
import com.t4l.geom.SerializablePoint2D;
import com.t4l.swing.TaskDescription;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.VisualBubble;

import java.awt.geom.Point2D;
import java.util.Collection;

/**
 * An action to set the anchor of bubbles.
 */
class SetBubbleAnchorAction extends Action {
    /**
     * Copied from the given anchor at construction, so later changes to the caller's point do not
     * affect this action.
     */
    SerializablePoint2D newAnchor;
    /**
     * Null until the first doWork or a concatenation fills it, and never overwritten afterwards.
     */
    SerializablePoint2D oldAnchor;

    private static final long serialVersionUID = 1L;

    /** Instantiates an action that sets the anchor of a bubble. */
    public SetBubbleAnchorAction(final InitiatingActionContext context, VisualBubble bubble,
        Point2D anchor, Object eventKey) throws LockedException {
        super(context, new DocumentNode[] { bubble }, eventKey);

        newAnchor = new SerializablePoint2D(anchor);

        addActionHook(new Runnable() {
            public void run() {
                // The document editor is read from the context when the hook runs, not at
                // construction.
                DocumentEditor docEditor = context.getDocumentEditor();
                VisualTransformControls[] vtc = VisualComponentControls
                    .get(docEditor, VisualTransformControls.class);
                for (VisualTransformControls v : vtc) {
                    v.resetHandles();
                }
            }
        });
    }

    /**
     * If the given action is the same <tt>SetBubbleAnchorAction</tt>, then it
     * is easy to just concatenate the actions.
     */
    protected boolean concatenateAfter(ActionContext context, Action earlierAction) {
        // The cast is unchecked, so this may only receive a SetBubbleAnchorAction. Only the
        // earlier action's old anchor is kept, while this action's newAnchor stays the target.
        SetBubbleAnchorAction a = (SetBubbleAnchorAction) earlierAction;
        oldAnchor = a.oldAnchor;
        return true;
    }

    /**
     * Returns locks on the changed nodes and their descendants as requiredLocks
     */
    public Collection<? extends Lock> getRequiredLocks(ActionContext context) {
        DocumentNode[] changed = getChangedObjects(context, false);
        return DocumentNodeLock.lockDescendants(changed);
    }

    protected void doWork(ActionContext context, TaskDescription taskDescription) throws Exception {
        DocumentNode[] changed = null;
        changed = getChangedObjects(context);

        // The null check keeps an anchor inherited by concatenation and stops a redo from
        // capturing the already-moved position.
        if (oldAnchor == null) {
            oldAnchor = new SerializablePoint2D(((VisualBubble) changed[0]).getBubbleAnchor());
        }

        for (int i = 0; i < changed.length; i++) {
            ((VisualBubble) changed[i]).setBubbleAnchor(newAnchor);
        }
    }

    protected void undoWork(ActionContext context, TaskDescription taskDescription)
        throws Exception {
        DocumentNode[] changed = null;
        changed = getChangedObjects(context);

        // Every changed bubble gets the same oldAnchor, which came from the first changed bubble.
        for (int i = 0; i < changed.length; i++) {
            ((VisualBubble) changed[i]).setBubbleAnchor(oldAnchor);
        }
    }

}
