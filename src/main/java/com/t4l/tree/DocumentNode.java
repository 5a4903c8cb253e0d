/*
 * Keeps a document tree in which each abstract node holds its values in a DocumentAttributes
 * store, its children in an observable list guarded by a semaphore the list supplies, a parent
 * link, and a DomDocument that looks nodes up by ID. Every edit of a child list goes through a
 * listener installed by initializeChildren. That listener sets parent and document on added nodes,
 * detaches removed ones and rewrites each child's cached index. A second listener relays the
 * change as ListDataEvents from this node unless the current thread has suspended relaying.
 * TreeNodeView and ListModelView let Swing trees and lists show and edit the same children, and
 * TreeState records IDs, selection and expansion so that order and view state can be put back
 * later. The remaining methods reorder selected children, read and write XML, write and read
 * serialization data, and run cache, locale and master updates down the subtree.
 */
package com.t4l.tree;

import com.google.common.collect.ImmutableSet;
import com.t4l.awt.Cacheable;
import com.t4l.doc.Selectable;
import com.t4l.error.ErrorManager;
import com.t4l.i18n.Localizable;
import com.t4l.io.FileResolver;
import com.t4l.io.ResourceManager;
import com.t4l.swing.TaskDescription;
import com.t4l.util.ObservableList;
import com.t4l.visual.DocumentNodeFactory;
import com.t4l.visual.animation.VisualTreeAnimation;
import com.t4l.xml.StaxDocumentReader;
import com.t4l.xml.XMLSaxSerializable;
import com.t4l.xml.XMLSerializable;
import com.t4l.xml.XMLTag;
import com.t4l.xml.XMLUtils;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.PrintStream;
import java.io.Serializable;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.Semaphore;

import javax.swing.JTree;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.MutableTreeNode;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;
import javax.xml.stream.events.EndElement;
import javax.xml.stream.events.StartElement;
import javax.xml.stream.events.XMLEvent;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.IteratorUtils;

/**
 * Subclasses supply cloneNode, getAllowsChildren and getXMLObjectType; the rest here works on any
 * subtree.
 */
public abstract class DocumentNode implements Localizable, Selectable, Cacheable, XMLSerializable, XMLSaxSerializable, DocumentNodeInterface {

	/**
	 * When set, every child-list change walks the whole subtree below the changed node and throws
	 * a RuntimeException at the first child whose parent or document differs from its parent's; it
	 * is static, so it applies to all nodes at once.
	 */
	public static boolean performSafetyCheck = false;

	/**
	 * Holds the node's stored values, including name, ID, selection and lock state, plus transient
	 * values such as the cached child index; most getters and setters here delegate to it.
	 */
	protected DocumentAttributes attributes = new DocumentAttributes();

	/**
	 * Visits in pre-order: this node, then each child's subtree in list order. A false from any
	 * visit stops the loop here and is returned, so every ancestor's loop stops as well and no
	 * later node is visited.
	 */
	public boolean accept(DocumentNodeInterface.Visitor visitor) {
		boolean continueVisiting = visitor.visit(this);
		// Taken only after this node's own visit, so that visit runs without it; it is held while
		// the child iterator runs.
		readSemaphore.acquireUninterruptibly();
		try {
			Iterator<DocumentNode> iter = children.iterator();
			while(continueVisiting && iter.hasNext()) {
				continueVisiting = iter.next().accept(visitor);
			}
		}
		finally {
			readSemaphore.release();
		}
		return continueVisiting;
	}

	/**
	 * Copies s's values except the keys from getDoNotMasterProperties, plus its hiding flag.
	 * Passing this node itself does nothing.
	 */
	public void assignValues(DocumentNode s, boolean proofIDs, boolean cloneRecognizedValues) {
		if(s == this) return;
		attributes.assignValues(s.attributes, getDoNotMasterProperties(), cloneRecognizedValues);
		// The ID is copied only when s belongs to another document and its id field is set (-1
		// means unset); within the same document, s already holds that ID in the registry.
		if(s.getDocument() != getDocument() && s.id != -1) setID(s.id);
		if(s instanceof DocumentNode) setHidingChildrenInTreeNodeView(s.hideChildrenInTreeNodeView);
	}
	
	/**
	 * Goes through the attribute store so the event reaches the same listeners as attribute
	 * changes, including the relay that addPropertyChangeListener installs.
	 */
	protected void firePropertyChanged(String key, Object oldValue, Object newValue) {
		attributes.firePropertyChanged(key, oldValue, newValue);
	}
	
	/**
	 * A list-model view of the children whose elements are the DocumentNodes themselves; listeners
	 * it takes are kept in this node's own listener list and so hear the events fireListDataEvent
	 * sends.
	 */
	public class ListModelView implements DocumentNodeInterface.ListModelView {
		public DocumentNode getDocumentNode() { return DocumentNode.this; }
		public synchronized void addListDataListener(ListDataListener listener) { DocumentNode.this.addListDataListener(listener); }
		public Object getElementAt(int index) { return getChildAt(index); }
		public int getSize() { return getChildCount(); }
		public void removeListDataListener(ListDataListener listener) { DocumentNode.this.removeListDataListener(listener); }
	}

	private ListModelView listModelView = null;
	
	/**
	 * Created on first use and reused; synchronized so concurrent first callers still share one
	 * instance.
	 */
	public synchronized ListModelView getListModelView() {
		if(listModelView == null) listModelView = new ListModelView();
		return listModelView;
	}

	/**
	 * Snapshot of a subtree as a tree of IDs, with each node's selected and expanded flags from a
	 * JTree. restore can rebuild the recorded child order by looking nodes up by ID anywhere in
	 * the document, then reapply the flags to a tree.
	 */
	public static class TreeState implements DocumentNodeInterface.TreeState, Serializable {

		private static final long serialVersionUID = 1L;

		/**
		 * Mirrors one DocumentNode; the constructor recurses, so building the root captures the
		 * whole subtree as it stands at that moment.
		 */
		class IDNode extends DefaultMutableTreeNode {
			
			public static final long serialVersionUID = -123511113L;

			boolean expanded = false;
			
			long id;
			
			boolean selected = false;
			
			public IDNode(DocumentNode node, JTree tree, DocumentNode root) {
				super();
				this.id = node.getID();
				for(int a = 0; a < node.getChildCount(); a++) {
					add(new IDNode(node.getChildAt(a), tree, root));
				}
				// Paths are built relative to root, the node behind the JTree's model root, so
				// they match the tree's own paths; with no tree both flags stay false.
				if(tree != null) {
					TreePath p = TreePosition.getPath(node, root);
					selected = tree.isPathSelected(p);
					expanded = tree.isExpanded(p);
				}
			}
			
			/**
			 * Prints one line per node, indenting each level by one more tab.
			 */
			public void debug(String offset, PrintStream out) {
				out.println(offset + " id=" + id + " s=" + selected + " e=" + expanded);
				offset = offset + "\t";
				for(int a = 0; a < getChildCount(); a++) {
					IDNode n = (IDNode) getChildAt(a);
					n.debug(offset, out);
				}
			}
			
			public String toString() {
				return "IDNode[id=" + id + " selected=" + selected + " expanded=" + expanded + "]";
			}
		}
		
		IDNode root;

		/**
		 * The snapshot covers root, but when a tree is given the node behind its model root
		 * becomes the base for paths; the model must be a DefaultTreeModel whose root is a
		 * TreeNodeView, or the casts throw ClassCastException.
		 */
		public TreeState(DocumentNode root, JTree tree) {
			DocumentNode treeRoot = root;
			if(tree != null) {
				DocumentNode.TreeNodeView treeRootTreeNode = (TreeNodeView) ((DefaultTreeModel) tree.getModel()).getRoot();
				treeRoot = treeRootTreeNode.getDocumentNode();
			}
			this.root = new IDNode(root, tree, treeRoot);
		}
		
		/**
		 * Used when order is not restored: resolves each recorded ID in root's document and lists
		 * the nodes that were expanded or selected, looking an ID up at most once even when both
		 * flags are set. Every IDNode is visited, whatever its flags.
		 */
		private void identify(DocumentNode root, IDNode i, Vector<DocumentNode> selectedList, Vector<DocumentNode> expandedList) {

			DocumentNode n = null;
			
			if(i.expanded) {
				n = root.getDocument().getObjectByID(i.id);
				expandedList.add(n);
			}
			
			if(i.selected) {
				if(n == null) n = root.getDocument().getObjectByID(i.id);
				selectedList.add(n);
			}			
			
			for(int a = 0; a < i.getChildCount(); a++) {
				identify(root, (IDNode) i.getChildAt(a), selectedList, expandedList);
			}
		}
		
		/**
		 * Maps every node's ID to the node, so match can find a recorded child wherever it now
		 * sits in the document.
		 */
		private void loadTable(DocumentNode n, Hashtable<Long, DocumentNode> t) {
			t.put(new Long(n.getID()), n);
			for(int a = 0; a < n.getChildCount(); a++) {
				DocumentNode c = n.getChildAt(a);
				loadTable(c, t);
			}
		}
		
		/**
		 * Makes n's children exactly the nodes recorded under i, in recorded order, then recurses
		 * into each pair. Because children are found by ID in the whole document, a node that has
		 * moved to another parent is pulled back, and replaceAll's list listener reparents it.
		 */
		private void match(DocumentNode n, IDNode i, Hashtable<Long,DocumentNode> t, Vector<DocumentNode> selectedList, Vector<DocumentNode> expandedList, DefaultTreeModel model) {
			
			if(i == null) throw new NullPointerException();
			if(n == null) throw new NullPointerException();
			
			// Each level must line up by ID; restoring onto an unrelated node fails here with
			// IllegalArgumentException.
			if(i.id != n.getID()) {
				throw new IllegalArgumentException("The id's don't match.  n.getID()=" + n.getID() + " i.id=" + i.id);
			}

			Vector<DocumentNode> v = new Vector<DocumentNode>();
			for(int a = 0; a < i.getChildCount(); a++) {
				IDNode c = (IDNode) i.getChildAt(a);
				DocumentNode node = t.get(new Long(c.id));
				// A recorded ID with no node in the document aborts the restore after dumping the
				// model's tree to standard error.
				if(node == null) {
					TreePosition.println((TreeNode)model.getRoot(), System.err);
					throw new NullPointerException("The id " + c.id + " was not found.");
				}
				v.add(node);
			}
			DocumentNode[] newArray = v.toArray(new DocumentNode[v.size()]);
			// Passing the model lets replaceAll send nodeStructureChanged when the list actually
			// changed.
			n.replaceAll(newArray, newArray.length, model);
			
			for(int a = 0; a < i.getChildCount(); a++) {
				IDNode c1 = (IDNode) i.getChildAt(a);
				DocumentNode c2 = n.getChildAt(a);
				if(c2 == null) {
					TreePosition.println(n, System.err);
					throw new NullPointerException("No match found for child " + a + " (n.id=" + n.getID() + ")");
				}
				// c2 was looked up by c1.id, so this normally only confirms the ID; its result is
				// not checked.
				c2.requestID(c1.id);
				match(c2, c1, t, selectedList, expandedList, model);
			}
		}
		
		/**
		 * Restores only the child order, with no tree involved.
		 */
		public void restore(DocumentNode root) {
			restore(root, null, true, false, false);
		}
		
		/**
		 * Restores order, selection and expansion on the given tree.
		 */
		public void restore(DocumentNode root, JTree tree) {
			restore(root, tree, true, true, true);
		}
		
		/**
		 * Order is restored first, since the selection and expansion paths below are computed on
		 * the rebuilt tree; with restoreOrder false, identify gathers the expanded and selected
		 * nodes instead.
		 */
		public void restore(DocumentNode root, JTree tree, boolean restoreOrder, boolean restoreSelectedState, boolean restoreExpandedState) {
			
			Vector<DocumentNode> selectedList = new Vector<DocumentNode>();
			Vector<DocumentNode> expandedList = new Vector<DocumentNode>();

			if(restoreOrder) {
				Hashtable<Long,DocumentNode> t = new Hashtable<Long, DocumentNode>();
				// The table starts from the document root, not from root, so nodes moved outside
				// this subtree can still be found.
				loadTable(root.getDocument().getRoot(), t);
				DocumentNode n = root;
				IDNode i = this.root;
				DefaultTreeModel model = null;
				if(tree != null) {
					model = (DefaultTreeModel) tree.getModel();
				}
				try {
					match(n, i, t, selectedList, expandedList, model);
				}
				catch(RuntimeException e) {
					i.debug("", System.err);
					throw e;
				}
			}
			else {
				IDNode i = this.root;
				identify(root, i, selectedList, expandedList);
			}
			
			if(tree != null) {
				TreeNode treeRoot1 = (TreeNode) ((DefaultTreeModel) tree.getModel()).getRoot();
				DocumentNode treeRoot = ((DocumentNode.TreeNodeView) treeRoot1).getDocumentNode();
				// After reordering, the tree model is told that root's structure changed so the
				// JTree reloads that branch.
				if(restoreOrder) ((DefaultTreeModel) tree.getModel()).nodeStructureChanged((TreeNode) root.getTreeNodeView());
				if(restoreExpandedState) {
					// Collapses each currently expanded path whose last component is not in
					// expandedList before the recorded nodes are expanded, so the later expansions
					// are not undone.
					Enumeration e = tree.getExpandedDescendants(TreePosition.getPath(treeRoot, treeRoot));
					while(e != null && e.hasMoreElements()) {
						TreePath path = (TreePath) e.nextElement();
						if(!expandedList.contains(path.getLastPathComponent())) tree.collapsePath(path);
					}
					// expandPath also expands a path's ancestors, so every recorded node becomes
					// viewable.
					for(int a = 0; a < expandedList.size(); a++) {
						TreePath path = TreePosition.getPath(expandedList.get(a), treeRoot);
						tree.expandPath(path);
					}
				}
				if(restoreSelectedState) {
					TreePath[] selectionPaths = new TreePath[selectedList.size()];
					for(int a = 0; a < selectedList.size(); a++) {
						selectionPaths[a] = TreePosition.getPath(selectedList.get(a), treeRoot);
					}
					// setSelectionPaths replaces the whole selection, so an empty list clears it.
					tree.getSelectionModel().setSelectionPaths(selectionPaths);
				}
			}
		}
	}

	/**
	 * Keys that assignValues does not copy and remaster leaves alone; the base set holds only the
	 * ID key, so a copy never takes over the source's identity. Subclasses may return a larger
	 * set.
	 */
	protected Set<String> getDoNotMasterProperties() {
		return ImmutableSet.of(ID_KEY);
	}
	
	/**
	 * Threads that have suspended relaying of child-list events; created on the first suspension.
	 */
	private Set<Thread> reservedThreads = null;
	
	/**
	 * Written first by writeObjectData and compared exactly by readObjectData, which throws on any
	 * other value.
	 */
	private static final float version = (float) 1.01;
	
	public static final String NAME_KEY = "name";

	/**
	 * Assigned by MyObservableList's constructor, so it belongs to the current children list and
	 * is replaced whenever initializeChildren builds a new list.
	 */
	private Semaphore readSemaphore;

	/**
	 * Static form that loads values into destination without needing a node.
	 */
	public static void loadKeys(StaxDocumentReader docReader, DocumentNodeParseContext context, Map<String, Object> destination) {
		DocumentAttributes.loadKeys(docReader, context, destination);
	}

	/**
	 * Prints each element's class name, numbered from 1, or null for empty slots.
	 */
	@SuppressWarnings("rawtypes")
	protected static void println(Vector v) {
		System.out.println("** Vector Elements:");
		for(int a = 0; a < v.size(); a++) {
			if(v.get(a) != null) System.out.println("\t+ " + (a+1) + ": " + v.get(a).getClass().getName());
			else System.out.println("\t+ " + (a+1) + ": null");
		}
	}

	/**
	 * Dumps the subtree to standard error, one line per node with its ID, class and name, indented
	 * a tab per level.
	 */
	private static void println(DocumentNode n, String offset) {
		String extra = "";
		if(n.hideChildrenInTreeNodeView) extra = " (hiding children)";
		System.err.println(offset + ": " + n.getID() + " (" + n.getClass().getName() + ") " + n.toString() + extra);
		for(int a = 0; a < n.getChildCount(); a++) {
			DocumentNode v1 = n.getChildAt(a);
			println(v1, offset + "\t");
		}
	}

	/**
	 * Subclass that exposes the two protected fire methods so resumeListDataEvents can send a full
	 * CONTENTS_CHANGED to both listener groups.
	 */
	private static class MyObservableList<T> extends ObservableList<T> {
		MyObservableList(DocumentNode n, int capacity) {
			// A negative capacity is clamped to zero, since ArrayList rejects negative capacities.
			super(new ArrayList<T>(Math.max(0, capacity)));
			// the node shares the list's read semaphore
			n.readSemaphore = readSemaphore;
		}
		protected void fireSynchronizedEvent(ListDataEvent e) {
			fireEvent(synchronizedListeners, listenerSyncedSemaphore, e);
		}
		protected void fireUnsynchronizedEvent(ListDataEvent e) {
			fireEvent(unsynchronizedListeners, listenerUnsyncedSemaphore, e);
		}
	}
	

	private MyObservableList<DocumentNode> children;
	
	private DocumentNode.TreeNodeView treeNodeView = null;
	
	/**
	 * Created on first use, so every caller gets the same view for this node.
	 */
	public synchronized TreeNodeView getTreeNodeView() {
		if(treeNodeView == null) treeNodeView = new TreeNodeView();
		return treeNodeView;
	}
	
	/**
	 * Adapts the node to Swing's MutableTreeNode contract: reads come from the node, and every
	 * edit is forwarded to it, so the child-list listeners keep parent and document links right.
	 * Child and parent views come from each node's getTreeNodeView, so each node keeps one view.
	 */
	public class TreeNodeView implements DocumentNodeInterface.TreeNodeView, Serializable {
		
		public DocumentNode getDocumentNode() { return DocumentNode.this; }
		
		public String getName() { return getDocumentNode().getName(); }

		public boolean isRenameable() { return getDocumentNode().isRenameable(); }

		public boolean setName(String newName) { return getDocumentNode().setName(newName); }

		@Override
		public String toString() { return getDocumentNode().toString(); }
		
		/**
		 * Only views of DocumentNodes can be inserted; any other node type throws
		 * IllegalArgumentException.
		 */
		public void insert(MutableTreeNode node, int position) {
			if(node instanceof TreeNodeView) {
				getDocumentNode().insert(((TreeNodeView)node).getDocumentNode(), position);
			}
			else throw new IllegalArgumentException("Cannot add node to DocumentNode.TreeView");
		}

		public void remove(int index) { getDocumentNode().remove(index); }

		/**
		 * Other node types are ignored here, unlike insert, which throws.
		 */
		public void remove(MutableTreeNode node) {
			if(node instanceof TreeNodeView) {
				getDocumentNode().remove(((TreeNodeView)node).getDocumentNode());
			}
		}

		public void removeFromParent() { getDocumentNode().removeFromParent(); }

		/**
		 * Joining a parent appends the node at the end of that parent's children; a null parent
		 * detaches the node.
		 */
		public void setParent(MutableTreeNode newParent) {
			if(newParent instanceof TreeNodeView) {
				((TreeNodeView)newParent).getDocumentNode().add(getDocumentNode());
			}
			else if(newParent != null) {
				throw new IllegalArgumentException("Cannot set parent of DocumentNode.TreeView");
			}
			else {
				getDocumentNode().removeFromParent();
			}
		}

		/**
		 * Ignored: the view's content is always the node it wraps.
		 */
		public void setUserObject(Object object) {}

		public boolean canAcceptChild(TreeNode node) {
			if(node instanceof TreeNodeView) {
				return getDocumentNode().canAcceptChild(((TreeNodeView)node).getDocumentNode());
			}
			return false;
		}

		/**
		 * Built from a snapshot of the children, so later edits don't change an enumeration
		 * already handed out.
		 */
		@SuppressWarnings("unchecked")
		public Enumeration children() {
			DocumentNode[] childNodes = getChildArray();
			TreeNode[] childTreeNodes = DocumentNodeUtils.getTreeNodeArrayForDocumentNodeArray(childNodes);
			return IteratorUtils.asEnumeration(Arrays.asList(childTreeNodes).iterator());
		}

		public boolean getAllowsChildren() {
			return getDocumentNode().getAllowsChildren();
		}

		public TreeNode getChildAt(int arg0) {
			return getDocumentNode().getChildAt(arg0).getTreeNodeView();
		}

		/**
		 * While children are hidden the view reports none, so the tree shows the node as a leaf
		 * though the document keeps its children.
		 */
		public int getChildCount() {
			if(isHidingChildrenInTreeNodeView()) return 0;
			return getDocumentNode().getChildCount();
		}

		/**
		 * -1 for foreign node types, as the TreeNode contract expects for nodes that are not
		 * children.
		 */
		public int getIndex(TreeNode node) {
			if(node instanceof TreeNodeView) {
				return getDocumentNode().getIndex(((TreeNodeView) node).getDocumentNode());
			}
			return -1;
		}

		public TreeNode getParent() {
			DocumentNode parent = getDocumentNode().getParent();
			if(parent == null) return null;
			return parent.getTreeNodeView();
		}

		public boolean isLeaf() {
			if(isHidingChildrenInTreeNodeView()) return true;
			return getDocumentNode().isLeaf();
		}
		
	}
	
	/**
	 * Property name fired by setHidingChildrenInTreeNodeView with the old and new Boolean values.
	 */
	public static final String HIDING_CHILDREN_PROPERTY = "hiding children property";

	/**
	 * Transient key under which a node keeps the ID it had when its keys were loaded.
	 */
	public static final String ORIGINAL_ID_KEY = "original id";
	
	/**
	 * Attribute key that mirrors the id field; getDoNotMasterProperties excludes it from copying
	 * and mastering.
	 */
	protected static final String ID_KEY = "id";

	/**
	 * Transient key under which each child holds its position in its parent's list; the list
	 * listener rewrites it for all children after each change and clears it on removal, and
	 * getIndex reads it.
	 */
	protected static final String CACHED_CHILD_INDEX_KEY = "cached child index";

	/**
	 * Starts with no ID (-1) until getID or setID assigns one, and with an empty child list whose
	 * listeners are already installed.
	 */
	protected DocumentNode() {
		super();
		this.id = -1;
		initializeChildren(0, null);
	}

	/**
	 * Appends through insert, so the addSafetyCheck rules apply.
	 */
	public final void add(DocumentNode node) {
		if(node == null) throw new NullPointerException();
		insert(node, getChildCount());
	}

	/**
	 * Throws NullPointerException for null, RuntimeException when this node allows no children at
	 * all, and IllegalArgumentException, after printing the child, when canAcceptChild refuses
	 * this particular node.
	 */
	private void addSafetyCheck(DocumentNode newChild) {
		if(newChild == null) throw new NullPointerException("Cannot add a null child.");
		if(!canAcceptChild(newChild)) {
			if(!getAllowsChildren()) throw new RuntimeException("This object does not allow children.");
			System.err.println("Illegal attempt to add the the following object (a " + newChild.getClass().getName() + "):\n\t" + newChild);
			throw new IllegalArgumentException("Illegal attempt to add a child to this node that is not supported.");
		}
	}

	/**
	 * Inserts all elements in the <code>Collection c</code> into this object's <code>children</code>
	 * list at <code>index</code>.
	 * If <code>index</code> is equal to -1, then <code>Collection c</code> is appended to this
	 * object's <code>children</code> list.  Any other value less than 0 is not allowed.
	 * @param index The index to put the first item in collection c into this object's child list.
	 * @param c The DocumentNode objects to add to this DocumentNode's children list.
	 */
	public void addAll(int index, Collection<? extends DocumentNode> c) {
		// Every element is checked before any is added, so one refused node leaves the list
		// unchanged.
		for(DocumentNode t : c) {
			addSafetyCheck(t);
		}
		if(index == -1) children.addAll(c);
		else if(index < -1) throw new IllegalArgumentException("index (" + index + ") should be -1, or non-negative");
		else children.addAll(index, c);
	}

	/**
	 * Suspension is per thread: other threads keep relaying events while one thread has suspended
	 * them.
	 */
	private boolean isListDataEventsSuspended() {
		if(reservedThreads == null) return false;
		Thread key = Thread.currentThread();
		return reservedThreads.contains(key);
	}
	
	/**
	 * Builds a fresh child list and wires it up: the structural listener first, then the relay
	 * listener, then any incoming children, which pass through both, then the subclass hook.
	 * Called by the constructor and by readObjectData; each call replaces the list and
	 * readSemaphore.
	 */
	@SuppressWarnings("unchecked")
	private void initializeChildren(int capacity, DocumentNode[] incomingChildren) {
		children = new MyObservableList<DocumentNode>(this, capacity);
		ObservableList.ListChangeListener<DocumentNode> safetyListener = new ObservableList.ListChangeListener<DocumentNode>() {
			@Override
			public void listChanged(final ObservableList<DocumentNode> newList, List<DocumentNode> oldList, ListDataEvent e) {
				int type = e.getType();
				// For removals the event's indexes refer to oldList, so the removed nodes are read
				// from there.
				if(type == ListDataEvent.INTERVAL_REMOVED) {
					int max = e.getIndex1();
					for(int a = e.getIndex0(); a <= max; a++) {
						removeNode(oldList.get(a));
					}
				}
				else if (type == ListDataEvent.CONTENTS_CHANGED) {
					for(DocumentNode n : oldList) {
						if(!newList.contains(n)) removeNode(n);
					}
				}
				// Added ranges refer to newList; for any other event type every current child is
				// checked, which changes nothing for children already attached here.
				if(type == ListDataEvent.INTERVAL_ADDED) {
					int max = e.getIndex1();
					for(int a = e.getIndex0(); a <= max; a++) {
						DocumentNode n = newList.get(a);
						validatePossiblyNewNode(n);
					}
				}
				else {
					for(int a = 0; a < newList.size(); a++) {
						DocumentNode n = newList.get(a);
						validatePossiblyNewNode(n);
					}
				}
				// Each child's cached index is rewritten because an insert or removal shifts
				// everything after it: inserting X at 0 into [A, B] gives [X, A, B] and moves A
				// from 0 to 1 and B from 1 to 2.
				for(int a = 0; a < newList.size(); a++) {
					DocumentNode n = newList.get(a);
					n.setTransientValue(CACHED_CHILD_INDEX_KEY, new Integer(a));
				}
				if(performSafetyCheck) checkParents(DocumentNode.this);
			}
			// A node from another document first gets IDs made unique within this document,
			// because setParent moves it into this document and setDocument throws on a duplicate
			// ID. Reparenting also takes the node out of its old parent's list, so adding a node
			// that has another parent moves it.
			private void validatePossiblyNewNode(DocumentNode n) {
				DomDocument myDoc = getDocument();
				if(n.document != myDoc) {
					DocumentNodeUtils.guaranteeUniqueIDs(n, myDoc);
					n.setParent(DocumentNode.this);
				}
				else if(n.getParent() != DocumentNode.this) {
					n.setParent(DocumentNode.this);
				}
			}
			// If the removed node still names this node as parent it is fully detached, losing
			// parent and document; otherwise only its document link is cleared. Its cached index
			// is dropped either way.
			private void removeNode(DocumentNode n) {
				if(n.getParent() == DocumentNode.this) n.setParent(null);
				else n.setDocument(null);
				n.setTransientValue(CACHED_CHILD_INDEX_KEY, null);
			}
			// Recursive check behind performSafetyCheck: each child must name t as parent and
			// share t's document; a document mismatch prints this node's subtree and the child's
			// before throwing.
			private void checkParents(DocumentNode t) {
				for(int a = 0; a < t.getChildCount(); a++) {
					DocumentNode child = t.getChildAt(a);
					if(child.getParent() != t) {
						throw new RuntimeException("Invalid parents in DocumentNode.checkParents (id=" + child.getID() + ", " + child.getName() + " (" + child.getClass().getName() + "))");
					}
					if(child.getDocument() != t.getDocument()) {
						System.out.println("parent:");
						DocumentNode.this.printTree();
						System.out.println("child:");
						child.printTree();
						throw new RuntimeException("Invalid documents in DocumentNode.checkParents (id=" + child.getID() + ", " + child.getName() + " (" + child.getClass().getName() + "))");
					}
					checkParents(child);
				}
			}
		};

		children.addSynchronizedListener(safetyListener);
		
		// Relays list changes as events sourced from this node to listDataListeners, unless the
		// current thread has suspended relaying; kept in a field so the move methods can call it
		// directly after resuming.
		listDataListener = new ListDataListener() {
			@Override
			public void contentsChanged(ListDataEvent e) {
				if(isListDataEventsSuspended()) return;
				fireListDataEvent(ListDataEvent.CONTENTS_CHANGED, e.getIndex0(), e.getIndex1());
			}
			@Override
			public void intervalAdded(ListDataEvent e) {
				if(isListDataEventsSuspended()) return;
				fireListDataEvent(ListDataEvent.INTERVAL_ADDED, e.getIndex0(), e.getIndex1());
			}
			@Override
			public void intervalRemoved(ListDataEvent e) {
				if(isListDataEventsSuspended()) return;
				fireListDataEvent(ListDataEvent.INTERVAL_REMOVED, e.getIndex0(), e.getIndex1());
			}
		};

		children.addSynchronizedListener(listDataListener, true);
		
		// Added after both listeners are in place, so restored children get this node as parent
		// and a cached index.
		if(incomingChildren != null) children.addAll(incomingChildren);
		
		initializeChildren(children);
		
	}

	/**
	 * Called at end of {@link #initializeChildren(int, DocumentNode[])}.  Subclasses can override this
	 * to add any desired listeners.
	 * @param children The list of children that should be added to.
	 */
	protected void initializeChildren(ObservableList<DocumentNode> children) {}
	
	/**
	 * The listener vector is created on first add; a listener added twice is notified twice.
	 */
	public void addListDataListener(ListDataListener l) {
		if(listDataListeners == null) listDataListeners = new Vector<ListDataListener>();
		listDataListeners.add(l);
	}
	
	/**
	 * View-only flag: TreeNodeView reports no children while it is set, but the document's child
	 * list is unaffected. assignValues copies it.
	 */
	private boolean hideChildrenInTreeNodeView = false;
	/**
	 * Threads currently inside cache or uncache on this node; as a transient field it is not
	 * written by default serialization, so readObjectData recreates it.
	 */
	transient Set<Thread> cacheRelatedThreads = new HashSet<Thread>();
	/**
	 * Returns whether or not the cache state of this node or its children is currently changing.
	 * This will return true for any object for which changes are currently being made while
	 * a {@link #cache} or {@link #uncache()} call is running.  For example,
	 * when any method is running such as {@link #doCache()}, this method will
	 * return <code>true</code>, but when where and when this method were called
	 * implies that this node is not related to any cache update in the subtree rooted here.
	 */
	public boolean isRecursiveCacheChange() {
		// True only for a thread that is currently inside this node's cache or uncache call.
		Thread t = Thread.currentThread();
		return cacheRelatedThreads.contains(t);
	}
	
	/**
	 * Marks the calling thread for the whole call so isRecursiveCacheChange and getCacheState see
	 * the change in progress. On a re-entrant call the thread is already marked, added is false,
	 * and only the outermost call removes the mark. This node is cached before its children.
	 */
	public final void cache() {
		Thread thread = Thread.currentThread();
		boolean added = cacheRelatedThreads.add(thread);
		try {
			doCache();
			doCacheChildren();
		}
		finally {
			if(added) cacheRelatedThreads.remove(thread);
		}
	}
	
	protected void doCache() {}
	
	/**
	 * Caches each child under the read semaphore; a null from getChildAt is skipped.
	 */
	protected void doCacheChildren() {
		readSemaphore.acquireUninterruptibly();
		try {
			for(int a = 0; a < getChildCount(); a++) {
				DocumentNode n = getChildAt(a);
				if(n != null) n.cache();
			}
		}
		finally {
			readSemaphore.release();
		}
	}

	/**
	 * Default: any node is accepted exactly when this node allows children; subclasses can narrow
	 * this.
	 */
	public boolean canAcceptChild(DocumentNode node) { return getAllowsChildren(); }

	/**
	 * Here down means toward index 0, as moveDown uses it. Returns true unless the sorted children
	 * already fill indexes 0, 1, 2 and so on: a selection at 0 and 1 gives false, at 0 and 2 gives
	 * true since 2 is not 1. An empty selection gives false.
	 */
	public boolean canMoveDown(DocumentNode[] obj) {
		DocumentNode[] n = isolateChildren(obj);
		n = sortChildren(n);
		boolean valid = false;
		int countUp = 0;
		for(int a = 0; a < n.length; a++) {
			if(getIndex(n[a]) != countUp) valid = true;
			countUp++;
		}
		return valid;
	}

	/**
	 * Up means toward the end of the list. Checks from the last selected child backwards against
	 * the last indexes: with five children, a selection at 3 and 4 gives false, at 2 and 4 gives
	 * true because 2 is not 3.
	 */
	public boolean canMoveUp(DocumentNode[] obj) {
		DocumentNode[] n = isolateChildren(obj);
		n = sortChildren(n);
		boolean valid = false;
		int countDown = getChildCount() - 1;
		for(int a = n.length-1; a >= 0; a--) {
			if(getIndex(n[a]) != countDown) valid = true;
			countDown--;
		}
		return valid;
	}
	
	public abstract DocumentNode cloneNode();
	
	/**
	 * Null gives false; otherwise this is the same test as n.isDescendantOf(this), so a node is
	 * not its own ancestor.
	 */
	public boolean isAncestorOf(DocumentNode n) {
		if(n == null) return false;
		return n.isDescendantOf(this);
	}
	
	public DocumentNode.TreeState createTreeState(JTree tree) { return new DocumentNode.TreeState(this, tree); }

	/**
	 * The base node has nothing of its own to resolve and only passes the resolver down to every
	 * child.
	 */
	public void resolveFiles(FileResolver resolver) {
		for(int a = 0; a < getChildCount(); a++) {
			getChildAt(a).resolveFiles(resolver);
		}
	}

	/**
	 * Tests whether or not the specified object is logically equivalent to this
	 * DocumentNode.  
	 * @param o the Object to test against
	 * @return <code>true</code> if and only if the argument is a DocumentNode with
	 * the same properties as this DocumentNode, and the same children, determined by
	 * calls to the {@link #isEquivalentTo(Object, Set)} method with each child.
	 */
	public final boolean isEquivalentTo(Object o) { return isEquivalentTo(o, ImmutableSet.of()); }
	
	/**
	 * Tests whether or not the specified object is logically equivalent to this
	 * DocumentNode.  
	 * @param obj the Object to test against
	 * @param keysToIgnore Set (can be empty) of String keys to ignore when determining
	 *    whether or not the values of this DocumentNode and the object this is being
	 *    compared to are equivalent.
	 * @return <code>true</code> if and only if the argument is a DocumentNode with
	 * the same properties as this DocumentNode, and the same children, determined by
	 * calls to the {@link #isEquivalentTo(Object, Set)} method with each child.
	 */
	public boolean isEquivalentTo(Object obj, Set<String> keysToIgnore) {
		// Checks in order: type, identity, child count, attribute values minus keysToIgnore, then
		// each child pair in list order. Some mismatches print their reason to standard output.
		if(!(obj instanceof DocumentNode)) {
System.out.println("obj is not DocumentNode");
			return false;
		}
		DocumentNode v = (DocumentNode) obj;
		if(obj == this) return true;
		if(v.getChildCount() != getChildCount()) {
System.out.println("child counts inequal");
			return false;
		}
		if(!attributes.valuesEqual(((DocumentNode)obj).attributes, false, keysToIgnore)) {
			return false;
		}
		for(int a = 0; a < getChildCount(); a++) {
			DocumentNode child1 = getChildAt(a);
			DocumentNode child2 = v.getChildAt(a);
			if(!child1.isEquivalentTo(child2, keysToIgnore)) {
System.out.println("child " + a + " not equivalent");
				return false;
			}
		}
		return true;
	}

	/**
	 * Prints the path of every DocumentNode nested inside the given value, following map entries
	 * and list elements recursively; other values print nothing.
	 */
	@SuppressWarnings({ "rawtypes", "unused" })
	private void findNodes(String src, Object v) {
		if(v instanceof DocumentNode) {
			System.out.println(src + " -> " + v.getClass().getName());
		}
		else if(v instanceof Map) {
			Map m = (Map) v;
			Iterator i = m.entrySet().iterator();
			while(i.hasNext()) {
				Map.Entry entry = (Map.Entry) i.next();
				Object k = entry.getKey();
				Object v2 = entry.getValue();
				findNodes(src + " ... \"" + k + "\"", v2);
			}
		}
		else if(v instanceof java.util.List) {
			Iterator i = ((java.util.List)v).iterator();
			int ctr = 0;
			while(i.hasNext()) {
				Object k = i.next();
				findNodes(src + " (list[" + ctr + "]", k);
				ctr++;
			}
		}
	}
	
	/**
	 * Each listener gets its own event sourced from this node; an exception from one listener is
	 * printed and does not stop the others. With no listeners registered it returns at once.
	 */
	protected void fireListDataEvent(int type, int index0, int index1) {
		if(listDataListeners == null) return;
		for(int a = 0; a < listDataListeners.size(); a++) {
			try {
				if(type == ListDataEvent.CONTENTS_CHANGED) listDataListeners.get(a).contentsChanged(new ListDataEvent(this, type, index0, index1));
				else if(type == ListDataEvent.INTERVAL_ADDED) listDataListeners.get(a).intervalAdded(new ListDataEvent(this, type, index0, index1));
				else if(type == ListDataEvent.INTERVAL_REMOVED) listDataListeners.get(a).intervalRemoved(new ListDataEvent(this, type, index0, index1));
				else throw new IllegalArgumentException("Illegal type value.  It should be one of the 3 constant values in ListDataEvent: CONTENTS_CHANGED, INTERVAL_ADDED, or INTERVAL_REMOVED.");
			}
			catch(Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	public abstract boolean getAllowsChildren();

	/**
	 * The live list: edits through it pass through the same listeners as edits through this node.
	 */
	public ObservableList<DocumentNode> getChildList() { return children; }
	
	/**
	 * Copies the children under the read semaphore, so callers can change the children while
	 * looping over the copy.
	 */
	public DocumentNode[] getChildArray() {
		readSemaphore.acquireUninterruptibly();
		try {
			return children.toArray(new DocumentNode[children.size()]);
		}
		finally {
			readSemaphore.release();
		}
	}
	
	/**
	 * An index outside the list gives null instead of an exception.
	 */
	public synchronized DocumentNode getChildAt(int index) {
		readSemaphore.acquireUninterruptibly();
		try {
			if(index < 0 || index >= children.size()) return null;
			return children.get(index);
		}
		finally {
			readSemaphore.release();
		}
	}

	/**
	 * Reads a version number from the last space-separated word of the creator value, dropping a
	 * leading v: "Builder v2.5" gives 2.5. A missing, empty or unparsable value gives 0.
	 */
	public float getCreator() {
		String s = (String) attributes.getValue("creator");
		if(s == null) {
			return (float) 0;
		}
		try {
			s = s.substring(s.lastIndexOf(" ") + 1).trim();
			if(s.charAt(0) == 'v') s = s.substring(1);
			return Float.parseFloat(s);
		}
		catch(Exception e) {
			return (float) 0;
		}
	}
	
	/**
	 * Same as the three-argument form with proofIDs set to true.
	 */
	protected void assignValues(DocumentNode v, boolean cloneRecognizedValues) {
		assignValues(v, true, cloneRecognizedValues);
	}

	public synchronized void removePropertyChangeListener(PropertyChangeListener l) {
		if(attributePropertyChangeDelegate != null) attributePropertyChangeDelegate.removePropertyChangeListener(l);
	}
	
	/**
	 * -1 means no ID yet; getID then fills it from the ID attribute or generates one.
	 */
	private long id = -1;

	public boolean hasID() { return true; }

	/**
	 * Lazy: uses the stored ID attribute when present, otherwise generates an ID unique within the
	 * current document. It reads the document field directly, so asking for an ID never creates a
	 * document.
	 */
	public long getID() {
		if(id == -1) {
			Long storedID = (Long) attributes.getValue(ID_KEY);
			if(storedID == null) {
				setID(DocumentNodeUtils.generateUniqueID(-1, document, null));
			}
			else id = storedID;
		}
		return id;
	}

	/**
	 * The node is released from its document's registry under the old ID before the change and
	 * acquired again afterwards, so lookups by ID find it under the new one. The attribute is
	 * updated too, so the ID is saved with the values.
	 */
	public void setID(long newID) {
		if(document != null) document.releaseDocumentNode(this);
		id = newID;
		attributes.setValue(ID_KEY, new Long(id));
		if(document != null) document.acquireDocumentNode(this);
	}

	/**
	 * Created by the first addPropertyChangeListener call; until then removePropertyChangeListener
	 * does nothing.
	 */
	PropertyChangeSupport attributePropertyChangeDelegate = null;

	public synchronized void addPropertyChangeListener(PropertyChangeListener l) {
		if(attributePropertyChangeDelegate == null) attachPropertyChangeDelegate();
		attributePropertyChangeDelegate.addPropertyChangeListener(l);
	}

	/**
	 * Registers one relay on the attribute store that re-fires each attribute change from this
	 * node, keeping the propagation ID.
	 */
	private void attachPropertyChangeDelegate() {
		attributePropertyChangeDelegate = new PropertyChangeSupport(this);
		attributes.addPropertyChangeListener(new PropertyChangeListener() {
			@Override
			public void propertyChange(PropertyChangeEvent e) {
				// We clone the event in order to make sure the correct bean is set
				PropertyChangeEvent copiedEvent = new PropertyChangeEvent(DocumentNode.this, e.getPropertyName(), e.getOldValue(), e.getNewValue());
				copiedEvent.setPropagationId(e.getPropagationId());
				attributePropertyChangeDelegate.firePropertyChange(copiedEvent);
			}
		});
	}
	
	public Map<String, Object> getFamily(String keyPrefix) {
		return attributes.getFamily(keyPrefix);
	}

	public Map<String,Object> getTransientFamily(String keyPrefix) {
		return attributes.getTransientFamily(keyPrefix);
	}
	
	public String getName() { return attributes.getName(); }

	public boolean isIndicated() { return attributes.isIndicated(); }

	public boolean isSelected() { return attributes.isSelected(); }

	public void setIndicated(boolean b) {
		attributes.setIndicated(b);
	}

	public void setSelected(boolean b) {
		attributes.setSelected(b);
	}

	/**
	 * Null until getDocument or setDocument fills it.
	 */
	private DomDocument document;

	/**
	 * -1 for null or for a node whose parent is not this one. Otherwise the cached index is used;
	 * when it is missing or negative, the children are scanned and the result, found or -1, is
	 * cached on the child.
	 */
	public int getIndex(DocumentNode child) {
		if(child == null) return -1;
		if(child.getParent() != this) return -1;
		Number returnValue = (Number) child.getTransientValue(CACHED_CHILD_INDEX_KEY);
		if(returnValue == null || returnValue.intValue() < 0) {
			returnValue = -1;
			int childCount = getChildCount();
			for(int a = 0; a < childCount; a++) {
				DocumentNode node = getChildAt(a);
				if(node == child) {
					returnValue = new Integer(a);
					break;
				}
			}
			child.setTransientValue(CACHED_CHILD_INDEX_KEY, returnValue);
		}
		return returnValue.intValue();
	}

	public DocumentNode getParent() { return parent; }

	private DocumentNode parent = null;

	/**
	 * Reads the size without the semaphore.
	 */
	public int getChildCount() { 
		return children.size();
	}

	private ListDataListener listDataListener;

	/**
	 * A node with no document takes its parent's; a parentless node gets a new DomDocument built
	 * around itself and keeps it, so any root reached this way owns a document.
	 */
	public DomDocument getDocument() {
		if(document == null) {
			if(parent != null) document = parent.getDocument();
			else document = new DomDocument(this);
		}
		return document;
	}

	/**
	 * Moves the whole subtree into doc, or out of any document when doc is null, visiting nodes in
	 * pre-order. Each node is released from its old document before joining the new one; a
	 * duplicate ID prints both nodes and throws IllegalArgumentException, leaving nodes visited
	 * earlier already moved.
	 */
	public void setDocument(DomDocument doc) {
		final DomDocument d = doc;
		Visitor documentSetter = new Visitor() {
			@Override
			public boolean visit(DocumentNode node) {
				// A node already in doc is skipped, but the visit still returns true, so its
				// children are still checked.
				if(node.document == d) return true;
				if(node.document != null) node.document.releaseDocumentNode(node);
				if(d == null) node.document = null;
				else {
					if(!d.acquireDocumentNode(node)) {
						System.err.println(
							new StringBuilder()
								.append("Duplicate ID: ")
								.append(node.getID())
								.append(" (")
								.append("")
								.append(node.getClass().getName())
								.append(" \"")
								.append(node.getName())
								.append("\" ")
								.append(DocumentNode.this.getClass().getName())
								.append("")
								.append(" \"")
								.append(DocumentNode.this.getName())
								.append("\")")
						);
						throw new IllegalArgumentException("Document cannot accept DocumentNode with duplicate ID");
					}
					else node.document = d;
				}
				return true;
			}
		};
		accept(documentSetter);
	}
	
	/**
	 * Same as getTreePosition(true).
	 */
	public int[] getTreePosition() {
		return getTreePosition(true);
	}

	/**
	 * Returns the child indexes from the topmost ancestor down to this node; a root gets an empty
	 * array. For a node that is child 2 of a node that is child 0 of the root, the result is [0,
	 * 2]. The first loop only counts depth to size the array; the second fills it from the end
	 * while climbing.
	 */
	public int[] getTreePosition(boolean throwExceptionIfParentUnhappy) {
		DocumentNode t = this;
		int distance = 0;
		while(t.getParent() != null) {
			distance++;
			t = t.getParent();
		}
		int[] p = new int[distance];
		t = this;
		int ctr = 0;
		while(t.getParent() != null) {
			DocumentNode parent = t.getParent();
			int i = parent.getIndex(t);
			// A parent that cannot find its child throws, unless the caller allows it, in which
			// case -1 is stored at that level.
			if(i == -1 && throwExceptionIfParentUnhappy) {
				throw new RuntimeException("A node lost track of its parent.");
			}
			p[p.length - 1 - ctr] = i;
			t = parent;
			ctr++;
		}
		return p;
	}
	
	/**
	 * Written as the type attribute of each child element by outputXML.
	 */
	public abstract String getXMLObjectType();
		
	public final void insert(DocumentNode child) {
		insert(child, getChildCount());
	}

	/**
	 * The child is checked first; the list then inserts it at index and its listener attaches the
	 * node.
	 */
	public void insert(DocumentNode child, int index) {
		addSafetyCheck(child);
		children.add(index, child);
	}

	/**
	 * Nearest ancestor that is an instance of c, starting from the parent, so this node itself
	 * never counts.
	 */
	public DocumentNode getAncestor(Class c) {
		DocumentNode t = getParent();
		while(t != null) {
			if(c.isInstance(t)) return t;
			t = t.getParent();
		}
		return null;
	}

	public boolean isDescendantOf(Class c) {
		return getAncestor(c) != null;
	}

	/**
	 * Strict: a node is not its own descendant. Different documents give false at once;
	 * getDocument creates a document for a parentless node that has none.
	 */
	public boolean isDescendantOf(DocumentNode node) {
		if(node.getDocument() != getDocument()) return false;
		DocumentNode parent = getParent();
		while(parent != null) {
			if(parent == node) return true;
			parent = parent.getParent();
		}
		return false;
	}
	
	/**
	 * Collects the nodes from DocumentNodeTreeIterator that are instances of type; the unchecked
	 * cast matches the isInstance test. Only this node's read semaphore is held.
	 */
	public <T> List<T> getDescendants(Class<T> type) {
		readSemaphore.acquireUninterruptibly();
		List<T> list = new ArrayList<T>();
		try {
			DocumentNodeTreeIterator iter = new DocumentNodeTreeIterator(this);
			while(iter.hasNext()) {
				DocumentNode node = iter.next();
				if(type.isInstance(node)) list.add((T) node);
			}
		}
		finally {
			readSemaphore.release();
		}
		return list;
	}
	
	private Vector<ListDataListener> listDataListeners = null;

	protected boolean isHidingChildrenInTreeNodeView() { return hideChildrenInTreeNodeView; }

	/**
	 * Based only on the child count, not on getAllowsChildren; TreeNodeView.isLeaf also honours
	 * the hiding flag.
	 */
	public boolean isLeaf() { return getChildCount() == 0; }

	/**
	 * Filters the given objects so that only children of this node are returned.
	 * @param obj Array of objects to be filtered
	 * @return the children of this node found in the array
	 */
	public DocumentNode[] isolateChildren(Object obj[]) {
		// Copied into an ArrayList because Arrays.asList is fixed-size and the filter removes
		// elements.
		List toFilter = new ArrayList(Arrays.asList(obj));
		CollectionUtils.filter(toFilter, new DocumentNodeUtils.IsChildOfPredicate(this));
		return DocumentNodeUtils.toDocumentNodeArray(toFilter);
	}
	
	/**
	 * Children of this node from obj, ordered by tree position.
	 */
	public DocumentNode[] isolateSortedChildren(Object[] obj) {
		return sortChildren(isolateChildren(obj));
	}

	/**
	 * True when any descendant, at any depth, is selected; this node's own selection is not
	 * checked. The instanceof test also skips null.
	 */
	public boolean isParentOfSelected() {
		for(int a = 0; a < getChildCount(); a++) {
			DocumentNode n = getChildAt(a);
			if(n instanceof DocumentNode) {
				DocumentNode t = n;
				if(t.isSelected()) return true;
				if(t.isParentOfSelected()) return true;
			}
		}
		return false;
	}

	public boolean isRenameable() { return true; }

	/**
	 * Reads alternating tags: a key tag whose value is the name, then one value tag decoded with
	 * resources. A key at the end, or followed by another key, is reported; in the second case the
	 * first key is dropped and the next key is read normally. A value tag named child is consumed
	 * but not loaded. Decoding errors are printed and the loop continues.
	 */
	public static void loadKeys(XMLTag tag, Map resources, Map destination) {

		for(int a = 0; a < tag.getTagCount(); a++) {
			XMLTag child = tag.getTag(a);
			if(child.getName().equalsIgnoreCase("key")) {
				String keyName = child.getValue();
				a++;
				if(a >= tag.getTagCount()) {
					System.err.println("There was a dangling key \"" + keyName + "\" with no value following it.");
				}
				else {
					child = tag.getTag(a);
					if(child.getName().equalsIgnoreCase("key")) {
						System.err.println("There were two keys in a row in the XML data structure.  The first key \"" + keyName + "\" will be ignored.");
						// Steps back so the loop's increment lands on the second key, which is
						// then read as a key.
						a--;
					}
					else if(child.getName().equalsIgnoreCase("child")) {
					}
					else {
						try {
							Object obj;
							obj = XMLUtils.decode(child, resources);
							if(obj != null) {
								// Name values lose a trailing .snippet and then a trailing
								// .button: "Intro.button" gives "Intro", and "A.button.snippet"
								// gives "A".
								if(keyName.equals(NAME_KEY)) {
									String s = obj.toString();
									if(s.endsWith(".snippet")) {
										s = s.substring(0, s.length() - ".snippet".length());
									}
									if(s.endsWith(".button")) {
										s = s.substring(0, s.length() - ".button".length());
									}
									obj = s;
								}
								destination.put(keyName, obj);
							}
							else {
								if(keyName.equalsIgnoreCase("large_preview") || keyName.equalsIgnoreCase("preview")) {
									// preview keys that fail to decode are skipped without a warning
								}
								else {
									System.err.println("Was unable to decode <" + keyName + "> " + child.getValue() + " </" + keyName + ">.  This property was not loaded.");
								}
							}
						}
						catch(Exception e) {
							System.err.println("An error occurred while parsing the following:");
							XMLUtils.println(System.err, child, "\t");
							ErrorManager.println(e);
						}
					}
				}
			}
		}
	}

	/**
	 * Reads a child element at the reader's current start event: the name attribute is applied
	 * unless it ends in .xmlzip, then the stored keys are loaded. An id attribute, parsed with
	 * Long.decode so decimal or hex, wins over an ID loaded with the keys.
	 */
	public void loadKeys(StaxDocumentReader docReader, DocumentNodeParseContext context) {
		DocumentNode parent = getParent();
		XMLEvent event = docReader.currentEvent();
		XMLUtils.getAttribute(event, "type");
		String id = XMLUtils.getAttribute(event, "id", null);
		String name = XMLUtils.getAttribute(event, "name", null);
		if((name != null) && (!name.endsWith(".xmlzip"))) {
			setName(name);
		}

		attributes.loadKeys(docReader, context);
		Long assignedID = null;
		if(id != null) {
			// Long.decode throws NumberFormatException for a malformed id, and the load stops
			// there.
			assignedID = Long.decode(id);
		}
		else {
			Object aID = attributes.getValue(ID_KEY);
			if(aID != null) assignedID = (Long) aID;
		}
		if(assignedID != null) setID(assignedID);
		// Read after setID, and getID generates an ID if none was loaded, so the original-ID value
		// is always set.
		attributes.setTransientValue(ORIGINAL_ID_KEY, new Long(getID()));			
		setParent(parent);
	}

	/**
	 * Tag-based form: the ID comes only from the loaded keys.
	 */
	public void loadKeys(XMLTag tag, Map<String, URL> resources) {
		DocumentNode parent = getParent();
		attributes.loadKeys(tag, resources);
		Object assignedID = attributes.getValue(ID_KEY);
		if(assignedID != null) setID((Long) assignedID);
		attributes.setTransientValue(ORIGINAL_ID_KEY, new Long(getID()));			
		setParent(parent);
	}

	/**
	 * Moves each selected child one step toward index 0, lowest first, with relaying suspended; if
	 * this call did the suspending it resumes and sends one CONTENTS_CHANGED from the lowest index
	 * minus one to the highest. A selection at 2 and 3 ends at 1 and 2 and reports 1 to 3. The
	 * single moves see relaying already suspended, so they send nothing themselves. The result is
	 * that of the last move, and every element must be a child or IllegalArgumentException is
	 * thrown.
	 */
	public boolean moveDown(DocumentNode[] obj, DefaultTreeModel model) {
		boolean reserved = suspendListDataEvents();
		Object[] n = isolateSortedChildren(obj);
		int minIndex = getIndex((DocumentNode) n[0]);
		int maxIndex = getIndex((DocumentNode) n[n.length - 1]);
		if(n.length != obj.length) throw new IllegalArgumentException("At least one of the objects provided was not an element of this list.");
		boolean ret = true;
		for(int a = 0; a < n.length; a++) {
			ret = moveDown((DocumentNode) n[a], model);
		}
		if(reserved) {
			resumeListDataEvents();
			if(ret) listDataListener.contentsChanged(new ListDataEvent(this, ListDataEvent.CONTENTS_CHANGED, Math.max(0, minIndex - 1), maxIndex));
		}
		return ret;
	}
	
	/**
	 * Disposes every child first, then clears the child list, except for VisualTreeAnimation
	 * nodes, which keep theirs, and then the attributes.
	 */
	public void dispose() {
		for(DocumentNode c : children) {
			c.dispose();
		}
		if(!(this instanceof VisualTreeAnimation)) children.clear();
		attributes.clear();
	}

	/**
	 * Swaps the child with its previous sibling by taking that sibling out and reinserting it at
	 * the child's old index: moving C in [A, B, C] removes B to give [A, C], then inserts B at 2
	 * to give [A, C, B]. A child already at 0 stays and false is returned.
	 */
	public boolean moveDown(DocumentNode child, DefaultTreeModel model) {
		boolean reserved = suspendListDataEvents();
		int index = getIndex(child);
		boolean ret = false;
		if(index != 0) {
			ret = true;
			DocumentNode n = getChildAt(index - 1);
			TreePosition.removeNodeFromParent(model, new DocumentNode[] {n});
			TreePosition p = TreePosition.forChildIndex(this, index);
			p.insertNode(n, model, false);
		}
		if(reserved) {
			resumeListDataEvents();
			if(ret) listDataListener.contentsChanged(new ListDataEvent(this, ListDataEvent.CONTENTS_CHANGED, Math.max(0, index - 1), index));
		}
		return ret;
	}

	/**
	 * Moves the selected children one step toward the end of the list, starting with the last,
	 * under one suspension of relaying, then sends one CONTENTS_CHANGED from the lowest index to
	 * one past the highest, capped at the last index. The result is that of the last step.
	 */
	public boolean moveUp(DocumentNode[] obj, DefaultTreeModel model) {
		boolean reserved = suspendListDataEvents();
		Object[] n = isolateSortedChildren(obj);
		int minIndex = getIndex((DocumentNode) n[0]);
		int maxIndex = getIndex((DocumentNode) n[n.length - 1]);
		if(n.length != obj.length) throw new IllegalArgumentException("At least one of the objects provided was not an element of this list.");
		boolean ret = true;
		// From the front down, so the block moves as a whole; a child right below a selected
		// child that is already at the front stays too, keeping their order.
		int limit = getChildCount();
		// limit is the first slot no selected child may enter: with five children and a selection
		// at 2 and 4, the child at 4 cannot move and sets limit to 4, then the child at 2 moves to
		// 3 and the result is true. A selection at 3 and 4 moves nothing and returns false.
		for(int a = n.length-1; a >= 0; a--) {
			int index = getIndex((DocumentNode) n[a]);
			if(index + 1 < limit) ret = moveUp((DocumentNode) n[a], model);
			else { limit = index; ret = false; }
		}
		if(reserved) {
			resumeListDataEvents();
			if(ret) listDataListener.contentsChanged(new ListDataEvent(this, ListDataEvent.CONTENTS_CHANGED, minIndex, Math.min(getChildCount()-1, maxIndex + 1)));
		}
		return ret;
	}

	/**
	 * Takes the child out and reinserts it at its old index plus one, which after the removal is
	 * just past its former next sibling: moving A in [A, B, C] gives [B, C] then [B, A, C]. The
	 * last child stays and false is returned.
	 */
	public boolean moveUp(DocumentNode child, DefaultTreeModel model) {
		boolean reserved = suspendListDataEvents();
		int index = getIndex(child);
		boolean ret = false;
		if(index != getChildCount() - 1) {
			ret = true;
			TreePosition.removeNodeFromParent(model, new DocumentNode[] {child});
			TreePosition p = TreePosition.forChildIndex(this, index + 1);
			p.insertNode(child, model, false);
		}
		if(reserved) {
			resumeListDataEvents();
			if(ret) listDataListener.contentsChanged(new ListDataEvent(this, ListDataEvent.CONTENTS_CHANGED, index, Math.min(getChildCount()-1, index + 1)));
		}
		return ret;
	}

	/**
	 * Writes the values, then each child that is XMLSaxSerializable as a child element with its
	 * type, plus id and name for DocumentNodes; other children are not written.
	 */
	public void outputXML(XMLStreamWriter writer, ResourceManager rm) throws XMLStreamException {
		attributes.outputXML(writer, rm, getDocument());
		for(int a = 0; a < getChildCount(); a++) {
			Object c = getChildAt(a);
			if(c instanceof XMLSaxSerializable) {
				XMLSaxSerializable x = (XMLSaxSerializable) c;
				writer.writeStartElement("child");
				writer.writeAttribute("type", x.getXMLObjectType());
				if(x instanceof DocumentNode) {
					DocumentNode node = (DocumentNode) x;
					writer.writeAttribute("id", "" + node.getID());
					String name = node.getName();
					if(name != null) writer.writeAttribute("name", name);
				}
				// A non-null resource name stands in for the inline content; the base node returns
				// null, so its children are written inline.
				String resourceName = x.outputXMLasResource(rm);
				if(resourceName != null) {
					writer.writeAttribute("resource", resourceName);
				}
				else {
					x.outputXML(writer, rm);
				}
				writer.writeEndElement();
			}
		}
	}

	/**
	 * Plain-text form: a type tag, the values, then each XMLSerializable child inside child tags
	 * with one more tab of indent.
	 */
	public void outputXML(PrintStream out, String offset, ResourceManager rm) {
		out.println(offset + "<type>" + getXMLObjectType() + "</type>");
		attributes.outputXML(out, offset, rm, getDocument());
		for(int a = 0; a < getChildCount(); a++) {
			Object c = getChildAt(a);
			if(c instanceof XMLSerializable) {
				XMLSerializable child = (XMLSerializable) c;
				out.println(offset + "<child>");
				child.outputXML(out, offset + "\t", rm);
				out.println(offset + "</child>");
			}
		}
	}

	public String outputXMLasResource(ResourceManager rm) throws XMLStreamException { return null; }

	/**
	 * Prints the subtree to standard error.
	 */
	public void printTree() {
		println(this, "");
	}
	
	/**
	 * Must read exactly what writeObjectData wrote, in the same order: version, id, values, child
	 * count, children. Any other version throws. The child list is rebuilt last by
	 * initializeChildren, which replaces readSemaphore and reparents the children read here.
	 */
	protected void readObjectData(ObjectInputStream in) throws IOException, ClassNotFoundException {
		float oldVersion = in.readFloat();
		if(oldVersion != version) {
			throw new RuntimeException("Deserializing incorrect version: " + oldVersion);
		}
		id = in.readLong();
		cacheRelatedThreads = new HashSet<Thread>();
		attributes.readObjectData(in);
		// Runs before the children are rebuilt, so the parent link is set from the stored parent
		// ID first.
		resolveAttributeReferences();
		int childrenCount = in.readInt();
		DocumentNode[] incomingChildren = new DocumentNode[childrenCount];
		for(int a = 0; a < childrenCount; a++) {
			DocumentNode child = (DocumentNode) in.readObject();
			incomingChildren[a] = child;
		}
		initializeChildren(childrenCount, incomingChildren);
	}

	/**
	 * If the parent value is a Long, it is read as a parent ID and the node is reparented to the
	 * node with that ID in its document.
	 */
	void resolveAttributeReferences() {
		synchronized(attributes) {
			Object p = attributes.getValue("parent");
			if(p instanceof Long) {
				long parentID = ((Long) p).longValue();
				setParent(getDocument().getObjectByID(parentID));
			}
		}
	}

	/**
	 * Exposes the lock the read methods take, so callers can hold it across several reads of the
	 * child list.
	 */
	public Semaphore getChildSemaphore() {
		return this.readSemaphore;
	}

	/**
	 * Removals go through the list, so its listener detaches the node.
	 */
	public final void remove(int index) { children.remove(index); }

	public final void remove(DocumentNode node) { children.remove(node); }

	public void removeAll() { children.clear(); }

	public synchronized void removeAll(Collection<DocumentNode> c) { children.removeAll(c); }

	/**
	 * A root has no parent, so nothing happens.
	 */
	public void removeFromParent() {
		if(parent == null) return;
		parent.remove(this);
	}

	/**
	 * Removes one registration of l; nothing happens before the first listener is added.
	 */
	public void removeListDataListener(ListDataListener l) {
		if(listDataListeners == null) return;
		listDataListeners.remove(l);
	}

	/**
	 * Same as the three-argument form with no tree model to notify.
	 */
	public final void replaceAll(DocumentNode[] newChildren, int newSize) {
		replaceAll(newChildren, newSize, null);
	}
	
	/**
	 * Only the first newSize entries are used when the array is longer: ten entries with newSize 4
	 * keep the first four. A shorter array is used whole. The model hears nodeStructureChanged
	 * only when setAll reports a change.
	 */
	public synchronized void replaceAll(DocumentNode[] newChildren, int newSize, DefaultTreeModel model) {
		if(newChildren.length > newSize) {
			DocumentNode[] copy = new DocumentNode[newSize];
			System.arraycopy(newChildren, 0, copy, 0, newSize);
			newChildren = copy;
		}
		if(children.setAll(newChildren)) {
			if(model != null) model.nodeStructureChanged(getTreeNodeView());
		}
	}

	/**
	 * True when this node already holds id, or when no node does and this node takes it; false
	 * when another node in the document has it.
	 */
	public boolean requestID(long id) {
		DocumentNode obj = getDocument().getObjectByID(id);
		if(obj == this) return true;
		if(obj == null) {
			setID(id);
			return true;
		}
		return false;
	}

	public void restoreTreeState(TreeState treeState, JTree tree) {
		restoreTreeState(treeState, tree, true, true, true);
	}
	
	/**
	 * Restores onto this node as the root, with each of order, selection and expansion switchable.
	 */
	public void restoreTreeState(TreeState treeState, JTree tree, boolean order, boolean selectedState, boolean expandedState) {
		if(!(treeState instanceof DocumentNode.TreeState)) {
			throw new IllegalArgumentException("The tree state object must come from the createTreeState method.  This object is the wrong class: " + treeState.getClass().getName());
		}
		DocumentNode.TreeState t = treeState;
		t.restore(this, tree, order, selectedState, expandedState);
	}

	/**
	 * Only the thread that suspended, and only once, resumes: it sends one CONTENTS_CHANGED
	 * covering the whole list straight to both listener groups, so the list listener renumbers
	 * children and, with suspension lifted, the relay tells this node's listeners. The move
	 * methods then send their own narrower event as well.
	 */
	protected void resumeListDataEvents() {
		Thread key = Thread.currentThread();
		if(reservedThreads != null) {
			if(reservedThreads.remove(key)) {
				ListDataEvent event = new ListDataEvent(children, ListDataEvent.CONTENTS_CHANGED, 0, children.size());
				children.fireSynchronizedEvent(event);
				children.fireUnsynchronizedEvent(event);
			}
		}
	}

	/**
	 * Returns false and fires nothing when the flag is unchanged.
	 */
	public boolean setHidingChildrenInTreeNodeView(boolean b) { 
		if(hideChildrenInTreeNodeView == b) return false; 
		hideChildrenInTreeNodeView = b; 
		if(b) firePropertyChanged(HIDING_CHILDREN_PROPERTY, Boolean.FALSE, Boolean.TRUE);
		else firePropertyChanged(HIDING_CHILDREN_PROPERTY, Boolean.TRUE, Boolean.FALSE);
		return true;
	}
	
	/**
	 * If <code>isRenameable</code> returns <code>true</code>, then <code>setName</code> should
	 * be able to set a desired name.  If <code>isRenameable</code> returns <code>false</code>,
	 * then <code>setName</code> should only be able to set the name to that of an empty <code>String</code>
	 * or <code>null</code>.
	 */
	public boolean setName(String s) { 
		// The base node always accepts the name and returns true.
		attributes.setName(s);
		return true;
	}

	/**
	 * Records the new parent as a transient value, takes the node out of the old parent's list,
	 * then sets the field and moves the subtree into the new parent's document, or out of any
	 * document for null. Returns false at once when the parent is unchanged.
	 */
	private boolean setParent(DocumentNode node) {
		if(parent == node) return false;
		setTransientValue("parent", node);
		if(parent != null) parent.remove(this);
		parent = node;
		if(parent != null) setDocument(parent.getDocument());
		else setDocument(null);
		return true;
	}
	
	/**
	 * Drops nulls, then sorts by tree position, comparing indexes level by level with an ancestor
	 * before its descendants: [0, 2] comes before [0, 2, 1], which comes before [1]. A new array
	 * is returned; the argument is not reordered.
	 */
	public DocumentNode[] sortChildren(DocumentNode[] children) {
		
		int ctr = 0;
		for(int a = 0; a < children.length; a++) {
			if(children[a] instanceof DocumentNode) ctr++;
		}
		
		DocumentNode[] t = new DocumentNode[ctr];
		ctr = 0;
		for(int a = 0; a < children.length; a++) {
			if(children[a] instanceof DocumentNode) t[ctr++] = children[a];
		}
		
		Arrays.sort(t, new Comparator<DocumentNode>() {
			@Override
			public int compare(DocumentNode obj1, DocumentNode obj2) {
				int[] i1 = obj1.getTreePosition();
				int[] i2 = obj2.getTreePosition();
				int t = i1.length > i2.length ? i1.length : i2.length;
				for(int a = 0; a < t; a++) {
					if(a >= i1.length) return -1;
					if(a >= i2.length) return 1;
					int x = i1[a] - i2[a];
					if(x != 0) return x;
				}
				return 0;
			}
		});
		
		return t;
	}
	
	/**
	 * Returns true only when this call added the thread; a nested call gets false, so only the
	 * outermost caller resumes.
	 */
	protected boolean suspendListDataEvents() {
		if(reservedThreads == null) reservedThreads = new HashSet<Thread>();
		return reservedThreads.add(Thread.currentThread());
	}
	
	/**
	 * Moves each selected child all the way to index 0, last first, which keeps their order:
	 * selecting B and D in [A, B, C, D] gives [D, A, B, C] and then [B, D, A, C]. One
	 * CONTENTS_CHANGED covering the whole list follows if anything moved.
	 */
	public boolean toBack(DocumentNode[] obj, DefaultTreeModel model) {
		boolean reserved = suspendListDataEvents();
		Object[] n = isolateSortedChildren(obj);
		if(n.length != obj.length) throw new IllegalArgumentException("At least one of the objects provided was not an element of this list.");
		boolean changeOccurred = false;
		for(int a = n.length-1; a >= 0; a--) {
			boolean b = true;
			while(b) {
				b = moveDown((DocumentNode) n[a], model);
				if(b) changeOccurred = true;
			}
		}
		if(reserved) {
			resumeListDataEvents();
			if(changeOccurred) listDataListener.contentsChanged(new ListDataEvent(this, ListDataEvent.CONTENTS_CHANGED, 0, getChildCount()));
		}
		return changeOccurred;
	}
	/**
	 * Value key read by isLocked and written by setLocked.
	 */
	public static final String LOCKED_KEY = "locked"; 
	
	/**
	 * Moves each selected child to the end, first first, which keeps their order: selecting A and
	 * C in [A, B, C, D] gives [B, C, D, A] and then [B, D, A, C].
	 */
	public boolean toFront(DocumentNode[] obj, DefaultTreeModel model) {
		boolean reserved = suspendListDataEvents();
		Object[] n = isolateSortedChildren(obj);
		if(n.length != obj.length) throw new IllegalArgumentException("At least one of the objects provided was not an element of this list.");
		boolean changeOccurred = false;
		for(int a = 0; a < n.length; a++) {
			boolean b = true;
			while(b) {
				b = moveUp((DocumentNode) n[a], model);
				if(b) changeOccurred = true;
			}
		}
		if(reserved) {
			resumeListDataEvents();
			if(changeOccurred) listDataListener.contentsChanged(new ListDataEvent(this, ListDataEvent.CONTENTS_CHANGED, 0, getChildCount()));
		}
		return changeOccurred;
	}

	/**
	 * Does nothing when the sorted selection already sits at index, index + 1 and so on: children
	 * at 3, 4 and 5 with index 3 stay. Otherwise all are removed and inserted together at index
	 * through TreePosition.
	 */
	public boolean toIndex(DocumentNode[] obj, int index, DefaultTreeModel model) {

		boolean reserved = suspendListDataEvents();

		DocumentNode[] n = isolateSortedChildren(obj);
		if(n.length != obj.length) throw new IllegalArgumentException("At least one of the objects provided was not an element of this list.");
		
		boolean changeOccurred = false;
		
		int i = getIndex(n[0]);
		boolean noChange = (i == index); 
		for(int a = 1; a < n.length && noChange; a++) {
			if(getIndex(n[a]) != i + a) noChange = false;
		}
		if(!noChange) {
			changeOccurred = true;
			TreePosition.removeNodeFromParent(model, n);
			TreePosition p = TreePosition.forChildIndex(this, index);
			p.insertNode(n, model, false);
		}

		if(reserved) {
			resumeListDataEvents();
			if(changeOccurred) listDataListener.contentsChanged(new ListDataEvent(this, ListDataEvent.CONTENTS_CHANGED, 0, getChildCount()));
		}
		
		return changeOccurred;
		
	}
	
	/**
	 * The name when set, else the raw id field, which reads -1 when no ID has been assigned; it
	 * never generates one.
	 */
	public String toString() {
		Object obj = attributes.getValue(NAME_KEY);
		if(obj == null) return String.valueOf(id);
		return obj.toString();
	}

	/**
	 * Same thread marking as cache, running doUncache before the children.
	 */
	public final void uncache() {
		Thread thread = Thread.currentThread();
		boolean added = cacheRelatedThreads.add(thread);
		try {
			doUncache();
			doUncacheChildren();
		}
		finally {
			if(added) cacheRelatedThreads.remove(thread);
		}
	}
	
	protected void doUncache() {}

	/**
	 * FLUX while any thread is caching or uncaching this node; otherwise the children's states are
	 * combined starting from NOT_APPLICABLE, so a node without children reports NOT_APPLICABLE.
	 */
	public CacheState getCacheState() {
		if(cacheRelatedThreads.size() > 0) return CacheState.FLUX;
		CacheState s = CacheState.NOT_APPLICABLE;
		readSemaphore.acquireUninterruptibly();
		try {
			for(int a = 0; a < children.size(); a++) {
				s = s.combine(children.get(a).getCacheState());
			}
		}
		finally {
			readSemaphore.release();
		}
		return s;
	}
	
	/**
	 * Uncaches each child under the read semaphore; nulls are skipped by the instanceof test.
	 */
	protected void doUncacheChildren() {
		readSemaphore.acquireUninterruptibly();
		try {
			for(int a = 0; a < getChildCount(); a++) {
				DocumentNode n = getChildAt(a);
				if(n instanceof DocumentNode) {
					n.uncache();
				}
			}
		}
		finally {
			readSemaphore.release();
		}
	}
	
	/**
	 * The base node has nothing to localize and only passes the locale to each child.
	 */
	public void updateLocale(Locale l) {
		for(int a = 0; a < getChildCount(); a++) {
			DocumentNode c = getChildAt(a);
			c.updateLocale(l);
		}
	}
	
	/**
	 * Writes the format readObjectData reads. The raw id field is written, so an ID never
	 * requested is written as -1. On any failure the node's path is printed and the same exception
	 * rethrown.
	 */
	protected void writeObjectData(ObjectOutputStream out) throws IOException {
		try {
			out.writeFloat(version);
			out.writeLong(id);
			attributes.writeObjectData(out);
			int childrenCount = getChildCount();
			out.writeInt(childrenCount);
			for(int a = 0; a < childrenCount; a++) {
				out.writeObject(getChildAt(a));
			}
		}
		catch(IOException e) {
			printDebugInfo();
			throw e;
		}
		catch(RuntimeException e) {
			printDebugInfo();
			throw e;
		}
		catch(Error e) {
			printDebugInfo();
			throw e;
		}
	}
	
	/**
	 * Prints the path from the root to this node, one line per node with ID, name, class and any
	 * source value, each indented three spaces more than the last.
	 */
	public void printDebugInfo() {
		TreePath path = TreePosition.getPath(this);
		StringBuffer sb = new StringBuffer();
		String offset = "";
		for(int a = 0; a < path.getPathCount(); a++) {
			DocumentNode node = (DocumentNode) path.getPathComponent(a);
			String source = "";
			if(node.getValue("source") != null) source = " source=\"" + node.getValue("source") + "\"";
			sb.append(offset + " id=" + node.getID() + ", name=" + node.getName() + " (" + node.getClass().getName() + ") " + source + "\n");
			offset = offset + "   ";
		}
		System.err.println("DocumentNode.debugIdentify:\n" + sb);
	}

	public Object getTransientValue(String key) { return attributes.getTransientValue(key); }

	public Map getTransientValues() { return attributes.getTransientValues(); }

	public Long getMasterID() { return attributes.getMasterID(); }

	public long getUniqueID() { return attributes.getUniqueID(); }
	
	public boolean isLockable() { return true; }

	/**
	 * A locked object should be one which cannot be re-edited in any way.
	 */
	public boolean isLocked() { 
		// A missing lock value reads as unlocked.
		Boolean b = (Boolean) getValue(LOCKED_KEY); 
		if(b == null) return false;
		return b.booleanValue();
	}

	/**
	 * A locked object should be one which cannot be re-edited in any way.
	 */
	public void setLocked(boolean locked) { 
		// Ignored for nodes that are not lockable; the base node is always lockable.
		if(isLockable()) {
			setValue(LOCKED_KEY, new Boolean(locked)); 
		}
	}

	public Object getValue(String key) { return getValue(key, null, false); }

	protected Map<String, Object> getValues() { return attributes.getValues(); }

	protected final Object getValue(String key, boolean consultDocument) {
		return getValue(key, null, consultDocument);
	}

	/**
	 * With consultDocument and a document, the document's value wins; otherwise, or when that is
	 * null, the node's own value, then defaultValue. A stored null counts as missing. The document
	 * field is read directly, so no document is created.
	 */
	protected Object getValue(String key, Object defaultValue, boolean consultDocument) {
		Object val = null;
		if(consultDocument && document != null) {
			val = document.getValue(key);
		}
		if(val == null) val = attributes.getValue(key);
		if(val == null) val = defaultValue;
		return val;
	}

	protected void dumpValues() { attributes.dumpValues(); }
	
	/**
	 * Any Number is accepted and converted, so a stored Integer 3 reads as 3.0; anything else
	 * gives defaultValue.
	 */
	protected float getFloatValue(String key, float defaultValue, boolean consultDocument) {
		Object val = getValue(key, null, consultDocument);
		if(val instanceof Number) {
			return ((Number) val).floatValue();
		}
		return defaultValue;
	}

	/**
	 * Only a Boolean counts; anything else, including a missing value, gives defaultValue.
	 */
	protected boolean getBooleanValue(String key, boolean defaultValue, boolean consultDocument) {
		Object val = getValue(key, null, consultDocument);
		if(val instanceof Boolean) {
			return (Boolean) val;
		}
		return defaultValue;
	}

	public boolean setTransientValue(String key, Object value) { return attributes.setTransientValue(key, value); }
	
	public void setTransientValues(Map map) { attributes.setTransientValues(map); }
	
	public boolean setValue(String key, Object obj) { return attributes.setValue(key, obj); }

	/**
	 * Reads all children up to the closing child tag, then appends them in one addAll so all are
	 * checked before any is added. Cancellation is checked once more after adding.
	 */
	protected <T extends DocumentNode> void loadChildren(DocumentNodeParseContext context, boolean printErrors, TaskDescription td, StaxDocumentReader docReader, Class<T> classOfChildren) {
		List<T> kiddos = readChildren(docReader, context, td, printErrors, classOfChildren);
		addAll(-1, kiddos);
		if(td != null) td.checkCancellation();
	}
	
	/**
	 * Consumes events until an end element named child, building a node for each child start
	 * element through DocumentNodeFactory. A node of the wrong class, or any failure while
	 * building one, is logged and skipped, so the rest still load.
	 */
	@SuppressWarnings("unchecked")
	public static <T extends DocumentNode> List<T> readChildren(StaxDocumentReader docReader, DocumentNodeParseContext context, TaskDescription td, boolean printErrors, Class<T> classOfChildren) {
		List<T> kiddos = new ArrayList<T>();
		// Progress is first set from the reader position only when it is below the task's maximum.
		if(td != null && ! td.isIndeterminate()) {
			int k = docReader.currentPosition();
			if(k < td.getMaximum()) {
				td.setProgress(k);
			}
		}
		while(docReader.hasNext()) {
			if(td != null) {
				// Cancellation is checked before each event, and progress follows the reader
				// position.
				td.checkCancellation();
				td.setProgress(docReader.currentPosition());
			}
			XMLEvent event = (XMLEvent) docReader.next();
			if(event.isEndElement()) {
				EndElement end = event.asEndElement();
				if(end.getName().getLocalPart().equals("child")) {
					break;
				}
			}
			else if(event.isStartElement()) {
				StartElement start = event.asStartElement();
				if(start.getName().getLocalPart().equals("child")) {
					try {
						DocumentNode m = DocumentNodeFactory.createDocumentNode(docReader, context, td, null, classOfChildren);
						if(!classOfChildren.isInstance(m)) {
							throw new IllegalArgumentException("Invalid object type for context: " + m.getXMLObjectType() + " is not " + classOfChildren);
						}
						kiddos.add((T) m);
					}
					catch(Exception e) {
						if(printErrors) {
							e.printStackTrace();
						}
						else {
							System.err.println("The following error occurred while trying to construct a child for a VisualCanvas.\nIt was not shown directly to the user:");
							ErrorManager.println(e);
						}
					}
				}
			}
		}
		return kiddos;
	}
	
	/**
	 * For node types without children: the body is still read, and any child built from it makes
	 * this throw IllegalArgumentException.
	 */
	protected void loadNoChildren(StaxDocumentReader docReader, DocumentNodeParseContext context, TaskDescription td) {
		loadChildren(context, false, td, docReader, DocumentNode.class);
		if(getChildCount() > 0) {
			throw new IllegalArgumentException("unexpected child node(s) in " + this.getClass() + ": " + getChildCount() + " / " + getChildAt(0));
		}
	}
	
	/**
	 * Applies ensureMaster to this node with its own ID, then to every child, over a snapshot of
	 * the child list.
	 */
	public void remaster(String sourceKey) {
		attributes.ensureMaster(sourceKey, getDoNotMasterProperties(), getID());
		for(DocumentNode child : getChildArray()) {
			child.remaster(sourceKey);
		}
	}
	
	/**
	 * The same recursion as remaster, for unmaster.
	 */
	public void unmaster(boolean cloneRecognizedProperties) {
		attributes.unmaster(cloneRecognizedProperties);
		for(DocumentNode child : getChildArray()) child.unmaster(cloneRecognizedProperties);
	}
	
}
