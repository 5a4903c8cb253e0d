/*
 * Single-method hook that accepts an action to schedule.
 */
package com.t4l.action;

public interface ActionScheduler {
	public void schedule(Action action);
}
