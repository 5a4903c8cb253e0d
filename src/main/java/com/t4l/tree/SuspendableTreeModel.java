package com.t4l.tree;

import com.t4l.error.ErrorManager;

import javax.swing.SwingUtilities;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;

/**
 * Temporarily detaches the listeners of a tree model so that a batch of changes
 * does not produce an event for every single modification.
 * <p>
 * Call suspendListeners(), do the work you want to do, and then call resumeListeners().
 * On resuming, the tree is compared with the snapshot taken when suspending, and a
 * nodeStructureChanged event is fired for each node whose children differ.
 * <p>
 * Note that this duplicates the structure of the entire tree, and the state built on
 * resuming keeps references to the real tree nodes.
 */
public class SuspendableTreeModel {
	
	DefaultTreeModel treeModel;
	
	
	/**
	 * Snapshot of one tree node: its document ID and its children in order. realNode is set only
	 * for the state built on resuming, since events must name live nodes.
	 */
	static class IDNode {
		
		long id;
		
		IDNode[] children;
		
		transient TreeNode realNode;
		
		IDNode(DocumentNode.TreeNodeView n, boolean storeRealNode) {
			id = n.getDocumentNode().getID();
			children = new IDNode[n.getChildCount()];
			for (int i=0; i<children.length; i++) {
				children[i] = new IDNode( (DocumentNode.TreeNodeView) n.getChildAt(i), storeRealNode);
			}
			if (storeRealNode)
				realNode = n;
		}
		
		/**
		 * Walks both snapshots in step. When a node's child count or child ID order differs, one
		 * nodeStructureChanged is fired for that node and its subtree is not descended further.
		 * Throws if the two roots carry different IDs.
		 */
		void fireChangeNotifications(final IDNode currentState, DefaultTreeModel treeModel) {

			if (id != currentState.id)
				throw new IllegalArgumentException();

			if (children.length != currentState.children.length) {
				treeModel.nodeStructureChanged(currentState.realNode);
				return;
			}

			for (int i=0; i<children.length; i++) {

				// Same count but a different ID at any index (reordering or replacement) counts as
				// a structural change.
				if (children[i].id != currentState.children[i].id) {
					treeModel.nodeStructureChanged(currentState.realNode);
					return;
				}

			}

			for (int i=0; i<children.length; i++) {
				children[i].fireChangeNotifications(currentState.children[i], treeModel);
			}
		}
	}
	
	IDNode suspendedState;
	
	public SuspendableTreeModel(DefaultTreeModel treeModel) {
		this.treeModel = treeModel;
	}
	
	public void suspendListeners() {
		
		if (treeModel == null)
			return;
		
		// A second suspend before resuming is ignored, so the first snapshot and listener list are
		// kept.
		if (suspendedState != null)
			return;
		
		DocumentNode.TreeNodeView root = (DocumentNode.TreeNodeView)treeModel.getRoot();
		
		suspendedState = new IDNode(root, false);
				
		// Listeners are saved here and restored in resumeListeners; they are not notified of
		// changes made in between.
		listeners = treeModel.getTreeModelListeners();
		for (int i=0; i<listeners.length; i++)
			treeModel.removeTreeModelListener(listeners[i]);
		
	}
	
	TreeModelListener[] listeners;
	
	public void resumeListeners() {
		
		if (treeModel == null)
			return;
		
		if (suspendedState == null)
			return;
		
		// Listeners are re-attached before the events fire so that they receive the
		// nodeStructureChanged calls.
		for (int i=0; i<listeners.length; i++)
			treeModel.addTreeModelListener(listeners[i]);
			
		listeners = new TreeModelListener[0];
		
		final DocumentNode.TreeNodeView root = (DocumentNode.TreeNodeView)treeModel.getRoot();
		
		// Built with real nodes so fired events refer to the nodes now in the tree, not to the
		// snapshot.
		final IDNode currentState = new IDNode(root, true);
		
		// Events are delivered on the event dispatch thread; from another thread this blocks until
		// they are done.
		if (!SwingUtilities.isEventDispatchThread()) {
			try {
				SwingUtilities.invokeAndWait(new Runnable() {
					public void run() {
						suspendedState.fireChangeNotifications(currentState, treeModel);
					}
				});
			} catch(Throwable t) {
				ErrorManager.println(t);
			}
		} else
			suspendedState.fireChangeNotifications(currentState, treeModel);
		
		
		// Cleared last, so a later suspend takes a fresh snapshot.
		suspendedState = null;
		
	}
	
}
