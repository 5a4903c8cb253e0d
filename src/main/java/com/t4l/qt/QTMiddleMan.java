package com.t4l.qt;

import com.t4l.OSTricks;
import com.t4l.awt.MiscAWT;
import com.t4l.prefs.PreferenceManager;
import com.t4l.util.win32.registry.Registry;

import java.lang.reflect.Method;

import javax.swing.SwingUtilities;

/**	QuickTime Middle Man is the class which manages and can completely disable
 * 	QuickTime for Java, and even provides some static information about the
 * 	state of QuickTime for Java.
 */
public class QTMiddleMan {
	
	private static Class sessionClass = null;
	private static boolean installed = false;
	private static boolean working = false;
	private static float version = -1;
	private static boolean initialized = false;
	
	/**	Determines whether or not QuickTime for Java is installed and working
	 *	by opening a QTSession through reflection.
	 */
	private static Runnable runnable = new Runnable() {
		public void run() {
			// Only the first complete run probes; later calls keep the cached results.
			if (QTMiddleMan.initialized) { return; }
			QTMiddleMan.installed = false;
			QTMiddleMan.working = false;
			final long startTime = System.currentTimeMillis();
			// Probing needs the roaming preferences; when they are null the probe is skipped and
			// the results stay false.
			boolean test = PreferenceManager.roaming != null;
		
			if (OSTricks.usingWindows) {
				// If the registry value "IGNOREQTJAVA" is "1", we will
				// not try to initialize QTJava.
				try {
					final String ignoreValue = Registry.get(Registry.HKLM, Registry.PATH_T4L, "IGNOREQTJAVA");
					if (ignoreValue != null && ignoreValue.equals("1")) {
						test = false;
						System.out.println("QTMiddleMan Reports: Found registry key to ignore Quicktime initialization.");
					}
				} catch (Throwable e) {
					// Fine, go right ahead.
				}
			}
			if (test && PreferenceManager.roaming.getBoolean("ignoreqtjava", false)) {
				test = false;
				System.out.println("QTMiddleMan Reports: Found registry key to ignore Quicktime initialization.");
			}
		
			if (test) {
				try {
					System.out.println("QTMiddleMan Reports: Opening QuickTime for Java session.");
					// Loaded by reflection so this class still loads when the QuickTime for Java
					// classes are absent.
					QTMiddleMan.sessionClass = Class.forName("quicktime.QTSession");
					QTMiddleMan.installed = true;
					try {
						Method m = QTMiddleMan.sessionClass.getMethod("open", null);
						m.invoke(null, null);
						m = QTMiddleMan.sessionClass.getMethod("getQTVersion", null);
						final Integer v = (Integer)m.invoke(null, null);
						// The version integer is scaled by 2^24 to give a float.
						QTMiddleMan.version = v.floatValue() / 0x1000000;
						QTMiddleMan.working = true;
				
					} catch (Throwable t) {
						// The class exists but the session failed to open, so it is installed yet
						// not working.
						QTMiddleMan.working = false;
					}
				} catch (Throwable t) {
					QTMiddleMan.installed = false;
				}
				System.out.println("QTMiddleMan Reports: installed=" + QTMiddleMan.installed + ", working=" + QTMiddleMan.working + ", internal version #=" + QTMiddleMan.version + ", time=" + (System.currentTimeMillis() - startTime));
			}
		QTMiddleMan.initialized = true;
		}
	};
	
	private static void initialize() {
		if (initialized) { return; }
		// The probe always runs on the event dispatch thread, directly when already on it.
		if (SwingUtilities.isEventDispatchThread()) {
			runnable.run();
		} else {
			try {
				MiscAWT.invokeAndWait(runnable);
			} catch (Exception e) {
				e.printStackTrace();
				// A failed hand-off is reported as not installed, but initialized stays false, so
				// a later call tries again.
				QTMiddleMan.working = false;
				QTMiddleMan.installed = false;
			}
		}
	}
	public static boolean isQTJavaInstalled() {
		initialize();
		return installed;
	}
	public static boolean isQTJavaWorking() {
		initialize();
		return working;
	}
	public static float getQTVersion() {
		initialize();
		return version;
	}
}
