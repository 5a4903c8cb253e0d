/*
 * Declares what each node of a document tree offers: identity through an ID and an int[] tree
 * position, an ordered child list with insertion, removal, replacement and reordering, ancestry
 * tests, regular and transient key-value storage, and traversal by a Visitor. Reordering and bulk
 * replacement take a Swing DefaultTreeModel alongside the nodes they move. The nested view types
 * pair a list, a list model or a Swing tree node with the DocumentNode it presents, and expose
 * that node through getDocumentNode. DocumentNodeUtils relies on getDocumentNode to map tree views
 * back to their nodes.
 */
package com.t4l.tree;

import com.t4l.util.Nameable;
import com.t4l.util.ObservableList;

import java.util.Collection;

import javax.swing.ListModel;
import javax.swing.tree.DefaultTreeModel;

public interface DocumentNodeInterface extends Nameable {
	public boolean accept(DocumentNode.Visitor v);

	public void add(DocumentNode documentNode);
	public void addAll(int position, Collection<? extends DocumentNode> documentNodes);

	public boolean canAcceptChild(DocumentNode node);

	public boolean canMoveDown(DocumentNode[] nodes);
	public boolean canMoveUp(DocumentNode[] nodes);
	public DocumentNode cloneNode();
	public boolean isAncestorOf(DocumentNode node);

	public boolean getAllowsChildren();

	public DocumentNode[] getChildArray();
	public DocumentNode getChildAt(int position);
	public int getChildCount();
	/**
	 * DocumentNodeUtils.generateUniqueID treats -1 as a request for a random ID and never returns
	 * -1, so -1 is never handed out as a node ID.
	 */
	public long getID();

	public int getIndex(DocumentNode node);

	public DocumentNode getParent();
	public DomDocument getDocument();

	// Gets or sets a value of specified key. This value is not persisted.
	public Object getTransientValue(String key);
	public boolean setTransientValue(String key, Object value);

	/**
	 * DocumentNodeUtils sorts nodes into document order by comparing these arrays element by
	 * element, with a shorter array that is a prefix of a longer one coming first; for example,
	 * {0} comes before {0,1}.
	 */
	public int[] getTreePosition();
	public int[] getTreePosition(boolean fromRoot);
	public Object getValue(String key);
	public void insert(DocumentNode child);
	public void insert(DocumentNode child, int position);
	public boolean isDescendantOf(DocumentNode node);
	public boolean isDescendantOf(Class type);
	public boolean isLeaf();
	public boolean isParentOfSelected();
	public boolean isRenameable();
	public boolean isSelected();

	public boolean moveDown(DocumentNode[] nodes, DefaultTreeModel defaultTreeModel);
	public boolean moveUp(DocumentNode[] nodes, DefaultTreeModel defaultTreeModel);

	public void remove(int i);
	public void remove(DocumentNode child);
	public void removeAll();
	public void removeAll(Collection<DocumentNode> nodes);
	/**
	 *  Does not indicate whether other DocumentNode collections must be updated.
	 */
	public void removeFromParent();
	public void replaceAll(DocumentNode[] newChildren, int position);
	public void replaceAll(DocumentNode[] newChildren, int position, DefaultTreeModel defaultTreeModel);
	public boolean requestID(long newId);
	public boolean setValue(String key, Object value);

	public DocumentNode[] sortChildren(DocumentNode[] documentNodes);

	public boolean toBack(DocumentNode[] selectedNodes, DefaultTreeModel defaultTreeModel);
	public boolean toFront(DocumentNode[] selectedNodes, DefaultTreeModel defaultTreeModel);
	public boolean toIndex(DocumentNode[] selectedNodes, int requestedIndex, DefaultTreeModel defaultTreeModel);

	public abstract class ChildrenView extends ObservableList<DocumentNode> {
		public abstract DocumentNode getDocumentNode();
	}
	public interface ListModelView extends ListModel {
		public DocumentNode getDocumentNode();
	}

	public interface TreeNodeView extends Nameable, SurveyableNode {
		public DocumentNode getDocumentNode();
	}

	public interface TreeState  {
	}
	public interface Visitor {
		/**
		 * 
		 * @param visited
		 * @return true if visit should proceed to sub-nodes, false otherwise.
		 */
		public boolean visit(DocumentNode visited);
	}
}
