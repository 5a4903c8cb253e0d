/*
 * Decides whether the app runs sandboxed, using a roaming preference, the force.sandbox system
 * property, or on Mac a container-style user.dir, and caches the answer. canWriteDirectory uses
 * that answer to allow writes, while sandboxed, only to a few configured folders. checkViolations
 * reads the system log from the offset where the last call stopped and reports sandboxd lines. It
 * can also run on a background thread that polls every 100 ms.
 */
package com.t4l.io;

import com.t4l.OSTricks;
import com.t4l.SystemConfiguration;
import com.t4l.error.ErrorDialog;
import com.t4l.prefs.PreferenceManager;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;

public class Sandbox {
	public final static String ACTIVE_KEY = "sandbox.active";

	/**
	 * Null until the first call to isActive.
	 */
	private static Boolean isActive = null;

	/**
	 * The byte position of the sandbox log file to check next time that
	 * checkViolations is called.
	 */
	private static long systemLogRAFPosition = -1;

	/**
	 * Thread assigned to continuously monitor sandbox violations. Enabled with
	 * the com.t4l.sandbox.violations system property.
	 */
	private static Thread violationCheckerThread = null;

	/**
	 * The first call computes and prints the status. Later calls recompute only while
	 * continueChecking is true, which holds while PreferenceManager.roaming was null at the
	 * previous call. The first call made after preferences exist still recomputes and then turns
	 * checking off, so the value freezes there.
	 */
	public static boolean isActive() {
		if (isActive == null) {
			isActive = calculateSandboxActive();
			System.out.println("Sandbox: "
					+ (isActive ? "active" : "inactive"));
		} else {
			if (continueChecking) {
				boolean currentActive = calculateSandboxActive();
				if (currentActive != isActive) {
					isActive = currentActive;
					System.out.println("Sandbox Status Changed: "
							+ (isActive ? "active" : "inactive"));
				}
			}
		}

		continueChecking = PreferenceManager.roaming == null;

		return isActive;
	}

	static boolean continueChecking = true;

	private static boolean calculateSandboxActive() {
		// With no roaming manager, v stays null, so only the property and Mac checks apply.
		String v = PreferenceManager.roaming == null ? null : PreferenceManager.roaming
				.getString(ACTIVE_KEY, null);

		
		if ("true".equals(v)) {
			return true;
		} else {
			try {
				// A missing property gives false, and only "true" in any letter case gives true.
				// The catch covers failures of getProperty, such as a SecurityException.
				Boolean forced = Boolean.valueOf(System
						.getProperty("force.sandbox"));

				if (forced) {
					return true;
				}
			} catch (Throwable t) {

			}

			if (OSTricks.usingMac) {
				String userDir = System.getProperty("user.dir");
				// A user.dir such as /Users/u/Library/Containers/app/Data counts as sandboxed.
				return userDir != null
						&& userDir.contains("/Library/Containers/")
						&& userDir.endsWith("/Data");
			}

			return false;
		}
	}

	public static void checkViolations() {
		checkViolations(null);
	}

	public static void checkViolations(String checkpointVerbage) {
		if (checkpointVerbage != null) {
			System.out.println(checkpointVerbage);
		}

		try {
			// On systems without this log file, the constructor throws FileNotFoundException,
			// which the IOException handler below catches.
			File systemLogFile = new File("/private/var/log/system.log");

			RandomAccessFile systemLogRAF = new RandomAccessFile(
					systemLogFile, "r");

			if (systemLogRAFPosition < 0) {
				// Starting at length - 1 instead of length means the first read begins one byte
				// before the end; a 5000-byte log starts at 4999.
				systemLogRAFPosition = systemLogRAF.length() - 1;
			}

			systemLogRAF.seek(systemLogRAFPosition);

			ArrayList<String> sandboxViolations = new ArrayList<String>();

			// Lines must mention both sandboxd and JavaAppLauncher to count. readLine maps each
			// byte to one char, without charset decoding.
			for (String line = systemLogRAF.readLine(); line != null; line = systemLogRAF
					.readLine()) {
				if (line.contains("sandboxd") && line.contains("JavaAppLauncher")) {
					sandboxViolations.add(line);
				}
			}

			// The next call resumes from the length as it is now, so each later line is scanned
			// once.
			systemLogRAFPosition = systemLogRAF.length();

			for (String violation : sandboxViolations) {
				System.out.println(violation);
			}

			// All matched lines are shown together in one dialog.
			if (!sandboxViolations.isEmpty()) {
				ErrorDialog
						.show("The following sandbox violations occurred: \n"
								+ sandboxViolations.toString());
			}

			systemLogRAF.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * This method should be used by code to determine whether a directory can
	 * be written to by the application.
	 * 
	 * @param dir
	 * @return
	 */
	public static boolean canWriteDirectory(File dir) {
		// A path that is not a directory throws even when not sandboxed; when the sandbox is
		// inactive, every directory is writable.
		String path = dir.getAbsolutePath();
		if (!dir.isDirectory()) {
			throw new IllegalArgumentException(
					"file is not a directory: " + path);
		} else if (!isActive()) {
			return true;
		} else {
			/*
			 * If any of the following are the current user directory (exactly
			 * equals), then writing is allowed.
			 */
			String[] entitledDirectories = {SystemConfiguration.myvideos, SystemConfiguration.mymusic,
					SystemConfiguration.mypictures, SystemConfiguration.mysandbox };
			for (String s : entitledDirectories) {
				if (s != null) {
					// The absolute paths must match exactly, so subfolders of an entitled folder
					// are refused.
					if (new File(s).getAbsolutePath().equals(path)) {
						return true;
					}
				}
			}

			return false;
		}
	}

	/**
	 * Driven by the com.t4l.sandbox.violations property. The static thread field limits this to
	 * one checker thread for the life of the class. Its loop never exits, and interrupts are
	 * swallowed.
	 */
	public static void continuouslyCheckViolationsIfRequested() {
		boolean showSandboxViolations = Boolean.parseBoolean(System
				.getProperty("com.t4l.sandbox.violations"));

		if (showSandboxViolations && violationCheckerThread == null) {
			// Create a Runnable implementation to pass to a Thread.

			Runnable violationCheckerRunnable = new Runnable() {
				public void run() {
					while (true) {
						Sandbox.checkViolations();

						try {
							Thread.sleep(100);
						} catch (InterruptedException e) {
						}
					}
				}
			};

			violationCheckerThread = new Thread(violationCheckerRunnable);

			// Start the thread.
			violationCheckerThread.start();

			System.out.println("Sandbox: continuous violation monitoring enabled");
		}
	}
}
