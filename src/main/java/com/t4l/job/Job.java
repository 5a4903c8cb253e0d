package com.t4l.job;

/**
 * A task for a JobManager. Among the jobs waiting in a manager, the one with the highest
 * priority runs first; jobs of equal priority run in the order they were added.
 */
public abstract class Job implements Runnable {
	/** The priority of a job that doesn't set one, and of a plain Runnable in a JobManager. */
	public static final int DEFAULT_PRIORITY = 50;

	/**
	 * Volatile because the manager's thread reads it at each pick, so a change made while the job
	 * waits alters its turn.
	 */
	private volatile int priority = DEFAULT_PRIORITY;

	public int getPriority() {
		return priority;
	}

	public void setPriority(int priority) {
		this.priority = priority;
	}
}
