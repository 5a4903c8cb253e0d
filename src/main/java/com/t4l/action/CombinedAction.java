/*
 * Groups several actions so they are done and undone as one action. Its changed objects are the
 * union of the sub-actions' changed objects, worked out before the superclass constructor runs.
 * doWork runs the sub-actions in array order and undoWork undoes them in reverse. Resources from
 * asynchronous sub-actions are merged under keys prefixed with each sub-action's ID and split back
 * out on attach. Locks are merged as a set, and isVisual and shouldRunInsideAWT are true if any
 * sub-action returns true.
 */
package com.t4l.action;

import com.google.common.base.Objects;
import com.google.common.collect.Iterables;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.t4l.collaboration.locking.Lock;
import com.t4l.collaboration.resource.CollaborationResourceGenerator;
import com.t4l.doc.DocumentEditor;
import com.t4l.swing.TaskDescription;
import com.t4l.tree.DocumentNode;
import com.t4l.tree.DocumentNodeUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

public class CombinedAction extends AsynchronousAction
{
    private static final long serialVersionUID = 1L;

    /**
     * DEFAULT leaves the after-selection alone in doWork; the other modes rebuild it from the
     * sub-actions.
     */
    private PostActionSelection postActionSelection = PostActionSelection.DEFAULT;

    /**
     * Held as passed in; getActions returns this same array.
     */
    Action[] actions;

    public CombinedAction(InitiatingActionContext context, Action a1, Action a2)
            throws LockedException
    {
        this(context, new Action[]
        { a1, a2 });
    }

    public CombinedAction(InitiatingActionContext context, Action a1, Action a2, Action a3)
            throws LockedException
    {
        this(context, new Action[]
        { a1, a2, a3 });
    }

    public CombinedAction(InitiatingActionContext context, Action a1, Action a2, Action a3, Action a4)
            throws LockedException
    {
        this(context, new Action[]
        { a1, a2, a3, a4 });
    }

    public CombinedAction(InitiatingActionContext context, Collection<? extends Action> actions)
            throws LockedException
    {
        this(context, actions.toArray(new Action[actions.size()]));
    }

    @Override
    public String toString()
    {
        return Objects.toStringHelper(this).add("id", this.getActionID())
                .add("sub", Arrays.toString(actions)).toString();
    }

    @Override
    public Map<String, CollaborationResourceGenerator> getPublishedResources(
            ActionContext context)
    {
        Map<String, CollaborationResourceGenerator> allResources = Maps.newHashMap();
        // Sub-actions that are not AsynchronousAction are skipped. Keys become ID plus a dot plus
        // the sub-action's key, so a sub-action with ID 7 publishing img gives 7.img.
        Iterable<AsynchronousAction> asyncActions = Iterables.filter(Arrays
                .asList(actions), AsynchronousAction.class);
        for (AsynchronousAction action : asyncActions)
        {
            Map<String, CollaborationResourceGenerator> resources = action
                    .getPublishedResources(context);
            for (Map.Entry<String, CollaborationResourceGenerator> entry : resources
                    .entrySet())
            {
                allResources.put(action.getActionID() + "." + entry.getKey(),
                        entry.getValue());
            }
        }
        return allResources;
    }

    @Override
    public List<String> getRequiredResources()
    {
        List<String> allRequired = new ArrayList<String>();
        Iterable<AsynchronousAction> asyncActions = Iterables.filter(Arrays
                .asList(actions), AsynchronousAction.class);
        for (AsynchronousAction action : asyncActions)
        {
            for (String required : action.getRequiredResources())
                allRequired.add(action.getActionID() + "." + required);
        }
        return allRequired;
    }

    @Override
    public void attachPublishedResources(Map<String, Serializable> allResources)
            throws Exception
    {
        Iterable<AsynchronousAction> asyncActions = Iterables.filter(Arrays
                .asList(actions), AsynchronousAction.class);
        for (AsynchronousAction action : asyncActions)
        {
            // The key's ID plus the dot is cut off before handing it over: for ID 7, 7.img is cut
            // at index 2 to give img.
            int idLength = action.getActionID().length();
            Map<String, Serializable> resources = Maps.newHashMap();
            for (Map.Entry<String, Serializable> entry : allResources.entrySet())
            {
                if (entry.getKey().startsWith(action.getActionID()))
                {
                    resources.put(entry.getKey().substring(idLength + 1), entry
                            .getValue());
                }
            }
            action.attachPublishedResources(resources);
        }

    }

    @Override
    public void setSelectionBeforeAction(DocumentNode[] newObjects)
    {
        // The same selection goes to every sub-action as well as to this action.
        for (int i = 0; i < actions.length; i++)
        {
            actions[i].setSelectionBeforeAction(newObjects);
        }
        super.setSelectionBeforeAction(newObjects);
    }

    @Override
    public void setSelectionAfterAction(DocumentNode[] newObjects)
    {
        for (int i = 0; i < actions.length; i++)
        {
            actions[i].setSelectionAfterAction(newObjects);
        }
        super.setSelectionAfterAction(newObjects);
    }

    public Action[] getActions()
    {
        return actions;
    }

    public CombinedAction(InitiatingActionContext context, Action[] actions)
            throws LockedException
    {
        this(context, combineObjects(context, actions), actions);
    }

    /**
     * This makes sure that all the actions map to the same document editor.
     */
    private static DocumentEditor combineEditors(Action[] a)
    {
        DocumentEditor e = a[0].currentContext.getDocumentEditor();
        for (int b = 1; b < a.length; b++)
        {
            if (a[b].currentContext.getDocumentEditor() != e)
            {
                throw new IllegalArgumentException(
                        "Two actions cannot be combined if they map to "
                                + "different documents.");
            }
        }
        return e;
    }

    private static DocumentNode[] combineObjects(ActionContext context, Action[] a)
    {
        // Duplicates are dropped with Vector.contains, which uses equals, and first-seen order is
        // kept; for example [n1, n2] and [n2, n3] give [n1, n2, n3].
        Vector v = new Vector();
        for (int i = 0; i < a.length; i++)
        {
            DocumentNode[] t = a[i].getChangedObjects(context, false);

            for (int b = 0; b < t.length; b++)
            {
                if (v.contains(t[b]) == false) v.add(t[b]);
            }
        }
        return DocumentNodeUtils.toDocumentNodeArray(v);
    }

    @Override
    public Collection< ? extends Lock> getRequiredLocks(ActionContext context)
    {
        // A set, so a lock that is equal across two sub-actions appears once.
        Set<Lock> locks = Sets.newHashSet();
        for (Action action : actions)
        {
            locks.addAll(action.getRequiredLocks(context));
        }
        return locks;
    }

    public CombinedAction(InitiatingActionContext context, DocumentNode[] objects, Action[] actions)
            throws LockedException
    {
        super(context, objects);
        this.actions = actions;
    }

    public boolean containsAction(String actionClassName)
    {
        // Matching is a case-insensitive substring test on the fully qualified class name, so
        // remove matches com.t4l.action.RemoveAction. Only direct sub-actions are checked.
        actionClassName = actionClassName.toLowerCase();
        for (int a = 0; a < actions.length; a++)
        {
            if (actions[a].getClass().getName().toLowerCase().indexOf(actionClassName) != -1)
            {
                return true;
            }
        }
        return false;
    }

    protected void doWork(ActionContext context, TaskDescription taskDescription)
            throws Exception
    {
        boolean recalculatePostActionSelection = false;
        // RECALCULATE_IF_UNDEFINED rebuilds the selection only when no after-selection IDs exist
        // when doWork starts.
        if (postActionSelection.equals(PostActionSelection.RECALCULATE_ALWAYS))
            recalculatePostActionSelection = true;
        else if (postActionSelection.equals(PostActionSelection.RECALCULATE_IF_UNDEFINED))
            recalculatePostActionSelection = (selectionAfterActionIDs == null || selectionAfterActionIDs.length == 0);

        List<DocumentNode> selectionAfterAction = new ArrayList<DocumentNode>();
        for (int i = 0; i < actions.length; i++)
        {
            boolean success = false;
            try
            {
                actions[i].doAction(context, taskDescription);
                if (recalculatePostActionSelection)
                {
                    selectionAfterAction.addAll(Arrays
                            .asList(actions[i].getSelectionAfterAction(context)));
                }
                success = true;
            }
            finally
            {
                // success stays false only if doAction threw; the exception is not caught, so it
                // passes on after the index and class are printed and the later sub-actions do not
                // run.
                if (success == false)
                {
                    System.err.println("i = " + i + "\n"
                            + "actions[i].getClass().getName() = "
                            + actions[i].getClass().getName());
                }
            }
        }
        if (recalculatePostActionSelection)
        {
            // The superclass setter is called because this class's own override would push the
            // merged list down into every sub-action.
            super.setSelectionAfterAction(DocumentNodeUtils.toDocumentNodeArray(selectionAfterAction));
        }
    }

    protected void undoWork(ActionContext context, TaskDescription taskDescription)
            throws Exception
    {
        // Reverse order, so each sub-action is undone while the state left by the sub-actions
        // before it is still in place.
        for (int i = actions.length - 1; i >= 0; i--)
        {
            actions[i].undoAction(context, taskDescription);
        }
    }

    /** Indicates if the given action should be concatenated. */
    protected boolean concatenateAfter(ActionContext context, Action earlierAction)
    {
        return false;
    }

    public boolean isVisual(ActionContext context)
    {
        for (int i = 0; i < actions.length; i++)
        {
            if (actions[i].isVisual(context)) return true;
        }
        return false;
    }

    public static enum PostActionSelection
    {
        DEFAULT, RECALCULATE_IF_UNDEFINED, RECALCULATE_ALWAYS
    };

    /**
     * Sets whether the selection after the action is recalculated from the
     * selections of the sub-actions: never (DEFAULT), only if the
     * selectionAfterAction hasn't been set, or always.
     */
    public void setUseSubActionPostSelections(PostActionSelection selectionMode)
    {
        this.postActionSelection = selectionMode;
    }

    public boolean shouldRunInsideAWT(ActionContext context)
    {
        for (Action a : actions)
        {
            if (a.shouldRunInsideAWT(context))
            {
                return true;
            }
        }
        return false;
    }
}
