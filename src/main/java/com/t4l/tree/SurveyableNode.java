package com.t4l.tree;

import javax.swing.tree.MutableTreeNode;
import javax.swing.tree.TreeNode;

/**
 * A mutable tree node that can check whether another node is acceptable as its child.
 */
public interface SurveyableNode extends MutableTreeNode {
   /** Survey the provided Node to verify whether it is
    *  acceptable as a child Node to this one.
    */
   public abstract boolean canAcceptChild(TreeNode child);
}
