/*
 * Stand-in for JDIC's embedded native browser (served by no registry): the switch for its debug
 * messages; the stand-in has no native part to send them to, so it only keeps the setting.
 */
package org.jdesktop.jdic.browser.internal;

public class WebBrowserUtil {
	private static boolean debug;

	private WebBrowserUtil() {
	}

	public static void enableDebugMessages(boolean enable) {
		debug = enable;
	}
}
