/*
 * Removes a set of nodes from their parents and puts them back on undo. The constructor filters
 * the requested nodes with isolateUnlockedObjects, drops any node whose ancestor is also listed,
 * and stores a ChildData snapshot for each node that remains. doWork removes the nodes from last
 * to first. undoWork reinserts them from first to last and rebuilds each snapshot from the
 * reinserted node, so a later run removes the nodes now in the tree.
 */
package com.t4l.action;

import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.t4l.collaboration.locking.DocumentNodeLock;
import com.t4l.collaboration.locking.Lock;
import com.t4l.swing.TaskDescription;
import com.t4l.tree.DocumentNode;
import com.t4l.tree.DocumentNodeUtils;
import com.t4l.util.Strings;

import java.util.Collection;
import java.util.Vector;

/**
 * This is the action called to remove objects from their parents.
 */
public class RemoveAction extends AsynchronousAction
{
    private static final long serialVersionUID = 1;

    ChildData[] data;

    boolean cutAction;

    /**
     * This constructor may be used to perform a removal that is not cut
     * operation.
     * 
     * @param context
     *            the context from which the action was initiated
     * @param children
     *            the objects to remove
     * @throws LockedException
     *             if an object is locked
     */
    public RemoveAction(InitiatingActionContext context, DocumentNode[] children)
            throws LockedException
    {
        this(context, children, false);
    }

    @Override
    public Collection< ? extends Lock> getRequiredLocks(ActionContext actionContext)
    {
        DocumentNode[] changed = getChangedObjects(actionContext, false);
        // Locks cover the descendants of every removed node and the children of each removed
        // node's parent.
        return Lists.newArrayList(Iterables.concat(DocumentNodeLock
                .lockDescendants(changed), DocumentNodeLock
                .lockChildren(DocumentNodeUtils.getParents(changed))));
    }

    /**
     * Drops every unlocked object whose ancestor is also in the list, since
     * removing the ancestor removes it as well.
     */
    public static DocumentNode[] resolveParents(DocumentNode[] obj)
    {
        DocumentNode[] list = isolateUnlockedObjects(obj);
        // With zero or one object there is no ancestor to check.
        if (list.length <= 1) return list;
        Vector v = new Vector();

        for (int i = 0; i < list.length; i++)
        {
            if (list[i] instanceof DocumentNode)
            {
                // For example, with [A, B] where B is a child of A, B is dropped and the result is
                // [A].
                if (isParentInList(list[i], list) == false)
                {
                    v.add(list[i]);
                }
            }
            else
            {
                v.add(list[i]);
            }
        }
        return (DocumentNode[]) v.toArray(new DocumentNode[v.size()]);
    }

    private static boolean isParentInList(DocumentNode child, Object[] list)
    {
        // Walks up one parent per call until it reaches a node with no parent, comparing with
        // equals; a grandchild of a listed node is found after two steps.
        DocumentNode parent = child.getParent();
        if (parent == null) return false;
        for (int i = 0; i < list.length; i++)
        {
            if (list[i].equals(parent))
            {
                return true;
            }
        }
        return isParentInList(parent, list);
    }

    public RemoveAction(InitiatingActionContext context, DocumentNode[] children, boolean cutAction)
            throws LockedException
    {

        // The resolved nodes become the changed objects, the filtered list becomes the selection
        // before, and no selection after is given.
        super(context, resolveParents(children), isolateUnlockedObjects(children),
                null);
        // Reloaded from the superclass, so the duplicate check and the snapshots use the resolved
        // list and not the caller's array.
        children = getChangedObjects(context);
        data = new ChildData[children.length];
        this.cutAction = cutAction;

        for (int a = 0; a < children.length; a++)
        {
            // getLastIndex compares by identity; in [A, B, A], A at position 0 has last index 2,
            // so the constructor throws.
            if (a != getLastIndex(children, children[a]))
            {
                throw new IllegalArgumentException(
                        "At least one object was listed more than once.");
            }
            data[a] = new ChildData(children[a]);
        }

        // Checked after the loop, which does not run on an empty list.
        if (children.length == 0)
        {
            throw new IllegalArgumentException(Strings
                    .Get("RemoveAction.NoObjectsError"));
        }
    }

    /** Returns the last location of the specified object in the specified list. */
    public static int getLastIndex(Object[] o, Object k)
    {
        // Scans from the end and returns -1 if the object is absent.
        for (int a = o.length - 1; a >= 0; a--)
            if (o[a] == k) return a;
        return -1;
    }

    protected boolean concatenateAfter(ActionContext context, Action earlierAction)
    {
        return false;
    }

    public boolean shouldRunInsideAWT(ActionContext context)
    {
        return false;
    }

    public void doWork(ActionContext context, TaskDescription taskDescription)
    {
        taskDescription.setIndeterminate(false);
        taskDescription.setMaximum(data.length);

        // Removal runs from last to first, the reverse of undoWork's reinsertion order; progress
        // is reported from data.length down to 1.
        for (int a = data.length - 1; a >= 0; a--)
        {
            data[a].remove(context);
            taskDescription.setProgress(a + 1);
        }

        boolean selcheck = true;
        // If any entry of the after-selection is null, the whole after-selection is replaced with
        // an empty one.
        Object[] obj = getSelectionAfterAction(context);
        for (int i = 0; i < obj.length; i++)
            if (obj[i] == null) selcheck = false;
        if (!selcheck)
        {
            setSelectionAfterAction(new DocumentNode[0]);
        }
    }

    public void undoWork(ActionContext context, TaskDescription taskDescription)
    {
        Object[] t = new Object[data.length];
        for (int a = 0; a < data.length; a++)
        {
            DocumentNode n = data[a].reinsert(context);
            // Reset the index:
            data[a] = new ChildData(n);
            t[a] = n;
        }
        // The reinserted nodes are passed through getPath and set as the selection before the
        // action.
        setSelectionBeforeAction(getPath(t));
    }

}
