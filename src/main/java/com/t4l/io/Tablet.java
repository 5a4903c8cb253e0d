package com.t4l.io;

import com.t4l.OSTricks;

import java.lang.reflect.Method;

/**
 * The purpose of the Tablet class is to conceal the implementation details of
 * whether or not tablet capabilities are available.
 */
public class Tablet {

	/**
	 * All tablet state is static, so one native tablet session is shared by the whole application.
	 */
	static boolean inited;
	static Class tab;
	static Object lock;

	static {
		inited = false;
		tab = null;
		lock = new Object();
		eraser = false;
		pressure = -1;
		lastCall = -1;
		lastPressure = -1;
		lastEraser = false;
		// Runs last in this block, after every field has its default value, so the statics are set
		// before initialize() reads or writes them.
		initialize();
	}

	/* Tablet Pen Eraser: */
	public static boolean eraser;

	/* State used to cache the last valid pressure: */
	static float pressure;
	static long lastCall;
	static float lastPressure;

	static boolean lastEraser;

	/* the duration of pressure cache: */
	static final long CACHE_DURATION = 20;

	/**
	 * This method is called when the application runs. It attempts to link with
	 * the proper native code and inform the native code that the application is
	 * now running.
	 */
	public static void initialize() {

		/* Ignore redundant calls. */
		if (inited)
			return;

		/* Attempt to initialize tablet support. */
		try {

			/* Windows case. */
			if (OSTricks.usingWindows) {

				/* See if we can grab the Wintab DLL, if not we are done. */
				try {

					/* Don't run on Windows 2000. */
					if (OSTricks.getOSVersionString().indexOf("2000") != -1) {
					}

					/* Load up the magic Wintab class. */
					else {

						/* Grab the Wintab class. */
						tab = Class.forName("Jwintab");

						/* Try using the class. */
						Method method = tab.getMethod("getVersion", null);
						method.invoke(tab, null);

						/* Run a function on the class. */
						Method open = tab.getMethod("open", null);
						open.invoke(tab, null);
					}
				} catch (Throwable t) {
					// A failure while loading or opening the driver leaves tablet support off
					// instead of throwing.
					tab = null;
				}
			}

			/* Mac case. */
			else if (OSTricks.usingMac) {

				/* Unsupported Mac presure for earlier than 10.4 */
				if (!OSTricks.usingTigerOrLater) {
					tab = null;
				} else {

					/* See if we can grab the JNI classes. */
					try {

						/* Grab the MacIO class. */
						tab = Class.forName("com.t4l.mac.jni.MacIO");

						/* Run a function on the class. */
						Method open = tab.getMethod("tabletStartup", null);
						open.invoke(tab, null);

					} catch (Throwable t) {
						tab = null;
					}
				}
			}
		} finally {
			// Set even when loading fails, so a later call never tries again and pressure reads
			// return -1.
			inited = true;
		}

	}

	/**
	 * Gets the pressure of the current tablet stylus.
	 * 
	 * @return a value between 0 and 1, or -1 if no tablet support is available
	 *         or if no updated information is found.
	 * 
	 *         The number -1 should be treated as a value not used.
	 */

	public static float getTabletPressure() {

		/* Verify that initialize was called. */
		if (!inited) {
			// Set before throwing, so later calls return -1 instead of throwing again.
			inited = true;
			tab = null;
			/*
			 * This is part of the design of this method since it should never
			 * work if it is called before starting the initialize() method.
			 * Since it should be part of the design of this class, throw an
			 * exception.
			 */
			throw new RuntimeException("The tablet must be initialized prior to getting pressure.");
		}

		/* If not pressure capabilities exist, return -1. */
		if (tab == null)
			return -1;

		/* Set the pressure to -1. */
		pressure = -1;

		/* Grab the tablet pressure for the present time. */
		if (OSTricks.usingWindows) {
			try {
				int res = 0;
				int[] arg = new int[6];

				Method get = tab.getMethod("getPacket", new Class[] { int[].class });
				Object obj = get.invoke(tab, new Object[] { arg });

				res = ((Integer) obj).intValue();

				/* If the tablet read is good, return the pressure. */
				if (res > 0) {
					// Driver pressure is scaled by 1024; a raw value of 512 gives 0.5. A negative
					// value in the fifth slot marks the eraser.
					float max = 0x0400;
					pressure = ((float) arg[5]) / max;
					eraser = arg[4] < 0;
				}
			} catch (Exception e) {
			}
		} else if (OSTricks.usingMac) {
			try {
				float[] arg = new float[6];
				Method get = tab.getMethod("getTabletPacket", new Class[] { float[].class });
				Object obj = get.invoke(tab, new Object[] { arg });
				int res = ((Integer) obj).intValue();

				if (res >= 0) {
					pressure = arg[3];
				} else {
					pressure = -1;
				}

				// A zero reading on Mac counts as no reading, so the cached value below can take
				// its place.
				if (pressure == 0f)
					pressure = -1f;

			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		/* When no pressure was read, reuse the last valid reading if it is
		 * recent enough; otherwise remember the new reading. */

		/* Case 1: no reading. */
		if (pressure == -1) {

			/* Reuse the last valid value while the cache is still fresh. */
			if (System.currentTimeMillis() - lastCall < 20) {
				pressure = lastPressure;
				eraser = lastEraser;
			}
		}

		/* Case 2: valid reading. */
		else {

			/* Set the last call time and last valid pressure. */
			lastCall = System.currentTimeMillis();
			lastPressure = pressure;
			lastEraser = eraser;
		}

		/* Return the pressure. */
		return pressure;
	}

	/**
	 * Only the Windows driver is closed here; on Mac this does nothing.
	 */
	public static void close() {

		/* Verify that there is a tab. */
		if (tab == null)
			return;

		/* Windows case. */
		if (OSTricks.usingWindows) {

			/* Close the Wintab drivers. */
			try {
				Method close = tab.getMethod("close", null);
				close.invoke(tab, null);
			} catch (Exception e) {
			}
		}
	}
}
