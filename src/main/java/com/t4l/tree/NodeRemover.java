/*
 * Detaches one or more DocumentNode objects from their parents and runs as a Runnable. When a
 * Swing tree model is given, each node's view is removed through the model so its listeners are
 * notified. Without a model, the nodes are removed directly, grouped by parent, and each node's
 * own parent link is cleared.
 */
package com.t4l.tree;

import java.util.Arrays;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.tree.DefaultTreeModel;

@SuppressWarnings("unchecked")
class NodeRemover implements Runnable {
   DefaultTreeModel model;
   DocumentNode[] node;

   public NodeRemover(DefaultTreeModel model, DocumentNode[] node) {
      // A null or empty array and null entries are rejected here rather than during run.
      if (node == null || node.length == 0) throw new NullPointerException("No nodes provided.");
      for (int i = 0; i < node.length; i++) {
         if (node[i] == null) throw new NullPointerException();
         if (!(node[i] instanceof DocumentNode)) {
            System.err.println("node[" + i + "].getClass().getName()=" + node[i].getClass().getName());
            throw new ClassCastException("Cannot remove a node from its parent, because the node is not a DocumentNode.");
         }
      }
      this.model = model;
      this.node = node;
   }

   @Override
   public void run() {
      if (model == null) {
         DocumentNode parent = node[0].getParent();
         // Without a model, the first node must have a parent, or the removal fails before
         // anything changes.
         if (parent == null) throw new NullPointerException("No parent provided.");
         if (!(parent instanceof DocumentNode)) {
            System.err.println("parent.getClass().getName()=" + parent.getClass().getName());
            throw new ClassCastException("Cannot remove a node from its parent, because the parent is not a DocumentNode.");
         }
         boolean simpleCase = true;
         for (int i = 0; i < node.length; i++) {
            if (node[i].getParent() != parent) simpleCase = false;
         }
         if (simpleCase) {
            DocumentNode p = parent;
            if (p instanceof DocumentNode) {
               // A single batch removal from the shared parent, followed by clearing each node's
               // own parent link.
               p.removeAll(Arrays.asList(node));
               for (int i = 0; i < node.length; i++) {
                  node[i].removeFromParent();
               }
            } else {
               for (int i = 0; i < node.length; i++) {
                  p.remove(node[i]);
                  node[i].removeFromParent();
               }
            }
         } else {
            // Nodes with different parents are grouped so each parent does one batch removal. For
            // example, [a1, b1, a2] gives a parent's list [a1, a2] and b's parent's list [b1].
            Hashtable parents = new Hashtable();
            for (int i = 0; i < node.length; i++) {
               DocumentNode nodeParent = node[i].getParent();
               Object existing = parents.get(nodeParent);
               if (existing == null) {
                  Vector v = new Vector();
                  v.add(node[i]);
                  parents.put(nodeParent, v);
               } else ((Vector) existing).add(node[i]);
            }
            Enumeration e = parents.keys();
            while (e.hasMoreElements()) {
               parent = (DocumentNode) e.nextElement();
               Vector children = (Vector) parents.get(parent);
               parent.removeAll(children);
               for (int i = 0; i < children.size(); i++) {
                  ((DocumentNode) children.get(i)).removeFromParent();
               }
            }
         }
      } else {
         for (int i = 0; i < node.length; i++) {
            // The model's removeNodeFromParent removes each node's view from its own parent and
            // fires a removal event for each node.
            model.removeNodeFromParent(node[i].getTreeNodeView());
         }
      }
   }
}
