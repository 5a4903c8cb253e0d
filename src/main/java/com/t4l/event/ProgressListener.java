/*
 * Callback contract that receives each ProgressEvent through a single stateChanged method.
 */
package com.t4l.event;

public interface ProgressListener {
	
	public void stateChanged( ProgressEvent e );

}
