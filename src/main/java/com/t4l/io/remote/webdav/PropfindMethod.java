/*
 * Builds a WebDAV PROPFIND request with an XML body. It falls back to a fixed property query when
 * no body is given, and keeps its own redirect flag, which starts false.
 */
package com.t4l.io.remote.webdav;

import java.io.UnsupportedEncodingException;

import org.apache.commons.httpclient.methods.EntityEnclosingMethod;
import org.apache.commons.httpclient.methods.StringRequestEntity;

class PropfindMethod extends EntityEnclosingMethod {

	public PropfindMethod(String uri, String command)
			throws UnsupportedEncodingException {
		super(uri);

		// A null command selects the default query for modification time, length, resource type,
		// content type and lock state.
		if (command == null) {
			StringBuffer sb = new StringBuffer();
			sb.append("<?xml version=\"1.0\" encoding=\"utf-8\" ?>\r\n");
			sb.append("<propfind xmlns=\"DAV:\"><prop><getlastmodified/><getcontentlength/><resourcetype/><getcontenttype/><lockdiscovery/><resourcetype/></prop></propfind>\r\n");
			sb.append("\r\n");
			command = sb.toString();
		}

		// Depth 1 asks for the resource and its immediate children.
		setRequestHeader("Depth", "1");
		StringRequestEntity request = new StringRequestEntity(command,
				"text/xml", null);
		setRequestEntity(request);
	}

	@Override
	public String getName() {
		return "PROPFIND";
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
