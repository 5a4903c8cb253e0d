/*
 * Inserts document nodes under a parent at a child index as an undoable action, and removes them
 * again on undo. The constructor records the parent's tree position and writes the children out to
 * files, keeping the live nodes only for the first run. doWork inserts the nodes on the event
 * dispatch thread, after giving them IDs that do not clash with the document, and then records
 * each inserted subtree's IDs. A redo rebuilds the nodes from the files and requests the same IDs
 * again, and undoWork finds the nodes by those IDs to remove them. Outside a local collaboration
 * group, the files are published and attached as the "files" resource.
 */
package com.t4l.action;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.primitives.Longs;
import com.t4l.awt.MiscAWT;
import com.t4l.collaboration.local.LocalCollaborationGroup;
import com.t4l.collaboration.locking.DocumentNodeLock;
import com.t4l.collaboration.locking.Lock;
import com.t4l.collaboration.resource.CollaborationResourceGenerator;
import com.t4l.collaboration.resource.SerializableCollaborationResource;
import com.t4l.error.ErrorManager;
import com.t4l.io.SerializableFile;
import com.t4l.swing.TaskDescription;
import com.t4l.tree.Document;
import com.t4l.tree.DocumentNode;
import com.t4l.tree.DocumentNodeUtils;
import com.t4l.tree.DomDocument;
import com.t4l.tree.TreePosition;
import com.t4l.util.Strings;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualMember;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.tree.DefaultTreeModel;

import org.apache.commons.lang.ArrayUtils;

public class AddAction extends AsynchronousAction {
	
	private static final long serialVersionUID = 1L;

	public static enum AddType { NORMAL, PASTED, CLONED, DRAGGED, CAPTURE, AUDIO, NEW_FRAME}
	
	/**
	 * Copy of a node's ID and its descendants' IDs in the same tree shape, so that a rebuilt
	 * subtree can be given the same IDs node by node.
	 */
	private static class TreeID implements Serializable {
		private static final long serialVersionUID = 1L;
		long id;
		TreeID children[];
		
		TreeID(DocumentNode node) {
			this.id = node.getID();
			this.children = new TreeID[node.getChildCount()];
			for(int i = 0; i < this.children.length; i++) this.children[i] = new TreeID(node.getChildAt(i));
		}
		/**
		 * Depth-first walk that pairs the i-th recorded child with the i-th current child, so the
		 * node must have at least as many children as were recorded.
		 */
		void requestID(DocumentNode node) {
			node.requestID(this.id);
			for(int i = 0; i < this.children.length; i++)
				this.children[i].requestID(node.getChildAt(i));
		}
	}
	
	AddType type;
	/**
	 * Position of the parent in the tree, looked up again on each run instead of keeping the
	 * parent node.
	 */
	int parentPosition[];
	/**
	 * Every ID in the inserted subtrees, filled by doWork and used for the descendant locks.
	 */
	long childIDs[];
	String constructor = ErrorManager.getStackTrace();
	int numChildren;
	/**
	 * Transient, so the files are not part of the action's Java serialization;
	 * getPublishedResources sends them as the "files" resource instead.
	 */
	transient SerializableFile childFiles[];
	@Override
	public boolean isTransparent() {
		return super.isTransparent();
	}
	@Override
	public boolean abortIfLocked() {
		return false;
	}
	/**
	 * Live nodes given to the constructor, used by the first doWork to skip reading childFiles,
	 * then cleared.
	 */
	transient DocumentNode childNodes[];
	int index;
	boolean center = true;
	/**
	 * Null until the first doWork; afterwards one ID tree for each top-level inserted node.
	 */
	private TreeID addedObjectIDs[];

	/**
	 * The child array is cloned for the superclass, so later changes to the caller's array do not
	 * affect the stored arguments. The current selection becomes the selection before the action.
	 */
	public AddAction(InitiatingActionContext context, DocumentNode parent, DocumentNode child[], int index,
			boolean center, AddType type, TaskDescription taskDescription) throws LockedException {
		super(context, (DocumentNode[]) ArrayUtils.clone(child), context.getSelectionModel().getSelection(),
				(DocumentNode[]) ArrayUtils.clone(child));

		/* requires that ancestry conforms to DocumentNode ancestry */
		this.parentPosition = parent.getTreePosition();
		context.document = parent.getDocument();
		this.numChildren = child.length;
		// The children are written out now, so the action can rebuild them on redo after
		// childNodes has been cleared.
		this.childFiles = writeObjects(child, false, taskDescription);
		/* allow some speedup for copy paste operations */
		this.childNodes = child;
		this.center = center;
		this.index = index;
		this.type = type;
	}

	public AddAction(InitiatingActionContext context, DocumentNode parent, DocumentNode child, int index,
			boolean center, AddType type)
			throws LockedException {
		this(context, parent, new DocumentNode[] { child }, index, center, type, null);
	}

	public AddAction(InitiatingActionContext context, DocumentNode parent, DocumentNode child, boolean center,
			AddType type) throws LockedException {
		// Passing the parent's child count as the index appends the child after all existing
		// children.
		this(context, parent, new DocumentNode[] { child }, parent.getChildCount(), center, type, null);
	}

	/**
	 * Inserts the children directly after the sibling of the given position.
	 */
	public AddAction(InitiatingActionContext context, TreePosition p, DocumentNode child[], boolean center, AddType type)
			throws LockedException {
		// Inserts one place after the sibling: with the sibling at index 2, the children go in at
		// index 3.
		this(context, p.parent, child, p.parent.getIndex(p.sibling) + 1, center, type, null);
	}

	protected AddAction(InitiatingActionContext context, DocumentNode[] parent, DocumentNode[] selection,
			DocumentNode[] child) throws LockedException {
		super(context, parent, selection, child);
	}

	public AddType getType() {
		return this.type;
	}

	/**
	 * Additions are never merged into an earlier action.
	 */
	@Override
	protected boolean concatenateAfter(ActionContext context, Action earlierAction) {
		return false;
	}

	@Override
	public Map<String, CollaborationResourceGenerator> getPublishedResources(Action.ActionContext context) {
		Map<String, CollaborationResourceGenerator> map =	Maps.newHashMap();
				
				if(context.getDocumentEditor().getActionManager().getCollaborationGroup() instanceof LocalCollaborationGroup) return map;
				
				map.put("files", new SerializableCollaborationResource(this.childFiles, true, true));
				return map;
			}
	

	@Override
	public List<String> getRequiredResources() {
		return ImmutableList.of("files");
	}
	
	/**
	 * Because && binds before ||, the received array replaces childFiles when it is non-empty, or
	 * when there are no local files. For example, an empty array arriving while three local files
	 * exist leaves the local files in place.
	 */
	@Override
	public void attachPublishedResources(Map<String, Serializable> resources) throws Exception {
		SerializableFile array[] = (SerializableFile[]) resources.get("files");
		/* keep the local files when no resources arrived */
		if(array != null && array.length != 0 || this.childFiles == null || this.childFiles.length <= 0)
			this.childFiles = array;
	}

	@Override
	public Collection<? extends Lock> getRequiredLocks(Action.ActionContext context){
		return Lists.newArrayList(
						Iterables.concat(super.getRequiredLocks(context),
						DocumentNodeLock.lockChildren(context.getDocument().getObjectAtPosition(this.parentPosition)),
						DocumentNodeLock.lockDescendants(getObjects(this.childIDs,context, false))));
	}
	
	@Override
	public void doWork(ActionContext context, TaskDescription taskDescription) {
		Document doc = context.getDocument();

		DocumentNode parentObject = doc.getObjectAtPosition(this.parentPosition);
		long parentID = -1;
		if(parentObject != null) parentID = parentObject.getID();

		taskDescription.setNote(Strings.Get("AddAction.reading"));
		// The first run reuses the constructor's nodes; later runs deserialize fresh nodes from
		// childFiles.
		DocumentNode childObjects[] = this.childNodes == null ? readObjects(childFiles, DocumentNode.class,
				taskDescription) : this.childNodes;

		taskDescription.setIndeterminate(true);
		// The InsertRunnable constructor reassigns clashing IDs on this thread, before the
		// insertion is handed to the event dispatch thread.
		MiscAWT.runInEventDispatchThread(true, true,
				new InsertRunnable(context, parentObject, this.index, childObjects, this.center));
		
		// Collected after insertion, so the list holds any IDs reassigned to avoid clashes.
		this.childIDs = Longs.toArray(DocumentNodeUtils.getAllIDs(Arrays.asList(childObjects)));

		// The flag is cleared again after setting the selection, so each run recomputes it from
		// the new nodes unless a caller set a selection explicitly.
		if(!this.selectionAfterActionDefined) {
			DocumentNode[] selectionBeforeObject = getPath(childObjects);
			this.setSelectionAfterAction(selectionBeforeObject);
			this.selectionAfterActionDefined = false;
		}

		// Nothing is recorded for a parent that has no ID and is not the root. addedObjectIDs may
		// then still be null, and objectIDs below holds only the parent ID.
		if(doc == null || parentObject.getID() == -1 && doc.getRoot() != parentObject) {
			// do nothing!!
		}
		else {
			parentObject = null;
			boolean idsWereDefined = true;

			// The first run records the new IDs. Later runs request the recorded IDs again, so a
			// redone node keeps the ID that undoWork and other actions refer to.
			if(this.addedObjectIDs == null) {
				idsWereDefined = false;
				this.addedObjectIDs = new TreeID[childObjects.length];
			}

			taskDescription.setIndeterminate(true);
			for(int i = 0; i < childObjects.length; i++) {
				taskDescription.checkCancellation();
				// use this objects ID if one has not yet been acquired
				if(idsWereDefined == false) this.addedObjectIDs[i] = new TreeID(childObjects[i]);
				else this.addedObjectIDs[i].requestID(childObjects[i]);

				taskDescription.setProgress(i + 1);
			}
		}
		// The parent ID comes first, then each top-level added ID: a parent with ID 7 and added
		// nodes 12 and 13 gives {7, 12, 13}.
		if(this.addedObjectIDs == null) {
			this.objectIDs = new long[] { parentID };
		}
		else {
			this.objectIDs = new long[this.addedObjectIDs.length + 1];
			this.objectIDs[0] = parentID;
			for(int i = 0; i < this.addedObjectIDs.length; i++) this.objectIDs[i + 1] = this.addedObjectIDs[i].id;
		}
		// Cleared so that a later run rebuilds the nodes from childFiles and does not reuse nodes
		// removed by undo.
		this.childNodes = null;
	}
	
	/**
	 * Work handed to the event dispatch thread that inserts the nodes into the tree model and may
	 * center them on a canvas.
	 */
	private static class InsertRunnable implements Runnable {
		ActionContext context;
		DocumentNode parentObject;
		int index;
		DocumentNode childNodes[];
		boolean center;

		InsertRunnable(ActionContext context, DocumentNode parentObject, int index, DocumentNode childNodes[],
				boolean center) {
			this.context = context;
			this.parentObject = parentObject;
			this.index = index;
			this.childNodes = childNodes;
			this.center = center;
			requestUniqueIDs(childNodes, context, null);
		}

		@Override
		public void run() {
			DefaultTreeModel model = Action.getTreeModel(this.context);
			TreePosition p = TreePosition.forChildIndex(this.parentObject, this.index);
			p.insertNode(this.childNodes, model, false);
			/* center new nodes on current viewer */
			if(this.parentObject instanceof VisualCanvas && this.center) for(DocumentNode childNode: this.childNodes)
				((VisualCanvas) this.parentObject).center((VisualMember) childNode);
		}

		/**
		 * Depth-first pass that changes a node's ID when the document already holds it, or when an
		 * earlier node in this batch took it. Each resulting ID joins the set passed to
		 * generateUniqueID, so two pasted nodes that both carry an ID already in the document each
		 * receive new IDs.
		 */
		private void requestUniqueIDs(DocumentNode array[], ActionContext context, Set<Long> extraInvalidIDs) {
			if(extraInvalidIDs == null) extraInvalidIDs = new HashSet<Long>();
			for(int i = 0; i < array.length; i++) {
				long origID = array[i].getID();
				if(context.getDocument().getObjectByID(origID) != null || extraInvalidIDs.contains(new Long(origID))) {
					long newID = DocumentNodeUtils.generateUniqueID(origID, (DomDocument) context.document, extraInvalidIDs);
					array[i].requestID(newID);
				}
				extraInvalidIDs.add(new Long(array[i].getID()));
				DocumentNode children[] = array[i].getChildArray();
				this.requestUniqueIDs(children, context, extraInvalidIDs);
			}
		}
	}
	
	/**
	 * doWork runs outside the AWT thread and sends only the tree changes to the event dispatch
	 * thread itself.
	 */
	@Override
	public boolean shouldRunInsideAWT(ActionContext context) {
		return false;
	}
	
	boolean selectionAfterActionDefined = false;

	@Override
	public void setSelectionAfterAction(DocumentNode selection[]) {
		this.selectionAfterActionDefined = true;
		super.setSelectionAfterAction(selection);
	}

	/**
	 * Finds the top-level added nodes by their recorded IDs and takes the parent from the first
	 * one, so it relies on doWork having filled addedObjectIDs. Afterwards objectIDs holds only
	 * the parent ID.
	 */
	@Override
	public void undoWork(ActionContext context, TaskDescription taskDescription) {
		Document doc = context.getDocument();
		DocumentNode addedNodes[] = new DocumentNode[this.addedObjectIDs.length];
		for(int i = 0; i < this.addedObjectIDs.length; i++)
			addedNodes[i] = doc.getObjectByID(this.addedObjectIDs[i].id);

		DocumentNode parentObject = addedNodes[0].getParent();
		MiscAWT.runInEventDispatchThread(true, true, new RemoveRunnable(context, parentObject, addedNodes));
		this.objectIDs = new long[] { parentObject.getID() };
		parentObject = null;
	}
	
	/**
	 * Removes the added nodes from their parent and, when a tree model exists, reports a structure
	 * change for the parent's view.
	 */
	static class RemoveRunnable implements Runnable {
		DocumentNode parentObject;
		ActionContext context;
		DocumentNode addedNodes[];

		RemoveRunnable(ActionContext context, DocumentNode parentObject, DocumentNode addedNodes[]) {
			this.parentObject = parentObject;
			this.addedNodes = addedNodes;
			this.context = context;
		}

		@Override
		public void run() {
			DefaultTreeModel treeModel = Action.getTreeModel(this.context);
			this.parentObject.removeAll(Arrays.asList(this.addedNodes));
			if(treeModel != null) treeModel.nodeStructureChanged(this.parentObject.getTreeNodeView());
		}
	}
}
