package com.t4l.action;

import com.google.common.base.Objects;
import com.google.common.collect.Maps;
import com.t4l.Tech4Learning;
import com.t4l.awt.Repaintable;
import com.t4l.awt.action.SetShadowAction;
import com.t4l.collaboration.Collaborator;
import com.t4l.collaboration.locking.DocumentNodeLock;
import com.t4l.collaboration.locking.Lock;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.SelectionModel;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.error.ErrorManager;
import com.t4l.io.BytesOnlyObjectOutputStream;
import com.t4l.io.FileManager;
import com.t4l.io.MiscIO;
import com.t4l.io.ResourceAwareInputStream;
import com.t4l.io.ResourceAwareOutputStream;
import com.t4l.io.ResourceManager;
import com.t4l.io.SerializableFile;
import com.t4l.io.SessionManager;
import com.t4l.swing.ScrollablePreview;
import com.t4l.swing.TaskDescription;
import com.t4l.tree.Document;
import com.t4l.tree.DocumentNode;
import com.t4l.tree.DocumentNodeUtils;
import com.t4l.tree.TreePosition;
import com.t4l.visual.ImageSelection;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualCanvasGroup;
import com.t4l.visual.VisualComponent;
import com.t4l.visual.VisualImage;
import com.t4l.visual.VisualMember;
import com.t4l.visual.swing.VisualCanvasPanel;
import com.t4l.xml.ZipResourceManager;

import java.awt.Frame;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.lang.reflect.Array;
import java.util.Arrays;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.Vector;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import javax.swing.JFrame;
import javax.swing.tree.DefaultTreeModel;

/**
 * An {@link Action} is a means to perform an undoable change to
 * a {@link Document}.  Subclasses implement the work and its undo; this
 * class tracks the affected objects and selections by their IDs.
 */
public abstract class Action implements Serializable {

    /**
     * Serial version UID for compatibility across versions of this class.
     */
    private static final long serialVersionUID = 1L;

    /**
     * An exception to indicate that a needed object in an action was removed.
     */
    public static class MissingObjectException extends NullPointerException {

        /**
         * Serial version UID for compatibility across versions of this class.
         */
        private static final long serialVersionUID = 1L;
        
        /**
         * The action context which generated the exception.
         */
        ActionContext context;
        
        /**
         * The object ID whose object is not on the document.
         */
        long missingID;

        /**
         * Creates an exception for an object ID that is not on the document.
         * 
         * @param id - the missing object ID
         * @param context - the context in which the object was looked up
         */
        public MissingObjectException(long id, ActionContext context) {
            this.missingID = id;
            this.context = context;
        }
        
        /**
         * Returns the object ID whose object is not on the document.
         * 
         * @return the object ID
         */
        public long getObjectID() {
            return missingID;
        }
        
        /**
         * Returns the {@link ActionContext} through which the {@link Action}
         * was running when the exception occurred.
         * 
         * @return the current {@link ActionContext} 
         */
        public ActionContext getActionContext() {
            return context;
        }
    }

    /**
     * An exception to indicate that a needed selection in an Action
     * was missing or empty.
     */
    public static class EmptySelectionException extends RuntimeException {

        /**
         * Serial version UID for compatibility across versions of this class.
         */
        private static final long serialVersionUID = 1L;

        /**
         * Create a new empty selection exception.
         */
        public EmptySelectionException() {}
        
        /**
         * Create a new empty selection exception.
         * 
         * @param s - message for the exception
         */
        public EmptySelectionException(String s) {
            super(s);
        }

    }

    /**
     * A random number generator with which new action IDs are generated.
     */
    public static Random ActionIDGenerator = new Random();

    /**
     * This controls whether locked objects can be modified by this action.
     *
     * @return true if the locks on objects should be considered (locked
     *   objects are not acted on.)
     */
    public boolean abortIfLocked()
    {
        return true;
    }

    /** True if this action requires a VCP cache flush after it completes. */
    private boolean vcpCacheDirty = false;

    /**
     * Returns true if this action requires a VCP cache flush after it completes.
     *
     * @return true if the VCP cache should be dirtied.
     */
    public boolean isVCPCacheDirty() {
        return vcpCacheDirty;
    }

    /**
     * Sets whether this action requires a VCP cache flush after it completes.
     *
     * @param b true if this action requires a VCP cache flush after it completes.
     */
    public void setVCPCacheDirty(boolean b) {
        vcpCacheDirty = b;
    }

    /**
     * This method indicates whether the ActionHandler should submit this action
     * for processing within the AWT Event Queue.
     *
     * @param context - the context in which this action will run
     * @return true if this action should be run on the AWT Event Queue.  A slow
     *   method should probably return false (generally this default is fine.)
     */
    public boolean shouldRunInsideAWT(ActionContext context) {
        return true;
    }

    /**
     * Returns a list of {@link Lock}s that must be acquired in order to do this
     * {@link Action} on this {@link Document}.
     *
     * @return a {@link Collection} of {@link Lock} objects.  The default
     *   implementation locks the properties of the changed objects.
     */
    public Collection<? extends Lock> getRequiredLocks(ActionContext context) {
        DocumentNode[] changed = getChangedObjects(context, false);
        return DocumentNodeLock.lockProperties(changed);
    }

    /** Whether this action is transparent. */
    private boolean transparent = false;

    /**
     * Returns true if this action is transparent.
     *
     * @return true if this action is transparent
     */
    public boolean isTransparent()
    {
        return transparent;
    }

    /**
     * Sets whether this action is transparent.
     *
     * @param b - true if this action is transparent
     */
    public void setTransparent(boolean b)
    {
        transparent = b;
    }

    /** The time this action was created. */
    public final long when = System.currentTimeMillis();

    /**
     * This function removes the most recently stored action and forces a
     * concatenation between that action and the current action.  This is not
     * generally recommended, but is provided to satisfy a very specific
     * situation.
     */
    protected boolean forceConcatenation(ActionContext context) {
        ActionManager actionManager = context.getDocumentEditor().getActionManager();
        Action previous = actionManager.peek();

        //If the last action is of the same class and can be merged into this one...
        if(previous != null && previous.getClass().equals(this.getClass())
                && concatenateAfter(context, previous)) {

            actionManager.removeAction(previous);
            return true;
        } else {

            return false;
        }
    }

    /**
     * Holds the document, document editor and repaintable within which an
     * action is performed.  Each object that is to be manipulated by this
     * action should belong to this document.
     */
    public static class ActionContext {

        //the document which contains the objects referenced in this action
        Document document;
        //the document editor data for this action
        protected DocumentEditor documentEditor;
        //the repaintable associated with this action
        Repaintable repaintable;

        protected ActionContext() {}
        
        /**
         * Constructs a new ActionContext from the {@link DocumentEditor}.
         * 
         * @param docEditor the current DocumentEditor 
         */
        public ActionContext(DocumentEditor docEditor) {
            documentEditor = docEditor;
            document = docEditor.getDocument();
            repaintable = docEditor.getRepaintable();
        }

        /**
         * Returns the {@link DocumentEditor} instance which is the scope of
         * this action context.
         *
         * @return the {@link DocumentEditor} instance the action will be
         *   applied within.
         */
        public DocumentEditor getDocumentEditor() {
            return documentEditor;
        }

        /**
         * Returns the {@link Document} instance which is the scope of
         * this action context.
         *
         * @return the {@link Document} instance the action will be
         *   applied within.
         */
        public Document getDocument() {
            return document;
        }

        /**
         * Returns the {@link Repaintable} associated with this current context.
         *
         * @return the {@link Repaintable} associated with this current context.
         */
        public Repaintable getRepaintable() {
            return repaintable;
        }
    }

    /**
     * The context in which an {@link Action} is created; this extends
     * {@link ActionContext} to also contain the selection model.
     */
    public static class InitiatingActionContext extends ActionContext {

        //the selection model at the time the action is created
        SelectionModel selectionModel;

        /**
         * Returns the selection model associated with this current context.
         *
         * @return the {@link SelectionModel} associated with this current context.
         */
        public SelectionModel getSelectionModel() {
            return selectionModel;
        }
    }
    
    /**
     * The {@link ActionContext} this action was last created, performed,
     * undone or concatenated in.
     */
    transient ActionContext currentContext = new ActionContext();

    /** Identifiers of the objects last modified by this action. */
    long[] objectIDs;

    /** Identifiers of the objects selected before this action. */
    long[] selectionBeforeActionIDs;

    /** Identifiers of the objects selected after this action. */
    long[] selectionAfterActionIDs;
    
    /**
     * The {@link Collaborator} that originated this {@link Action},
     * should it be available.
     */
    protected final Collaborator originator;

    /** The unique ID of this action */
    private long actionID;

    /** Key used to decide whether consecutive actions of the same class
     *  may be concatenated; -1 means no concatenation.
     */
    private long eventKey;

    /**
     * Constructs a new {@link Action} based on the objects that will be
     * modified, the objects that were selected when the action started, and
     * the objects to consider selected once this action has completed.
     *
     * @param context - the context in which this action is created
     * @param objects - the objects this action modifies
     * @param selectionBeforeAction - the objects selected before this action
     * @param selectionAfterAction - the objects selected after this action
     */
    public Action(InitiatingActionContext context, DocumentNode[] objects,
            DocumentNode[] selectionBeforeAction,
            DocumentNode[] selectionAfterAction) throws LockedException {
        this(context, objects, selectionBeforeAction, selectionAfterAction, null);
    }

    /**
     * Constructs a new {@link Action} based on the objects that will be
     * modified during the action, the objects that the user had selected before
     * this action, and the objects that that should be considered as selected
     * after the action is performed.
     *
     * @param context - the context in which this action is created
     * @param objects - the objects this action modifies
     * @param selectionBeforeAction - the objects selected before this action
     * @param selectionAfterAction - the objects selected after this action
     * @param eventKey - a {@link Long} key identifying this sequence of actions;
     *   any other value gets a random key.
     */
    public Action(InitiatingActionContext context, DocumentNode[] objects,
            DocumentNode[] selectionBeforeAction,
            DocumentNode[] selectionAfterAction,
            Object eventKey) throws LockedException {

        this (context, objects, eventKey);

        //isolate the objects that are unlocked
        DocumentNode[] selectionBeforeAction2 = isolateUnlockedObjects(selectionBeforeAction);
        DocumentNode[] selectionAfterAction2 = isolateUnlockedObjects(selectionAfterAction);


        // The selection checks only reject a selection that was non-empty and became fully locked.
        // A partly locked selection is still stored in full below, not in its filtered form.
        if (abortIfLocked())
        {
            //throw an exception if the user had selected something that happens
            //to be completely locked
            if ((selectionBeforeAction != null)&&
                    (selectionBeforeAction2.length == 0)&&
                    (selectionBeforeAction.length > 0))
            {
                throw new LockedException();
            }

            //throw an exception if the user had selected something that happens
            //to be completely locked after the action
            if ((selectionAfterAction != null)&&
                    (selectionAfterAction2.length == 0)&&
                    (selectionAfterAction.length > 0))
            {
                throw new LockedException();
            }
        }

        // The unfiltered arrays are stored on purpose, and these setters overwrite whatever IDs
        // the delegated constructor recorded. A null selection becomes an empty array, not null.
        setSelectionAfterAction(selectionAfterAction);
        setSelectionBeforeAction(selectionBeforeAction);
    }


    /**
     * Isolates the objects that can be modified, i.e. everything except
     * locked {@link VisualComponent}s.
     *
     * @param nodes - the nodes that are potentially locked
     * @return the subset of nodes that aren't locked, or null if nodes is null
     */
    public static DocumentNode[] isolateUnlockedObjects(DocumentNode[] nodes)
    {
        // Null input returns null, not an empty array, so callers must check before reading
        // length.
        if (nodes == null) return null;

        //count the nodes that are not locked visual components
        int ctr = 0;
        // Two passes are used: the first counts the kept nodes so the result array can be sized
        // exactly, and the second fills it in the original order. Only VisualComponents can be
        // locked; every other node is always kept.
        for (int i = 0; i < nodes.length; i++)
        {
            if (nodes[i] instanceof VisualComponent)
            {
                if (((VisualComponent)nodes[i]).isLocked())
                {
                    continue;
                }
            }

            ctr++;
        }

        DocumentNode[] result = new DocumentNode[ctr];
        ctr = 0;
        for (int i = 0; i < nodes.length; i++)
        {
            //skip all objects that are visual components, and are locked
            if (nodes[i] instanceof VisualComponent)
            {
                if (((VisualComponent)nodes[i]).isLocked())
                {
                    continue;
                }
            }

            //keep unlocked visual components, and any other objects
            result[ctr++] = nodes[i];
        }

        return result;
    }

    /**
     * Returns the ID of this action.
     *
     * @return the ID of this action as a string.
     */
    public String getActionID()
    {
        return Long.toString(actionID);
    }

    /** {@inheritDoc Object#toString} */
    @Override
    public String toString() {
        
        Objects.ToStringHelper helper = Objects.toStringHelper(this)
                .add("id", actionID).add("t", transparent);
        if(objectIDs != null && objectIDs.length >= 5) {
            helper.add("numobjs", objectIDs.length);
        } else {
            helper.add("objs", Arrays.toString(objectIDs));
        }
        return helper.toString();
    }

    /**
     * Returns the event key belonging to this action.
     *
     * @return the event key associated with this action.
     */
    protected Long getEventKey()
    {
        return eventKey;
    }

    /**
     * Sets the event key; a {@link Long} other than -1 is used as is,
     * anything else is replaced by a random key.
     */
    public final void setEventKey(Object eventKey)
    {
        // Only a Long other than -1 is kept, so a caller cannot store the "no concatenation" value
        // on purpose. Null, -1, or a boxed Integer all get a fresh random key, which is almost
        // surely unique, so such actions will not concatenate.
        if ((eventKey instanceof Long)&&(!eventKey.equals(-1L)))
        {
            this.eventKey = (Long)eventKey;
        }
        else
        {
            this.eventKey = ActionIDGenerator.nextLong();
        }
    }

    /**
     * Constructs a new {@link Action} based on the objects that were
     * selected when the action started.
     *
     * @param objects - the objects that will form the primary selection
     */
    public Action(InitiatingActionContext context, DocumentNode[] objects) throws LockedException {

        this(context, objects, null);
    }

    /**
     * Constructs a new {@link Action} based on the objects that were
     * selected when the action started.
     *
     * @param objects - the objects that will form the new selection
     * @param eventKey - a {@link Long} key identifying this sequence of actions;
     *   any other value gets a random key.
     */
    public Action(InitiatingActionContext context, DocumentNode[] objects, Object eventKey) throws LockedException {

        // Every action registers itself, weakly, so that anyActionsReference can see its files
        // without keeping the action alive. Deserialized actions register in readObject, because
        // this constructor does not run for them.
        allActions.add(new WeakReference<Action>(this));

        this.currentContext = context;

        originator = context.getDocumentEditor() != null &&
                context.getDocumentEditor().getCollaborationGroup() != null ?
                context.getDocumentEditor().getCollaborationGroup().getSelf() : null;

        actionID = ActionIDGenerator.nextLong();
        setEventKey(eventKey);

        //remove locked objects
        if (abortIfLocked())
        {
            //remove any objects that are VisualComponents and locked
            DocumentNode[] unlockedObjects = isolateUnlockedObjects(objects);

            //throw an exception if the user had selected something that happens
            //to be completely locked
            if ((unlockedObjects.length == 0)&&(objects.length > 0))
            {
                throw new LockedException();
            }

            objects = unlockedObjects;
        }

        DocumentNode[] selectionBeforeAction;
        DocumentNode[] selectionAfterAction;
        // Without a selection model, both selections start empty, and only the modified objects
        // are recorded.
        if (context.getSelectionModel() != null)
        {
            selectionBeforeAction = context.getSelectionModel().getSelection();

            selectionAfterAction = objects;

            //accumulate the visual member ancestors of the visual components
            //if this action considers the tree
            if (isConsideringTree())
            {
                //remove the visual members from the selection, then add back
                //the visual members on the path to each visual component
                int objectCount = objects.length;

                // Visual members from the current selection are dropped first, so only the members
                // on paths to modified components come back; the result is a selection tree that
                // follows what was edited.
                selectionAfterAction = remove(selectionAfterAction, VisualMember.class);

                for (int i = 0; i < objectCount; i++)
                {
                    //take the image selection if we have one
                    if (objects[i] instanceof ImageSelection)
                    {
                        DocumentNode[] objectsCopy = objects.clone();

                        selectionAfterAction = add(selectionAfterAction, objectsCopy, objects.length-1, objects.length-1);
                    }
                    //accumulate the ancestors of a visual component
                    else if (objects[i] instanceof VisualComponent)
                    {
                        VisualComponent vc = (VisualComponent)objects[i];

                        //figure out the distance to the root
                        int ctr = 0;
                        DocumentNode node = vc;
                        while (node != null)
                        {
                            node = node.getParent();
                            ctr++;
                        }

                        //find the nodes which are on the path to "vc"
                        DocumentNode[] ancestors = new DocumentNode[ctr];
                        ctr--;
                        node = vc;
                        while (node != null)
                        {
                            ancestors[ctr--] = node;
                            node = node.getParent();
                        }

                        //determine the first VisualMember
                        int firstMember = -1;
                        // Setting j to length stops the loop at the first VisualMember closest to
                        // the root. From there to vc, every node on the path is added.
                        for (int j = 0; j < ancestors.length; j++)
                        {
                            if (ancestors[j] instanceof VisualMember)
                            {
                                firstMember = j;
                                j = ancestors.length;
                            }
                        }

                        //"vc" is on the end of the path
                        int lastIndex = ancestors.length - 1;

                        //if there was a visual member in this path
                        if (firstMember != -1)
                        {
                            // add() nulls entries of ancestors that are already selected;
                            // ancestors is a local array, so only this call sees that change.
                            selectionAfterAction = add(selectionAfterAction, ancestors, firstMember, lastIndex);
                        }
                    }
                }
            }
        }
        else
        {
            selectionBeforeAction = new DocumentNode[0];
            selectionAfterAction = new DocumentNode[0];
        }

        // IDs are recorded only when there is something to record and every node belongs to one
        // document. Otherwise objectIDs and both selection ID arrays stay null, and the getters
        // fall back or return empty.
        if (objects.length + selectionBeforeAction.length + selectionAfterAction.length > 0)
        {
            boolean canUseRootDocument = true;
            // Short-circuiting stops at the first array that fails. Later arrays are then not
            // examined, so they cannot set the context's document.
            canUseRootDocument = canUseRootDocument && considerDocument(currentContext, selectionBeforeAction);
            canUseRootDocument = canUseRootDocument && considerDocument(currentContext, objects);
            canUseRootDocument = canUseRootDocument && considerDocument(currentContext, selectionAfterAction);

            //if all of the objects belong to the same document, then
            //lets record the objects and selections as IDs
            if (canUseRootDocument)
            {
                //lets save the ID's of the objects we have modified
                objectIDs = new long[objects.length];
                for (int i = 0; i < objectIDs.length; i++)
                {
                    objectIDs[i] = objects[i].getID();
                }

                selectionBeforeActionIDs = new long[selectionBeforeAction.length];
                for (int i = 0; i < selectionBeforeActionIDs.length; i++)
                {
                    selectionBeforeActionIDs[i] = selectionBeforeAction[i].getID();
                }

                selectionAfterActionIDs = new long[selectionAfterAction.length];
                for (int i = 0; i < selectionAfterActionIDs.length; i++)
                {
                    selectionAfterActionIDs[i] = selectionAfterAction[i].getID();
                }

                // Clearing these locals has no effect outside this method; the action keeps only
                // IDs, never node references.
                objects = null;
                selectionBeforeAction = null;
                selectionAfterAction = null;
            }
        }
    }

    /**
     * Returns the collaborator that created this Action.
     *
     * @return the collaborator that created this Action.
     */
    public Collaborator getCollaborator()
    {
        return originator;
    }

    /**
     * Registers a deserialized action in the list of all actions.
     */
    private void readObject(ObjectInputStream stream)
    throws IOException, ClassNotFoundException
    {
        stream.defaultReadObject();
        // Restores the registration in allActions that the constructor would have made; without
        // it, a deserialized action's files could be deleted while it still uses them.
        allActions.add(new WeakReference<Action>(this));
    }

    /**
     * Remove the set of objects that are an instance of the indicated class.
     */
    private static DocumentNode[] remove(DocumentNode[] nodes, Class<VisualMember> type)
    {
        int ctr = 0;
        for (int i = 0; i < nodes.length; i++)
        {
            if (!type.isInstance(nodes[i])) ctr++;
        }

        DocumentNode[] result = new DocumentNode[ctr];
        ctr = 0;
        for (int i = 0; i < nodes.length; i++)
        {
            if (!type.isInstance(nodes[i]))
            {
                result[ctr++] = nodes[i];
            }
        }

        return result;
    }

    /**
     * Appends the elements of second from index from to index to (inclusive)
     * to first, as long as no such element appears in first already.
     * Elements already present are set to null in second.
     */
    private static DocumentNode[] add(DocumentNode[] first, DocumentNode[] second, int from, int to)
    {
        //run through the list and do an "n^2" search for members to add into
        //the selection list.  Mark them as null so we can easily skip them.
        for (int i = from; i <= to; i++)
        {
            for (int j = 0; j < first.length; j++)
            {
                if (first[j] == second[i])
                {
                    second[i] = null;
                }
            }
        }

        int ctr = 0;
        for (int i = from; i <= to; i++)
        {
            if (second[i] != null) ctr++;
        }

        // The result has the length of first plus the surviving entries in [from, to]. For
        // example, first of length 3 plus 2 new nodes gives a result of length 5, with first
        // copied unchanged at the front.
        DocumentNode[] result = new DocumentNode[first.length + ctr];

        ctr = first.length;
        System.arraycopy(first, 0, result, 0, first.length);

        for (int i = from; i <= to; i++)
        {
            if (second[i] != null)
            {
                result[ctr++] = second[i];
            }
        }

        return result;
    }

    /** {@inheritDoc Object#hashCode} */
    @Override
    public int hashCode()
    {
        // The hash comes from actionID only, consistent with equals. The remainder keeps the value
        // within the int range; a negative ID gives a negative hash.
        return (int)(actionID % Integer.MAX_VALUE);
    }

    /** {@inheritDoc Object#equals} */
    @Override
    public boolean equals(Object obj)
    {
        if (!(obj instanceof Action)) return false;
        Action other = (Action)obj;
        return actionID == other.actionID;
    }

    /** A flag to indicate whether we add selected tree objects to the selection */
    private boolean considerTree = true;

    /**
     * Returns true if the visual member ancestors of the modified visual
     * components are added to the selection after this action.
     *
     * @return true if the tree is considered when building the selection.
     */
    protected boolean isConsideringTree()
    {
        return considerTree;
    }

    /**
     * Sets whether the tree is considered when building the selection.
     *
     * @param considerTree - true to add the visual member ancestors to the selection
     */
    public void setConsideringTree(boolean considerTree)
    {
        this.considerTree = considerTree;
    }

    /**
     * Returns true if all nodes belong to the context's document.  If the
     * context has no document yet, it takes the document of the first node
     * that has one.
     */
    private boolean considerDocument(ActionContext context, DocumentNode[] nodes)
    {
        //lets keep a flag to see if we can use the document ID's instead
        //of the objects themselves
        boolean canUseDocument = true;

        for (int i = 0; i < nodes.length; i++)
        {
            // This test fails only for null entries, since the array's type is already
            // DocumentNode; a null anywhere disables ID recording.
            if (!(nodes[i] instanceof DocumentNode))
            {
                canUseDocument = false;
            }
            else
            {
                DocumentNode node = nodes[i];
                Document doc = node.getDocument();

                // The first node that has a document fixes the context's document. Every later
                // node must share that same document, compared by identity.
                if (context.getDocument() == null)
                {
                    if (doc != null)
                    {
                        context.document = doc;
                    }
                    else
                    {
                        canUseDocument = false;
                    }
                }
                else if (context.getDocument() != doc)
                {
                    canUseDocument = false;
                }
            }
        }

        return canUseDocument;
    }

    /**
     * Returns an array of objects which were modified or selected in this
     * {@link Action}.
     *
     * @param context - the context in which to get changed objects
     * @return an array of objects which were modified or selected in this
     *   {@link Action}
     */
    public final DocumentNode[] getChangedObjects(ActionContext context) {

        return getChangedObjects(context, true);
    }

    /**
     * Returns an array of objects which were modified or selected in this
     * {@link Action}, resolved from document IDs.
     *
     * @param context - the context in which to use the changed object IDs
     * @return an array of objects which were modified or selected in this
     *   {@link Action}
     */
    public DocumentNode[] getChangedObjects(ActionContext context, boolean throwExceptionIfMissing) {

        return getObjects(objectIDs, context, throwExceptionIfMissing);
    }

    /**
     * Returns a copy of the IDs of the objects which were modified or
     * selected in this {@link Action}.
     *
     * @return the IDs of the objects which were modified or selected in this
     *   {@link Action}
     */
    public long[] getChangedObjectIDs()
    {
        //duplicate the ID's so they can't be accidentally changed
        long[] copy = new long[objectIDs.length];
        System.arraycopy(objectIDs, 0, copy, 0, copy.length);
        return copy;
    }

    /**
     * Returns DocumentNodes from their IDs.
     *
     * @param ids - the IDs of the nodes we are retrieving
     * @return the corresponding nodes to the IDs passed in.
     */
    protected static DocumentNode[] getObjects(long[] ids, ActionContext context, boolean throwExceptionIfMissing)
    {
        // Without recorded IDs, the result is an empty array, never null.
        if (ids == null) return new DocumentNode[0];

        DocumentNode[] nodes = new DocumentNode[ids.length];

        for (int i = 0; i < nodes.length; i++)
        {
            Document doc;

            doc = context.getDocument();
            // A missing object leaves null in its slot unless throwExceptionIfMissing is set. In
            // that case the tree is printed to stderr first, to help diagnose the missing ID.
            nodes[i] = doc == null ? null : doc.getObjectByID(ids[i]);

            if (nodes[i] == null && throwExceptionIfMissing)
            {
                System.err.println("Missing object ID "+ids[i]);
                context.getDocument().getRoot().printTree();
                throw new MissingObjectException(ids[i], context);
            }
        }

        return nodes;
    }

    /**
     * Returns the path leading to this child.
     *
     * @param child - child extracted from a longer path
     * @return The path that leads to this child
     */
    protected static DocumentNode[] getPath(Object[] child)
    {
        Vector<Object> v = new Vector<Object>();
        for (int i = 0; i < child.length; i++)
        {
            if (child[i] instanceof DocumentNode)
            {
                // Duplicates are skipped using equals. Each visual member then pulls in its chain
                // of visual-member parents, stopping at the first parent that is not a
                // VisualMember.
                if (!v.contains(child[i]))
                {
                    v.add(child[i]);
                }

                if (child[i] instanceof VisualMember)
                {
                    VisualMember current = (VisualMember)child[i];

                    while (current.getParent() instanceof VisualMember)
                    {
                        current = (VisualMember)current.getParent();
                        if (!v.contains(current)) v.add(current);
                    }
                }
            }
        }

        return DocumentNodeUtils.toDocumentNodeArray(v);
    }

    /**
     * Returns a DocumentNode array containing nodes in the selection
     * before the action was taken.  Without a recorded selection, these
     * are the nodes modified by the action.
     *
     * @param context - the context in which to resolve the selection before the action
     * @return a DocumentNode array containing nodes in the selection before
     *   this action happened.
     */
    public final DocumentNode[] getSelectionBeforeAction(ActionContext context)
    {
        try
        {
            if (this.selectionBeforeActionIDs != null)
            {
                DocumentNode[] nodes = new DocumentNode[selectionBeforeActionIDs.length];
                for (int i = 0; i < nodes.length; i++)
                {
                    //resolve each object ID
                    nodes[i] = context.getDocument().getObjectByID(selectionBeforeActionIDs[i]);
                }

                return nodes;
            }
        }
        catch (RuntimeException e)
        {
            // The failing action's class is logged, then the same exception is rethrown unchanged.
            System.err.println("This occurred while processing a "+this.getClass().getName());
            throw e;
        }

        return getChangedObjects(context);
    }

    /**
     * Returns a DocumentNode array containing nodes in the selection
     * after the action was taken.  Without a recorded selection, these
     * are the nodes modified by the action.
     *
     * @param context - the context in which to resolve the selection after the action
     * @return a DocumentNode array containing nodes in the selection after
     *   this action happened.
     */
    public final DocumentNode[] getSelectionAfterAction(ActionContext context) {

        return getSelectionAfterAction(context, true);
    }

    /**
     * Returns a DocumentNode array containing nodes in the selection
     * after the action was taken.  Without a recorded selection, these
     * are the nodes modified by the action.
     *
     * @param context - the context in which to resolve the selection after the action
     * @return a DocumentNode array containing nodes in the selection after
     *   this action happened.
     */
    public final DocumentNode[] getSelectionAfterAction(ActionContext context, boolean throwExceptionIfMissing)
    {
        //we return only unique objects that still exist in the document
        if (this.selectionAfterActionIDs != null)
        {
            // The set drops duplicates and missing nodes, so the order of the result is
            // unspecified and may differ from the recorded order.
            HashSet<DocumentNode> set = new HashSet<DocumentNode>();
            for (int i = 0; i < selectionAfterActionIDs.length; i++)
            {
                //resolve each object ID
                DocumentNode node = context.getDocument().getObjectByID(selectionAfterActionIDs[i]);
                if (node != null)
                {
                    set.add(node);
                }
            }

            return set.toArray(new DocumentNode[set.size()]);

        }

        // Without recorded IDs, this falls back to the changed objects.
        return getChangedObjects(context, throwExceptionIfMissing);
    }

    protected void setDocument(Document d) {

        currentContext.document = d;
    }

    /**
     * Performs the work of this action on the model.
     *
     * @param context - the context in which this action will run
     * @param taskDescription - the task description that will hold progress about
     *    this action
     *
     * @exception Exception - thrown to abort the operation.
     */
    protected abstract void doWork(ActionContext context,
            TaskDescription taskDescription) throws Exception;

    /**
     * Undo the effects of this action.
     *
     * @param context - the context in which to undo this action
     * @param taskDescription - the task description that can be stored to describe
     *   the progress of the action.
     */
    protected abstract void undoWork(ActionContext context,
            TaskDescription taskDescription) throws Exception;

    /**
     * The times at which this action last completed and last started.
     */
    long lastCompleted = 0, lastStarted = 0;

    /**
     * This is the time at which this action was last finished.
     *
     * @return the time at which this action was last completed
     */
    public long getLastCompleted() {

        return lastCompleted;
    }

    /**
     * This is the time at which this action was started the last time.
     *
     * @return the time at which this action was last started
     */
    public long getLastStarted() {

        return lastStarted;
    }
    
    /**
     * These are the various states that this action could be in.
     */
    public enum ActionState { STATE_WAITING, STATE_FINISHED, STATE_WORKING, STATE_UNDONE };
    
    /** The state of this action */
    private ActionState state = ActionState.STATE_WAITING;

    /**
     * Obtains the current status of this action.
     *
     * @return STATE_WAITING, STATE_FINISHED, STATE_WORKING, or STATE_UNDONE
     */
    public ActionState getState() {
        return state;
    }

    /**
     * Each action stores the time at which it completes.
     *
     * @param newValue - the time this task completed
     */
    protected void setLastCompleted(long newValue) {
        lastCompleted = newValue;
    }

    /**
     * This method returns true if the affected object's drawing surface
     * should be refreshed after this action completes.
     *
     * @param context - the context in which this method is being called
     * @return true if this action makes changes that will influence the visible
     *   component of the application
     */
    public boolean isVisual(ActionContext context) {

        return true;
    }

    /**
     * Sets the selection for this action after it has been performed.
     * This is sometimes needed by an action that will handle its own
     * selection after it is completed.
     *
     * @param newObjects - the objects that will be returned as the
     *  selection after completing this action.
     */
    public void setSelectionAfterAction(long[] newObjects) {

        selectionAfterActionIDs = new long[newObjects.length];
        System.arraycopy(newObjects, 0, selectionAfterActionIDs, 0, newObjects.length);
    }

    /**
     * Sets the selection for this action after it has been performed.
     * This is sometimes needed by an action that will handle its own
     * selection after it is completed.
     *
     * @param newObjects - the objects that will be returned as the
     *  selection after completing this action.
     */
    public void setSelectionAfterAction(DocumentNode[] newObjects)
    {
        // A null array clears the selection to empty rather than null, which disables the fallback
        // to the changed objects in the getters.
        if (newObjects == null)
        {
            selectionAfterActionIDs = new long[0];
            return;
        }

        selectionAfterActionIDs = new long[newObjects.length];
        for (int i = 0; i < newObjects.length; i++)
        {
            if (newObjects[i] == null)
            {
                // A null element is rejected before any ID is read, with the index in the message;
                // IDs already written to the new array are kept.
                throw new NullPointerException("newObjects["+i+"] was null");
            }

            if (getClass().equals(SetShadowAction.class) && newObjects.getClass().equals(VisualImage.class))
                Thread.dumpStack();

            selectionAfterActionIDs[i] = newObjects[i].getID();
        }
    }

    /**
     * Sets the selection for this action before it is performed.
     *
     * @param newObjects - the objects that will be returned as the
     *  selection before this action.
     */
    protected void setSelectionBeforeAction(DocumentNode[] newObjects)
    {
        // Unlike the after-selection setter, null elements are not checked and will throw on
        // getID.
        if (newObjects == null)
        {
            selectionBeforeActionIDs = new long[0];
            return;
        }

        selectionBeforeActionIDs = new long[newObjects.length];
        for (int i = 0; i < newObjects.length; i++)
        {
            selectionBeforeActionIDs[i] = newObjects[i].getID();
        }
    }

    /**
     * Does nothing by default.
     *
     * @param e - the ActionEvent indicating that this Action was
     *   performed.
     */
    public void actionPerformed(ActionEvent e)
    {
    }

    /**
     * Performs this action: runs {@link #doWork}, repaints the affected
     * area and records the completion time.
     */
    public final void doAction(ActionContext context,
            TaskDescription taskDescription) throws Exception {

        currentContext = context;

        // A finished action runs again only while a buffer is being flushed; otherwise a repeated
        // call is a no-op, though the context is still replaced first.
        if (state == ActionState.STATE_FINISHED && !this.isFlushingBuffer) {

            return;
        }

        lastStarted = System.currentTimeMillis();

        try
        {
            state = ActionState.STATE_WORKING;

            //save the pre-selection
            Rectangle preSelectionBounds = null, postSelectionBounds = null;

            // The before-selection is resolved before doWork, so its bounds cover the area the
            // change is about to leave. The after bounds are taken once doWork is done.
            DocumentNode[] preSelection = getSelectionBeforeAction(context);

            if (context.getRepaintable() != null) {

                //we will want to repaint the area on the screen that we are
                //about to affect and the new area on the screen
                preSelectionBounds = context.getRepaintable().getBounds(preSelection);
            }
            else if (Tech4Learning.isDebugging())
            {
                SessionManager.printOnce("Warning: the repaintable for a "+
                        "\""+getClass().getName()+"\" was null...");
            }

            // Canvases are stamped with the start time both before and after the work, so each
            // affected canvas shows activity from the moment the action begins.
            notifyCanvases(context, lastStarted);

            //do the action
            doWork(context, taskDescription);
            // The state becomes FINISHED before the repaint. If doWork throws, the state stays
            // WORKING.
            state = ActionState.STATE_FINISHED;

            //save the post-selection
            DocumentNode[] postSelection = getSelectionAfterAction(context);

            //determine the area we will need to repaint post-selection
            if (context.getRepaintable() != null) {

                //determine the area we will need to repaint
                postSelectionBounds = context.getRepaintable().getBounds(postSelection);

                // preSelectionBounds is grown in place by Rectangle.add, so the union is built
                // without a new object. When only one of the bounds exists, that one is used.
                Rectangle dirty = preSelectionBounds;

                if (dirty == null) {

                    dirty = postSelectionBounds;
                } else {

                    if (postSelectionBounds != null) dirty.add(postSelectionBounds);
                }
                doRepaint(context, dirty);
            }

            setLastCompleted(System.currentTimeMillis());
            // The cache is cleared after the repaint request and the completion time.
            if (isVCPCacheDirty()) clearVCPCache(context);
            notifyCanvases(context, lastStarted);

        }
        catch (RuntimeException e)
        {
            System.err.println("An exception occurred while performing a " + this.getClass().getName());
            throw e;
        }
    }

    /**
     * This method determines what is repainted so that we only repaint the
     * area this action affects.
     *
     * @param context - the context in which to perform the repaint
     * @param dirtyBounds - the rectangle on the document that needs to be
     *   repainted
     */
    protected void doRepaint(ActionContext context, Rectangle dirtyBounds) {

        if (dirtyBounds != null) context.getRepaintable().repaint(dirtyBounds);
    }

    /**
     * Adds an action hook to this action.
     *
     * @param runnable - the Runnable to add as a hook
     */
    public void addActionHook(Runnable runnable)
    {
        currentContext.getDocumentEditor().getActionManager().addActionHook(this, runnable);
    }

    /**
     * Adds an action hook to this action.
     *
     * @param hook - the ActionHook to add
     */
    public void addActionHook(ActionHook hook)
    {
        currentContext.getDocumentEditor().getActionManager().addActionHook(this, hook);
    }

    /**
     * Removes an action hook from this action.
     *
     * @param hook - the ActionHook to remove
     */
    public void removeActionHook(ActionHook hook)
    {
        currentContext.getDocumentEditor().getActionManager().removeActionHook(this, hook);
    }

    /**
     * Undoes this action: runs {@link #undoWork}, repaints the affected
     * area and records the completion time.
     *
     * @param context - the context in which to undo this action
     * @param taskDescription - the task description for this operation.
     */
    public final void undoAction(ActionContext context,TaskDescription taskDescription) throws Exception {

        currentContext = context;

        if (state == ActionState.STATE_UNDONE) {

            return;
        }
        lastStarted = System.currentTimeMillis();
        state = ActionState.STATE_WORKING;

        Rectangle r = null;
        // Bounds are taken before the undo so that removed or moved objects still have their old
        // area repainted. Missing objects do not throw here.
        DocumentNode[] changedBefore = getChangedObjects(context, false);

        if (context.getRepaintable() != null) {
            //first get all bound boxes which will change as a result of this action:
            r = context.getRepaintable().getBounds(changedBefore);
        }

        undoWork(context, taskDescription);

        DocumentNode[] changedAfter = getChangedObjects(context, false);

        //obtain the bound box of the changes after the undo
        if (context.getRepaintable() != null) {

            if (r != null) {
                //repaint the area we originally intersected.  Remember,
                //this might involve removing the object, but the bounds
                //change after the method above.
                context.getRepaintable().repaint(r);
            }

            // Objects that are missing after the undo are null entries in changedAfter; repaint
            // receives them as they are.
            context.getRepaintable().repaint(changedAfter);
        }

        // The state is set only after undoWork completes. An exception leaves it WORKING, so a
        // retry is not skipped.
        state = ActionState.STATE_UNDONE;

        //indicate the time this was modified
        setLastCompleted(System.currentTimeMillis());

        //clear the VCP cache if we were asked to do so
        if (isVCPCacheDirty()) clearVCPCache(context);

        notifyCanvases(context, lastStarted);
    }

    /**
     * Notifies the visual canvas associated with the changed objects, if any,
     * that things changed at a particular time.
     *
     * @param context - the ActionContext describing the caller
     * @param t - the timestamp of the change
     */
    protected final void notifyCanvases(ActionContext context, long t)
    {
        //update the visual canvases associated with these objects
        //to indicate activity
        Object[] objects = getChangedObjects(context, false);
        // Null entries, meaning missing objects, are skipped in the loop. A group stamps all of
        // its canvases directly; a member or canvas stamps its one canvas through vc.
        if (objects == null) objects = new Object[0];

        VisualCanvas vc = null;

        for (int i = 0; i < objects.length; i++)
        {
            if (objects[i] != null)
            {
                vc = null;

                //update the visual member's parent canvases
                if (objects[i] instanceof VisualMember)
                {
                    vc = ((VisualMember)objects[i]).getCanvas();
                }
                //update the canvas itself
                else if (objects[i] instanceof VisualCanvas)
                {
                    vc = (VisualCanvas)objects[i];
                }
                //update every canvas of a group
                else if (objects[i] instanceof VisualCanvasGroup)
                {
                    VisualCanvas[] canvases = ((VisualCanvasGroup)objects[i]).getCanvases();
                    for (int j = 0; j < canvases.length; j++)
                    {
                        canvases[j].setLastModifiedTime(t);
                    }
                }

                if (vc != null)
                {
                    vc.setLastModifiedTime(t);
                }
            }
        }
    }

    /**
     * Flushes the {@link VisualCanvasPanel} image cache.
     *
     * @param context - the momentary context of the {@link Action}
     */
    protected void clearVCPCache(ActionContext context)
    {
        Frame frame = context.getDocumentEditor().getRootFrame();

        if (frame instanceof ApplicationFrame)
        {
            ApplicationFrame af = (ApplicationFrame)frame;
            VisualCanvasPanel vcp = af.getVisualCanvasPanel();

            if (vcp != null)
            {
                vcp.clearCache();
            }
        }
    }

    /**
     * Determines whether this action should concatenate with an earlier
     * action in the undo buffer, and merges them if so.
     *
     * @param context - the context in which this action resides
     * @param earlierAction - the preceding action with which we may consolidate.
     * @return true if the actions have been consolidated
     */
    protected abstract boolean concatenateAfter(ActionContext context, Action earlierAction);

    /**
     * Determines whether this action concatenates with an earlier action.
     * Both actions must be of the same class, share the same event key
     * (other than -1), and modify the same objects; then
     * {@link #concatenateAfter} decides.
     *
     * @param context - the context in which to consider concatenating with this action
     * @param earlierAction - the preceding action with which we may consolidate.
     * @return true if the actions have been consolidated
     */
    public final boolean concatenate(ActionContext context, Action earlierAction) {

        currentContext = context;

        //if the earlier action is null, the actions don't concatenate
        if (earlierAction == null) {

            return false;
        }

        //if the actions aren't the same class, they don't concatenate
        if (!earlierAction.getClass().equals(getClass())) {

            return false;
        }

        // Unboxing is safe because eventKey is a primitive field and getEventKey never returns
        // null. The -1 check mirrors setEventKey, which never stores -1 but leaves room for a
        // subclass override of getEventKey.
        if (earlierAction.getEventKey().longValue() == -1 || this.getEventKey().longValue() == -1)
        {
            //if either action has an event key of -1,
            //then they don't concatenate
            return false;
        }
        else if (!earlierAction.getEventKey().equals(this.getEventKey()))
        {
            //if the event keys don't match, then actions don't concatenate
            return false;
        }
        else
        {
            //if any modified objects don't match, the actions don't concatenate
            boolean returnValue;

            Object[] objects1 = getChangedObjects(context, false);
            Object[] objects2 = earlierAction.getChangedObjects(context, false);

            // When neither action has any changed objects, the object comparison is skipped and
            // the subclass decides alone.
            if ((objects1 == null || objects1.length == 0) && (objects2 == null || objects2.length == 0)) {

                returnValue = concatenateAfter(context, earlierAction);
            } else   {

                if (objects1 == null || objects2 == null) {

                    returnValue = concatenateAfter(context, earlierAction);
                }   else {

                    // Equal lengths plus "each of ours appears in theirs" is treated as the same
                    // object set. Duplicates are not counted, so for example [A, A] and [A, B]
                    // still match.
                    if (objects1.length != objects2.length) {

                        return false;
                    }


                    for (int i = 0; i < objects1.length; i++) {

                        //each object from this action must match one of
                        //the objects in the earlier action.

                        boolean hit = false;
                        for (int j = 0; j < objects2.length; j++) {

                            // Missing objects resolve to null with throwExceptionIfMissing false,
                            // so two nulls are treated as a match.
                            if (objects1[i] == null && objects2[j] == null) {

                                hit = true;
                                j = objects2.length;
                            }   else if (objects1[i] != null && objects2[j] != null && objects1[i].equals(objects2[j])) {

                                hit = true;
                                j = objects2.length;
                            }
                        }

                        if (!hit) {

                            return false;
                        }
                    }


                    returnValue = concatenateAfter(context, earlierAction);
                }
            }

            //Take over the files of the earlier action when we concatenate,
            //so they are still deleted on finalization.
            if(returnValue)
            {
                // The merged action now stands for both, so it adopts the earlier action's temp
                // files; otherwise they could be deleted once the earlier action is collected,
                // even though this one still needs them.
                filesToDeleteOnFinalization.addAll(earlierAction.filesToDeleteOnFinalization);
            }

            return returnValue;
        }
    }

    /**
     * Reads an object from a file.
     *
     * @param file - the file to read
     * @return The Object read from the file
     */
    public static Object readObject(File file)
    {
        return readObject(file, null);
    }

    /**
     * Reads an object from a file.
     *
     * @param file - the file to read
     * @param resources - the resource files to resolve, or null
     * @return The Object read from the file
     */
    public static Object readObject(File file, Map<String, File> resources) {
        if(file == null) {
             throw new NullPointerException("No file was provided to read.");
        }
        FileInputStream fileIn = null;
        try
        {
            fileIn = new FileInputStream(file);
            InflaterInputStream inflater = new InflaterInputStream(fileIn);

            ObjectInputStream objectIn;

            if(resources != null) {
                objectIn = new ResourceAwareInputStream(inflater, resources);
            } else {
                // The stream is inflated because writeObject deflates. A resource map is needed to
                // read objects written through a ResourceManager.
                objectIn = new ObjectInputStream(inflater);
            }

            Object obj = objectIn.readObject();

            objectIn.close();
            inflater.close();

            return obj;
        }
        catch (Exception e)
        {
            ErrorManager.println(e);

            // Any failure becomes an unchecked exception with a fixed message; the cause is passed
            // only to ErrorManager.
            throw new RuntimeException("An error occurred while uncaching the" +
                    " removed objects.");
        }
        finally
        {
            // Closing the raw file stream again in finally covers the failure paths, where the
            // wrapping streams were never closed.
            if(fileIn != null)
            {
                try
                {
                    fileIn.close();
                }
                catch(Exception e)
                {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Schedules the files to delete at finalization for deletion in 5 seconds.
     */
    @Override
    protected void finalize()
    {
        File[] files;
        // The set is copied and cleared under its own lock, then the schedule is updated under the
        // schedule's lock, so the two locks are never held together and cannot deadlock with the
        // deletion thread.
        synchronized(filesToDeleteOnFinalization)
        {
            files = filesToDeleteOnFinalization.toArray(new File[filesToDeleteOnFinalization.size()]);

            filesToDeleteOnFinalization.clear();
        }

        synchronized(fileDeletionSchedule)
        {
            //Schedule these files for deletion in 5 seconds.
            Long scheduledDeletionTime = new Long(System.currentTimeMillis() + 5000);

            for(int i = 0; i < files.length; i++)
            {
                fileDeletionSchedule.put(files[i], scheduledDeletionTime);
            }
        }
    }

    /** A list of all the allocated actions. */
    protected static Vector<WeakReference<Action>> allActions = new Vector<WeakReference<Action>>();

    /**
     * Returns true if any remaining instances of an action are referring to
     * a file.  This helps the deletion mechanism by letting us determine
     * whether a file may be deleted.
     *
     * @param file the file to query for an action's reference
     * @return - true if an action is still referring to this file.
     */
    protected static boolean anyActionsReference(File file)
    {
        // Iteration over the synchronized Vector needs an explicit lock, because its iterator is
        // not guarded by the per-call locking. Cleared weak references are pruned on the way, so
        // the list does not grow without bound.
        synchronized(allActions)
        {
            Iterator<WeakReference<Action>> iter = allActions.iterator();
            while(iter.hasNext())
            {
                WeakReference<Action> ref = iter.next();
                Action action = ref.get();

                // A collected action no longer holds any file, so its entry is dropped rather than
                // checked.
                if(action == null)
                {
                    iter.remove();
                }
                else if(action.filesToDeleteOnFinalization.contains(file))
                {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Writes all of the objects to files.  The last entry of the returned
     * array holds the resources file, if there are any resources.
     *
     * @param objects - the set of objects we wish to cache to disk
     * @param deleteOnFinalize - true if the child files can be deleted when
     *   this action gets GC-ed.
     * @param td - the task description for this operation
     * @return - the array of files that we wrote to in order to store the
     *   objects
     */
    public SerializableFile[] writeObjects(Object[] objects, boolean deleteOnFinalize, TaskDescription td)
    {
        //store off each of the children into files in caches
        SerializableFile[] childFiles = new SerializableFile[objects.length+1];

        if(td == null)
        {
            td = new com.t4l.swing.TaskDescription();
        }
        td.setIndeterminate(false);
        td.setProgress(0);
        td.setMaximum(objects.length);
        ZipResourceManager rm = new ZipResourceManager();

        for(int i = 0; i < objects.length; i++)
        {
            //lets stop if the caller to this thread has quit already
            td.checkCancellation();

            //store the object into a temp file
            childFiles[i] = new SerializableFile(this.writeObject(objects[i], false, rm), false);
            td.setProgress(i+1);
        }

        try {
            if(rm.getNumResources() > 0)
            {
                File resources = FileManager.createTempFile(-1, null, "resources", "zip", true);

                //Flush the serializable resource to the zip stream.
                ZipOutputStream zipOut = new ZipOutputStream(new FileOutputStream(resources));
                rm.flush(zipOut);
                zipOut.close();

                childFiles[childFiles.length-1] = new SerializableFile(resources, false);
            }
        } catch (IOException e) {
            ErrorManager.println(e);
            throw new RuntimeException(e);
        }

        return childFiles;
    }

    /**
     * Reads the objects written by {@link #writeObjects}.
     *
     * @param files - the files to read; the last entry is the resources file
     *  or null.
     * @param clazz - the base class of the objects stored in the files
     * @param td - the task description for this operation
     * @return - an array of objects deserialized from the files.
     */
    public <T> T[] readObjects(SerializableFile[] files, Class<T> clazz, TaskDescription td)
    {
        if(td == null)
        {
            td = new com.t4l.swing.TaskDescription();
        }
        td.setIndeterminate(false);
        td.setProgress(0);
        // The maximum is one less than the array length because the last entry is the resources
        // file, not an object.
        td.setMaximum(files.length - 1);
        SerializableFile resourcesEntry = files[files.length-1];
        File resourcesFile = resourcesEntry == null?null:resourcesEntry.getFile();

        try {
            Map<String, File> unzipped = unzipResourcesFile(resourcesFile);

            T[] read = (T[])Array.newInstance(clazz, files.length - 1);
            for(int i = 0; i < files.length - 1; i++)
            {
                //lets stop if the caller to this thread has quit already
                td.checkCancellation();

                read[i] = (T)readObject(files[i].getFile(), unzipped);

                td.setProgress(i+1);
            }


            return read;
        } catch(IOException ioe) {
            throw new RuntimeException(ioe);
        }
    }

    /**
     * Unzips the temporary resources file.
     *
     * @param resourcesFile the zip file on disk that will be the resources file.
     * @return a map from entry names to the unzipped files
     * @throws IOException if there's a problem creating or unzipping the temporary resources file.
     */
    private Map<String, File> unzipResourcesFile(File resourcesFile) throws IOException {
        // With no resources file, an empty map is returned. This still selects
        // ResourceAwareInputStream in readObject, because the map is not null.
        if(resourcesFile == null) {
           return Maps.newHashMap();
        }

        //read each entry
        ZipFile zipFile = new ZipFile(resourcesFile);
        Enumeration<? extends ZipEntry> entries = zipFile.entries();
        Map<String, File> unzippedFiles = Maps.newHashMap();
        while(entries.hasMoreElements()) {
            ZipEntry entry = entries.nextElement();
            // Each zip entry is copied to its own temp file, keyed by entry name, so that resource
            // references inside the objects can be resolved by that name.
            File unzippedFile = MiscIO.readFileFromInputStream(null, zipFile.getInputStream(entry), entry.getSize(),
                    "tmp");
            unzippedFiles.put(entry.getName(), unzippedFile);
        }

        return unzippedFiles;
    }

    /** A list of files to destroy when this instance goes out of scope. */
    protected Set<File> filesToDeleteOnFinalization = new HashSet<File>();

    /**
     * Writes an object to a temporary file, which is returned.
     *
     * @param object - the object to store
     * @param deleteOnFinalize - when an action gets garbage collected, this
     *   indicates whether the files will be be flagged for deletion.
     * @return The file object the object was written to
     */
    public File writeObject(Object object, boolean deleteOnFinalize)
    {
        return writeObject(object, deleteOnFinalize, null);
    }


    /**
     * Writes an object to a temporary file using a {@link ResourceManager},
     * and returns the file.
     *
     * @param object - the object to store
     * @param deleteOnFinalize - when an action gets garbage collected, this
     *   indicates whether the files will be be flagged for deletion.
     * @param rm - The resource manager to be used for the object.
     * @return The file object the object was written to
     */
    public File writeObject(Object object, boolean deleteOnFinalize, ResourceManager rm)
    {
        try
        {
            File file = FileManager.createTempFile();

            // A file registered here is deleted only after this action is finalized and no other
            // live action still lists it.
            if (deleteOnFinalize)
            {
                filesToDeleteOnFinalization.add(file);
            }

            return writeObject(object, file, rm);
        }
        catch (Exception e)
        {
            ErrorManager.println(e);

            throw new RuntimeException("An error occurred while caching the removed objects.");
        }
    }

    /**
     * Writes an object to the given file, which is returned.
     *
     * @param object - the object to store
     * @param file - the file to write into
     * @return the File that belongs to this object
     */
    public File writeObject(Object object, File file) {

        return writeObject(object, file, null);
    }

    /**
     * Writes an object to the given file, which is returned.
     *
     * @param object - the object to store
     * @param file - the file to write into
     * @param rm - The resource manager used for the object.
     * @return the File that belongs to this object
     */
    public File writeObject(Object object, File file, ResourceManager rm) {

        FileOutputStream fileOut = null;
        try {

            fileOut = new FileOutputStream(file);
            DeflaterOutputStream deflate = new DeflaterOutputStream(fileOut);

            //create an output stream to store the objects
            ObjectOutputStream objectOut;
            if(rm != null) {
                objectOut = new ResourceAwareOutputStream(deflate, rm);
            } else {
                // Without a resource manager, objects are written through
                // BytesOnlyObjectOutputStream; readObject with a null map reads them back with a
                // plain ObjectInputStream.
                objectOut = new BytesOnlyObjectOutputStream(deflate);
            }

            objectOut.writeObject(object);

            // The object stream is closed first, so the deflater flushes its final block before
            // the file stream is closed.
            objectOut.close();
            deflate.close();

            return file;
        } catch (Exception e) {

            ErrorManager.println(e);

            throw new RuntimeException("An error occurred while caching the" +
                    " removed objects.");
        } finally {

            if (fileOut != null) {

                try {

                    fileOut.close();
                } catch(Exception e) {

                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * The workspace mode this action is associated with.
     */
    ScrollablePreview.WorkspaceMode actionMode = null;

    /** Sets the current action mode for this action */
    public void setActionMode(ScrollablePreview.WorkspaceMode mode) {
        actionMode = mode;
    }

    /** Gets the current action mode for this action */
    public ScrollablePreview.WorkspaceMode getActionMode() {
        return actionMode;
    }

    /**
     * Locates the TreeModel from the context.
     *
     * @param context - the context whose {@link DocumentEditor}'s root frame
     *   holds the tree model
     * @return the {@link DefaultTreeModel} of the {@link ApplicationFrame},
     *   or null
     */
    public static DefaultTreeModel getTreeModel(ActionContext context) {

        JFrame frame = context.getDocumentEditor().getRootFrame();

        if (frame instanceof ApplicationFrame) {

            return ((ApplicationFrame)frame).getTreeModel();
        }   else  {

            return null;
        }
    }

    /**
     * Stores a child removed by an action by its ID, its parent's ID, its
     * index and a file holding the serialized child.
     * */
    public class ChildData implements Serializable {

        /** The ID of the parent to which the child belongs. */
        long parentID;

        /** The ID of the child to remove / reinsert. */
        long childID;

        /** The index of the child to remove / reinsert. */
        int index;

        /** The file containing the child that was removed. */
        SerializableFile childFile;

        /**
         * Constructs a ChildData node from a child.  The child
         * is expected to be in the tree when it is constructed!
         *
         * @param child - the child that will be removed
         */
        public ChildData(DocumentNode child) {

            // The child must have a parent when this is constructed, or getParent() returns null
            // and this throws. Only IDs are kept, so the data stays valid when nodes are replaced
            // by reinsertion.
            parentID = child.getParent().getID();
            childID = child.getID();
        }

        /**
         * Removes the child from its parent and caches it to a file.
         *
         * @param context - the context in which to remove the child
         */
        public void remove(ActionContext context) {

            DocumentNode child = context.getDocument().getObjectByID(childID);
            DocumentNode parent = context.getDocument().getObjectByID(parentID);
            // A parent that no longer exists falls back to the root, so removal and reinsertion
            // still have a place in the tree.
            if (parent == null) parent = context.getDocument().getRoot();

            //determine the index of this element
            int i = parent.getIndex(child);
            // The index is kept from an earlier call when the child is no longer found under the
            // parent, so a repeated remove keeps the original position.
            if (i != -1) index = i;

            //remove the child from the tree and from its parent
            TreePosition.removeNodeFromParent(getTreeModel(context), new DocumentNode[] {child});

            //deselect the removed child
            child.setSelected(false);

            //cache child into file
            if (childFile == null)
            {
                childFile = new SerializableFile(Action.this.writeObject(child, true), true);
            }
        }

        /**
         * Reinserts the child at the position where it left, reading from the
         * cached file.
         *
         * @param context - the context in which to reinsert the child
         */
        public DocumentNode reinsert(ActionContext context) {

            DocumentNode parent = context.getDocument().getObjectByID(parentID);
            if(parent == null) parent = context.getDocument().getRoot();

            //read in the child
            DocumentNode child = (DocumentNode)readObject(childFile.getFile());

            //insert the child at its original index
            TreePosition p = TreePosition.forChildIndex(parent, index);

            p.insertNode(child, getTreeModel(context), false);

            //request the child's original ID
            child.requestID(childID);

            //update effective id
            childID = child.getID();

            return child;
        }
    }

    /**
     * Makes the given context use the document of this action's current context.
     *
     * @param context - the context to update
     * @throws LockedException
     */
    public void normalize(ActionContext context) throws LockedException {

        // Only the document is copied across; the editor and repaintable of the given context are
        // left as they were.
        if (currentContext.document != context.document) {

            context.document = currentContext.document;
        }
    }

    /**
     * Sets whether this {@link Action} is flushing a buffer; a finished
     * action is performed again while this is set.
     *
     * @param isFlushingBuffer The state to set.
     */
    public final void setFlushingBuffer(boolean isFlushingBuffer) {

        this.isFlushingBuffer = isFlushingBuffer;
    }

    /**
     * Returns true if this {@link Action} is flushing a buffer.
     *
     * @return true if this {@link Action} is flushing a buffer
     */
    public final boolean isFlushingBuffer() {

        return isFlushingBuffer;
    }

    /**
     * Keeps track of a locally buffered action.
     *
     * @param isBufferedLocally the state to set.
     */
    public final void setBufferedLocally(boolean isBufferedLocally) {

        this.isBufferedLocally = isBufferedLocally;
    }

    /**
     * Returns true if this {@link Action} is buffered locally.
     *
     * @return true if this {@link Action} is buffered locally
     */
    public final boolean isBufferedLocally() {

        return isBufferedLocally;
    }

    /** whether or not this {@link Action} is buffered locally. */
    private boolean isBufferedLocally = false;

    /** If we are flushing the buffer of this {@link Action}. */
    private boolean isFlushingBuffer = false;

    /** The time after which each file that is marked for deletion may be deleted */
    protected static Map<File, Long> fileDeletionSchedule = new HashMap<File, Long>();

    static {

        // Daemon-style background loop started once per class load; it never exits, and an
        // interrupt only skips the current pass. Files reach it only through finalize, which
        // stamps each with a deletion time.
        Thread thread = new Thread("ActionManager File Deletion Scheduler") {

            @Override
            public void run()
            {
                Vector<File> filesToDelete = new Vector<File>();

                while(true)
                {
                    try
                    {
                        synchronized (fileDeletionSchedule)
                        {
                            //Collect each file in the fileDeletionSchedule whose time has passed.
                            long currentTime = System.currentTimeMillis();
                            // The whole scan runs while holding the schedule's lock, so finalize
                            // cannot add entries in the middle of iteration; removal goes through
                            // the iterator to avoid a ConcurrentModificationException.
                            for(Iterator<File> keys = fileDeletionSchedule.keySet().iterator(); keys.hasNext();)
                            {
                                File file = keys.next();
                                Long deletionTime = fileDeletionSchedule.get(file);
                                // A file is collected once its stamped time has been reached; for
                                // example, a file scheduled at 10000 ms is taken on the first pass
                                // where the clock reads 10000 or more.
                                if(currentTime >= deletionTime)
                                {
                                    keys.remove();

                                    filesToDelete.add(file);
                                }
                            }

                        }

                        //Wait until the action handler is idle.
                        while(ActionHandler.isBusy())
                        {
                            // Deletion waits until the action handler is idle, so a file is not
                            // removed while an action may still be reading it; this polls every 50
                            // ms.
                            Thread.sleep(50);
                        }

                        while(filesToDelete.size() > 0)
                        {
                            // Taking from the end of the vector removes in constant time; the
                            // order of deletion does not matter.
                            File fileToDelete = filesToDelete.remove(filesToDelete.size() - 1);

                            //Don't delete files that are still referenced by an action.
                            if(!anyActionsReference(fileToDelete))
                            {
                                fileToDelete.delete();
                            }
                        }

                        // The 250 ms pause between scans bounds how long a due file waits after
                        // its time passes.
                        Thread.sleep(250);
                    }
                    catch(InterruptedException ie)
                    {
                    }
                }
            }
        };

        thread.start();
    }

}
