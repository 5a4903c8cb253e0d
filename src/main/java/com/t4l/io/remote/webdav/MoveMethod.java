/*
 * Builds a WebDAV MOVE request that names the target in a Destination header and sends Overwrite F
 * so an existing resource is not replaced.
 */
package com.t4l.io.remote.webdav;

import org.apache.commons.httpclient.HttpMethodBase;

class MoveMethod extends HttpMethodBase{

	public MoveMethod(String uri, String dst){
		super(uri);
		removeRequestHeader("Content-Type");
        setRequestHeader("Destination", dst);
        setRequestHeader("Overwrite", "F");
	}
	
	@Override
	public String getName() {
		return "MOVE";
	}

}
