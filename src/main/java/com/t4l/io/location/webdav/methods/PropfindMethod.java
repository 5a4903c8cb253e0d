/*
 * Builds a PROPFIND request whose XML body is sent as text/xml, using a fixed property query when
 * no body is given. The request asks for Depth 1 and does not follow redirects unless
 * setFollowRedirects(true) is called.
 */
package com.t4l.io.location.webdav.methods;

import java.io.UnsupportedEncodingException;

import org.apache.commons.httpclient.methods.EntityEnclosingMethod;
import org.apache.commons.httpclient.methods.StringRequestEntity;

/**
 * WebDAV PROPFIND method
 */
public class PropfindMethod extends EntityEnclosingMethod {
    /**
     * Constructor
     * @param uri The URL to connect to
     * @param command The command to send - defaults to a fixed
     * list of properties
     * @throws UnsupportedEncodingException
     */
    public PropfindMethod(String uri, String command) throws UnsupportedEncodingException
    {
        super(uri);

        // A null command is replaced by a query for last-modified time, content length, resource
        // type, content type and lock information.
        if (command == null) {
            StringBuffer sb = new StringBuffer();
            sb.append("<?xml version=\"1.0\" encoding=\"utf-8\" ?>\r\n");
            sb.append("<propfind xmlns=\"DAV:\"><prop><getlastmodified/>"+
                      "<getcontentlength/><resourcetype/>"+
                      "<getcontenttype/><lockdiscovery/><resourcetype/></prop>"+
                      "</propfind>\r\n");
            sb.append("\r\n");
            command = sb.toString();
        }

        // Depth 1 covers the target resource and its immediate children only.
        setRequestHeader("Depth", "1");

        StringRequestEntity request =
            new StringRequestEntity(command, "text/xml", null);
        setRequestEntity(request);
    }

	public String getName() { return "PROPFIND"; };

	/**
	 * Overrides the base accessor so that redirects stay off until a caller enables them.
	 */
	boolean followRedirects = false;
	public boolean getFollowRedirects() {
		return followRedirects;
	}
	public void setFollowRedirects(boolean b) {
		followRedirects = b;
	}
}
