/*
 * Declares a task that can be cancelled or finished, can report either state, and accepts
 * listeners for cancellation.
 */
package com.t4l;

import javax.swing.event.ChangeListener;

public interface Cancellable {
	public void addCancelListener(ChangeListener c);
	public void removeCancelListener(ChangeListener c);
	public boolean isCancelled();
	public boolean cancel();
	public boolean isFinished();
	public boolean finish();
}
