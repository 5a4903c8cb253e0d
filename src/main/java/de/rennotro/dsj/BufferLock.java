package de.rennotro.dsj;

import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

/**
 * Guards a sample buffer that Java and the native side share: one holder at a time.
 */
class BufferLock {
	/**
	 * A single permit makes the lock exclusive.
	 */
	private final Semaphore semaphore = new Semaphore(1);

	/** Takes the lock, waiting at most the given milliseconds; false if it stayed taken. */
	boolean acquire(long timeoutMillis) throws InterruptedException {
		return semaphore.tryAcquire(timeoutMillis, TimeUnit.MILLISECONDS);
	}

	/** Gives the lock back; false if it was not taken. */
	boolean release(long timeoutMillis) {
		// The check and the release run together under this monitor, so two releases can't both
		// find it taken and raise the permits to two.
		synchronized (semaphore) {
			if (semaphore.availablePermits() > 0) {
				return false;
			}
			semaphore.release();
			return true;
		}
	}
}
