package com.t4l.action;

/**
 * Callback run with an action and the context it ran in.
 */
public interface ActionHook {
    /**
     * Notification callback.
     * @param context context for the action
     * @param action performed action.
     */
    void run(Action.ActionContext context, Action action);
}
