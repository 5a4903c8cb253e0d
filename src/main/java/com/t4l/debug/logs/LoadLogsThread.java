/*
 * Background thread that fetches log reports one index after another, starting just past the
 * largest cached index and stopping when LogReport.get returns null. It reports each index through
 * a TaskDescription that can be paused between steps.
 */
package com.t4l.debug.logs;

import com.t4l.swing.TaskDescription;

/**
 * Loads log report files for rapid retrieval.
 */
public class LoadLogsThread extends Thread {
	/**
	 * checkCancellation polls every 20 ms while paused before deferring to the superclass check,
	 * so the loop halts at its next step.
	 */
	static class PausableTaskDescription extends TaskDescription {
		private static final long serialVersionUID = 1L;

		volatile boolean paused;

		public void checkCancellation() {
			while (paused) { // wait until unpaused
				try {
					Thread.sleep(20);
				} catch (Exception e) {
					;
				}
			}
			super.checkCancellation();
		}

		public void setPaused(boolean b) {
			paused = b;
		}
	}

	/**
	 * Used only when no cached maximum index exists.
	 */
	long initialLogIndex = 240140L;

	PausableTaskDescription taskDescription = new PausableTaskDescription();

	public LoadLogsThread() {
		super("Download Session Logs");
		taskDescription.setIndeterminate(true);
	}

	public void run() {
		try {
			taskDescription.checkCancellation();
			taskDescription.setNote("Scanning directory...");

			LogReport.validateCachedLogIndices();
			Long max = LogReport.getMaxLogIndex();
			if (max != null)
				initialLogIndex = max + 1;

			for (long logIndex = initialLogIndex; true; logIndex += 1L) {
				taskDescription.checkCancellation();
				taskDescription.setNote("Loading " + logIndex + "...");
				LogReport r;
				try {
					r = LogReport.get(logIndex, true);
					if (r == null)
						break;
				} catch (Exception e) {
					e.printStackTrace();
					throw new RuntimeException();
				}
			}
		} finally {
			// Marks the task complete at 100 of 100 whether the loop ended normally or by an
			// exception.
			taskDescription.finish();
			taskDescription.setNote("Finished.");
			taskDescription.setIndeterminate(false);
			taskDescription.setProgress(100, 100);
		}
	}
}
