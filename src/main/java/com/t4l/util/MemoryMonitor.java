package com.t4l.util;

import java.lang.management.ManagementFactory;
import java.lang.management.MemoryNotificationInfo;
import java.lang.management.MemoryPoolMXBean;
import java.lang.management.MemoryType;

import javax.management.Notification;
import javax.management.NotificationEmitter;
import javax.management.NotificationListener;

/**
 * Watches the heap: when a heap pool fills past its threshold after a collection, it reports
 * the use and asks for a full collection, so that soft references (the image caches) are let go
 * before an allocation fails.
 */
public class MemoryMonitor {
	/** The share of a pool's maximum above which the monitor reacts. */
	static final double THRESHOLD = 0.85;

	private static boolean initialized = false;

	public static synchronized void initialize() {
		// The listener is added only once, however often this is called.
		if (initialized) return;
		initialized = true;
		for (MemoryPoolMXBean pool : ManagementFactory.getMemoryPoolMXBeans()) {
			// getMax() is -1 when a pool has no defined maximum; such pools are skipped.
			long max = pool.getUsage().getMax();
			if (pool.getType() == MemoryType.HEAP && max > 0 && pool.isCollectionUsageThresholdSupported()) {
				// The collection threshold is checked only after a GC, so it fires when memory
				// stays full, not on short peaks. A 1000 MB pool gets 850 MB.
				pool.setCollectionUsageThreshold((long) (max * THRESHOLD));
			}
		}
		NotificationEmitter emitter = (NotificationEmitter) ManagementFactory.getMemoryMXBean();
		emitter.addNotificationListener(new NotificationListener() {
			public void handleNotification(Notification n, Object handback) {
				// Other memory notifications are ignored.
				if (!MemoryNotificationInfo.MEMORY_COLLECTION_THRESHOLD_EXCEEDED.equals(n.getType())) return;
				Runtime r = Runtime.getRuntime();
				System.err.println("MemoryMonitor: memory is low (" + (r.totalMemory() - r.freeMemory()) / (1024 * 1024) + " of "
						+ r.maxMemory() / (1024 * 1024) + " MB used)");
				// Only a request; the JVM may ignore it.
				System.gc();
			}
		}, null, null);
	}
}
