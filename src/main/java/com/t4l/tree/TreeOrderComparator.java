/*
 * Orders child nodes of one parent by their index in that parent, so sorting puts them in tree
 * order; nodes not under that parent throw IllegalArgumentException.
 */
package com.t4l.tree;

import java.util.Comparator;

import javax.swing.tree.TreeNode;

public class TreeOrderComparator implements Comparator<TreeNode>{
	TreeNode parent;
	public TreeOrderComparator(TreeNode parent) {
		this.parent = parent;
	}
	public int compare(TreeNode n1, TreeNode n2) {
		int i1 = parent.getIndex(n1);
		int i2 = parent.getIndex(n2);
		if (i1 == -1 || i2 == -1)
			throw new IllegalArgumentException("Cannot sort these objects, the current TreeOrderComparator is using a different parent node.");
		return i1 - i2;
	}
}
