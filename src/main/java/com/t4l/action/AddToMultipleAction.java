/*
 * Records an insertion of copies of the same child nodes into one or more parents, so that it can
 * be run, undone and run again. The constructor keeps each parent only as a tree position and each
 * child as a clone, so the action holds no live tree nodes. doWork finds each parent by position,
 * inserts a fresh clone of every child into it and records the IDs the new nodes receive; a later
 * run asks for those same IDs again. undoWork finds the inserted nodes by those IDs and removes
 * them. Between runs the children are kept through writeObject and read back with readObject.
 */
package com.t4l.action;

import com.t4l.collaboration.locking.Lock;
import com.t4l.swing.TaskDescription;
import com.t4l.tree.Document;
import com.t4l.tree.DocumentNode;
import com.t4l.tree.DocumentNodeUtils;
import com.t4l.visual.VisualCanvas;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Vector;

import org.apache.commons.lang.ArrayUtils;

/**
 * Adds objects to multiple objects.
 */
public class AddToMultipleAction extends AddAction implements AsynchronousAction.NonAsynchronousAction
{

    // Which nodes we changed
    int[][] parentPosition;

    // Order we added the children in.
    Object[] child;

    // Place where we add the children. If it is out of range, we just
    // add it to the end.
    int preferredindex;

    @Override
    public boolean abortIfLocked()
    {
        return false;
    }

    @Override
    public Collection< ? extends Lock> getRequiredLocks(ActionContext context)
    {
        ArrayList<Lock> locks = new ArrayList<Lock>();
        // The superclass works out locks for a single parent, so each stored position is assigned
        // in turn to the inherited parentPosition and its locks are collected; a lock reported for
        // two parents stays in the list twice.
        for (int parentPositionIndex = 0; parentPositionIndex < parentPosition.length; parentPositionIndex++)
        {
            // Set the parent position to a single one, then get the locks
            // for that one.
            super.parentPosition = parentPosition[parentPositionIndex];
            locks.addAll(super.getRequiredLocks(context));
        }
        // Cleared after the loop so the inherited single-parent field does not keep the last
        // parent's position.
        super.parentPosition = null;
        return locks;
    }

    /**
     * Passed to VisualCanvas.insert when a parent is a canvas; other parents ignore it.
     */
    boolean center = true;

    /** Returns the parents that can accept every one of the children. */
    public static DocumentNode[] filterParents(DocumentNode[] parent,
            DocumentNode[] child)
    {
        Vector accepts = new Vector();
        // A parent is kept only if it accepts every child, and parent order is kept; for example
        // parents P1 and P2 with children c1 and c2, where P2 rejects c2, gives [P1]. An empty
        // child array keeps every parent.
        for (int i = 0; i < parent.length; i++)
        {
            boolean accepted = true;
            for (int j = 0; j < child.length; j++)
            {
                if (parent[i].canAcceptChild(child[j]) == false)
                {
                    accepted = false;
                    break;
                }
            }
            if (accepted) accepts.addElement(parent[i]);
        }
        return (DocumentNode[]) accepts
                .toArray(new DocumentNode[accepts.size()]);
    }

    /**
     * @param parent
     *            the parents to add the new children to.
     * @param child
     *            the new children.
     * @throws LockedException
     *             if a required lock was not available.
     */
    public AddToMultipleAction(InitiatingActionContext context, DocumentNode[] parent,
            DocumentNode[] child, int index, boolean center, AddType typePasted)
            throws LockedException
    {
        // ArrayUtils.clone copies both arrays, so later changes to the caller's arrays do not
        // reach what the superclass holds; the current selection is passed as well.
        super(context, (DocumentNode[]) ArrayUtils.clone(parent), context
                .getSelectionModel().getSelection(), (DocumentNode[]) ArrayUtils
                .clone(child));

        // Positions rather than nodes are stored, so doWork and undoWork find the parents again in
        // the document as it is when they run.
        parentPosition = new int[parent.length][];
        for (int i = 0; i < parent.length; i++)
            this.parentPosition[i] = parent[i].getTreePosition();
        // One slot per parent; null means no IDs have been recorded yet, and doWork fills the slot
        // on its first run.
        this.addedObjectIDs = new long[parent.length][];
        for (int i = 0; i < parent.length; i++)
            this.addedObjectIDs[i] = null;
        // The document comes from the first parent, so the parent array must not be empty.
        setDocument(parent[0].getDocument());
        this.child = new Object[child.length];
        for (int j = 0; j < child.length; j++)
        {
            // Children are cloned here, so the caller's nodes are never the ones inserted.
            this.child[j] = child[j].cloneNode();
        }
        this.center = center;
        this.preferredindex = index;
        this.type = typePasted;
    }

    public AddToMultipleAction(InitiatingActionContext context, DocumentNode parent,
            DocumentNode[] child, int index, boolean center, AddType type)
            throws LockedException
    {
        this(context, new DocumentNode[]
        { parent }, child, index, center, type);
    }

    public AddToMultipleAction(InitiatingActionContext context, DocumentNode parent,
            DocumentNode[] child, boolean center, AddType type)
            throws LockedException
    {
        // Defaulting the index to the current child count makes the children go at the end.
        this(context, parent, child, parent.getChildCount(), center, type);
    }

    public AddToMultipleAction(InitiatingActionContext context, DocumentNode parent,
            DocumentNode child, boolean center, AddType type) throws LockedException
    {
        this(context, parent,
                new DocumentNode[]
                { child }, parent.getChildCount(), center, type);
    }

    public AddType getType()
    {
        return type;
    }

    protected boolean concatenateAfter(ActionContext context, Action earlierAction)
    {
        return false;
    }

    long[][] addedObjectIDs = null;

    public void doWork(ActionContext context, TaskDescription task)
    {
        Document doc = context.getDocument();
        // If we're reading from files, make sure we have the files.
        File[] t = new File[child.length];
        // A child kept as a File from an earlier run is read back into a node; t remembers the
        // file so that the same file can be put back at the end instead of writing a new one.
        for (int a = 0; a < child.length; a++)
            if (child[a] instanceof File)
            {
                t[a] = (File) child[a];
                child[a] = readObject((File) child[a]);
            }

        // One slot for each inserted node; for example 3 parents and 2 children give 6.
        DocumentNode[] selAfter = new DocumentNode[parentPosition.length
                * child.length];
        int sctr = 0;
        for (int i = 0; i < parentPosition.length; i++)
        {
            DocumentNode parentObject = doc.getObjectAtPosition(parentPosition[i]);
            int index = preferredindex;
            // An index outside 0..childCount falls back to the end; with 4 existing children,
            // either 10 or -1 becomes 4.
            if (index < 0 || index > parentObject.getChildCount()) index = parentObject
                    .getChildCount();
            // On the first run for a parent that has an ID (or is the root), the IDs of the new
            // nodes are recorded. On later runs the same IDs are requested, so undoWork's lookups
            // by ID still find them. If the parent has ID -1 and is not the root, the slot stays
            // null and neither branch runs.
            boolean idsWereDefined = true;
            if (doc != null
                    && (parentObject.getID() != -1 || doc.getRoot() == parentObject)
                    && addedObjectIDs[i] == null)
            {
                idsWereDefined = false;
                addedObjectIDs[i] = new long[child.length];
            }
            // Children are inserted from last to first at the same index, so each insert pushes
            // the one before it to the right and the final order matches the child array: with A
            // and B at index 2, B goes in first and then A, leaving A at 2 and B at 3.
            for (int a = child.length - 1; a >= 0; a--)
            {
                // A fresh clone for every parent gives each parent its own node and leaves the
                // kept template unattached.
                DocumentNode node = ((DocumentNode) child[a]).cloneNode();
                selAfter[sctr++] = node;
                if (parentObject instanceof VisualCanvas)
                {
                    ((VisualCanvas) parentObject).insert(node, index, center);
                }
                else
                {
                    parentObject.insert(node, index);
                }

                if (idsWereDefined == false)
                {
                    addedObjectIDs[i][a] = node.getID();
                }
                else if (addedObjectIDs[i] != null)
                {
                    node.requestID(addedObjectIDs[i][a]);
                }
            }
            if (doc != null
                    && (parentObject.getID() != -1 || doc.getRoot() == parentObject))
            {
                parentObject = null;
            }
        }
        // Each child is kept as a file again: the file it was read from if there was one,
        // otherwise a newly written one.
        for (int a = child.length - 1; a >= 0; a--)
        {
            if (t[a] != null)
                child[a] = t[a];
            else
                child[a] = writeObject(child[a], true);
        }

        DocumentNodeUtils.sort(selAfter);
        setSelectionAfterAction(selAfter);

    }

    public void undoWork(ActionContext context, TaskDescription task)
    {

        Document doc = context.getDocument();
        for (int i = 0; i < parentPosition.length; i++)
        {

            DocumentNode parentObject = doc.getObjectAtPosition(parentPosition[i]);
            // A child still held as a node is written to a file. A child already held as a file is
            // replaced by the node with the recorded ID in this parent, written out as it is just
            // before removal. With several parents, the copy taken from the last parent is the one
            // kept.
            for (int a = child.length - 1; a >= 0; a--)
            {
                File file = null;
                if (child[a] instanceof DocumentNode)
                    file = writeObject(child[a], true);

                DocumentNode obj = null;
                if (!(child[a] instanceof DocumentNode)) obj = doc
                        .getObjectByID(addedObjectIDs[i][a]);
                if (file != null)
                    child[a] = file;
                else
                    child[a] = writeObject(obj, true);
            }

            // Relies on doWork having recorded IDs for this parent, since the inserted nodes are
            // found only by ID.
            long[] objids = addedObjectIDs[i];
            for (int a = 0; a < objids.length; a++)
            {
                DocumentNode obj = doc.getObjectByID(addedObjectIDs[i][a]);
                obj.removeFromParent();
            }

        }

    }

}
