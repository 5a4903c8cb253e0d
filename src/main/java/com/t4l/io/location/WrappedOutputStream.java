/*
 * Collects written bytes in memory and sends them as the body of an HTTP PUT when the stream is
 * closed. Subclasses can override the two hooks to read the response and act on the status code.
 */
package com.t4l.io.location;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.methods.ByteArrayRequestEntity;
import org.apache.commons.httpclient.methods.PutMethod;

public class WrappedOutputStream extends ByteArrayOutputStream {

	HttpClient httpClient;
	PutMethod method;

	public WrappedOutputStream(HttpClient httpClient, PutMethod method) {
		// 4096 is only the starting buffer size; the buffer grows as more bytes are written.
		super(4096);
		this.httpClient = httpClient;
		this.method = method;

	}

	@Override
	public void close() throws IOException {
		// The request is sent only here, so nothing reaches the server until close; reply runs
		// before the connection is released so the response body can still be read, and
		// finishedStatus runs last.
		byte[] b = toByteArray();
		method.setRequestEntity(new ByteArrayRequestEntity(b));
		int status =  httpClient.executeMethod(method);
		reply(method);
		method.releaseConnection();
		super.close();
		finishedStatus(status);
	}
	
	/**
	 * Both hooks do nothing by default and may throw IOException to fail the close.
	 */
	public void reply(PutMethod method) throws IOException {	}
	public void finishedStatus(int status) throws IOException {	}

}
