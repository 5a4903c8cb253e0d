/*
 * Describes an insertion point in a DocumentNode tree as a parent plus the sibling the point
 * follows, where a null sibling means the first slot before every child. Static factories build
 * positions from nodes or child indexes, increment, incrementInto and moveUp step a position
 * through the tree, and insertNode and removeNodeFromParent run their work on the Swing event
 * thread. The class also builds TreePaths, either of DocumentNodes or of their tree node views,
 * and maps positions to IDs and back so they can be serialized.
 */
package com.t4l.tree;

import com.t4l.awt.MiscAWT;
import com.t4l.error.ErrorManager;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualCanvasGroup;

import java.io.PrintStream;
import java.io.Serializable;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Semaphore;

import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.functors.InstanceofPredicate;
import org.apache.commons.collections.functors.NotPredicate;

public class TreePosition {
	public static boolean reportedArrayIndexException = false;
	public DocumentNode sibling;
	public DocumentNode parent;
	/**
	 * The position follows the last child, so an insert there appends; with no children the
	 * sibling stays null and the insert goes first.
	 */
	public static TreePosition forNewChild(DocumentNode node) {
		TreePosition p = new TreePosition();
		p.parent = node;
		int size = p.parent.getChildCount(); 
		if (size > 0)
			p.sibling = p.parent.getChildAt(size - 1);
		return p;
	}
	/**
	 * Maps an index to the slot before the child now at that index: index 2 gives sibling = child
	 * 1, so an insert lands at index 2, and index 0 gives a null sibling.
	 */
	public static TreePosition forChildIndex(DocumentNode parent, int index) {
		TreePosition p = new TreePosition();
		p.parent = parent;
		if (index == 0)
			p.sibling = null;
		else
			p.sibling = parent.getChildAt(index - 1);
		return p;
	}
	/**
	 * Folds the pairwise search over the array, so the result is the deepest node shared by all;
	 * the array must hold at least one node, and a single node is returned as is.
	 */
	public static DocumentNode findCommonParent(DocumentNode[] nodes) {
		DocumentNode d = nodes[0];
		for (int i=1; i<nodes.length; i++)
			d = findCommonParent(d, nodes[i]);
		return d;
	}
	/**
	 * Compares the two top-to-node paths depth by depth from the deepest shared depth upward and
	 * returns the first identical component. With paths [R, A, B] and [R, A, C, D], min is 3;
	 * depth 2 compares B with C, then depth 1 finds A. If one node is an ancestor of the other,
	 * that ancestor is returned.
	 */
	public static DocumentNode findCommonParent(DocumentNode first, DocumentNode second) {
		TreePath p1 = getPath(first);
		TreePath p2 = getPath(second);
		int min = Math.min(p1.getPathCount(), p2.getPathCount());
		for (int i=min-1; i>=0; i--) {
			if (p1.getPathComponent(i) == p2.getPathComponent(i))
				return (DocumentNode)p1.getPathComponent(i);
		}
		throw new IllegalArgumentException("The nodes provided did not appear to come from the same tree.");
	}
	
	/**
	 * The sibling is the node before node, so the position is the slot node now occupies and an
	 * insert there goes in front of node; node must have a parent.
	 */
	public static TreePosition forPreviousSibling(DocumentNode node) {
		TreePosition p = new TreePosition();
		p.parent = node.getParent();
		int i = p.parent.getIndex(node);
		if (i == 0)
			p.sibling = null;
		else
			p.sibling = p.parent.getChildAt(i - 1);
		return p;
	}
	
	/**
	 * Gives the same slot as forPreviousSibling, found by scanning the parent's children while its
	 * child semaphore is held and released in the finally even if the scan throws; a node with no
	 * parent yields a position with both fields null.
	 */
	public static TreePosition forNode(DocumentNode node) {
		
		TreePosition p = new TreePosition();
		
		p.parent = node.getParent();
		
		if (p.parent == null)
			return p;
		
		Semaphore s = p.parent.getChildSemaphore();
		
		s.acquireUninterruptibly();
		try {
			if (p.parent != null) {
				int size = p.parent.getChildCount(); 
				for (int i=0; i<size; i++) {
					if (p.parent.getChildAt(i) == node && i > 0)
						p.sibling = p.parent.getChildAt(i - 1);
					else if (p.parent.getChildAt(i) == node && i == 0)
						p.sibling = null;
				}
			}
		} finally {
			s.release();
		}
		return p;
	}
	/**
	 * The slot right after node, so an insert there follows it.
	 */
	public static TreePosition forSibling(DocumentNode node) {
		TreePosition p = new TreePosition();
		p.parent = node.getParent();
		p.sibling = node;
		return p;
	}
	/**
	 * The copy shares the same parent and sibling node references.
	 */
	public final Object clone() {
		return new TreePosition(this);
	}
	public TreePosition(TreePosition p) {
		setPosition(p.sibling, p.parent);
	}
	public TreePosition() {
	}
	/**
	 * Returns the time at which content inserted here would start. It climbs to the outermost
	 * VisualCanvasGroup; with no sibling the answer is the start of parent within that group, or 0
	 * when parent is the outermost group, otherwise the sibling's start plus its duration, so a
	 * canvas starting at 4.0 lasting 2.5 gives 6.5. A parent that is not a VisualCanvasGroup
	 * throws UnsupportedOperationException after its class name is printed.
	 */
	public double getTime() {
		//gets the start time of the current position
		if (!(parent instanceof VisualCanvasGroup)) {
			if (parent != null)
				System.err.println(parent.getClass().getName());
			throw new UnsupportedOperationException();
		}
		VisualCanvasGroup vcg = (VisualCanvasGroup)parent;
		while (vcg.getParent() instanceof VisualCanvasGroup)
			vcg = (VisualCanvasGroup)vcg.getParent();
		if (sibling == null) {
			if (parent == vcg)
				return 0;
			return vcg.getStartTimeOfGroup((VisualCanvasGroup)parent);
		} else {
			double duration;
			double startTime;
			if (sibling instanceof VisualCanvas) {
				duration = ((VisualCanvas)sibling).getDuration();
				startTime = vcg.getStartTimeOfCanvas((VisualCanvas)sibling);
			} else if (sibling instanceof VisualCanvasGroup) {
				duration = ((VisualCanvasGroup)sibling).getDuration();
				startTime = vcg.getStartTimeOfGroup((VisualCanvasGroup)sibling);
			} else {
				System.err.println(sibling.getClass().getName());
				throw new RuntimeException("unexpected condition");
			}
			return startTime + duration;
		}
	}
	/**
	 * Unwraps DocumentNode.TreeNodeView arguments to their DocumentNodes; nulls pass through as
	 * null, and any other TreeNode type throws IllegalArgumentException before either field is
	 * changed.
	 */
	public void setTreeNodePosition(TreeNode sibling, TreeNode parent) {
		DocumentNode siblingDocumentNode = null;
		DocumentNode parentDocumentNode = null;
		if (sibling == null) {
			siblingDocumentNode = null;
		} else if (sibling instanceof DocumentNode.TreeNodeView) {
			siblingDocumentNode = ((DocumentNode.TreeNodeView)sibling).getDocumentNode();
		} else {
			throw new IllegalArgumentException("Cannot call TreePosition.setPosition() on generic TreeNode arguments.");
		}
		if (parent == null) {
			parentDocumentNode = null;
		} else if (parent instanceof DocumentNode.TreeNodeView) {
			parentDocumentNode = ((DocumentNode.TreeNodeView)parent).getDocumentNode();
		} else {
			throw new IllegalArgumentException("Cannot call TreePosition.setPosition() on generic TreeNode arguments.");
		}
		setPosition(siblingDocumentNode, parentDocumentNode);
	}
	public void setPosition(DocumentNode sibling, DocumentNode parent) {
		this.sibling = sibling;
		this.parent = parent;
	}
	
	public SerializedTreePosition getSerializedCopy() {
		return new SerializedTreePosition(this);
	}
	/**
	 * Holds the parent and sibling as IDs instead of node references, so a position can be
	 * serialized and later rebuilt against a Document.
	 */
	public static class SerializedTreePosition implements Serializable {
		private static final long serialVersionUID = 1L;
		final Long parent;
		final Long sibling;
		public SerializedTreePosition(TreePosition pos) {
			parent = pos.parent == null ? null : new Long(pos.parent.getID());
			sibling = pos.sibling == null ? null : new Long(pos.sibling.getID());
		}
		public Long getSiblingID() { return sibling; }
		public Long getParentID() { return parent; }
		public String toString() {
			return "SerializedTreePosition[ " +
					"parent=" + parent + " sibling=" + sibling + " ]";
		}
		/**
		 * Looks each stored ID up in doc; a null ID leaves the matching field null, and the result
		 * refers to whatever nodes doc holds for those IDs at the time of the call.
		 */
		public TreePosition create(Document doc) {
			TreePosition pos = new TreePosition();
			if (parent != null)
				pos.parent = doc.getObjectByID(parent);
			if (sibling != null)
				pos.sibling = doc.getObjectByID(sibling);
			return pos;
		}
	}
	public String toString() {
		return "[parent=\"" + parent + "\", sibling=\"" + sibling + "\"]";
	}
	public static Object insertionLock = new Object();
	public TreePosition insertNode(DocumentNode child, DefaultTreeModel model, boolean adjustToFit) {
		DocumentNode[] n = {child};
		return insertNode(n, model, adjustToFit);
	}
	/**
	 * Runs a NodeInserter directly when already on the event thread, otherwise waits for it there;
	 * if that wait throws, the error is logged and the inserter runs on the calling thread
	 * instead. The return value is the inserter's finalPosition after it has run.
	 */
	public TreePosition insertNode(DocumentNode[] child, DefaultTreeModel model, boolean adjustToFit) {
		NodeInserter r = new NodeInserter(model, child, this, adjustToFit);
		if (SwingUtilities.isEventDispatchThread())
			r.run();
		else {
			try {
				MiscAWT.invokeAndWait(r);
			} catch (Exception e) {
				ErrorManager.println(e);
				r.run();
			}
		}
		return r.finalPosition;
	}
	/**
	 * Uses the same threading as insertNode: run directly on the event thread, else through
	 * invokeAndWait, falling back to the calling thread if the wait fails.
	 */
	public static void removeNodeFromParent(DefaultTreeModel model, DocumentNode[] node) {
		Runnable r = new NodeRemover(model, node);
		if (SwingUtilities.isEventDispatchThread())
			r.run();
		else {
			try {
				MiscAWT.invokeAndWait(r);
			} catch (Exception e) {
				ErrorManager.println(e);
				r.run();
			}
		}
	}
	/**
	 * Returns false at the first child parent rejects, and true for an empty array.
	 */
	public static boolean canAcceptChild(DocumentNode parent, DocumentNode[] children, boolean giveBenefitOfDoubt) {
		for (int i=0; i<children.length; i++) {
			if (!canAcceptChild(parent, children[i], giveBenefitOfDoubt))
				return false;
		}
		return true;
	}
	public static boolean canAcceptChild(DocumentNode parent, DocumentNode child, boolean giveBenefitOfDoubt) {
		return parent.canAcceptChild(child);
	}
	/**
	 * Builds an indented dump of the whole subtree, one line per node with its text, id, class,
	 * uniqueID and a selected mark; each level of depth adds one tab to offset.
	 */
	public static String describeTreeNode(DocumentNode node, String offset) {
		if (node == null)
			return "< null node >";
		String s = offset + "\t" + node;
		if (node instanceof DocumentNode)
			s += " id = " + node.getID();
		s += " (" + node.getClass().getName() + ")";
		if (node instanceof DocumentNode) {
			s += " uniqueID = " + node.getUniqueID();
			if (node.isSelected())
				s += " [selected]";
		}
		s += "\n";
		for (int i=0; i<node.getChildCount(); i++)
			s += describeTreeNode(node.getChildAt(i), offset + "\t");
		return s;
	}
	/**
	 * Describes node and only its direct children, numbered from 1, marking leaves with +- and
	 * other children with >-.
	 */
	public static String describeTreeNode(DocumentNode node) {
		String s = "\t" + node + "\n";
		for (int i=0; i<node.getChildCount(); i++) {
			DocumentNode child = node.getChildAt(i);
			String id = "";
			if (child instanceof DocumentNode)
				id = " id = " + child.getID();
			if (child.isLeaf())
				s = s + (i+1) + "\t +- " + child + id + "\n";
			else
				s = s + (i+1) + "\t >- " + child + id + "\n";
		}
		return s;
	}
	public static void println(Object node) {
		println(node, System.out);
	}
	/**
	 * A Document is swapped for its root, so either a document or any node prints as a full
	 * subtree.
	 */
	public static void println(Object node, PrintStream out) {
		if (node instanceof Document)
			node = ((Document)node).getRoot();
		if (node instanceof DocumentNode) {
			out.println(describeTreeNode((DocumentNode)node, ""));
		} else if (node == null) {
			out.println("A null pointer was provided, so this method cannot describe it.");
		} else {
			out.println("The object of type \"" + node.getClass().getName() + "\" is not a DocumentNode, so this method cannot describe it.");
		}
	}
	/**
	 * Walks up from child through its ancestors and returns true once parent is met, false at the
	 * top of the tree. Passing the same node twice throws IllegalArgumentException, and meeting
	 * child again on the way up, which means the parent links form a cycle, throws
	 * IllegalStateException.
	 */
	public static boolean parentContains(DocumentNode parent, DocumentNode child) {
		if (parent == child)
			throw new IllegalArgumentException();
		DocumentNode t = child;
		while (t != null) {
			t = t.getParent();
			if (t == parent)
				return true;
			else if (t == child)
				throw new IllegalStateException();
		}
		return false;
	}
	/**
	 * Moves the position one slot forward within parent: from the first slot to after child 0, or
	 * from after child i to after child i+1; parent must have that next child.
	 */
	public void increment() {
		if (sibling == null)
			sibling = parent.getChildAt(0);
		else
			sibling = parent.getChildAt(parent.getIndex(sibling) + 1);
	}
	/**
	 * Descends into the child that follows the current slot and places the position before its
	 * first child, so from after child 1 the new parent is child 2; moveUp reverses this step.
	 */
	public void incrementInto() {
		if (sibling == null)
			parent = parent.getChildAt(0);
		else
			parent = parent.getChildAt(parent.getIndex(sibling) + 1);
		sibling = null;
	}
	/**
	 * Moves one slot back. Within parent the sibling steps to the previous child, or to null from
	 * child 0; from the first slot the position climbs to the grandparent at the slot just before
	 * the old parent, which needs the parent to have a parent of its own.
	 */
	public void moveUp() {
		if (sibling != null) {
			int i = parent.getIndex(sibling);
			if (i > 0) {
				i--;
				sibling = parent.getChildAt(i);
			} else
				sibling = null;
		} else {
			DocumentNode child = parent;
			parent = child.getParent();
			int i = parent.getIndex(child);
			if (i > 0) {
				i--;
				sibling = parent.getChildAt(i);
			} else
				sibling = null;
		}
	}
	
	// this one works with documentNodes only
	public static TreePath getPath(DocumentNode node, DocumentNode root) {
		
		// Counts the nodes from node up to root, or to the top of the tree when root is null, then
		// fills the array from the end so index 0 holds the topmost node. For D under C under R
		// with root C the count is 2 and the path is [C, D]. Reaching the top without meeting a
		// non-null root returns null, as does a null node.
		if (node == null)
			return null;
			
		if (node == root)
			return new TreePath(new DocumentNode[] {root});
			
		int sum = 1;
		DocumentNode c = node;
		while (c.getParent() != null && c != root) {
			c = c.getParent();
			sum += 1;
		}
		
		if (c.getParent() == null && root != null && c != root)
			return null;
		
		DocumentNode[] obj = new DocumentNode[sum];
		
		c = node;
		for (int i=obj.length-1; i>=0; i--) {
			obj[i] = c;
			c = c.getParent();
		}
		
		TreePath path = new TreePath(obj);
		
		return path;
	}
	
	// returns a path made of the nodes' tree node views
	public static TreePath getTreeNodePath(DocumentNode node, DocumentNode root) {
		// Delegates to the TreeNode overload, which maps the views back to DocumentNodes before
		// building the path.
		TreeNode tNode = node.getTreeNodeView();
		TreeNode tRoot = root == null ? null : root.getTreeNodeView();
		return getTreeNodePath(tNode, tRoot);
	}
	
	// this one works with tree nodes only
	public static TreePath getTreeNodePath(TreeNode node, TreeNode root) {
		// The node must be a TreeNodeView and the root must be one or null; the result is the
		// DocumentNode path with each component replaced by its view, or null when getPath returns
		// null.
		if (!(node instanceof DocumentNode.TreeNodeView) || (root != null && !(root instanceof DocumentNode.TreeNodeView)))
			throw new IllegalArgumentException("TreePosition.getPath cannot be called for generic TreeNode instances");
		DocumentNode realNode = ((DocumentNode.TreeNodeView)node).getDocumentNode();
		DocumentNode realRoot = null;
		if (root != null)
			realRoot = ((DocumentNode.TreeNodeView)root).getDocumentNode();
		TreePath path = getPath(realNode, realRoot);
		
		return getTreeNodePathForDocumentNodePath(path);
	}
	
	private static TreePath getTreeNodePathForDocumentNodePath(TreePath path) {
		if (path != null) {
			List pathList = Arrays.asList(path.getPath());
			// Rejects any path holding a component that is not a DocumentNode, then converts every
			// component to its tree node view in order.
			int numNonDocumentNodes = CollectionUtils.countMatches(pathList, new NotPredicate(new InstanceofPredicate(DocumentNode.class)));
			if (numNonDocumentNodes > 0) {
				throw new IllegalArgumentException("TreePosition.getTreeNodePathForDocumentNodePath called with non-DocumentNode path");
			}
			DocumentNode[] realPath = DocumentNodeUtils.toDocumentNodeArray(pathList);
			return new TreePath(DocumentNodeUtils.getTreeNodeArrayForDocumentNodeArray(realPath));
		} else {
			return null;
		}
	}
	
	// this one works with documentNodes only
	public static TreePath[] getPaths(DocumentNode[] nodes, DocumentNode root) {
		TreePath[] p = new TreePath[nodes.length];
		for (int i=0; i<p.length; i++)
			p[i] = getPath(nodes[i], root);
		return p;
	}
	
	// this one works with tree nodes only
	public static TreePath[] getTreeNodePaths(TreeNode[] treeNodes) {
		// Each path runs to the top of its own node's tree, with no root limit.
		DocumentNode[] documentNodes = DocumentNodeUtils.getDocumentNodeArrayForTreeNodeArray(treeNodes);
		TreePath[] documentNodePaths = getPaths(documentNodes);
		TreePath[] treeNodePaths = new TreePath[documentNodePaths.length];
		for (int i=0; i<documentNodePaths.length; i++) {
			treeNodePaths[i] = getTreeNodePathForDocumentNodePath(documentNodePaths[i]);
		}
		return treeNodePaths;
	}
	
	// this one works with tree nodes only
	public static TreePath[] getTreeNodePaths(TreeNode[] treeNodes, TreeNode root) {
		// A null root fails the instanceof check and throws as well; nodes outside root get a null
		// entry, because getPath returns null for them.
		if (!(root instanceof DocumentNode.TreeNodeView)) {
			throw new IllegalArgumentException("TreePosition cannot accept generic TreeNode instances");
		}
		DocumentNode[] documentNodes = DocumentNodeUtils.getDocumentNodeArrayForTreeNodeArray(treeNodes);
		TreePath[] documentNodePaths = getPaths(documentNodes, ((DocumentNode.TreeNodeView)root).getDocumentNode());
		TreePath[] treeNodePaths = new TreePath[documentNodePaths.length];
		for (int i=0; i<documentNodePaths.length; i++) {
			treeNodePaths[i] = getTreeNodePathForDocumentNodePath(documentNodePaths[i]);
		}
		return treeNodePaths;
	}
	
	// this one works with documentNodes only
	public static TreePath[] getPaths(DocumentNode[] nodes) {
		TreePath[] p = new TreePath[nodes.length];
		for (int i=0; i<p.length; i++)
			p[i] = getPath(nodes[i]);
		return p;
	}
	
	// this one works with documentNodes only
	public static TreePath getPath(DocumentNode node) {
		
		if (node == null)
			return new TreePath(new Object[]{});
			
		// Counts node and its ancestors to size the array, then fills it from the end, so the path
		// runs from the top of the tree down to node.
		int sum = 1;
		DocumentNode c = node;
		while (c.getParent() != null) {
			c = c.getParent();
			sum += 1;
		}
		
		DocumentNode[] obj = new DocumentNode[sum];
		
		c = node;
		for (int i=obj.length-1; i>=0; i--) {
			obj[i] = c;
			c = c.getParent();
		}
		
		TreePath path = new TreePath(obj);
		
		return path;
	}
	
	/**
	 * Returns whether the position lies after node. A node whose ID maps to a different object in
	 * the parent's document gives false; otherwise a depth-first search from the document root
	 * decides, and a search that never reaches parent throws.
	 */
	public boolean isAfter(DocumentNode node) {
		
		//make sure node is in doc before continuing
		DomDocument doc = parent.getDocument();
		if (doc.getObjectByID(node.getID()) != node)
			return false;
		
		DocumentNode root = parent.getDocument().getRoot();
		DocumentNode t = root;
		Boolean b = isAfter(t, node);
		if (b == null)
			throw new RuntimeException( "unexpected condition" );
		return b.booleanValue();
	}
	/**
	 * Returns TRUE when searchObject is met among parent's children at or before sibling, FALSE
	 * when sibling is met first or sibling is null, and null when this subtree never reaches
	 * parent. A VisualCanvas returns null at once when searchObject is a canvas or canvas group,
	 * so its children are not searched.
	 */
	private Boolean isAfter(DocumentNode currentNode, DocumentNode searchObject) {

		if (currentNode instanceof VisualCanvas && (searchObject instanceof VisualCanvas || searchObject instanceof VisualCanvasGroup))
			return null;
		
		int childCount = currentNode.getChildCount();
		if (currentNode == parent) {
			
			if (sibling == null)
				return Boolean.FALSE;
			else {
				for (int i=0; i<childCount; i++) {
					DocumentNode child = currentNode.getChildAt(i);
					// searchObject is tested before sibling, so when node is the sibling itself
					// the answer is TRUE.
					if (child == searchObject)
						return Boolean.TRUE;
					if (child == sibling)
						return Boolean.FALSE;
					Boolean b = isAfter(child, searchObject);
					if (b != null)
						return b;
				}
			}
		} else {
			for (int i=0; i<childCount; i++) {
				DocumentNode child = currentNode.getChildAt(i);
				Boolean b = isAfter(child, searchObject);
				if (b != null)
					return b;
			}
		}
		
		return null;
	}
}
