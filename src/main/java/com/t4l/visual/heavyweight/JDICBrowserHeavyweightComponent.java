/*
 * Shows a URL in a native browser through the JDIC library. The constructor picks the browser
 * engine by operating system and tries to create a browser. If the native classes or library
 * cannot load, the error is logged and the browser stays null. Each later refresh then throws
 * UnsupportedException, which the inherited refresh turns into the placeholder. Dispose stops the
 * browser on a separate thread.
 */
package com.t4l.visual.heavyweight;

import com.t4l.OSTricks;
import com.t4l.debug.Debugger;
import com.t4l.error.ErrorManager;
import com.t4l.visual.HeavyweightVisualMember;

import java.net.URL;

import org.jdesktop.jdic.browser.BrowserEngineManager;
import org.jdesktop.jdic.browser.IWebBrowser;
import org.jdesktop.jdic.browser.internal.WebBrowserUtil;

/**
 * Supports Windows, Mac, and Linux
 */
public class JDICBrowserHeavyweightComponent extends BrowserHeavyweightComponent {
	private static final long serialVersionUID = 1L;

	public static class UnsupportedException extends RuntimeException {
		private static final long serialVersionUID = 1L;
		UnsupportedException(String s) { super(s); }
	}
	
	BrowserEngineManager bem = BrowserEngineManager.instance();
	IWebBrowser webBrowser;

	static {
		if (Debugger.isDebugging())
			WebBrowserUtil.enableDebugMessages(true);
	}
	
	public JDICBrowserHeavyweightComponent(boolean relyOnMediaURL) {
		super(relyOnMediaURL);
		if(OSTricks.usingWindows) {
			bem.setActiveEngine(BrowserEngineManager.IE);
		} else if(OSTricks.usingLinux) {
			bem.setActiveEngine(BrowserEngineManager.MOZILLA);
		} else if (OSTricks.usingMac) {
			bem.setActiveEngine(BrowserEngineManager.WEBKIT);
		} else
			throw new RuntimeException("Unknown OS");

		try {
			webBrowser = bem.getActiveEngine().getWebBrowser();
		} catch (NoClassDefFoundError e) {
			ErrorManager.println(e);
		} catch (UnsatisfiedLinkError e) {
			ErrorManager.println(e);
		}
	}
	
	@Override
	public void refresh(HeavyweightVisualMember member, URL url) {//BrowserHeavyweightComponent override.
		if (webBrowser == null)
			throw new UnsupportedException("No webBrowser component. See log for details.");

		// The current load is stopped before the new URL is set. On Mac a 200 ms pause follows,
		// and an interrupted sleep is only logged.
		webBrowser.stop();
		if (OSTricks.usingMac) {//On Mac we stop() and wait before setURL()
			try {
				Thread.sleep(200);
			} catch (Exception e) {
				ErrorManager.println(e);
			}
		}
		webBrowser.setURL(url);
		// Replaces any previous child, such as the placeholder, with the browser component. Adding
		// it triggers the parent's listener, which sizes it to fill the container.
		removeAll();
		add(webBrowser.asComponent());
	}
	
	@Override
	public void dispose() {//HeavyweightComponent override
		if (webBrowser != null) {
			// A new thread is started per call, so dispose returns without waiting for stop().
			// Throwables from stop are printed, not passed on.
			Thread stopBrowsers = new StopBrowserThread(webBrowser);
			stopBrowsers.start();
		}
	}
	
	static class StopBrowserThread extends Thread
	{
		IWebBrowser browser;
		
		StopBrowserThread(IWebBrowser browser)
		{
			super("Disposing JDICBrowserHeavyweightComponent Resources");
			this.browser=browser;
		}
		
		@Override
		public void run()
		{
			try {
				browser.stop();
			} catch (Throwable t) {
				t.printStackTrace();
			}
		}
	}
}
