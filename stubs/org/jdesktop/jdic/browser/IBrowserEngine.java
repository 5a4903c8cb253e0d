/*
 * Stand-in for JDIC's embedded native browser (served by no registry): an engine that makes web
 * browsers.
 */
package org.jdesktop.jdic.browser;

public interface IBrowserEngine {
	IWebBrowser getWebBrowser();
}
