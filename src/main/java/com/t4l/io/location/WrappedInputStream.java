/*
 * Forwards every read, mark, skip and identity call to a source stream while holding the HTTP
 * method that produced it, so closing the stream also ends the request. The request's connection
 * stays open as long as the caller holds the stream.
 */
package com.t4l.io.location;

import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.httpclient.HttpMethod;

public class WrappedInputStream extends InputStream {
	
	InputStream src;
	HttpMethod method;

	public WrappedInputStream(HttpMethod method, InputStream src ){
		this.method = method;
		this.src = src;
	}

	@Override
	public int read() throws IOException {
		return src.read();
	}

	@Override
	public int available() throws IOException {
		return src.available();
	}
	
	/**
	 * Releases the HTTP connection before closing the source; callers must close this stream or
	 * the connection stays held.
	 */
	public void close() throws IOException {
		method.releaseConnection();
		src.close();
	}

	@Override
	public boolean equals(Object obj) {
		return src.equals(obj);
	}

	@Override
	public int hashCode() {
		return src.hashCode();
	}

	@Override
	public void mark(int readlimit) {
		src.mark(readlimit);
	}

	@Override
	public boolean markSupported() {
		return src.markSupported();
	}

	@Override
	public int read(byte[] b, int off, int len) throws IOException {
		return src.read(b, off, len);
	}

	@Override
	public int read(byte[] b) throws IOException {
		return src.read(b);
	}

	@Override
	public void reset() throws IOException {
		src.reset();
	}

	@Override
	public long skip(long n) throws IOException {
		return src.skip(n);
	}

	@Override
	public String toString() {
		return src.toString();
	}

}
