/*
 * Replaces the selected text boxes and text bubbles on a canvas with shapes built from their text,
 * as an undoable action. doWork removes each original, records it in originals, inserts a shape or
 * a clip-art group at the same child index and selects the replacements; undoWork removes the
 * replacements and reinserts the originals. replacementIDs is filled on the first run and reused
 * on later runs, so each replacement keeps the same ID. addShapes flattens a group's nested
 * shapes, applying the accumulated group transforms.
 */
package com.t4l.visual.action;

import com.t4l.action.Action;
import com.t4l.action.LockedException;
import com.t4l.swing.TaskDescription;
import com.t4l.tree.DocumentNode;
import com.t4l.tree.TreePosition;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualGroup;
import com.t4l.visual.VisualMember;
import com.t4l.visual.VisualMemberUtils;
import com.t4l.visual.VisualScrollPane;
import com.t4l.visual.VisualShape;
import com.t4l.visual.VisualTextBox;

import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.util.Vector;

@Deprecated
public class ConvertTextToShapeAction extends Action {
   /**
    * One record per converted object, rebuilt on each doWork and used by undoWork to reinsert the
    * originals.
    */
   Action.ChildData[] originals;

   /**
    * IDs of the replacements, in the same order as originals; -1 means no ID has been recorded
    * yet.
    */
   long[] replacementIDs;

   /**
    * Counts matches first to size the array, then copies them in their original order; with no
    * match it throws when asked to, and otherwise returns an empty array.
    */
   public static VisualMember[]
      isolateTextBoxes(Object[] obj, boolean throwExceptionIfNoneFound)
   {
      int ctr = 0;

      for (int a=0; a<obj.length; a++) {
         if (VisualMemberUtils.isTextOrTextBubble(obj[a])) {
            ctr++;
         }
      }

      if (ctr == 0 && throwExceptionIfNoneFound) {
         throw new RuntimeException("No shapes with active text boxes "+
               "were found in the current selection.");
      }
      VisualMember[] s = new VisualMember[ctr];

      ctr = 0;
      for (int a=0; a<obj.length; a++) {
         if (VisualMemberUtils.isTextOrTextBubble(obj[a])) {
            s[ctr++] = (VisualMember)obj[a];
         }
      }
      return s;
   }

   public ConvertTextToShapeAction(InitiatingActionContext context)
      throws LockedException
   {
      // The selection's leaf objects are filtered here, so the action fails at construction when
      // no text is selected.
      super(context, isolateTextBoxes(context.getSelectionModel()
               .getLeafObjects(), true));
   }

   /** Work that should be done in this action when it is “redone”. */
   @Override
   protected void doWork(ActionContext context,
         TaskDescription taskDescription) throws Exception
   {
      DocumentNode[] obj = getChangedObjects(context);

      // Every changed object is taken to share the first object's canvas as parent.
      VisualCanvas parent = ((VisualMember) obj[0]).getCanvas();

      obj = parent.sortChildren(obj);


      DocumentNode[] newSelection = new DocumentNode[obj.length];

      originals = new ChildData[obj.length];

      if (replacementIDs == null) {
         replacementIDs = new long[originals.length];
         for (int a=0; a<replacementIDs.length; a++) {
            replacementIDs[a] = -1;
         }
      }

      for (int a=obj.length-1; a>=0; a--) {
         // The index is taken before the original is removed, so the replacement goes into the
         // same slot.
         int i = parent.getIndex(obj[a]);

         VisualMember s = null;

         if (VisualMemberUtils.isTextBubble(obj[a])) {
            originals[a] = new ChildData(obj[a]);
            originals[a].remove(context);

            Vector shapes = new Vector();
            VisualGroup group = (VisualGroup)obj[a];
            // The group's own transform is applied below to the text shape so it lines up with the
            // other children, which addShapes transforms by that same group transform.
            AffineTransform at = group.getTransform();
            addShapes(shapes, group, new AffineTransform());
            VisualTextBox t = 
               VisualMemberUtils.getTextBox(group);
            // The text shape is clipped to the text box, or to its enclosing scroll pane when
            // there is one.
            Rectangle2D clipping = t.getBounds();
            if (t.getParent() instanceof VisualScrollPane) {
               clipping = ((VisualScrollPane)t.getParent()).getBounds();
            }

            String st = t.getText();
            // The text becomes a shape only when it has a non-whitespace character; otherwise the
            // new group holds just the bubble's other shapes.
            for (int b=0; b<st.length(); b++) {
               if (!Character.isWhitespace(st.charAt(b))) {
                  VisualShape ts = t.toShape();
                  ts.setStrokeActive(false);
                  ts.setClipping(clipping);
                  ts.transform(at);
                  shapes.add(ts);
                  break;
               }
            }

            s = VisualGroup.factory.createGroup(shapes.toArray());
            ((VisualGroup)s).setClipArt(true);
         } else {
            // A text box wrapped in a scroll pane is not a direct child of the canvas, so the
            // scroll pane is removed and replaced instead.
            if (i == -1 && obj[a].getParent() instanceof VisualScrollPane) {
               obj[a] = obj[a].getParent();
               i = parent.getIndex(obj[a]);
            }

            originals[a] = new ChildData(obj[a]);
            originals[a].remove(context);

            double dx = 0;
            double dy = 0;

            // Once the scroll pane is removed, its first child is taken as the text box to
            // convert.
            if (obj[a] instanceof VisualScrollPane) {
               obj[a] = ((VisualScrollPane)obj[a]).getChildAt(0);
            }

            VisualTextBox textBox = (VisualTextBox)obj[a];
            String text = textBox.getText();
            s = textBox.toShape();
            s.translate(dx, dy);
            ((VisualShape)s).setStrokeActive(false);
            // The replacement shape is named after the text it was made from.
            s.setName(text);
         }

         TreePosition p = TreePosition.forChildIndex(parent, i);
         p.insertNode(s, getTreeModel(context), false);

         newSelection[a] = s;

         // The first run records each new ID; a redo requests the same ID, so the replacement
         // matches the one created first.
         if (replacementIDs[a] == -1) {
            replacementIDs[a] = s.getID();
         } else {
            s.requestID(replacementIDs[a]); 
         }
      }

      setSelectionAfterAction(newSelection);
   }

   /** Work that should be undone in this action when it is
    * “undone”. */
   @Override
   protected void undoWork(ActionContext context,
         TaskDescription taskDescription) 
      throws Exception
   {
      // The replacements are the selection after the action, so they are what gets removed.
      DocumentNode[] obj = getSelectionAfterAction(context);

      TreePosition.removeNodeFromParent(getTreeModel(context), obj);

      for (int a=0; a<originals.length; a++) {
         originals[a].reinsert(context);
      }
   }

   @Override
   protected boolean concatenateAfter(ActionContext context,
         Action earlierAction)
   {
      // Each conversion stays its own undo step and is never merged with an earlier action.
      return false;
   } 

   /**
    * Shapes are transformed in place by at and collected into v; nodes that are neither shapes nor
    * groups are skipped.
    */
   private void addShapes(Vector v, DocumentNode m, AffineTransform at) {
      if (m instanceof VisualShape) {
         VisualShape vs = (VisualShape)m;
         vs.transform(at);
         v.add(m);
      } else if (m instanceof VisualGroup) {
         VisualGroup group = (VisualGroup)m;
         AffineTransform at2 = group.getTransform();
         // preConcatenate applies the outer transform after the group's own, so nested groups map
         // child coordinates through each enclosing group in turn.
         at2.preConcatenate(at);
         int size = group.getChildCount();
         for (int j=0; j<size; j++) {
            addShapes(v, group.getChildAt(j), at2);
         }
      }
   }
}
