/*
 * Renames every Nameable node among the given or selected document nodes to one string, with undo.
 * The constructors filter the nodes through isolateNameables and reject an empty result. doWork
 * records each node's current name once in oldValues, by the index getChangedObjects gives, then
 * sets the new name, and undoWork puts the recorded names back by the same index. When two actions
 * merge, this one takes the other's recorded names.
 */
package com.t4l.visual.action;

import com.t4l.action.Action;
import com.t4l.action.AsynchronousAction;
import com.t4l.action.LockedException;
import com.t4l.swing.TaskDescription;
import com.t4l.tree.DocumentNode;
import com.t4l.util.Nameable;

/**
 * SetNameAction allows the user to relabel nodes in the tree, for example, any
 * named visual.
 * 
 * This action takes action on anything that implements the Nameable
 * interface, as this interface just guarantees that the class maintains getName
 * (returning String) and setName(String) methods.
 * 
 * 
 * @see Action
 * @see Nameable
 */
public class SetNameAction extends AsynchronousAction {
	private static final long serialVersionUID = 1L;
	String newValue, oldValues[];

	public SetNameAction(InitiatingActionContext context, String newValue) throws LockedException {
		this(context, newValue, null);
	}

	public SetNameAction(InitiatingActionContext context, DocumentNode[] obj, String newValue) throws LockedException {
		this(context, obj, newValue, null);
	}
	
	@Override
	public boolean isVisual(ActionContext context) {
		return false;
	}

	public SetNameAction(InitiatingActionContext context, String newValue, Object eventKey) throws LockedException {
		// Uses whatever is selected when the action is built; the main constructor drops the nodes
		// that are not Nameable.
		this(context, context.getSelectionModel().getSelection(), newValue, eventKey);
	}

	public SetNameAction(InitiatingActionContext context, DocumentNode[] obj, String newValue, Object eventKey) throws LockedException {
		super(context, isolateNameables(obj), eventKey);
		this.newValue = newValue;
		DocumentNode[] changed = getChangedObjects(context);
		// Throws when filtering left nothing, e.g. a selection that holds only non-Nameable nodes.
		if (changed.length == 0) throw new IllegalArgumentException("Illegal attempt to set the name when there were no supported objects provided.");
	}

	public static DocumentNode[] isolateNameables(DocumentNode[] array) {
		// Counts the matches first so the result array has exactly that size; e.g. [named, plain,
		// named] gives a two-element array in the original order.
		int ctr = 0;
		for (int i = 0; i < array.length; i++) if (array[i] instanceof Nameable) ctr++;
		DocumentNode[] result = new DocumentNode[ctr];
		ctr = 0;
		for (int i = 0; i < array.length; i++) if (array[i] instanceof Nameable) result[ctr++] = array[i];
		return result;
	}

	protected void doWork(ActionContext context, TaskDescription td) throws Exception {
		Object[] obj = getChangedObjects(context);
		// Names are captured only while oldValues is still null, so a repeated run keeps the names
		// from before the first run.
		if (oldValues == null) {
			oldValues = new String[obj.length];
			for (int i = 0; i < obj.length; i++) oldValues[i] = ((Nameable) obj[i]).getName();
		}
		for (int i = 0; i < obj.length; i++) ((Nameable) obj[i]).setName(newValue);
	}

	protected void undoWork(ActionContext context, TaskDescription td) throws Exception {
		Object[] obj = getChangedObjects(context);
		for (int i = 0; i < obj.length; i++) ((Nameable) obj[i]).setName(oldValues[i]);
	}

	protected boolean concatenateAfter(ActionContext context, Action a) {
		SetNameAction sba = (SetNameAction) a;
		oldValues = sba.oldValues;
		return true;
	}

}
