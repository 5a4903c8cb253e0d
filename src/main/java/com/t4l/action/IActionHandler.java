package com.t4l.action;

/**
 * Receives actions to process.
 */
public interface IActionHandler{

   /** Handles the specified action. */
   public void handleAction(Action action);
}
