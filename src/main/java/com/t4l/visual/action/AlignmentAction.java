/*
 * Undoable translation of several members, each by its own offset. Entry i of dx and dy belongs to
 * the i-th changed object, and consecutive actions merge by adding their offsets.
 */
package com.t4l.visual.action;

import com.t4l.action.Action;
import com.t4l.action.AsynchronousAction;
import com.t4l.action.LockedException;
import com.t4l.swing.TaskDescription;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.VisualMember;

/**
 * Moves a set of shapes, each by its own dx and dy.
 *
 */

public class AlignmentAction extends AsynchronousAction {
  private static final long serialVersionUID = 1L;
  /**
   * Both arrays need at least as many entries as there are changed objects, because doWork and
   * undoWork index them with the same i.
   */
  double[] dx, dy;
  
  public AlignmentAction(InitiatingActionContext iac, DocumentNode[] obj, double[] dx, double[] dy) throws LockedException {
    super(iac, obj);
    this.dx = dx; this.dy = dy;
    if(obj.length==0)
      throw new IllegalArgumentException("Could not translate an empty set of objects.  obj.length = 0.");
  }

  public String toString() {
    return "TranslateAction[dx="+dx+" dy="+dy+" key="+getEventKey()+"]";
  }

/**
 * Determines if the two translations follow one another.
 */
  protected boolean concatenateAfter(ActionContext c, Action a) {
    AlignmentAction t = (AlignmentAction)a;
    if(dx.length!=t.dx.length || dy.length!=t.dy.length) return false;
    // Offsets are summed entry by entry, so one undo reverses both moves. For example, a dx of 3
    // followed by a dx of 2 becomes 5.
    for(int i=0; i<dx.length; i++) dx[i]+=t.dx[i];
    for(int j=0; j<dy.length; j++) dy[j]+=t.dy[j];
    return true;
  }

/**
 * Translates each member by its offsets.
 */
  public void doWork(ActionContext c, TaskDescription progressDescription) {
    Object[] obj = getChangedObjects(c);
    for(int i=0; i<obj.length; i++) {
      Object o = obj[i];
      // Objects that are not VisualMembers are skipped but still use up their index in dx and dy.
      if(o instanceof VisualMember) {
        VisualMember m = (VisualMember)o;
        m.translate(dx[i], dy[i]);
      }
    }
  }

/**
 * Translates each member back by its offsets.
 */
  public void undoWork(ActionContext c, TaskDescription progressDescription) {
    Object[] obj = getChangedObjects(c);
    for(int i=0; i<obj.length; i++) {
      Object o = obj[i];
      if(o instanceof VisualMember) {
        VisualMember m = (VisualMember)o;
        // Negating the offsets reverses exactly what doWork applied.
        m.translate(-dx[i], -dy[i]);
      }
    }
  }
};
