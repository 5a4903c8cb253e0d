package com.t4l.io.remote.webdav;

import org.apache.commons.httpclient.HttpMethodBase;

/**
 * The WebDAV MKCOL method, which creates a collection (a folder) at its URI.
 */
class MkcolMethod extends HttpMethodBase {

	public MkcolMethod(String uri) {
		super(uri);
	}

	@Override
	public String getName() {
		return "MKCOL";
	}

}
