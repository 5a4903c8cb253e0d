/*
 * Undoable action that gives every changed canvas the same unit. The first run records each
 * canvas's previous unit by node ID, so undo can restore differing units one canvas at a time.
 */
package com.t4l.editor;

import com.t4l.action.Action;
import com.t4l.action.LockedException;
import com.t4l.math.UnitConversion;
import com.t4l.swing.TaskDescription;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.VisualCanvas;

import java.util.Hashtable;

/**
 * Sets the units used for the canvas.
 */
class SetUnitsAction extends Action {
  /**
   * Maps node ID to the unit that canvas had before the first doWork. It stays null until then.
   */
  Hashtable<Long, UnitConversion.Unit> oldUnits;
  UnitConversion.Unit newUnits;
  private static final long serialVersionUID = 1L;
  
  public SetUnitsAction(Action.InitiatingActionContext context,
      VisualCanvas[] canvases, UnitConversion.Unit newUnits) throws LockedException {
    super(context, canvases);
    this.newUnits = newUnits;
  }

  /**
   * Never merges with an earlier action, so each unit change is its own undo step.
   */
  protected boolean concatenateAfter(ActionContext context, Action earlierAction) {
    return false;
  }
  
  protected void doWork(ActionContext context, TaskDescription taskDescription)
      throws Exception {
    DocumentNode[] nodes = getChangedObjects(context);
    // The snapshot is taken only on the first run, so a redo keeps the pre-action units. Example:
    // canvas 7 in inches and canvas 9 in centimeters, set to points, records {7: inches, 9:
    // centimeters}.
    if (oldUnits == null) {
      oldUnits = new Hashtable<Long, UnitConversion.Unit>();
      for (int i = 0; i < nodes.length; i++) {
        VisualCanvas vc = (VisualCanvas) nodes[i];
        UnitConversion.Unit value = vc.getUnits();
        oldUnits.put(new Long(nodes[i].getID()), value);        
      }        
    }
    for (int i = 0; i < nodes.length; i++) {
      VisualCanvas vc = (VisualCanvas) nodes[i];
      vc.setUnits(newUnits);
    }
  }

  /**
   * Relies on doWork having filled oldUnits. Each canvas is looked up by its own ID.
   */
  protected void undoWork(ActionContext context, TaskDescription taskDescription)
      throws Exception {
    DocumentNode[] nodes = getChangedObjects(context);
    for (int i = 0; i < nodes.length; i++) {
      VisualCanvas vc = (VisualCanvas) nodes[i];
      UnitConversion.Unit oldUnit = oldUnits.get(new Long(nodes[i].getID()));
      vc.setUnits(oldUnit);        
    }
  }
  
}
