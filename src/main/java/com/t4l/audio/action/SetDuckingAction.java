/*
 * Sets the ducking flag of a group of audio entries to a single value, as an undoable action. On
 * its first run, doWork records each entry's previous flag, keyed by node ID, and undoWork
 * restores each entry from that map. The action is never merged with an earlier one.
 */
package com.t4l.audio.action;

import com.t4l.action.Action;
import com.t4l.action.AsynchronousAction;
import com.t4l.action.LockedException;
import com.t4l.audio.AudioEntry;
import com.t4l.swing.TaskDescription;
import com.t4l.tree.DocumentNode;

import java.util.Hashtable;
import java.util.Map;

public class SetDuckingAction extends AsynchronousAction {
	
	boolean duckingActive;
	Map<Long, Boolean> oldValues;
	
	public SetDuckingAction(InitiatingActionContext context, AudioEntry[] audio, boolean duckingActive) throws LockedException {
		super(context, audio);
		this.duckingActive = duckingActive;
	}

	@Override
	protected void doWork(ActionContext actionContext, TaskDescription task) throws Exception {
		
		DocumentNode[] nodes = getChangedObjects(actionContext);
		
		// The old flags are only recorded when the map is null, so a redo keeps the flags from
		// before the first run.
		if (oldValues == null) {
			oldValues = new Hashtable<>();
			for (DocumentNode node : nodes) {
				oldValues.put(node.getID(), ((AudioEntry)node).isDucking());
			}
		}
		
		for (DocumentNode node : nodes) {
			((AudioEntry)node).setDucking(duckingActive);
		}
		
	}

	@Override
	public boolean isVisual(ActionContext actionContext) {
		return false;
	}

	@Override
	protected boolean concatenateAfter(ActionContext actionContext, Action earlierAction) {
		// Returning false makes each ducking change its own undo step.
		return false;
	}

	@Override
	protected void undoWork(ActionContext actionContext, TaskDescription task) throws Exception {
		
		DocumentNode[] nodes = getChangedObjects(actionContext);

		// This needs the map filled by doWork, with an entry for every changed node ID.
		for (DocumentNode node : nodes) {
			((AudioEntry)node).setDucking(oldValues.get(node.getID()).booleanValue());
		}
		
	}
	
	
	
}
