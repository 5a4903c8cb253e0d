/*
 * Changes one text property on netcast episodes and can undo the change. The constructors work out
 * the target objects and reject an action with nothing to change. doWork records each target's
 * previous value for the chosen property the first time it runs, then writes the new value to
 * every episode. undoWork writes those recorded values back by array position. concatenateAfter
 * merges a run of edits to the same property so that one undo returns to the value from before the
 * first edit.
 */
package com.t4l.visual.action;

import com.t4l.action.Action;
import com.t4l.action.LockedException;
import com.t4l.swing.TaskDescription;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.netcast.VisualNetcast;
import com.t4l.visual.netcast.VisualNetcastChannel;
import com.t4l.visual.netcast.VisualNetcastEpisode;

public class SetNetcastEpisodeAction extends Action {
	/**
	 * Each initializer below takes the next counter value in declaration order, so TYPE_NAME is 0,
	 * TYPE_AUTHOR is 1 and so on up to TYPE_PUBDATE at 6.
	 */
	private static int ctr = 0;
	public static final int TYPE_NAME=ctr++;
	public static int TYPE_AUTHOR = ctr++;
	public static int TYPE_COPYRIGHT = ctr++;
	public static int TYPE_DESCRIPTION = ctr++;
	public static int TYPE_EMAIL = ctr++;
	public static int TYPE_NETCASTLINK = ctr++;
	public static int TYPE_PUBDATE = ctr++;
	
	String newValue;
	/**
	 * Holds one previous value per entry of getChangedObjects, indexed by the same position; it is
	 * null until doWork first runs.
	 */
	String [] oldValues;
	
	// type = one of the constants given above
	int type;
	
	public SetNetcastEpisodeAction(InitiatingActionContext initiatingActionContext,int type, String val) throws LockedException {
		this(initiatingActionContext, type, val, null);
	}

	public SetNetcastEpisodeAction(InitiatingActionContext initiatingActionContext, DocumentNode [] objects, int type, String val) throws LockedException {
		this(initiatingActionContext, objects, type, val, null);
	}

	
	public boolean isVisual(ActionContext context) {
		return false;
	}

	/**
	 * Targets the current selection of the initiating context.
	 */
	public SetNetcastEpisodeAction(InitiatingActionContext initiatingActionContext,int type, String val, Object eventKey) throws LockedException {
		this(initiatingActionContext,initiatingActionContext.getSelectionModel().getSelection(),type,val,eventKey);
	}

	/**
	 * Fails with IllegalArgumentException when the base class reports no changed objects for the
	 * context, so a built action always has at least one target.
	 */
	public SetNetcastEpisodeAction(InitiatingActionContext initiatingActionContext, DocumentNode[] objects, int type, String val, Object eventKey) throws LockedException {
		super(initiatingActionContext, objects, eventKey);
		this.type = type;
		this.newValue = val;
		if(getChangedObjects(initiatingActionContext).length == 0)
			throw new IllegalArgumentException("Illegal attempt to set the name when there were no supported objects provided.");
	}

	
	/**
	 * After the base normalization, sets the selection after the action to the selection before
	 * it, so running the action leaves the selection unchanged.
	 */
	public void normalize(ActionContext context) throws LockedException {
		super.normalize(context);
		setSelectionAfterAction(getSelectionBeforeAction(context));
	}
	
	
	
	/**
	 * Two passes over the same input: the first counts the matches so the array can be sized
	 * exactly, and the second fills it. A VisualNetcast is replaced by its channel and a channel
	 * by its selected episode before the episode test, so all three kinds yield an episode. For
	 * input [netcast, "x", episode] the result has 2 entries, and anything that does not resolve
	 * to an episode is dropped.
	 */
	public static VisualNetcastEpisode[]isolateEpisode(Object[] c) {
		int ctr = 0;
		for(int i=0;i<c.length;i++) {
			Object obj = c[i];
			if(obj instanceof VisualNetcast)
				obj = ((VisualNetcast)obj).getChannel();
			if(obj instanceof VisualNetcastChannel)
				obj = ((VisualNetcastChannel)obj).getSelectedEpisode();
			if(obj instanceof VisualNetcastEpisode)
				ctr++;
		}

		VisualNetcastEpisode[] vt = new VisualNetcastEpisode[ctr];
		ctr = 0;
		for(int i=0;i<c.length;i++) {	
			Object obj = c[i];
			if(obj instanceof VisualNetcast)
				obj = ((VisualNetcast)obj).getChannel();
			if(obj instanceof VisualNetcastChannel)
				obj = ((VisualNetcastChannel)obj).getSelectedEpisode();
			if(obj instanceof VisualNetcastEpisode)
				vt[ctr++] = (VisualNetcastEpisode) obj;
		}
		return vt;
	}


	/**
	 * Reports false, so this action does not consider the tree.
	 */
	protected boolean isConsideringTree() {
		return false;
	}
	
	protected void doWork(ActionContext context, TaskDescription taskDescription) throws Exception {
		Object []changed = (Object[])getChangedObjects(context);
		// Previous values are captured only when none are stored yet, so a redo does not record
		// the already-changed values as originals. An action merged by concatenateAfter also keeps
		// the earlier action's values here.
		if(oldValues == null) {
			oldValues = new String[changed.length];
			for(int i=0;i<changed.length;i++) {
				if(changed[i] instanceof VisualNetcastEpisode) {
					// If type matches none of the constants, the slot stays null here and the
					// write loop below changes nothing.
					if(type == TYPE_NAME)
						oldValues[i] = ((VisualNetcastEpisode)changed[i]).getName();
					else if(type == TYPE_AUTHOR)
						oldValues[i] = ((VisualNetcastEpisode)changed[i]).getAuthor();
					else if(type == TYPE_COPYRIGHT)
						oldValues[i] = ((VisualNetcastEpisode)changed[i]).getCopyright();
					else if(type == TYPE_DESCRIPTION)
						oldValues[i] = ((VisualNetcastEpisode)changed[i]).getDescription();
					else if(type == TYPE_EMAIL)
						oldValues[i] = ((VisualNetcastEpisode)changed[i]).getEmail();
					else if(type == TYPE_NETCASTLINK)
						oldValues[i] = ((VisualNetcastEpisode)changed[i]).getNetcastLink();
					else if(type == TYPE_PUBDATE)
						oldValues[i] = ((VisualNetcastEpisode)changed[i]).getPubDate();
				}
			}
		}
		for(int i=0;i<changed.length;i++) {
			if(changed[i] instanceof VisualNetcastEpisode) {
				if(type == TYPE_NAME)
					((VisualNetcastEpisode)changed[i]).setName(newValue);
				else if(type == TYPE_AUTHOR)
					((VisualNetcastEpisode)changed[i]).setAuthor(newValue);
				else if(type == TYPE_COPYRIGHT)
					((VisualNetcastEpisode)changed[i]).setCopyright(newValue);
				else if(type == TYPE_DESCRIPTION)
					((VisualNetcastEpisode)changed[i]).setDescription(newValue);
				else if(type == TYPE_EMAIL)
					((VisualNetcastEpisode)changed[i]).setEmail(newValue);
				else if(type == TYPE_NETCASTLINK)
					((VisualNetcastEpisode)changed[i]).setNetcastLink(newValue);
				else if(type == TYPE_PUBDATE)
					((VisualNetcastEpisode)changed[i]).setPubDate(newValue);
			}
		}
	}

	/**
	 * Undo reads oldValues by position, so getChangedObjects must give the same objects in the
	 * same order as it did during doWork.
	 */
	protected void undoWork(ActionContext context, TaskDescription taskDescription) throws Exception {
		Object []changed = (Object[])getChangedObjects(context);
		for(int i=0;i<changed.length;i++) {
			if(changed[i] instanceof VisualNetcastEpisode) {
				if(type == TYPE_NAME)
					((VisualNetcastEpisode)changed[i]).setName(oldValues[i]);
				else if(type == TYPE_AUTHOR)
					((VisualNetcastEpisode)changed[i]).setAuthor(oldValues[i]);
				else if(type == TYPE_COPYRIGHT)
					((VisualNetcastEpisode)changed[i]).setCopyright(oldValues[i]);
				else if(type == TYPE_DESCRIPTION)
					((VisualNetcastEpisode)changed[i]).setDescription(oldValues[i]);
				else if(type == TYPE_EMAIL)
					((VisualNetcastEpisode)changed[i]).setEmail(oldValues[i]);
				else if(type == TYPE_NETCASTLINK)
					((VisualNetcastEpisode)changed[i]).setNetcastLink(oldValues[i]);
				else if(type == TYPE_PUBDATE)
					((VisualNetcastEpisode)changed[i]).setPubDate(oldValues[i]);
			}
		}
	}

	/**
	 * Merges with an earlier episode action of the same type, keeping its old values so one undo restores
	 * the state from before both; the cast throws if the earlier action is another class.
	 */
	protected boolean concatenateAfter(ActionContext context, Action earlierAction) {
		// The action merges only when both edits target the same property, for example two name
		// edits. Adopting the earlier oldValues makes undo restore the values from before both
		// edits.
		SetNetcastEpisodeAction action = (SetNetcastEpisodeAction)earlierAction;
		if(action.type != type)
			return false;
		oldValues = action.oldValues;
		return true;
	}

	
}
