/*
 * Immutable record handed to action listeners: it carries the action concerned, whether it was
 * done, undone, redone or an extra notice, the context it ran in, and a self-action flag fixed at
 * construction.
 */
package com.t4l.action;

public class ActionManagerEvent {
	private final Action sourceAction;
	private final ActionManager.ActionType eventType;
	private final Action.ActionContext context;
	private final boolean isSelfAction;

	public ActionManagerEvent(Action source, ActionManager.ActionType eventType, Action.ActionContext context, boolean isSelfAction) {
		this.sourceAction = source;
		this.eventType = eventType;
		this.context = context;
		this.isSelfAction = isSelfAction;
	}

	public Action getSourceAction() {
		return this.sourceAction;
	}

	public ActionManager.ActionType getEventType() {
		return this.eventType;
	}

	public Action.ActionContext getContext() {
		return this.context;
	}

	public boolean isSelfAction() {
		return isSelfAction;
	}

}
