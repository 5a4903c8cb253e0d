/*
 * Static helpers over DocumentNode arrays and collections: filtering by type, ancestry or document
 * membership, sorting into document order, mapping to and from Swing tree node views, finding
 * ancestors and descendants, collecting IDs, and renumbering IDs so they don't clash inside a
 * DomDocument. Document order comes from each node's int[] tree position, which the shared
 * comparator orders element by element. ID renumbering walks a subtree with a Visitor and shares a
 * set of IDs already claimed. Because of that set, nodes handled in one batch are checked against
 * each other as well as against the document.
 */
package com.t4l.tree;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.Vector;

import javax.swing.tree.TreeNode;

import org.apache.commons.collections.Predicate;

public class DocumentNodeUtils {
	/**
	 * One shared generator supplies the starting point whenever generateUniqueID is asked for a
	 * random ID.
	 */
	private static final Random random = new Random();

	public static DocumentNode[] toDocumentNodeArray(Collection c) {
		return toDocumentNodeArray(c, DocumentNode.class);
	}

	/**
	 * Builds the result with realType as its runtime component type, so a caller can cast it to an
	 * array of that subtype; a null collection gives an empty array of that type.
	 */
	public static DocumentNode[] toDocumentNodeArray(Collection c, Class realType) {
		// A component type outside DocumentNode could not be cast to DocumentNode[], so it is
		// rejected up front with an IllegalArgumentException.
		if (!DocumentNode.class.isAssignableFrom(realType)) {
			throw new IllegalArgumentException("Cannot call toDocumentNodeArray with type: " + realType);
		}
		if (c == null) {
			return (DocumentNode[])Array.newInstance(realType, 0);
		} else {
			return (DocumentNode[])c.toArray((DocumentNode[])Array.newInstance(realType, c.size()));
		}
	}

	public static long generateUniqueID(long originalID, DomDocument doc, Set<Long> extraInvalidIDs) {
		return generateUniqueID(originalID, new DomDocument[] {doc}, extraInvalidIDs);
	}

	/** 
	 * @param originalID -1 indicates that the ID will be generated.
	 * @return unique ID.
	 */
	public static long generateUniqueID(long originalID, DomDocument[] docs, Set<Long> extraInvalidIDs) {
		// -1 is the request for a fresh random starting ID.
		if (originalID == -1) {
			originalID = random.nextLong();
		}
		long newID = originalID;
		while (true) {
			// A candidate is rejected if it is -1, if it is in extraInvalidIDs, or if any non-null
			// document already has a node with it. For example, with original 5 and node 5
			// present, the loop next tries 40504 and returns it if that ID is free.
			if (newID == -1 || extraInvalidIDs != null && extraInvalidIDs.contains(newID)) {
			} else {
				boolean passing = true;
				for (int i = 0; i < docs.length && passing; i++) {
					if (docs[i] != null && docs[i].containsDocumentNodeWithID(newID)) {
						passing = false;
					}
				}
				if (passing) {
					return newID;
				}
			}
			// Long addition wraps on overflow, so the search keeps stepping through the whole
			// range rather than failing.
			newID += 40499;
		}
	}

	/**
	 * Uses fresh, empty sets, so only the document and IDs already seen in this subtree count as
	 * taken.
	 */
	public static void guaranteeUniqueID(DocumentNode child, final DomDocument doc) {
		guaranteeUniqueID(child, doc, new HashSet(), new HashSet());
	}

	static void guaranteeUniqueID(DocumentNode child, final DomDocument doc, final Set<Long> preValidatedIDs, final Set<Long> preInvalidatedIDs) {
		// The visitor always returns true, so every node of the subtree is checked, parents before
		// the descendants reached through them.
		child.accept(new DocumentNodeInterface.Visitor() {
			private boolean isIDUnique(Long id) {
				// An ID in preValidatedIDs counts as unique even if the document already holds it,
				// so this check has to come before the document lookup.
				if (preValidatedIDs != null && preValidatedIDs.contains(id)) {
					return true;
				}
				if (preInvalidatedIDs != null && preInvalidatedIDs.contains(id)) {
					return false;
				}
				if (doc.containsDocumentNodeWithID(id)) {
					return false;
				}
				return true;
			}

			// Suppose a subtree holds two nodes with ID 7 and the document has none. The first
			// keeps 7 and records it as claimed. The second then finds 7 claimed and gets
			// generateUniqueID(7, ...), which is 40506 if that ID is free.
			@Override
			public boolean visit(DocumentNode n) {
				if (!isIDUnique(n.getID())) {
					DocumentNode oldNode = doc.getObjectByID(n.getID());
					// A node already registered in the document under its own ID keeps that ID;
					// only a different node holding the ID is renumbered.
					if (oldNode != n) {
						long newID = generateUniqueID(n.getID(), doc, preInvalidatedIDs);
						n.setID(newID);
						if (preInvalidatedIDs != null) {
							preInvalidatedIDs.add(newID);
						}
					}
				} else {
					// Recording each kept ID as claimed is what makes later nodes in the same
					// batch that carry it get renumbered.
					if (preInvalidatedIDs != null) {
						preInvalidatedIDs.add(new Long(n.getID()));
					}
				}
				return true;
			}
		});
	}

	static void guaranteeUniqueIDs(Collection<? extends DocumentNode> nodes, DomDocument doc) {
		guaranteeUniqueIDs(nodes, doc, null);
	}

	/**
	 * Passes no pre-validated set, so every ID is checked against the document and the IDs claimed
	 * while walking this subtree.
	 */
	static void guaranteeUniqueIDs(DocumentNode n, DomDocument doc) {
		Set<Long> extraInvalidIDs = new HashSet<Long>();
		DocumentNodeUtils.guaranteeUniqueID(n, doc, null, extraInvalidIDs);
	}

	/**
	 * All trees share one claimed-ID set, so the same ID appearing in two of the trees causes the
	 * later one to be renumbered.
	 */
	static void guaranteeUniqueIDs(Collection<? extends DocumentNode> nodes, DomDocument doc, Set<Long> preValidatedIDs) {
		Set<Long> extraInvalidIDs = new HashSet<Long>();
		for (Iterator<? extends DocumentNode> i = nodes.iterator(); i.hasNext();) {
			DocumentNodeUtils.guaranteeUniqueID(i.next(), doc, preValidatedIDs, extraInvalidIDs);
		}
	}

	/**
	 * A null node gives null; any TreeNode other than a DocumentNode.TreeNodeView throws a
	 * RuntimeException.
	 */
	public static DocumentNode getDocumentNodeFor(TreeNode node) {
		if (node instanceof DocumentNode.TreeNodeView) {
			return ((DocumentNode.TreeNodeView)node).getDocumentNode();
		} else {
			if (node == null) {
				return null;
			}
			throw new RuntimeException("Invalid call to getDocumentNodeFor for non-DocumentNode.TreeNodeView");
		}
	}

	/**
	 * Assumes that DocumentNodes appear as {treePos, documentNode}
	 */
	static Comparator<Object[]> comparator = new Comparator<Object[]>() {
		/**
		 * Assumes Object[] types are {[int[].class, DocumentNode.class]}.
		 */
		public int compare(Object[] first, Object[] second) {
			int[] pos1 = (int[])first[0];
			int[] pos2 = (int[])second[0];
			// Compares only the shared prefix first: {0,3} against {1} gives -1 at index 0.
			int l = pos1.length;
			if (pos2.length < l) {
				l = pos2.length;
			}
			for (int i = 0; i < l; i++) {
				if (pos1[i] < pos2[i]) {
					return -1;
				} else if (pos1[i] > pos2[i]) {
					return 1;
				} else {
					// continue
				}
			}
			// With an equal prefix, the shorter position comes first, so {0,2} sorts before its
			// descendant {0,2,1}.
			if (pos2.length < pos1.length) {
				return 1;
			} else if (pos2.length > pos1.length) {
				return -1;
			} else {
				return 0;
			}
		}
	};

	/** 
	 * Returns those of <code>originals</code> that have no ancestor among <code>originals</code>,
	 * in an array of the same component type.
	 * Example: {{1,2},{1}} will yield {{1}}.
	 */
	public static <T extends DocumentNode> T[] filterRootObjects(T[] originals) {
		// The LinkedHashSet keeps the input order of the survivors and collapses duplicate
		// entries.
		Set<T> toReturn = new LinkedHashSet<T>();
		toReturn.addAll(Arrays.asList(originals));
		for (Iterator<T> iter = Arrays.asList(originals).iterator(); iter.hasNext();) {
			T n = iter.next();
			// Each node is checked against all of its ancestors, not only its direct parent, so a
			// grandparent in the input also drops it.
			DocumentNode parent = n.getParent();
			while (parent != null) {
				if (toReturn.contains(parent)) {
					// remove n, b/c parent is intact, descendants non-essential
					toReturn.remove(n);
					break;
				}
				parent = parent.getParent();
			}
		}
		// Creates the array with the input's runtime component type, so a subtype array stays a
		// subtype array.
		return toReturn.toArray((T[])Array.newInstance(originals.getClass().getComponentType(), toReturn.size()));
	}

	/**
	 * Counts the matches first to size the array exactly, then fills it in the input's order; the
	 * array's runtime type is type itself.
	 */
	public static <T> T[] filterObjects(Class<T> type, DocumentNode[] array) {
		int ctr = 0;
		for (int i = 0; i < array.length; i++) {
			if (type.isInstance(array[i])) {
				ctr++;
			}
		}
		T[] newArray = (T[])Array.newInstance(type, ctr);
		ctr = 0;
		for (int i = 0; i < array.length; i++) {
			if (type.isInstance(array[i])) {
				newArray[ctr++] = (T)array[i];
			}
		}
		return newArray;
	}

	/**
	 * Keeps only the nodes that are not an ancestor of another input node; for example,
	 * {{1},{1,2},{3}} yields {{1,2},{3}}, in input order.
	 */
	public static <T extends DocumentNode> T[] filterLeafObjects(T[] originals) {
		Set<T> toReturn = new LinkedHashSet<T>();
		toReturn.addAll(Arrays.asList(originals));
		for (Iterator<T> iter = Arrays.asList(originals).iterator(); iter.hasNext();) {
			T n = iter.next();
			DocumentNode parent = n.getParent();
			while (parent != null) {
				toReturn.remove(parent); // remove parent, ultimately longest branch remains.
				parent = parent.getParent();
			}
		}
		return toReturn.toArray((T[])Array.newInstance(originals.getClass().getComponentType(), toReturn.size()));
	}

	public static DocumentNode[] getParents(DocumentNode[] nodes) {
		// Distinct parents in the order they are first seen; a parent shared by several nodes
		// appears once.
		Set parents = new LinkedHashSet();
		for (int i = 0; i < nodes.length; i++) {
			if (nodes[i] == null) {
				System.out.println("null node");
			} else {
				if (nodes[i].getParent() == null) {
					System.out.println("null parent");
				} else {
					parents.add(nodes[i].getParent());
				}
			}
		}
		return DocumentNodeUtils.toDocumentNodeArray(parents);
	}
	/**
	 * Returns the DocumentNodes among <code>objects</code> that are still attached
	 * to the root of their document.
	 */
	public static DocumentNode[] isolateChildrenInDocument(Object[] objects) {
		// A null input gives an empty array.
		if (objects == null) {
			return new DocumentNode[] {};
		}
		int ctr = 0;
		for (int i = 0; i < objects.length; i++) {
			if (objects[i] instanceof DocumentNode) {
				DocumentNode node = ((DocumentNode)objects[i]);
				DocumentNode docRoot = node.getDocument().getRoot();
				// The node counts as attached when walking up its parents reaches the document's
				// root; the root itself is attached at once.
				boolean hit = docRoot == node;
				while (node != null && !hit) {
					node = node.getParent();
					hit = docRoot == node;
				}
				if (hit) {
					ctr++;
				}
			}
		}
		if (ctr < objects.length) {
			System.out.println("isolateChildrenInDocument?!");
		}
		// A second pass runs the same test to fill an array sized by the count from the first
		// pass, keeping the input order.
		DocumentNode[] hits = new DocumentNode[ctr];
		ctr = 0;
		for (int i = 0; i < objects.length; i++) {
			if (objects[i] instanceof DocumentNode) {
				DocumentNode node = ((DocumentNode)objects[i]);
				DocumentNode docRoot = node.getDocument().getRoot();
				boolean hit = docRoot == node;
				while (node != null && !hit) {
					node = node.getParent();
					hit = docRoot == node;
				}
				if (hit) {
					hits[ctr++] = (DocumentNode)objects[i];
				}
			}
		}
		return hits;
	}
	/**
	 * Any element that is not a DocumentNode throws a RuntimeException, so a returned array holds
	 * every input element, in order.
	 */
	public static DocumentNode[] isolateDocumentNodes(Object[] objects) {
		int ctr = 0;
		for (int i = 0; i < objects.length; i++) {
			if (objects[i] instanceof DocumentNode) {
				ctr++;
			}
		}
		DocumentNode[] nodes = new DocumentNode[ctr];
		if (ctr < objects.length) {
			throw new RuntimeException("isolateDocumentNodes");
		} else {
			System.out.println("idn ok");
		}
		ctr = 0;
		for (int i = 0; i < objects.length; i++) {
			if (objects[i] instanceof DocumentNode) {
				nodes[ctr++] = (DocumentNode)objects[i];
			}
		}
		return nodes;
	}
	/**
	 * Returns the nodes in document order, meaning ascending tree position, with parents ahead of
	 * their descendants.
	 */
	public static DocumentNode[] sort(DocumentNode[] nodes) {
		// Determine if there's a single root, if so use faster sorting.
		// If more than one, then both trees exist independently of each
		// other, so sort each tree and then concatenate.
		DocumentNode root = null;
		boolean multipleRoots = false;
		int nodeCount = 0;
		for (int i = 0; i < nodes.length; i++) {
			nodeCount++;
			DocumentNode candidateRoot = nodes[i].getDocument().getRoot();
			// The first non-null document root becomes the reference, and a node whose document
			// has no root never marks multiple roots.
			if (root == null) {
				root = candidateRoot;
			} else {
				if (root != candidateRoot && candidateRoot != null) {
					multipleRoots = true;
				}
			}
		}
		// An empty input, or one where every document has no root, is returned as the same array,
		// unsorted.
		if (nodeCount == 0) {
			return nodes;
		}
		if (root == null) {
			return nodes;
		}
		if (!multipleRoots) {
			Object[][] list = new Object[nodeCount][];
			int[][] positions = new int[nodeCount][];
			nodeCount = 0;
			for (int i = 0; i < nodes.length; i++) {
				// Each position is paired with its node so that sorting the pairs carries the
				// nodes along.
				positions[nodeCount] = nodes[i].getTreePosition();
				list[nodeCount] = new Object[] { positions[nodeCount], nodes[i] };
				nodeCount++;
			}
			Arrays.sort(list, DocumentNodeUtils.comparator);
			DocumentNode[] array = new DocumentNode[list.length];
			for (int i = 0; i < list.length; i++) {
				array[i] = (DocumentNode)list[i][1];
			}
			return array;
		} else {
			// multiple roots
			// Bucket nodes by root.
			Object nullKey = "null key";
			// Hashtable rejects null keys, so the nullKey string stands in for a missing root.
			Hashtable table = new Hashtable();
			for (int i = 0; i < nodes.length; i++) {
				// The nullKey bucket holds null elements and nodes whose document has no
				// root.
				if (nodes[i] instanceof DocumentNode) {
					DocumentNode n = nodes[i];
					root = n.getDocument().getRoot();
					Object rootKey = root == null ? nullKey : root;
					Vector bucket = (Vector)table.get(rootKey);
					if (bucket == null) {
						bucket = new Vector();
						table.put(rootKey, bucket);
					}
					bucket.add(nodes[i]);
				} else {
					Vector bucket = (Vector)table.get(nullKey);
					if (bucket == null) {
						bucket = new Vector();
						table.put(nullKey, bucket);
					}
					bucket.add(nodes[i]);
				}
			}
			// Sort each bucket, then concatenate the sorted buckets into one array.
			Enumeration keys = table.keys();
			// Each bucket has a single root and so takes the single-root path when sorted
			// recursively; the null-root bucket comes back unsorted.
			int size = 0;
			while (keys.hasMoreElements()) {
				Object key = keys.nextElement();
				Vector bucket = (Vector)table.get(key);
				DocumentNode[] array = sort((DocumentNode[])bucket.toArray(new DocumentNode[bucket.size()]));
				size += array.length;
				// put on a key that already exists only replaces its value, so the sorted array
				// swaps in for the bucket while the keys are being enumerated.
				table.put(key, array);
			}
			DocumentNode[] array = new DocumentNode[size];
			// The buckets are joined in the Hashtable's key order, so the relative order of
			// separate trees is not defined; only the order within each tree is.
			keys = table.keys();
			size = 0;
			while (keys.hasMoreElements()) {
				Object key = keys.nextElement();
				Object[] nodesForKey = (Object[])table.get(key);
				System.arraycopy(nodesForKey, 0, array, size, nodesForKey.length);
				size += nodesForKey.length;
			}
			return array;
		}
	}
	protected DocumentNodeUtils() {
		// not to be instantiated
	}
	/**
	 * Maps each node to its tree node view, with the same length and order.
	 */
	public static DocumentNodeInterface.TreeNodeView[] getTreeNodeArrayForDocumentNodeArray(DocumentNode[] documentNodeArray) {
		DocumentNodeInterface.TreeNodeView[] treeNodeArray = new DocumentNodeInterface.TreeNodeView[documentNodeArray.length];
		for (int i = 0; i < documentNodeArray.length; i++) {
			treeNodeArray[i] = documentNodeArray[i].getTreeNodeView();
		}
		return treeNodeArray;
	}
	/**
	 * The reverse of the mapping above; a null element or any other TreeNode fails the instanceof
	 * test and throws an IllegalArgumentException.
	 */
	public static DocumentNode[] getDocumentNodeArrayForTreeNodeArray(TreeNode[] treeNodeArray) {
		DocumentNode[] documentNodeArray = new DocumentNode[treeNodeArray.length];
		for (int i = 0; i < treeNodeArray.length; i++) {
			if (!(treeNodeArray[i] instanceof DocumentNodeInterface.TreeNodeView)) {
				throw new IllegalArgumentException("TreePosition cannot accept generic TreeNode instances");
			}
			documentNodeArray[i] = ((DocumentNodeInterface.TreeNodeView)treeNodeArray[i]).getDocumentNode();
		}
		return documentNodeArray;
	}
	/**
	 * Isolates instances of type <code>type</code> from the array of <code>nodes</code>.
	 * Returns null if <code>type</code> is null. Returns empty array if there are no
	 * <code>type</code> instances in <code>nodes</code>
	 * 
	 * @param nodes
	 * @param type
	 * @return array of type instances from nodes
	 */
	public static DocumentNode[] isolateInstancesOf(DocumentNode[] nodes, Class type) {
		// Wraps the single type in an array so the multi-type overload does the work.
		if (type == null) {
			return null;
		}
		return isolateInstancesOf(nodes, new Class[] {type});
	}
	/**
	 * Isolates instances of <code>types</code> from the array of <code>nodes</code>.
	 * Returns null if nodes is null or types is empty. Returns empty array if there are no
	 * <code>type</code> instances in <code>nodes</code>. The instances keep the order
	 * they have in <code>nodes</code>.
	 * 
	 * @param nodes
	 * @param types
	 * @return array of type instances from nodes
	 */
	public static DocumentNode[] isolateInstancesOf(DocumentNode[] nodes, Class[] types) {
		if (nodes == null || types.length == 0) {
			return null;
		}
		List instances = new ArrayList();
		for (int i = 0; i < nodes.length; i++) {
			for (int typeIndex = 0; typeIndex < types.length; typeIndex++) {
				if (types[typeIndex].isInstance(nodes[i])) {
					instances.add(nodes[i]);
				}
			}
		}
		// Only a single type that extends DocumentNode gets an array of that exact runtime type,
		// for example a Sub[] for Sub.class, which a caller can cast; otherwise the result is a
		// plain DocumentNode[].
		if (DocumentNode.class.isAssignableFrom(types[0]) && types.length == 1) {
			return (DocumentNode[])instances.toArray((DocumentNode[])Array.newInstance(types[0], instances.size()));
		} else {
			return (DocumentNode[])instances.toArray(new DocumentNode[instances.size()]);
		}
	}
	/**
	 * Matches only direct children: getIndex looks the object up among parent's children, and
	 * anything other than a DocumentNode fails.
	 */
	public static class IsChildOfPredicate implements Predicate {
		private final DocumentNode parent;

		public IsChildOfPredicate(DocumentNode parent) {
			this.parent = parent;
		}

		@Override
		public boolean evaluate(Object object) {
			return object instanceof DocumentNode && parent.getIndex((DocumentNode)object) != -1; 
		}
	}
	  
	/**
	 * 
	 * @param array
	 * @param type
	 * @return an array of type type containing the elements of array.
	 * @throws ArrayStoreException if any element of array is not of type type.
	 */
	public static <T> T[] convertArrayTo(DocumentNode[] array, Class<T> type) {
		try {
			// If the array is not of type, the copy throws an ArrayStoreException; each element's
			// class is written to standard error before the exception is rethrown.
			T[] result = (T[])Array.newInstance(type, array.length);
			return Arrays.asList(array).toArray(result);
		} catch (ArrayStoreException e) {
			System.err.println("s = " + type.getName());
			for (int i = 0; i < array.length; i++) {
				System.err.println("array[" + i + "] instanceof " + array[i].getClass().getName());
			}
			throw e;
		}
	}
	/**
	 * @param nodes
	 * @return IDs of <code>nodes</code> plus all descendant nodes' IDs
	 */
	public static Set<Long> getAllIDs(Collection<DocumentNode> nodes) {
		return getAllIDs(nodes, true);
	}
	/**
	 * @param nodes
	 * @return IDs of <code>nodes</code>, plus all descendant nodes' IDs if <code>recursive</code>
	 */
	public static Set<Long> getAllIDs(Collection<DocumentNode> nodes, boolean recursive) {
		// The IDs are gathered depth-first through getChildArray, and because they go into a set,
		// IDs that repeat across nodes appear once.
		Iterator<DocumentNode> iter = nodes.iterator();
		Set<Long> ids = new HashSet<Long>();
		while (iter.hasNext()) {
			DocumentNode node = iter.next();
			ids.add(new Long(node.getID()));
			if (recursive) {
				ids.addAll(getAllIDs(Arrays.asList(node.getChildArray()), recursive));
			}
		}
		return ids;
	}
	/**
	 * 
	 * @param <T>
	 * @param node
	 * @param proper
	 * @return null if no ancestor of ancestorClass, else the ancestor of said type.
	 */
	public static <T extends DocumentNode> T findAncestorOfClass(DocumentNode node, Class<T> ancestorClass, boolean proper) {
		if (node == null || ancestorClass == null) {
			return null;
		}
		// proper starts at the parent, so the node itself cannot match; otherwise the node is
		// tested first.
		DocumentNode toCheck = proper ? node.getParent() : node;
		// Walks upward and returns the nearest match, so with two ancestors of the class, the
		// closer one wins.
		while (toCheck != null) {
			if (ancestorClass.isInstance(toCheck)) {
				return (T)toCheck;
			}
			toCheck = toCheck.getParent();
		}
		return null;
	}
	/**
	 * 
	 * @param node
	 * @param descendantClass
	 * @param proper
	 * @return null if no descendant of descendantClass, else the descendant of said type.
	 */
	public static <T extends DocumentNode> T findDescendantOfClass(DocumentNode node, Class<T> descendantClass, final boolean proper) {
		if (node == null || descendantClass == null) {
			return null;
		}
		// A one-element array lets the anonymous visitor pass its match back out.
		final DocumentNode[] instance = {null};
		DocumentNodeInterface.Visitor findDescendantVisitor = new DocumentNodeInterface.Visitor() {
			@Override
			public boolean visit(DocumentNode visitedNode) {
				// When proper, the starting node is passed over, but the true return still lets
				// the walk descend into its children.
				if (proper && node == visitedNode) {
					return true;
				}
				// A match is stored and returns false, so nothing below the match is visited;
				// instance[0] ends up holding the last node the visitor matched.
				if (descendantClass.isInstance(visitedNode)) {
					instance[0] = visitedNode;
					return false;
				} else {
					return true;
				}
			}
		};
		node.accept(findDescendantVisitor);
		return (T)instance[0];
	}
	/**
	 * Searches the nodes in array order and returns the first one's match.
	 */
	public static DocumentNode findDescendantOfClass(DocumentNode[] nodes, Class descendantClass, boolean proper) {
		if (nodes == null || descendantClass == null) {
			return null;
		}
		for (int i = 0; i < nodes.length; i++) {
			DocumentNode descendant = findDescendantOfClass(nodes[i], descendantClass, proper);
			if (descendant != null) {
				return descendant;
			}
		}
		return null;
	}
	public static String describeNode(DocumentNode node) {
		if (node == null) {
			return null;
		}
		StringBuffer buffer = new StringBuffer();
		buffer.append("Describing: ");
		buffer.append(node.getName());
		buffer.append(" ");
		buffer.append(node.getClass().getName());
		buffer.append("\n");
		// Maps each Class in the subtree, the node included, to the number of nodes of that class.
		Hashtable table = new Hashtable();
		DocumentNodeUtils.describeNode(node, table);
		// The counts are listed in the Hashtable's key order, which is not defined.
		for (Enumeration e = table.keys(); e.hasMoreElements();) {
			Class nodeClass = (Class)e.nextElement();
			int count = ((Integer)table.get(nodeClass)).intValue();
			buffer.append(nodeClass.getName());
			buffer.append(": ");
			buffer.append(count);
			buffer.append("\n");
		}
		return buffer.toString();
	}
	private static void describeNode(DocumentNode node, Hashtable table) {
		if (node == null) {
			return;
		}
		Class nodeClass = node.getClass();
		// Increments the count for an existing class, or starts it at 1, then recurses into each
		// child by index.
		if (table.containsKey(nodeClass)) {
			int count = ((Integer)table.get(nodeClass)).intValue();
			table.put(nodeClass, new Integer(count+1));
		} else {
			table.put(nodeClass, new Integer(1));
		}
		int childCount = node.getChildCount();
		for (int i = 0; i < childCount; i++) {
			DocumentNodeUtils.describeNode(node.getChildAt(i), table);
		}
	}
	/**
	 * Climbs from descendant and returns its ancestor, or descendant itself, that is a direct
	 * child of parent. For example, with P above A above B above C, getChildInPath(P, C) returns
	 * A. If the climb runs past the top without meeting parent, the result is null.
	 */
	public static DocumentNode getChildInPath(DocumentNode parent, DocumentNode descendant) {
		if (descendant == null) {
			return null;
		} else if (descendant.getParent() == parent) {
			return descendant;
		} else {
			return DocumentNodeUtils.getChildInPath(parent, descendant.getParent());
		}
	}
}
