/*
 * Moves one or more DocumentNode objects under a target parent, after a given sibling or first. It
 * runs as a Runnable and reports the outcome in finalPosition, which is null when no placement was
 * found. The constructor rejects a missing parent and any insertion of the parent into itself. run
 * then checks whether the children already sit under the target parent, rejects moves into their
 * own subtree, and climbs ancestors when adjustToFit allows. Finally it detaches the children,
 * with list events suspended, and inserts them either through the Swing tree model or directly on
 * the parent.
 */
package com.t4l.tree;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import javax.swing.tree.DefaultTreeModel;

class NodeInserter implements Runnable {
   DefaultTreeModel model;
   DocumentNode[] child;
   TreePosition position;
   /**
    * When true, a parent that refuses the children lets the insertion be retried as a sibling of
    * successively higher ancestors.
    */
   boolean adjustToFit;

   /**
    * The result of run: the requested position, the position actually used after climbing, or null
    * on failure.
    */
   TreePosition finalPosition = null;

   public NodeInserter(DefaultTreeModel model, DocumentNode[] child, TreePosition position, boolean adjustToFit) {
      this.model = model;
      this.child = child;
      this.position = position;
      this.adjustToFit = adjustToFit;

      // A null array or null entries are only reported, with one stack dump per call, and
      // construction goes on.
      if (child == null) {
         System.err.println("TreePosition: Attempt to insert null child...");
         Thread.dumpStack();
      } else {
         boolean printedStackTrace = false;
         for (int i = 0; i < child.length; i++) {
            if (child[i] == null) {
               System.err.println("TreePosition: Attempt to insert a null child (" + i + ")");
               if (!printedStackTrace) {
                  printedStackTrace = true;
                  Thread.dumpStack();
               }
            } else if (child[i] == position.parent) {
               System.err.println("TreePosition: Child/Parent: " + child[i]);
               TreePosition.println(child[i]);
               throw new RuntimeException("Attempt to insert a node into itself.");
            }
         }
      }
      if (position.parent == null) throw new RuntimeException("The parent of a TreePosition should not be null.  It may be the root of a TreeModel, or any of its children.");
   }

   @Override
   public void run() {
      // Nothing to do unless at least one child is non-null
      boolean exists = false;
      for (int i = 0; i < child.length; i++) {
         if (child[i] != null) exists = true;
      }
      // With no non-null child, run returns and finalPosition stays null.
      if (!exists) return;

      // If the new parenting is correct for the node, the easy routine can
      // be used.
      boolean failed = false;

      // The shortcut below applies only when every child already has the target parent.
      for (int i = 0; i < child.length && !failed; i++)
         if (child[i].getParent() != position.parent) failed = true;
      if (!failed) {
         int index = 0;
         // The target index is the slot after the sibling. With the sibling at index 2, the start
         // is 3, and each child already at index 3 or lower lowers it by one.
         if (position.sibling != null) index = position.parent.getIndex(position.sibling) + 1;
         /*
          * Children that already sit at or before the intended index shift it down by one each.
          */
         for (int i = 0; i < child.length; i++) {
            int existingIndex = position.parent.getIndex(child[i]);
            if (existingIndex != -1 && existingIndex <= index) index--;
         }
         /*
          * And now, once index is corrected, determine if a move is needed at all (i.e. the node is already at the
          * position it is trying to move to).
          */
         failed = false;
         for (int i = 0; i < child.length; i++)
            if (position.parent.getIndex(child[i]) != i + index) failed = true;
         if (!failed) {
            finalPosition = this.position;
            return;
         }
      }
      // Rejects the move when TreePosition.parentContains reports the child against the target
      // parent, so a node cannot be placed inside its own subtree.
      for (int i = 0; i < child.length; i++)
         if (TreePosition.parentContains(child[i], position.parent)) throw new RuntimeException("Illegal attempt to insert a node into a subtree of itself.");
      // If we get here, the move for the node(s) isn't trivial...
      boolean canAccept = TreePosition.canAcceptChild(position.parent, child, true);
      if (!canAccept) {
         if (adjustToFit) {
            // Ok. The current parent can't handle the node. See if an
            // ancestor can.
            DocumentNode tempParent = position.parent;
            while (tempParent != null) {
               try {
                  // Tries each ancestor's parent in turn, placing the children right after that
                  // ancestor through a nested insertNode with adjustToFit off. An exception only
                  // logs, and climbing goes on.
                  canAccept = tempParent.getParent() instanceof DocumentNode && TreePosition.canAcceptChild(tempParent.getParent(), child, true);
                  if (canAccept) {
                     TreePosition insertPosition = TreePosition.forSibling(tempParent);
                     insertPosition = insertPosition.insertNode(child, model, false);
                     if (insertPosition != null) {
                        finalPosition = insertPosition;
                        return;
                     }
                  }
               } catch (Exception e) {
                  System.err.println("TreePosition: Attempt to insert \"" + Arrays.toString(child) + "\" into \"" + tempParent + "\" failed.");
               }
               // the move failed, trying to move into the parent.
               if (tempParent.getParent() instanceof DocumentNode)
                  tempParent = tempParent.getParent();
               else
                  tempParent = null;
            }
            System.err.println("We're still in the insertNode() method, but no match was found.");
            finalPosition = null;
            return;
         } else {
            System.err.println("We're still in the insertNode() method, and adjustToFit wasn't on.");
            finalPosition = null;
            return;
         }
      }
      int index = 0;
      try {
         Set<DocumentNode> suspendedNodes = new HashSet<DocumentNode>();
         for (int i = 0; i < child.length; i++) {
            DocumentNode childParent = child[i].getParent();
            if (childParent != null) {
               // Only parents that report a successful suspension are collected, and only those
               // are resumed in the finally block below.
               if (childParent.suspendListDataEvents()) suspendedNodes.add(childParent);
               // A child whose view is still in the model is removed through the model first, so
               // listeners see a removal followed by an insertion.
               if (model != null) if (model.getIndexOfChild(childParent.getTreeNodeView(), child[i].getTreeNodeView()) != -1) TreePosition.removeNodeFromParent(model, new DocumentNode[] { child[i] });
            }
         }
         try {
            // The index is read after the removals, because taking children out of the same parent
            // can shift the sibling's position.
            if (position.sibling != null) index = position.sibling.getParent().getIndex(position.sibling) + 1;
            if (model != null) {
               // Inserting in reverse at one fixed index keeps the array order: for [X, Y] at
               // index 2, Y goes to 2, then X goes to 2 and pushes Y to 3.
               for (int i = child.length - 1; i >= 0; i--) {
                  model.insertNodeInto(child[i].getTreeNodeView(), position.parent.getTreeNodeView(), index);
               }
            } else {
               position.parent.addAll(index, Arrays.asList(child));
            }
         } finally {
            for (DocumentNode n : suspendedNodes) {
               n.resumeListDataEvents();
            }
            // The target parent's events are resumed even though it was not added to
            // suspendedNodes.
            position.parent.resumeListDataEvents();
         }

         if (model != null) {
            int childCount = position.parent.getChildCount();
            // When a root with no parent gains its first and only child, the model is told the
            // whole structure changed.
            if (position.parent.getParent() == null && position.sibling == null && childCount == 1) {
               model.nodeStructureChanged(position.parent.getTreeNodeView());
            }
         }
         finalPosition = this.position;
         return;
      } catch (RuntimeException e) {
         boolean describeError = false;
         describeError = true;
         if (describeError) {
            if (child != null && position.sibling != null && position.parent != null) {
               StringBuffer sb = new StringBuffer();
               sb.append("[ ");
               for (int i = 0; i < child.length; i++) {
                  sb.append("\"" + child[i].getName() + "\" (" + child[i].getClass().getName() + ") ");
               }
               sb.append("]");
               System.err.println("An error occurred while trying to insert " + sb + " into " + position.parent + " (" + position.parent.getClass().getName() + ") at index " + index + ".  TreePosition = " + position + " sibling.getParent()=" + position.sibling.getParent());
            }
            System.err.println("new trace:\n");
            TreePosition.println(position.parent);
         }
         // After the error is described, the original exception is rethrown, so finalPosition
         // stays null.
         throw e;
      }
   }
}
