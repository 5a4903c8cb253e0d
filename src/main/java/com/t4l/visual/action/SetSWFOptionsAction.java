/*
 * Sets the looping flag on the VisualWebBrowserMember objects among the selection's leaf objects,
 * with undo. The constructor filters the selection and throws when no member remains. doWork
 * records each member's looping state by ID on its first run, then applies newLoop. undoWork
 * restores the recorded states.
 */
package com.t4l.visual.action;

import com.t4l.action.Action;
import com.t4l.action.LockedException;
import com.t4l.swing.TaskDescription;
import com.t4l.visual.VisualWebBrowserMember;

import java.util.Hashtable;

public class SetSWFOptionsAction extends Action {
	/**
	 * Maps each member's ID (Long) to a one-element boolean array holding its looping state before
	 * the change.
	 */
	Hashtable originals;
	boolean newLoop;
	
	public SetSWFOptionsAction(InitiatingActionContext initiatingActionContext, boolean newLoop) throws LockedException {
		super(initiatingActionContext, isolateVisualWBMembers(initiatingActionContext.getSelectionModel().getLeafObjects()));
		this.newLoop = newLoop;
		// Rejects an action with no VisualWebBrowserMember targets.
		if(getChangedObjects(initiatingActionContext).length == 0) {
			throw new RuntimeException("No objects in the selection were VisualSWFMember, or the selection was empty.");
		}
	}
	/**
	 * Counts matches first so the result array has exact size, then fills it in input order; other
	 * objects are dropped.
	 */
	public static VisualWebBrowserMember[] isolateVisualWBMembers(Object[] list) {
		int ctr = 0;
		for(int i=0;i<list.length;i++) {
			if(list[i] instanceof VisualWebBrowserMember)
				ctr++;
		}
		VisualWebBrowserMember []c = new VisualWebBrowserMember[ctr];
		ctr = 0;
		for(int i=0;i<list.length;i++)
			if(list[i] instanceof VisualWebBrowserMember)
				c[ctr++] = (VisualWebBrowserMember)list[i];
		
		return c;
	}
	/**
	 * Each loop change stays a separate undo step.
	 */
	protected boolean concatenateAfter(ActionContext context, Action a) {
		return false;
	}

	protected void doWork(ActionContext context, TaskDescription taskDescription) throws Exception {
		Object []changed = getChangedObjects(context);
		// Recorded only on the first run, so a redo keeps the true originals.
		if(originals == null) {
			originals = new Hashtable();
			for(int i=0;i<changed.length;i++) {
				VisualWebBrowserMember c = (VisualWebBrowserMember)changed[i];
				boolean old [] = new boolean[] {c.isLooping()};
				originals.put(new Long(c.getID()),old);
			}
		}

		for(int i=0;i<changed.length;i++) {
			VisualWebBrowserMember c = (VisualWebBrowserMember)changed[i];
			c.setLooping(newLoop);
		}
	}

	protected void undoWork(ActionContext context, TaskDescription taskDescription) throws Exception {
		Object []changed = getChangedObjects(context);
		for(int i=0;i<changed.length;i++) {
			VisualWebBrowserMember c = (VisualWebBrowserMember)changed[i];
			// Looks states up by ID, so the order of changed objects may differ from the order in
			// doWork.
			boolean old [] = (boolean[])originals.get(new Long(c.getID()));
			c.setLooping(old[0]);
		}
	}

}
