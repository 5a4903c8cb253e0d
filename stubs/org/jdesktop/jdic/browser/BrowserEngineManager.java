/*
 * Stand-in for JDIC's embedded native browser (served by no registry). No native browser engine
 * (Internet Explorer, Mozilla or WebKit) is available here: the active engine reports that by
 * throwing UnsatisfiedLinkError from getWebBrowser(), as JDIC does when its native part is missing.
 */
package org.jdesktop.jdic.browser;

public class BrowserEngineManager {
	public static final String IE = "Internet Explorer";
	public static final String MOZILLA = "Mozilla";
	public static final String WEBKIT = "WebKit";

	private static BrowserEngineManager instance;

	private String activeEngine = IE;

	private BrowserEngineManager() {
	}

	public static synchronized BrowserEngineManager instance() {
		if (instance == null) {
			instance = new BrowserEngineManager();
		}
		return instance;
	}

	public void setActiveEngine(String engineName) {
		activeEngine = engineName;
	}

	public IBrowserEngine getActiveEngine() {
		final String name = activeEngine;
		return new IBrowserEngine() {
			public IWebBrowser getWebBrowser() {
				throw new UnsatisfiedLinkError("No native " + name + " browser engine is available");
			}
		};
	}
}
