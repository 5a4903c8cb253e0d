package com.t4l.action;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Maps;
import com.t4l.TechnicalException;
import com.t4l.collaboration.local.LocalCollaborationGroup;
import com.t4l.collaboration.locking.DocumentNodeLock;
import com.t4l.collaboration.locking.Lock;
import com.t4l.collaboration.resource.CollaborationResourceGenerator;
import com.t4l.collaboration.resource.SerializableCollaborationResource;
import com.t4l.io.SerializableFile;
import com.t4l.swing.TaskDescription;
import com.t4l.tree.DocumentNode;
import com.t4l.tree.DocumentNodeUtils;
import com.t4l.tree.DomDocument;
import com.t4l.tree.TreePosition;

import java.io.Serializable;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

/**
 * Undoable action that swaps old document nodes for new ones, either pairwise or many old nodes
 * for a single new one, and can be replayed by other collaborators.
 */
public class ReplaceAction extends AsynchronousAction {	
	private static final long serialVersionUID = 1L;

	private final static String REPLACEMENT_DATA = "REPLACEMENT_DATA";

	public static enum Type {
		/**
		 * This is the case where there is a 1:1 relationship between each of the
		 * old objects and the specified new objects.
		 */
		REPLACE_ONE_TO_ONE,

		/**
		 * This is the case where there are several old objects and 1 new object.
		 */
		REPLACE_MANY_WITH_ONE;
	}
	final Type type;

	// Serialized copy of the new nodes, used when collaborating remotely.
	transient SerializableFile[] file;
	transient DocumentNode[] newObjects;

	long[] newObjectIDs;
	int newObjectCount;

	// The old objects are all removed from their parent and stored here.
	ChildData[] originals;

	public ReplaceAction(InitiatingActionContext context, DocumentNode oldNode, DocumentNode newNode) throws LockedException {
		this(context, new DocumentNode[] { oldNode }, newNode);
	}	
	
	/**
	 * Constructor for the case where there are multiple old objects and one new object.
	 * @param context
	 * @param oldNodes
	 * @param newNode
	 * @throws LockedException
	 */
	public ReplaceAction(InitiatingActionContext context, DocumentNode[] oldNodes, DocumentNode newNode) throws LockedException {
		this(context, oldNodes, new DocumentNode[] { newNode }, null);
	}

	public ReplaceAction(InitiatingActionContext context, DocumentNode[] oldNodes, DocumentNode[] newNodes,
			Object eventKey) throws LockedException {
		this(context, oldNodes, newNodes, eventKey, null);
	}

	public ReplaceAction(InitiatingActionContext context, DocumentNode[] oldNodes, DocumentNode[] newNodes,
					Object eventKey, DocumentNode[] beforeAndAfterSelection) throws LockedException {

		// The old nodes are registered with the superclass as the changed objects; doWork and
		// getRequiredLocks read them back through getChangedObjects.
		super(context, oldNodes, eventKey);
		// Rules: at least one old node; the new count equals the old count, or is exactly 1, in
		// which case every old node must share one parent. Anything else throws.
		if (oldNodes.length == 0) {
			throw new TechnicalException("Illegal attempt to replace zero nodes.");
		} else if (newNodes.length == oldNodes.length) {
			type = Type.REPLACE_ONE_TO_ONE;
		} else if (newNodes.length != 1) {
			throw new TechnicalException("Illegal number of new members: " + newNodes.length + 
						" (number of old members: " + oldNodes.length + ")");
		} else {
			type = Type.REPLACE_MANY_WITH_ONE;

			DocumentNode parent = oldNodes[0].getParent();
			for (int a = 1; a < oldNodes.length; a++) {
				if (oldNodes[a].getParent() != parent) {
					throw new TechnicalException("Illegal attempt to replace nodes from multiple parents.");
				}
			}
		}

		// IDs already handed out in this loop, so two new nodes never receive the same generated
		// ID.
		Set<Long> invalidIDs = new HashSet<Long>();
		newObjects = new DocumentNode[newNodes.length];
		newObjectIDs = new long[newNodes.length];

		// Only non-local collaboration needs the saved 'file'.
		if (!(context.documentEditor.getActionManager().getCollaborationGroup() instanceof LocalCollaborationGroup)) {
			// The new nodes are serialized before any ID is reassigned below, so the published
			// copy keeps their incoming IDs; doWork calls requestID again to apply the final ones.
			file = writeObjects(newNodes, true, null);
		}

		for (int a = 0; a < newNodes.length; a++) {
			newObjects[a] = newNodes[a];			

			// If the new node's ID is already used by a node that is not being
			// replaced, give the new node a fresh unique ID.
			DocumentNode existingNode = context.getDocument().getObjectByID(newNodes[a].getID());
			// An ID held by one of the old nodes, or by any node under them, may be reused, since
			// that node leaves the tree.
			if ((existingNode != null) && (!contains(oldNodes, existingNode))) {
				// Get an available ID.
				newObjectIDs[a] = DocumentNodeUtils.generateUniqueID(existingNode.getID(), (DomDocument) context.document,
						invalidIDs);

				// The chosen ID must be accepted now, otherwise the stored newObjectIDs would not
				// match the node.
				if (!newNodes[a].requestID(newObjectIDs[a])) {
					throw new TechnicalException("an ID was rejected");
				}
			} else {
				newObjectIDs[a] = newNodes[a].getID();
			}

			// Added after any reassignment, so this records the ID the node now actually holds.
			invalidIDs.add(new Long(newNodes[a].getID()));
		}
		newObjectCount = newNodes.length;

		if (beforeAndAfterSelection != null) {
			setSelectionAfterAction(beforeAndAfterSelection);
			setSelectionBeforeAction(beforeAndAfterSelection);
		}
	}

	/**
	 * Identity search that also recurses through each element's children, so it matches
	 * descendants as well as the listed nodes.
	 */
	private static boolean contains(DocumentNode[] array, DocumentNode node) {
		for (int a = 0; a < array.length; a++) {
			if (array[a] == node)
				return true;

			if (contains(array[a].getChildArray(), node))
				return true;
		}
		return false;
	}

	public Type getType() {
		return type;
	}

	public Map<String,CollaborationResourceGenerator> getPublishedResources(ActionContext context) {
		Map<String, CollaborationResourceGenerator> resources = Maps.newHashMap();
		if (file != null) {
			resources.put(REPLACEMENT_DATA, new SerializableCollaborationResource(file, true, false));
		}
		return resources;
	}

	/**
	 * The array is kept only when present, so a missing resource leaves any existing file
	 * untouched.
	 */
	public void attachPublishedResources(Map<String,Serializable> resources) throws Exception {
		SerializableFile[] array = (SerializableFile[]) resources.get(REPLACEMENT_DATA);
		if (array != null) {
			file = array;
		}
	}

	public List<String> getRequiredResources() {
		return ImmutableList.of(REPLACEMENT_DATA);
	}

	/**
	 * Merging with an earlier ReplaceAction that has the same event key keeps that action's
	 * originals, so the combined action restores the state before the first replacement.
	 */
	public boolean concatenateAfter(ActionContext context, Action action) {
		if (!(action instanceof ReplaceAction)) {
			return false;
		}

		ReplaceAction r = (ReplaceAction) action;
		// getEventKey() must not be null on the given action, or this throws.
		if (!r.getEventKey().equals(getEventKey())) {
			return false;
		}

		originals = r.originals;
		return true;
	}

	private static ChildData findData(ChildData[] array, long id) {
		for (ChildData d : array) {
			if (d.childID == id) {
				return d;
			}
		}

		return null;
	}

	private static DocumentNode findNode(DocumentNode[] array, long id) {
		for (DocumentNode m : array) {
			if (m.getID() == id) {
				return m;
			}
		}

		return null;
	}

	public Collection<? extends Lock> getRequiredLocks(ActionContext context) {
		DocumentNode[] nodes;
		// After the action finishes, the new nodes are the ones in the tree, so they are locked;
		// before that, the old ones are locked.
		if (getState() == ActionState.STATE_FINISHED) {
			nodes = getObjects(context, newObjectIDs);
		} else {
			nodes = super.getChangedObjects(context, false);
		}

		return DocumentNodeLock.lockProperties(nodes);
	}

	protected void doWork(ActionContext context, TaskDescription taskDescription) throws Exception {
		DocumentNode[] oldMembers = getChangedObjects(context);
		// A remote replay has no newObjects because the field is transient, so the nodes are
		// rebuilt from the published file.
		DocumentNode[] newMembers = (newObjects == null) ? readObjects(file, DocumentNode.class, null)
				: newObjects;

		// originals is kept when it is already set, for example by concatenateAfter, and undoWork
		// clears it so a redo captures fresh data.
		if (originals == null) {

			originals = new ChildData[oldMembers.length];
			for (int a = 0; a < oldMembers.length; a++) {
				if (oldMembers[a] == null) {
					throw new TechnicalException("There was no object (a=" + a + ")");
				}
				if (oldMembers[a].getParent() == null) {					
					throw new TechnicalException("There was no parent for id "+ oldMembers[a].getID() +" ("+ 
								oldMembers[a].getClass().getName()+" \""+ oldMembers[a].getName() +"\")");					
				}

				originals[a] = new ChildData(oldMembers[a]);
			}
		}

		if (type.equals(Type.REPLACE_ONE_TO_ONE)) {
			for (int a = 0; a < oldMembers.length; a++) {
				// Find the matching new node and original data by ID
				DocumentNode newMember = findNode(newMembers, oldMembers[a].getID());
				ChildData oldData = findData(originals, oldMembers[a].getID());

				// If nothing was found by ID, fall back to the same index.
				if (newMember == null) {
					newMember = newMembers[a];
				}
				if (oldData == null) {
					oldData = originals[a];
				}

				// The position is taken before the removal, so the new node lands exactly where
				// the old one was.
				TreePosition p = TreePosition.forNode(oldMembers[a]);

				oldData.remove(context);
				p.insertNode(newMember, getTreeModel(context), false);
			}
		} else if (type.equals(Type.REPLACE_MANY_WITH_ONE)) {
			DocumentNode parent = oldMembers[0].getParent();
			DocumentNode[] sortedOldMembers = parent.sortChildren(oldMembers);
			DocumentNode highestOldMember = sortedOldMembers[sortedOldMembers.length - 1];
			// Index of the lowest-placed old node once all the others before it are gone. Example:
			// old nodes at indices 2, 3 and 5 give 5 - 2 = 3; after removing 2 and 3, the former
			// slot 5 is index 3.
			int highestIndex = parent.getIndex(highestOldMember) - (oldMembers.length - 1);

			// Remove all of the old members and insert the new one in their place.
			for (int a = originals.length - 1; a >= 0; a--) {
				originals[a].remove(context);
			}

			TreePosition p = TreePosition.forChildIndex(parent, highestIndex);
			p.insertNode(newMembers, getTreeModel(context), false);

		} // end if (type==REPLACE_MANY_WITH_ONE)

		// The IDs are claimed after insertion; the constructor already ensured they did not clash.
		for (int a = 0; a < newObjectIDs.length; a++) {
			if (!newMembers[a].requestID(newObjectIDs[a])) {
				throw new TechnicalException("the id " + newObjectIDs[a] + " was not available for "
						+ newMembers[a].getClass().getName() + " (\"" + newMembers[a].getName() + "\")");
			}
		}

		// If any selected node is missing, select the new members instead.
		DocumentNode[] selectionAfterAction = getSelectionAfterAction(context);
		// Any null entry means a selected node no longer exists after the replacement.
		boolean problem = false;
		for (int a = 0; a < selectionAfterAction.length; a++) {
			if (selectionAfterAction[a] == null) {
				problem = true;
			}
		}
		if (problem) {
			setSelectionAfterAction(newMembers);
		}
	} // end doWork(.)

	private DocumentNode[] getObjects(ActionContext context, long[] ids) {
		Vector<DocumentNode> v = new Vector<DocumentNode>();
		for (int a = 0; a < ids.length; a++) {
			DocumentNode n = context.getDocument().getObjectByID(ids[a]);
			if (n != null) {
				v.add(n);
			}
		}
		return v.toArray(new DocumentNode[v.size()]);
	}

	protected void undoWork(ActionContext context, TaskDescription taskDescription) throws Exception {
		// Nodes whose IDs are no longer found are skipped.
		DocumentNode[] theGroup = getObjects(context, newObjectIDs);

		// Remove the new nodes and reinsert the originals.
		TreePosition.removeNodeFromParent(getTreeModel(context), theGroup);

		DocumentNode[] newSelection = new DocumentNode[originals.length];
		for (int a = 0; a < originals.length; a++) {
			DocumentNode c = originals[a].reinsert(context);
			newSelection[a] = c;
		}

		// Only set the selection if none was stored already.
		if (getSelectionBeforeAction(context) == null) {
			setSelectionBeforeAction(newSelection);
		}

		originals = null; // Original ChildData no longer has meaning

	} // end undoWork(.)
}
