/*
 * Iterates a DocumentNode subtree from the given root, taking each node's children from
 * getChildArray.
 */
package com.t4l.tree;

import com.t4l.util.TreeIterator;

public class DocumentNodeTreeIterator extends TreeIterator<DocumentNode> {
	public DocumentNodeTreeIterator(DocumentNode root) {
		super(root, true);
	}
	@Override
	protected DocumentNode[] listChildren(DocumentNode parent) {
		return parent.getChildArray();
	}
}
