package com.t4l.job.swing;

import com.t4l.job.JobManager;

import javax.swing.JLabel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/** Convenience class that shows the percentage of completed jobs
 *  of a JobManager.
 */
public class JobManagerLabel extends JLabel {
	
	private static final long serialVersionUID = 1L;

	final JobManager jobManager;
	
	/** The largest number of outstanding jobs seen since the manager was last empty */
	int totalJobs = 0;
	
	ChangeListener changeListener = new ChangeListener() {
		public void stateChanged(ChangeEvent e) {
			updateText();
		}
	};
	
	public JobManagerLabel(JobManager manager) {
		this.jobManager = manager;
		jobManager.addChangeListener(changeListener);
		updateText();
	}
	
	private void updateText() {
		float fraction = getFraction();
		// Truncates rather than rounds, so 0.999 shows as 99% and only an empty manager shows
		// 100%.
		int percent = (int)(fraction*100);
		setText(percent + "%");
	}
	
	public float getFraction() {
		// Counts running plus queued jobs; when this drops to zero the high-water mark resets, so
		// a new batch is measured from its own size.
		int currentTotalJobs = jobManager.getActiveJobCount() + jobManager.getPendingJobCount();
		if(currentTotalJobs == 0) {
			totalJobs = 0;
			return 1;
		}
		// totalJobs only grows during a batch, so the fraction never goes backwards when jobs are
		// added. Example: a peak of 8 with 2 left gives 6/8 = 0.75, shown as 75%.
		totalJobs = Math.max(totalJobs, currentTotalJobs);
		int processedJobs = totalJobs - currentTotalJobs;
		return (float)processedJobs / (float)totalJobs;
	}

}
