package com.t4l.job;

import java.util.ArrayList;
import java.util.List;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Runs jobs one at a time on its own thread, highest priority first. While it is disabled, no
 * new job starts; the one running finishes.
 */
public class JobManager {
	/** Jobs that may run while the user works: thumbnails, caches, warm-ups. */
	public static final JobManager background = new JobManager("Background Jobs");
	/** Jobs that set up the program at start. */
	public static final JobManager initializer = new JobManager("Initializer");

	private final String name;
	private final List<Runnable> pending = new ArrayList<Runnable>();
	private final List<ChangeListener> listeners = new ArrayList<ChangeListener>();
	private Runnable activeJob;
	private boolean enabled = true;
	/**
	 * Started by the first addJob and never replaced.
	 */
	private Thread thread;

	public JobManager(String name) {
		this.name = name;
	}

	/**
	 * Queues the job. A Thread that is passed in is run by this manager, not started.
	 */
	public void addJob(Runnable job) {
		synchronized (this) {
			pending.add(job);
			if (thread == null) {
				thread = new Thread(new Runnable() {
					public void run() {
						work();
					}
				}, name);
				// A daemon thread, so waiting jobs don't keep the program from exiting.
				thread.setDaemon(true);
				thread.start();
			}
			// Wakes the worker if it is waiting for a job.
			notifyAll();
		}
		fireStateChanged();
	}

	private static int getPriority(Runnable r) {
		// A plain Runnable counts as DEFAULT_PRIORITY.
		return r instanceof Job ? ((Job) r).getPriority() : Job.DEFAULT_PRIORITY;
	}

	private void work() {
		while (true) {
			Runnable job;
			synchronized (this) {
				while (pending.isEmpty() || !enabled) {
					try {
						wait();
					} catch (InterruptedException e) {
						return;
					}
				}
				// The strict > keeps the earliest job among equals: with priorities 50, 70, 70 the
				// job at index 1 runs.
				int best = 0;
				for (int i = 1; i < pending.size(); i++) {
					if (getPriority(pending.get(i)) > getPriority(pending.get(best))) best = i;
				}
				job = pending.remove(best);
				// Set before the lock is released, so isActive and block see the job at once.
				activeJob = job;
			}
			fireStateChanged();
			try {
				// Run outside the lock, so addJob, cancel and setEnabled don't wait for the job.
				job.run();
			} catch (Throwable t) {
				// A failing job is only printed; the worker goes on to the next one.
				t.printStackTrace();
			} finally {
				synchronized (this) {
					activeJob = null;
					// Wakes any thread waiting in block().
					notifyAll();
				}
				fireStateChanged();
			}
		}
	}

	/**
	 * Drops the jobs that haven't started yet.
	 */
	public void cancel() {
		synchronized (this) {
			// Nothing to drop fires no event. The running job is never stopped by this method.
			if (pending.isEmpty()) return;
			pending.clear();
		}
		fireStateChanged();
	}

	/**
	 * Waits until the running job, if any, has finished. Called from the manager's own thread it
	 * returns at once.
	 */
	public synchronized void block() {
		// On its own thread the running job would wait for itself for ever.
		if (Thread.currentThread() == thread) return;
		while (activeJob != null) {
			try {
				wait();
			} catch (InterruptedException e) {
				// The interrupt flag is set again so the caller can still see it.
				Thread.currentThread().interrupt();
				return;
			}
		}
	}

	public void setEnabled(boolean b) {
		synchronized (this) {
			if (enabled == b) return;
			enabled = b;
			// Wakes the worker, which starts waiting jobs again when re-enabled.
			notifyAll();
		}
		fireStateChanged();
	}

	public synchronized boolean isEnabled() {
		return enabled;
	}

	/**
	 * @return whether a job is running.
	 */
	public synchronized boolean isActive() {
		return activeJob != null;
	}

	public synchronized int getActiveJobCount() {
		return activeJob == null ? 0 : 1;
	}

	public synchronized int getPendingJobCount() {
		return pending.size();
	}

	public void addChangeListener(ChangeListener l) {
		synchronized (listeners) {
			if (!listeners.contains(l)) listeners.add(l);
		}
	}

	private void fireStateChanged() {
		ChangeListener[] array;
		synchronized (listeners) {
			array = listeners.toArray(new ChangeListener[listeners.size()]);
		}
		ChangeEvent e = new ChangeEvent(this);
		for (ChangeListener l : array) {
			l.stateChanged(e);
		}
	}

	@Override
	public String toString() {
		return "JobManager[" + name + "]";
	}
}
