package com.t4l.util;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

/**
 * Walks a tree depth first, each node before its children. A node's children are listed only
 * when the walk reaches them.
 */
public abstract class TreeIterator<T> implements Iterator<T> {
	/** Nodes still to be returned, the next one last. */
	private final List<T> stack = new ArrayList<T>();

	/**
	 * @param includeRoot whether the root itself is returned first.
	 */
	public TreeIterator(T root, boolean includeRoot) {
		if (includeRoot) stack.add(root);
		else pushChildren(root);
	}

	/**
	 * @return the children of parent in order, or null when it has none.
	 */
	protected abstract T[] listChildren(T parent);

	private void pushChildren(T parent) {
		T[] children = listChildren(parent);
		if (children == null) return;
		// Children are pushed last to first, so the first child is popped, and returned, first.
		// Null children are skipped.
		for (int i = children.length - 1; i >= 0; i--) {
			if (children[i] != null) stack.add(children[i]);
		}
	}

	public boolean hasNext() {
		return !stack.isEmpty();
	}

	public T next() {
		if (stack.isEmpty()) throw new NoSuchElementException();
		T t = stack.remove(stack.size() - 1);
		// A node's children are listed only now, when it is returned, not when it was pushed.
		pushChildren(t);
		return t;
	}
}
