/*
 * A PUT request that adds Overwrite T only when overwrite is true, and keeps its own redirect
 * flag, which starts false.
 */
package com.t4l.io.remote.webdav;

import org.apache.commons.httpclient.methods.PutMethod;

class WebDAVPutMethod extends PutMethod {

	public WebDAVPutMethod(String uri, boolean overwrite) {
		super(uri);
		if (overwrite)
			setRequestHeader("Overwrite", "T");
	}

	boolean followRedirects = false;

	@Override
	public boolean getFollowRedirects() {
		return followRedirects;
	}

	@Override
	public void setFollowRedirects(boolean followRedirects) {
		this.followRedirects = followRedirects;
	}

}
