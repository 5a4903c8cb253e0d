package com.t4l.collaboration;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

/**
 * A single-thread executor, so tasks run in the order they were submitted, that can be paused:
 * while paused, no further task starts (the one running finishes) and submitted tasks wait.
 */
public class PausableThreadPoolExecutor extends ThreadPoolExecutor {
	private final ReentrantLock pauseLock = new ReentrantLock();
	private final Condition unpaused = pauseLock.newCondition();
	private boolean isPaused;

	public PausableThreadPoolExecutor(ThreadFactory threadFactory) {
		// One thread with an unbounded queue: tasks run one at a time in the order submitted, and
		// submitting never fails because the queue is full.
		super(1, 1, 0L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>(), threadFactory);
	}

	@Override
	protected void beforeExecute(Thread t, Runnable r) {
		super.beforeExecute(t, r);
		pauseLock.lock();
		try {
			while (isPaused) unpaused.await();
		} catch (InterruptedException ie) {
			// An interrupted wait lets this task start even while paused; the flag is set again so
			// the task and the pool still see the interrupt.
			t.interrupt();
		} finally {
			pauseLock.unlock();
		}
	}

	public void pause() {
		pauseLock.lock();
		try {
			isPaused = true;
		} finally {
			pauseLock.unlock();
		}
	}

	public void resume() {
		pauseLock.lock();
		try {
			isPaused = false;
			// Wakes the worker waiting in beforeExecute.
			unpaused.signalAll();
		} finally {
			pauseLock.unlock();
		}
	}

	public boolean isPaused() {
		pauseLock.lock();
		try {
			return isPaused;
		} finally {
			pauseLock.unlock();
		}
	}
}
