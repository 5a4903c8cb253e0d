/*
 * Shows the JIdler animation only while the given JobManager reports it is active. The constructor
 * registers a change listener and syncs once, and every change event repeats the same comparison.
 */
package com.t4l.job.swing;

import com.t4l.job.JobManager;
import com.t4l.swing.JIdler;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/** Convenience class that displays an Icon when the JobManager is running a job 
 */
public class JobManagerIdler extends JIdler {
	
	private static final long serialVersionUID = 1L;

	final JobManager jobManager;
	
	ChangeListener changeListener = new ChangeListener() {
		public void stateChanged(ChangeEvent e) {
			updateState();
		}
	};
	
	public JobManagerIdler(JobManager manager) {
		this.jobManager = manager;
		manager.addChangeListener(changeListener);
		updateState();
	}
	
	private void updateState() {
		boolean shouldRun = jobManager.isActive();
		boolean isRunning = isRunning();
		// When the states already match, nothing is called, so repeated events never restart or
		// re-stop the animation.
		if(isRunning == shouldRun)
			return;
		if(isRunning && !shouldRun) {
			stop();
		}
		else if(!isRunning && shouldRun) {
			start();
		}
	}

}
