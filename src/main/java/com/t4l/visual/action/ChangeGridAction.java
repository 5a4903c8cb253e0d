/*
 * Undoable change to one grid setting across several canvases. The type chosen at construction
 * selects color, size, visibility, print permanence or snapping. doWork records each canvas's
 * prior value once, in a table keyed by canvas ID, and then applies the new value to every canvas.
 * undoWork walks that table, finds each canvas by ID and writes the saved value back. Merged
 * actions share the earliest recorded originals, so one undo returns to the state before the first
 * of them.
 */
package com.t4l.visual.action;

import com.t4l.action.Action;
import com.t4l.action.LockedException;
import com.t4l.awt.MeasuredDimension2D;
import com.t4l.swing.TaskDescription;
import com.t4l.visual.VisualCanvas;

import java.awt.Color;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Changes the grid settings of canvases and keeps the old values for undo.
 *
 */

public class ChangeGridAction extends Action {

  public static final int 
        TYPE_CHANGE_STATE = 0,
        TYPE_CHANGE_COLOR = 1,
        TYPE_CHANGE_SIZE = 2,
        TYPE_CHANGE_PRINTSTATE = 3,
        TYPE_CHANGE_AUTOALIGN = 4
  ;

  int type;
  /**
   * Maps a canvas ID to its prior value: a Color, a MeasuredDimension2D, or an Integer of packed
   * flags for the boolean types. It stays null until the first doWork.
   */
  Hashtable<Long, Object> originals;
  Color newColor;
  boolean newBoolean;
  MeasuredDimension2D newGridSize;

  public ChangeGridAction(InitiatingActionContext iac, VisualCanvas canvas, int type, boolean newState) throws LockedException {
    this(iac, new VisualCanvas[] {canvas}, type, newState);
  }

  public ChangeGridAction(InitiatingActionContext iac, VisualCanvas[] canvas, int type, boolean newState) throws LockedException {
    super(iac, canvas);
    // Only the three boolean types are accepted here; color and size have their own constructors.
    if(type==TYPE_CHANGE_PRINTSTATE||type==TYPE_CHANGE_STATE||type==TYPE_CHANGE_AUTOALIGN)
      this.type = type;
    else
      throw new IllegalArgumentException("The type should be either TYPE_CHANGE_PRINTSTATE or TYPE_CHANGE_STATE");

    this.newBoolean = newState;
  }

  public ChangeGridAction(InitiatingActionContext iac, VisualCanvas canvas, Color newColor, Object eventKey) throws LockedException {
    this(iac, new VisualCanvas[] {canvas}, newColor, eventKey);
  }

  public ChangeGridAction(InitiatingActionContext iac, VisualCanvas[] canvas, Color newColor, Object eventKey) throws LockedException {
    super(iac, canvas, eventKey);
    this.type = TYPE_CHANGE_COLOR;
    this.newColor = newColor;
  }

  public ChangeGridAction(InitiatingActionContext iac, VisualCanvas canvas, MeasuredDimension2D newGridSize, Object eventKey) throws LockedException {
    this(iac, new VisualCanvas[] {canvas}, newGridSize, eventKey);
  }

  public ChangeGridAction(InitiatingActionContext iac, VisualCanvas[] canvas, MeasuredDimension2D newGridSize, Object eventKey) throws LockedException {
    super(iac, canvas, eventKey);
    this.type = TYPE_CHANGE_SIZE;
    // Held as a clone, so the value applied on each do or redo is this action's own object and not
    // the caller's.
    this.newGridSize = (MeasuredDimension2D)newGridSize.clone();
  }

  public int getType() {
    return type;
  }

  public Color getNewColor() {
    return newColor;
  }

  public MeasuredDimension2D getNewSize() {
    return newGridSize;
  }

  public boolean getNewBoolean() {
    return newBoolean;
  }

/**
 * Determines if the two actions follow one another.
 */
  public boolean concatenateAfter(ActionContext c, Action a) {
    ChangeGridAction other = (ChangeGridAction)a;
    // Actions of the same type merge. Taking the earlier action's originals keeps the values from
    // before both actions, while this action's new value is the one applied.
    if(this.type!=other.type)
      return false;
    this.originals = other.originals;
    return true;
  }

/**
 * Saves the old grid settings once and applies the new ones.
 */
  public void doWork(ActionContext c, TaskDescription progressDescription) {
    Object[] changed = getChangedObjects(c);
    if(this.type==TYPE_CHANGE_COLOR) {
      // Originals are recorded only while the table is still null, so a redo or a merged action
      // never replaces them with values that were already changed.
      if(originals==null) {
        originals = new Hashtable<>();
        for(int i=0; i<changed.length; i++) {
          VisualCanvas c1 = (VisualCanvas)changed[i];
          Color oldColor = c1.getGridColor();
          // A canvas with no grid color is left out of the table, so undo does not touch it.
          if(oldColor!=null)
            originals.put(new Long(c1.getID()), oldColor);
        }
      }
      for(int i=0; i<changed.length; i++) {
        VisualCanvas c1 = (VisualCanvas)changed[i];
        c1.setGridColor(newColor);
      }
    } else if(this.type==TYPE_CHANGE_SIZE) {
      if(originals==null) {
        originals = new Hashtable<>();
        for(int i=0; i<changed.length; i++) {
          VisualCanvas c1 = (VisualCanvas)changed[i];
          MeasuredDimension2D oldSize = c1.getGridSize();
          if(oldSize!=null)
            originals.put(new Long(c1.getID()), oldSize);
        }
      }
      for(int i=0; i<changed.length; i++) {
        VisualCanvas c1 = (VisualCanvas)changed[i];
        c1.setGridSize(newGridSize);
        c1.getGuides().setGrid(newGridSize, c1.getResolution());
      }
    } else if(this.type==TYPE_CHANGE_STATE) {
      if(originals==null) {
        originals = new Hashtable<>();
        for(int i=0; i<changed.length; i++) {
          VisualCanvas c1 = (VisualCanvas)changed[i];
          boolean oldState = c1.isGridVisible();
          boolean printState = c1.isGridPermanent(); 
          // Visibility is packed as bit 1 and permanence as bit 2. For example, a grid that is
          // visible but not permanent gives 1, and one that is both gives 3.
          int k = 0;
          if(oldState)
            k = 1;
          if(printState)
            k +=2;
          originals.put(new Long(c1.getID()), new Integer(k));
        }
      }
      for(int i=0; i<changed.length; i++) {
        VisualCanvas c1 = (VisualCanvas)changed[i];
        c1.setGridVisible(this.newBoolean);
      }
    } else if(this.type==TYPE_CHANGE_AUTOALIGN) {
      if(originals==null) {
        originals = new Hashtable<>();
        for(int i=0; i<changed.length; i++) {
          VisualCanvas c1 = (VisualCanvas)changed[i];
          // The packed flags are bit 1 for grid snapping and bit 2 for guide snapping.
          int k = 0;
          if(c1.getGuides().isGridSnapOn())
            k = 1;
          if(c1.getGuides().isGuideSnapOn())
            k +=2;
          originals.put(new Long(c1.getID()), new Integer(k));
        }
      }
      for(int i=0; i<changed.length; i++) {
        VisualCanvas c1 = (VisualCanvas)changed[i];
          // The guides are given the canvas's current grid size and resolution before both snap
          // flags are set to the new value.
          c1.getGuides().setGrid(c1.getGridSize(), c1.getResolution());
          c1.getGuides().setGridSnapOn(this.newBoolean);
          c1.getGuides().setGuideSnapOn(this.newBoolean);
         
      }
    } else if(this.type==TYPE_CHANGE_PRINTSTATE) {
      if(originals==null) {
        originals = new Hashtable<>();
        for(int i=0; i<changed.length; i++) {
          VisualCanvas c1 = (VisualCanvas)changed[i];
          boolean oldState = c1.isGridVisible();
          boolean printState = c1.isGridPermanent(); 
          int k = 0;
          if(oldState)
            k = 1;
          if(printState)
            k +=2;
          originals.put(new Long(c1.getID()), new Integer(k));
        }
      }
      for(int i=0; i<changed.length; i++) {
        VisualCanvas c1 = (VisualCanvas)changed[i];
        // Setting print permanence also forces the grid visible; the packed flags let undo restore
        // the old visibility as well.
        c1.setGridVisible(true);
        c1.setGridPermanent(this.newBoolean);
      }
    }
  }

/**
 * Restores the saved grid settings.
 */
  public void undoWork(ActionContext c, TaskDescription progressDescription) {
    Object[] changed = getChangedObjects(c);
    Enumeration e = originals.keys();
    if(this.type==TYPE_CHANGE_COLOR) {
      while(e.hasMoreElements()) {
        Long l = (Long)e.nextElement();
        // Each canvas is looked up by ID through the first changed canvas's document. If that
        // fails and only one canvas changed, that canvas is used instead.
        VisualCanvas c1 = (VisualCanvas)((VisualCanvas)changed[0])
          .getDocument().getObjectByID(l);
        if(c1==null&&changed.length==1)
          c1 = (VisualCanvas)changed[0];
        c1.setGridColor((Color)originals.get(l));
      }
    } else if(this.type==TYPE_CHANGE_AUTOALIGN) {
      while(e.hasMoreElements()) {
        Long l = (Long)e.nextElement();
        VisualCanvas c1 = (VisualCanvas)((VisualCanvas)changed[0])
          .getDocument().getObjectByID(l);
        if(c1==null&&changed.length==1)
          c1 = (VisualCanvas)changed[0];
        int flags = ((Integer)originals.get(l)).intValue();
        // As in doWork, the guides are refreshed with the grid before the snap flags are restored.
        c1.getGuides().setGrid(c1.getGridSize(), c1.getResolution());
        c1.getGuides().setGridSnapOn((flags&1)>0);
        c1.getGuides().setGuideSnapOn((flags&2)>0);
      }
    } else if(this.type==TYPE_CHANGE_SIZE) {
      while(e.hasMoreElements()) {
        Long l = (Long)e.nextElement();
        VisualCanvas c1 = (VisualCanvas)((VisualCanvas)changed[0])
          .getDocument().getObjectByID(l);
        if(c1==null&&changed.length==1)
          c1 = (VisualCanvas)changed[0];
        MeasuredDimension2D d = (MeasuredDimension2D)originals.get(l);
        c1.setGridSize(d);
        c1.getGuides().setGrid(d, c1.getResolution());
      }
    } else if(this.type==TYPE_CHANGE_STATE||
              this.type==TYPE_CHANGE_PRINTSTATE) {
      // State and print-state changes saved the same packed flags, so both restore visibility and
      // permanence together. For example, flags of 2 restore a hidden but permanent grid.
      while(e.hasMoreElements()) {
        Long l = (Long)e.nextElement();
        VisualCanvas c1 = (VisualCanvas)((VisualCanvas)changed[0])
          .getDocument().getObjectByID(l);
        if(c1==null&&changed.length==1)
          c1 = (VisualCanvas)changed[0];
        int flags = ((Integer)originals.get(l)).intValue();
        c1.setGridVisible((flags&1)>0);
        c1.setGridPermanent((flags&2)>0);
      }
    }
  }
};
