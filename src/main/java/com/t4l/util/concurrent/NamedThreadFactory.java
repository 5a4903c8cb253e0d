package com.t4l.util.concurrent;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Creates threads named "name-1", "name-2"... so that they can be told apart in a thread dump.
 */
public class NamedThreadFactory implements ThreadFactory {
	private final String name;
	private final AtomicInteger count = new AtomicInteger();

	public NamedThreadFactory(String name) {
		this.name = name;
	}

	public Thread newThread(Runnable r) {
		// Numbers start at 1; the atomic counter gives concurrent callers distinct names.
		Thread t = new Thread(r, name + "-" + count.incrementAndGet());
		// Set outright, since a new thread otherwise takes daemon status and priority from the
		// thread creating it.
		t.setDaemon(false);
		t.setPriority(Thread.NORM_PRIORITY);
		return t;
	}
}
