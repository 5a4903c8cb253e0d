/*
 * Records, for each selected scroll pane, whether one scroll bar (vertical or horizontal, picked
 * by type) is visible, then sets that bar to one requested state on every pane, and undo puts back
 * each pane's recorded value. The constructor filters its input down to scroll panes and rejects
 * an empty result. doWork fills the originals map once, keyed by pane ID, and undoWork reads it
 * back, so undo needs doWork to have run first.
 */
package com.t4l.visual.action;

import com.t4l.action.Action;
import com.t4l.action.LockedException;
import com.t4l.swing.TaskDescription;
import com.t4l.visual.VisualScrollPane;

import java.util.Hashtable;

/**
 * Toggles scroll bar visibility on scroll panes.
 */
public class ChangeScrollPaneAction extends Action 
{


   /**
    * Use this type to toggle vertical scroll bar.
    */
   static final public int TYPE_TOGGLE_VERTICAL_SCROLLBAR = 0;
   
   /**
    * Use this type to toggle horizontal scroll bar.
    */
   static final public int TYPE_TOGGLE_HORIZONTAL_SCROLLBAR = 1;
   
   /**
    * this is one of the TYPE constants defined in this class.
    * It says which property of the scroll pane to change.
    */
   final int type;
   
   /*
    * New state for switch.
    */
   boolean newState;

   /*
    * Keep up with old states for proper undo.
    */
   Hashtable originals;
   
   /**
    * Counts matches first so the result array is exactly sized, then copies them in input order;
    * for example [pane, shape, pane] gives an array of two panes.
    */
   static public VisualScrollPane[] isolateVisualScrollPanes(Object[] obj) {
       int ctr=0;
       for (int i=0; i<obj.length; i++) {
           if (obj[i] instanceof VisualScrollPane) {
               ctr++;
           }
       }
       VisualScrollPane[] ret = new VisualScrollPane[ctr];
       ctr=0;
       for (int i=0; i<obj.length; i++) {
           if (obj[i] instanceof VisualScrollPane) {
               ret[ctr++] = (VisualScrollPane)obj[i];
           }
       }
       return ret;
   }
   
   public ChangeScrollPaneAction(InitiatingActionContext context, Object obj[], int type, boolean newState) 
      throws LockedException 
   {
      super(context, isolateVisualScrollPanes(obj));
      this.type = type;
      this.newState = newState;
      
      // Checked after filtering, so a selection holding no scroll panes, such as only shapes,
      // fails here rather than producing an action that changes nothing.
      if (getChangedObjects(context).length == 0) {
          throw new IllegalArgumentException("There were no scrollpanes " +
              "in the current selection to modify.");
      }
   }
   
   protected void doWork(ActionContext context, TaskDescription taskDescription) throws Exception {
      Object[] obj = getChangedObjects(context);

      // Recording happens only on the first run; later redo calls reuse the same map.
      if (originals == null) {
         originals = new Hashtable();

         for (int i=0; i<obj.length; i++) {
            VisualScrollPane pane = (VisualScrollPane)obj[i];   

            if (type == TYPE_TOGGLE_VERTICAL_SCROLLBAR) {
               // Keys are the pane IDs, boxed as Long, matching the lookup in undoWork.
               originals.put(new Long(pane.getID()), new Boolean(pane.isVerticalScrollBarVisible()));
            }
            else if (type == TYPE_TOGGLE_HORIZONTAL_SCROLLBAR) {
               originals.put(new Long(pane.getID()), new Boolean(pane.isHorizontalScrollBarVisible()));
            }
         }
      }
      
      // A type other than the two constants matches neither branch, so the panes are left as they
      // were.
      for (int i=0; i<obj.length; i++) {
         VisualScrollPane pane = (VisualScrollPane)obj[i];   

         if (type == TYPE_TOGGLE_VERTICAL_SCROLLBAR) {
            pane.setVerticalScrollBarVisible(newState);
         }
         else if (type == TYPE_TOGGLE_HORIZONTAL_SCROLLBAR) {
            pane.setHorizontalScrollBarVisible(newState);
         }
      }
   }

   protected void undoWork(ActionContext context, TaskDescription taskDescription) throws Exception {
      Object[] obj = getChangedObjects(context);

      for (int i=0; i<obj.length; i++) {
         VisualScrollPane pane = (VisualScrollPane)obj[i];   

         // Returns null if doWork never ran, because originals is then null itself.
         Boolean visible = (Boolean)originals.get(new Long(pane.getID()));

         if (type == TYPE_TOGGLE_VERTICAL_SCROLLBAR) {
            pane.setVerticalScrollBarVisible(visible.booleanValue());
         }
         else if (type == TYPE_TOGGLE_HORIZONTAL_SCROLLBAR) {
            pane.setHorizontalScrollBarVisible(visible.booleanValue());
         }
      }
   }

   protected boolean concatenateAfter(ActionContext context, Action earlierAction) {
      return false;
   }
}
