/*
 * Defines the load states and the load call shared by resources that are loaded under a
 * TaskDescription.
 */
package com.t4l.ib.pixie.editors.stamp;

import com.t4l.swing.TaskDescription;

public interface LoadableResource {
  public enum Status {
    NOT_LOADED,
    LOADING,
    LOADED,
    FAILED,
    CANCELLED;
  }
  
  Status getStatus();
  
  void load(TaskDescription taskDescription);
}
