package com.t4l.visual.action;

import com.t4l.action.Action;
import com.t4l.action.LockedException;
import com.t4l.swing.TaskDescription;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.VisualShape;

/**
 * In order to support an undo mechanism for open/closing shapes,
 * we have a CloseShapeAction.
 */
public class CloseShapeAction extends Action {
   boolean closedState;
   /**
    * One entry per changed object; entries for objects that are not single-path shapes stay false
    * and are never read.
    */
   boolean prevStates[];

   /**
    * Creates a new CloseShapeAction for the current selection.
    *
    * @param context the ActionContext from the current initiating factory
    * workstation.
    * @param closedState specifies whether the shape will be open or closed
    * after the action is performed.
    */
   public CloseShapeAction(InitiatingActionContext context, boolean closedState) throws LockedException {
      this(context, context.getSelectionModel().getSelection(), closedState);
   }

   /**
    * Creates a new CloseShapeAction.
    *
    * @param context the ActionContext from the current initiating factory
    * workstation.
    * @param shape the visual shape to change
    * @param closedState specifies whether the shape will be open or closed
    * after the action is performed.
    */
   public CloseShapeAction( InitiatingActionContext context, VisualShape shape, boolean closedState) throws LockedException {
      this(context, new DocumentNode[] {shape}, closedState);
   }

   /**
    * Creates a new CloseShapeAction.
    *
    * @param context the ActionContext from the current initiating factory
    * @param obj the object to modify.
    * @param closed specifies whether the shape will be open or closed
    * after the action is performed.
    */
   protected CloseShapeAction(
      InitiatingActionContext context, DocumentNode[] obj, boolean closed) throws LockedException 
   {
      super(context, obj);
      this.closedState = closed;
   }

   /**
    * A CloseShapeAction will always return false
    */
   public boolean concatenateAfter(ActionContext context, Action earlierAction) {
      return false;
   }

   /**
    * Performs the CloseShapeAction.
    *
    * @param context new ActionContext coming from the current initiating factory workstation.
    * @param taskDescription the tasks description.
    */
   public void doWork(ActionContext context, TaskDescription taskDescription) {
      Object[] obj = getChangedObjects(context);

      // The first time we save the original values so that we can
      // support undo.
      if (prevStates == null) {
         // Recorded only on the first run, so redo keeps the states from before the first change.
         prevStates = new boolean[obj.length]; 

         for (int i=0; i<obj.length; i++) {
            // Only shapes with exactly one path are touched; other objects and shapes with several
            // paths are skipped.
            if ((obj[i] instanceof VisualShape) && (((VisualShape)obj[i]).getPathCount() == 1)) {
               prevStates[i] = ((VisualShape)obj[i]).isPathClosed(0);
            }
         }
      }

      for (int i=0; i<obj.length; i++) {
            if ((obj[i] instanceof VisualShape) && (((VisualShape)obj[i]).getPathCount() == 1)) {
                ((VisualShape)obj[i]).setPathClosed(0, closedState);
          }
      }   
   }

   /**
    * Un-Performs the CloseShapeAction.
    *
    * @param context new ActionContext coming from the current initiating factory workstation.
    * @param taskDescription the tasks description.
    */
   public void undoWork(ActionContext context, TaskDescription taskDescription) {
      if (prevStates == null)
         throw new NullPointerException("Illegal call to undo before " +
                                        "do was called.");
      Object[] obj = getChangedObjects(context);

      for (int i=0; i<obj.length; i++) {
          if ((obj[i] instanceof VisualShape) && (((VisualShape)obj[i]).getPathCount() == 1)) {
              ((VisualShape)obj[i]).setPathClosed(0, prevStates[i]);
          }
      }   
   }
}
