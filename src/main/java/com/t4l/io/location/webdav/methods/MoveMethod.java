/*
 * Builds a WebDAV MOVE request that names the target in the Destination header and asks the server
 * not to overwrite an existing resource there.
 */
package com.t4l.io.location.webdav.methods;

import org.apache.commons.httpclient.HttpMethodBase;

/**
 * Implements the WebDAV MOVE method.
 */
public class MoveMethod extends HttpMethodBase {
    public MoveMethod(String uri,String dst) {
		super(uri);
		removeRequestHeader("Content-Type");
		setRequestHeader("Destination", dst);
		setRequestHeader("Overwrite", "F");
	}

    public String getName() {
        return "MOVE";
    }

}
