package com.t4l.visual.action;

import com.t4l.action.Action;
import com.t4l.action.LockedException;
import com.t4l.awt.Fillable;
import com.t4l.awt.HasStroke;
import com.t4l.raster.filters.ImageFilter;
import com.t4l.swing.TaskDescription;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualComponent;
import com.t4l.visual.VisualGroup;
import com.t4l.visual.VisualMember;
import com.t4l.visual.VisualShape;

import java.awt.Shape;
import java.awt.geom.GeneralPath;

/**
 * This class combines the outlines of a series of VisualMember instances
 * into a single shape.
 */
public class CombineShapesAction extends Action {
   /**
    * The three canvas fields and filter are not read by doWork or undoWork.
    */
   VisualCanvas oldParent;
   VisualCanvas newParent;
   VisualCanvas parent;

   ImageFilter filter;
   ChildData originals[];

   /**
    * Creates a CombineShapesAction.
    *
    * @param context the InitiatingFactoryWorkstation to which this action
    * will be connected.
    * @param members the array of objects whose VisualMember instances
    * will be combined.
    */
   public CombineShapesAction(InitiatingActionContext context, Object[] members) throws LockedException {
      this(context, isolateVisualMembers(members));
   }

   /**
    * Creates a CombineShapesAction.
    *
    * @param context the InitiatingFactoryWorkstation to which this action
    * will be connected.
    * @param member the VisualMember instance which will be combined.
    */
   public CombineShapesAction(InitiatingActionContext context, VisualMember member) throws LockedException {
      this(context, new VisualMember[] {member  });
   }

   /**
    * Creates a CombineShapesAction.
    *
    * @param context the InitiatingFactoryWorkstation to which this action
    * will be connected.
    * @param members the array of VisualMember instances which will be
    * combined.
    */
   public CombineShapesAction(InitiatingActionContext context, VisualMember[] members) throws LockedException {
      super(context, members);

      // A selection with no VisualMember fails here, because doWork takes the parent from obj[0].
      if (members.length == 0) {
         throw new IllegalArgumentException("Illegal attempt to flattern " +
                                            "zero members.");
      }
   }

   /**
    * Sets the image filter.
    */
   public void setImageFilter(ImageFilter filter) {
      this.filter = filter;
   }

   public static VisualMember[] isolateVisualMembers(Object[] array) {
      int ctr = 0;

      for (int i = 0; i < array.length; i++) {
         if (array[i] instanceof VisualMember) {
            ctr++;
         }
      }

      VisualMember[] result = new VisualMember[ctr];
      ctr = 0;

      for (int i = 0; i < array.length; i++) {
         if (array[i] instanceof VisualMember) {
            result[ctr++] = (VisualMember) array[i];
         }
      }

      return result;
   }

   // Never append CombineShapesAction
   public boolean concatenateAfter(ActionContext context, Action earlierAction) {
      return false;
   }

   long newGuyID = -1;

   /**
    * Replaces the members with a single shape made from their
    * combined outlines.
    */
   protected void doWork(ActionContext context, TaskDescription taskDescription) throws Exception {
      DocumentNode[] obj = getChangedObjects(context);
      originals = new ChildData[obj.length];

      for (int i = 0; i < obj.length; ++i) {
         if (obj[i] == null) {
            throw new NullPointerException("There was no object");
         }

         if (((VisualMember) obj[i]).getParent() == null) {
            throw new NullPointerException("There was no parent");
         }

         // ChildData snapshots are taken in the original array order, before sorting; undo
         // reinserts them in that order.
         originals[i] = new ChildData(obj[i]);
      }

      // The parent of the first member is used; all members are assumed to share it.
      VisualComponent parent = (VisualComponent) ((VisualMember) obj[0]).getParent();

      //
      // sort according to the parent's hierarchy
      //
      obj = parent.sortChildren(obj);
      // Insertion index once the members are removed, for example members at 2, 5, 7 give 7 - 2 =
      // 5.
      int highestIndex = parent.getIndex(obj[obj.length - 1]) - (obj.length - 1);

      // remove the children in reverse order.
      for (int i = originals.length - 1; i >= 0; --i) {
         originals[i].remove(context);
      }

      // Even-odd winding makes overlaps between the combined outlines become holes.
      GeneralPath path = new GeneralPath(GeneralPath.WIND_EVEN_ODD);

      // Groups add only their direct VisualShape children; other members add no outline.
      for (int i = 0; i < obj.length; i++) {
          if (obj[i] instanceof VisualShape) {
              appendVisualShape(path, (VisualShape) obj[i]);
          } else if (obj[i] instanceof VisualGroup) {
              DocumentNode[] children = ((VisualGroup) obj[i]).getChildArray();

              for (int j = 0; j < children.length; ++j) {
                  if (children[j] instanceof VisualShape) {
                      appendVisualShape(path, (VisualShape) children[j]);
                  }
              }
          }
      }

      VisualShape newShape = new VisualShape(path, false);

      // Take the stroke and fill from the first members that have them.
      boolean strokeset = false;
      boolean fillset = false;

      for (int i = 0; i < obj.length; i++) {
          if (!strokeset && obj[i] instanceof HasStroke) {
              newShape.setStroke(((HasStroke) obj[i]).getStroke());
              strokeset = true;
          }
          if (!fillset && obj[i] instanceof Fillable) {
              newShape.setFill(((Fillable) obj[i]).getFill());
              fillset = true;
          }
      }

      if (parent instanceof VisualCanvas) {
          ((VisualCanvas) parent).insert(newShape, highestIndex, false);
      } else {
          parent.insert(newShape, highestIndex);
      }


      // Make sure we get the same ID if undoing and redoing the action.
      if (newGuyID == -1) {
          newGuyID = newShape.getID();
      } else {
          newShape.requestID(newGuyID);
      }

      setSelectionAfterAction(new DocumentNode[] {newShape});
   }

   private void appendVisualShape(GeneralPath path, VisualShape shape) {
       Shape outline = shape.getOutline(false);
       path.append(outline, false);
   }

   protected void undoWork(ActionContext context, TaskDescription taskDescription) throws Exception {
      // Relies on the combined shape being the only node selected after doWork.
      DocumentNode theGroup[] = getSelectionAfterAction(context);
      VisualCanvas vc = ((VisualMember) theGroup[0]).getCanvas();
      vc.remove(theGroup[0]);

      DocumentNode[] newSelection = new DocumentNode[originals.length];

      for (int i = 0; i < originals.length; ++i) {
         DocumentNode child = originals[i].reinsert(context);
         newSelection[i] = child;
      }

      setSelectionBeforeAction(newSelection);

      // Clearing originals makes a second undo without a redo fail, because doWork rebuilds the
      // array.
      originals = null;
   }
}
