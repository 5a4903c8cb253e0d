/*
 * Stand-in for JDIC's embedded native browser (served by no registry): no browser engine is
 * available on these machines, so no IWebBrowser is ever made.
 */
package org.jdesktop.jdic.browser;

import java.awt.Component;
import java.net.URL;

public interface IWebBrowser {
	void setURL(URL url);

	void stop();

	Component asComponent();
}
