package com.t4l.io.location.webdav.methods;

import org.apache.commons.httpclient.methods.PutMethod;

// A regular PUT that can ask the server to overwrite an existing resource
public class WebDAVPutMethod extends PutMethod {
	public WebDAVPutMethod(String uri, boolean overwrite) {
		super(uri);
		// The header is only sent when overwrite is true; otherwise no Overwrite header is set at
		// all.
		if (overwrite) setRequestHeader("Overwrite", "T");
	}

	// Redirects are not followed unless enabled
	boolean followRedirects = false;
	public boolean getFollowRedirects() {
		return followRedirects;
	}
	public void setFollowRedirects(boolean b) {
		followRedirects = b;
	}


}
