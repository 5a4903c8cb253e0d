/*
 * Changes one netcast setting (subscription-link visibility, font size or font family) on the
 * given nodes, with undo. The constructor overload picked by the value's Java type fixes the Type,
 * and newValue is boxed to Boolean, Float or String to match. doWork and undoWork cast it back
 * according to that Type. Nodes that are not VisualNetcast are skipped and leave null in their
 * oldValues slot. doWork saves the prior values once, then applies the new one, and undoWork
 * writes the saved values back by index.
 */
package com.t4l.visual.action;

import com.t4l.action.Action;
import com.t4l.action.LockedException;
import com.t4l.swing.TaskDescription;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.netcast.VisualNetcast;
import com.t4l.visual.text.TextRules;

public class SetNetcastAction extends Action {
	private static final long serialVersionUID = 1L;
	/**
	 * Which netcast property an instance edits; each value pairs with exactly one of the
	 * constructors below.
	 */
	public enum Type {
		SUBSCRIPTION_LINK, FONT_SIZE, FONT_FAMILY,
	};
	
	Type type;
	Object newValue, oldValues[];

	public SetNetcastAction(InitiatingActionContext context, DocumentNode[] obj, boolean newValue, Object eventKey) throws LockedException {
		super(context, obj, eventKey);
		this.newValue = newValue;
		this.type = Type.SUBSCRIPTION_LINK;
		DocumentNode[] changed = getChangedObjects(context);
		if (changed.length == 0) throw new IllegalArgumentException("Illegal attempt to change netcast when there were no supported objects provided.");
	}

	public SetNetcastAction(InitiatingActionContext context, DocumentNode[] obj, float newValue, Object eventKey) throws LockedException {
		super(context, obj, eventKey);
		this.newValue = newValue;
		this.type = Type.FONT_SIZE;
		DocumentNode[] changed = getChangedObjects(context);
		if (changed.length == 0) throw new IllegalArgumentException("Illegal attempt to change netcast when there were no supported objects provided.");
	}

	public SetNetcastAction(InitiatingActionContext context, DocumentNode[] obj, String newValue, Object eventKey) throws LockedException {
		super(context, obj, eventKey);
		this.newValue = newValue;
		this.type = Type.FONT_FAMILY;
		DocumentNode[] changed = getChangedObjects(context);
		if (changed.length == 0) throw new IllegalArgumentException("Illegal attempt to change netcast when there were no supported objects provided.");
	}

	@Override
	public boolean isVisual(ActionContext context) {
		// Only the subscription-link toggle reports itself as not visual; both font changes report
		// as visual.
		return type != Type.SUBSCRIPTION_LINK;
	}

	public static VisualNetcast[] isolateNetcasts(Object[] array) {
		// Two passes: count the VisualNetcast entries to size the array exactly, then copy them
		// over in their original order.
		int ctr = 0;
		for (int i = 0; i < array.length; i++) if (array[i] instanceof VisualNetcast) ctr++;
		VisualNetcast[] result = new VisualNetcast[ctr];
		ctr = 0;
		for (int i = 0; i < array.length; i++) if (array[i] instanceof VisualNetcast) result[ctr++] = (VisualNetcast) array[i];
		return result;
	}

	protected void doWork(ActionContext context, TaskDescription td) throws Exception {
		Object[] obj = getChangedObjects(context);
		// Saved only on the first run, so a repeated run still holds the values from before any
		// change.
		if (oldValues == null) {
			oldValues = new Object[obj.length];
			for (int i = 0; i < obj.length; i++) {
				if (obj[i] instanceof VisualNetcast) {
					VisualNetcast netcast = (VisualNetcast) obj[i];
					switch (type) {
						case SUBSCRIPTION_LINK:
							oldValues[i] = netcast.isSubscriptionLinksVisible();
							break;
						case FONT_SIZE:
							oldValues[i] = netcast.getFontSize();
							break;
						case FONT_FAMILY:
							oldValues[i] = netcast.getFontName();
							break;
					}
				}
			}
		}
		for (int i = 0; i < obj.length; i++) {
			if (obj[i] instanceof VisualNetcast) {
				VisualNetcast netcast = (VisualNetcast) obj[i];
				switch (type) {
					case SUBSCRIPTION_LINK:
						netcast.setSubscriptionLinksVisible((Boolean) newValue);
						break;
					case FONT_SIZE:
						// Font size is not set directly but goes through TextRules, with the saved
						// size as the starting size and the new size as the target; e.g. a saved
						// 12 and a new 18 pass 12 and 18.
						TextRules.get().doTextSizeChange(netcast, netcast.getCanvas(), (float) (Float) oldValues[i], (float) (Float) newValue);
						break;
					case FONT_FAMILY:
						netcast.setFontName((String) newValue);
						break;
				}
			}
		}
	}

	protected void undoWork(ActionContext context, TaskDescription td) throws Exception {
		Object[] obj = getChangedObjects(context);
		for (int i = 0; i < obj.length; i++) {
			if (obj[i] instanceof VisualNetcast) {
				VisualNetcast netcast = (VisualNetcast) obj[i];
				switch (type) {
					case SUBSCRIPTION_LINK:
						netcast.setSubscriptionLinksVisible((Boolean) oldValues[i]);
						break;
					case FONT_SIZE:
						// Here the starting size is the netcast's current size, read live, and the
						// target is the size saved in doWork.
						TextRules.get().doTextSizeChange(netcast, netcast.getCanvas(), netcast.getFontSize(), (float) (Float) oldValues[i]);
						break;
					case FONT_FAMILY:
						netcast.setFontName((String) oldValues[i]);
						break;
				}
			}
		}
	}

	protected boolean concatenateAfter(ActionContext context, Action a) {
		SetNetcastAction sba = (SetNetcastAction) a;
		// Takes over the other action's saved values and its Type.
		oldValues = sba.oldValues;
		type = sba.type;
		return true;
	}

}
