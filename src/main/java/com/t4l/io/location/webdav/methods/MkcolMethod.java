package com.t4l.io.location.webdav.methods;

import org.apache.commons.httpclient.HttpMethodBase;

/**
 * Implements the WebDAV MKCOL method, which creates a collection (a folder) at its URI.
 */
public class MkcolMethod extends HttpMethodBase {

	public MkcolMethod(String uri) {
		super(uri);
	}

	/**
	 * HttpMethodBase sends the name returned here as the request method.
	 */
	public String getName() {
		return "MKCOL";
	}

}
