package com.t4l.util.jni;

import com.t4l.OSTricks;
import com.t4l.SystemConfiguration;
import com.t4l.awt.MiscAWT;
import com.t4l.debug.Debugger;
import com.t4l.error.ErrorManager;

import java.io.File;

import javax.swing.SwingUtilities;

import org.apache.commons.lang.StringUtils;

public class LinuxJNI {
	private static boolean initialized = false;
	private static boolean gnomeJNIInitialized = false;
	private static boolean kdeJNIInitialized = false;

	/**
	 * the icon names looked up for the documents, desktop, home, and
	 * recent directories; each list is searched by getIconPathFromListOfNames()
	 */
	public static String[] DOCUMENTS_ICON_NAMES = new String[0];
	public static String[] DESKTOP_ICON_NAMES = new String[0];
	public static String[] HOME_ICON_NAMES = new String[0];
	public static String[] RECENT_ICON_NAMES = new String[0];

	/**
	 * loads the native libraries for the current desktop and the webcam
	 */
	static {
		if (OSTricks.usingLinuxGnome) {
			initializeGnome();
		} else if (OSTricks.usingLinuxKDE) {
			initializeKDE();
		}

		// Only the desktop libraries decide this flag; the webcam library loads afterwards and a
		// failure there leaves every icon and environment lookup usable.
		initialized = gnomeJNIInitialized || kdeJNIInitialized;

		// Loaded for every Linux desktop, even when neither Gnome nor KDE was detected, so the
		// webcam natives can work without the icon natives.
		initializeLinuxWebcam();

	}

	/**
	 * Native implementations; the wrappers below dispatch them to the EDT.
	 */
	public static native String _getEnvironmentVariable(String name);

	private static native String _getIconPathForFile(String filepath, int size);

	private static native String _getIconPathByName(String iconName, int size);

	public static native int openWebcam(int index);

	public static native int readWebcamFrame(byte[] pix);

	public static native int closeWebcam();

	public static native String[] getWebcamList();

	/**
	 * loads the Gnome JNI library and sets the Gnome icon names
	 */
	private static void initializeGnome() {
		/* load the library */
		try {
			// If this load fails the icon name arrays stay empty and the flag stays false, so
			// every wrapper below returns null.
			System.loadLibrary("GnomeJNI");

			DOCUMENTS_ICON_NAMES = new String[] { "emblem-documents" };
			DESKTOP_ICON_NAMES = new String[] { "gnome-fs-desktop", "user-desktop" };
			HOME_ICON_NAMES = new String[] { "gnome-fs-home", "user-home" };
			RECENT_ICON_NAMES = new String[] { "document-open-recent" };

			gnomeJNIInitialized = true;

			System.out.println("initialized Gnome");
		} catch (Throwable t) {
			System.out.println("could not initialize Gnome");

			ErrorManager.println(t);
		}
	}

	/**
	 * loads the KDE JNI library and sets the KDE icon names
	 */
	private static void initializeKDE() {
		/* load the library */
		try {
			System.loadLibrary("KDEJNI");

			DOCUMENTS_ICON_NAMES = new String[] { "emblem-documents" };
			DESKTOP_ICON_NAMES = new String[] { "user-desktop" };
			HOME_ICON_NAMES = new String[] { "user-home" };
			RECENT_ICON_NAMES = new String[] { "document-open-recent" };

			kdeJNIInitialized = true;

			System.out.println("initialized KDE");
		} catch (Throwable t) {
			System.out.println("could not initialize KDE");

			ErrorManager.println(t);
		}
	}

	/**
	 * initializes Linux webcam JNI
	 */
	private static void initializeLinuxWebcam() {
		/* load the library */
		try {
			System.loadLibrary("WebcamJNI");
		} catch (Throwable t) {
			System.out.println("could not initialize Linux Webcam");

			ErrorManager.println(t);
		}
	}

	/* holds the return value of the runnables dispatched to the EDT */
	private static Object lastRet = null;

	/**
	 * returns environment variable.  calling thread waits if necessary for dispatch to EDT.
	 */
	public static String getEnvironmentVariable(final String var) {
		if (initialized) {
			if (Debugger.isDebugging()) {
				System.err.println("getEnvironmentVariable: " + var);
			}

			lastRet = null;

			try {
				Runnable r = new Runnable() {
					public void run() {
						lastRet = _getEnvironmentVariable(var);
					}
				};

				// On the EDT the runnable must run directly, since waiting on the EDT for the EDT
				// would never return.
				if (SwingUtilities.isEventDispatchThread()) {
					r.run();
				} else {
					MiscAWT.invokeAndWait(r);
				}

				// Read only after invokeAndWait has returned, so the runnable has already stored
				// its result.
				return (String) lastRet;

			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		return null;
	}

	/**
	 * looks up each icon name of the list in turn; a later name that resolves
	 * to a path replaces an earlier one.
	 */
	public static String getIconPathFromListOfNames(final String[] names) {
		if (Debugger.isDebugging()) {
			System.err.println("getIconPathFromListOfNames: " + names);
		}

		// This method does not check the initialized flag; each lookup it makes does, so without a
		// native library it yields null.
		lastRet = null;

		try {
			Runnable r = new Runnable() {
				public void run() {
					String result = null;
					for (int i = 0; i < names.length; i++) {
						// getIconPathByName resets lastRet to null before it sets it, so the
						// latest match is kept in the local result until the loop ends.
						String path = getIconPathByName(names[i]);

						if (StringUtils.isNotEmpty(path)) {
							result = path;
						}
					}
					lastRet = result;
				}
			};

			if (SwingUtilities.isEventDispatchThread()) {
				r.run();
			} else {
				MiscAWT.invokeAndWait(r);
			}

			return (String) lastRet;

		} catch (Exception e) {
			e.printStackTrace();
		}

		return null;
	}

	/**
	 * returns a special icon if the given file is the documents, desktop or
	 * home directory.
	 * 
	 * @param filepath
	 * @return the path, or null if the file is none of these directories
	 */
	protected static String getSpecialIconForFile(String filepath) {
		// File.equals compares the abstract paths only, so a trailing separator or other spelling
		// of the same directory does not match.
		if (initialized) {
			File file = new File(filepath);

			/* documents directory */
			if (file.equals(new File(SystemConfiguration.mydocuments))) {
				return getIconPathFromListOfNames(DOCUMENTS_ICON_NAMES);
			}

			/* desktop directory */
			else if (file.equals(new File(SystemConfiguration.desktop))) {
				return getIconPathFromListOfNames(DESKTOP_ICON_NAMES);
			}

			/* home directory */
			else if (file.equals(new File(SystemConfiguration.home))) {
				return getIconPathFromListOfNames(HOME_ICON_NAMES);
			}
		}

		return null;
	}

	/**
	 * returns icon path for the file at the given path.  calling thread waits if necessary for dispatch to EDT.
	 */
	public static String getIconPathForFile(final String filepath) {
		if (initialized) {
			if (Debugger.isDebugging()) {
				System.err.println("getIconPathForFile: " + filepath);
			}

			lastRet = null;

			try {
				Runnable r = new Runnable() {
					public void run() {
						/* if the filepath == ~/Documents, or ~/Desktop, or ~/, else do as normal */
						String specialPath = getSpecialIconForFile(filepath);

						if (specialPath != null) {
							lastRet = specialPath;
						} else {
							/* else do as normal */
							lastRet = _getIconPathForFile(filepath, 48);
						}
					}
				};

				if (SwingUtilities.isEventDispatchThread()) {
					r.run();
				} else {
					MiscAWT.invokeAndWait(r);
				}

				return (String) lastRet;

			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		return null;
	}

	/**
	 * returns icon path for an icon name of the icon theme (a name, not a file path).
	 * calling thread waits if necessary for dispatch to EDT.
	 */
	public static String getIconPathByName(final String iconName) {
		if (initialized) {
			if (Debugger.isDebugging()) {
				System.err.println("getIconPathByName: " + iconName);
			}

			lastRet = null;

			try {
				Runnable r = new Runnable() {
					public void run() {
						lastRet = _getIconPathByName(iconName, 48);
					}
				};

				if (SwingUtilities.isEventDispatchThread()) {
					r.run();
				} else {
					MiscAWT.invokeAndWait(r);
				}

				return (String) lastRet;

			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		return null;
	}

	public static void main(String[] args) {

		System.out.println(LinuxJNI.getIconPathForFile("/usr"));
	}

}
