package com.t4l.io.location.webdav;

import com.t4l.io.location.IOLocationListener;

import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.apache.commons.httpclient.Credentials;
import org.apache.commons.httpclient.UsernamePasswordCredentials;

/**
 * A WebDAV server that WebDavLocations talk to: where it is reached, the account used, how long a
 * reply is waited for, and the listener that logs the exchange.
 */
public class WebDavLocationInfo {

	private final String scheme;
	private final String host;
	private final int port;
	private final String user;
	private final String password;
	private final int timeout;
	/**
	 * One logger for each info, shared by every location that uses it; it writes to standard
	 * output.
	 */
	private final IOLocationListener listener = new PrintCommandListener(new PrintWriter(System.out));

	/**
	 * @param scheme "http" or "https".
	 * @param port the port, or -1 for the scheme's own.
	 * @param timeout how long a reply is waited for, in milliseconds (0 waits for ever).
	 */
	public WebDavLocationInfo(String scheme, String host, int port, String user, String password, int timeout) {
		this.scheme = scheme;
		this.host = host;
		this.port = port;
		this.user = user;
		this.password = password;
		this.timeout = timeout;
	}

	public String getScheme() {
		return scheme;
	}

	public String getHost() {
		return host;
	}

	public int getPort() {
		return port;
	}

	public int getTimeout() {
		return timeout;
	}

	public Credentials getCredentials() {
		// A new Credentials object is made on each call.
		return new UsernamePasswordCredentials(user, password);
	}

	/** The value of a Basic "Authorization" header: "user:password" in Base64. */
	public String getBasicAuthentication() {
		// A null password counts as empty, so just "user:" is encoded. For example "abc:pw"
		// becomes "YWJjOnB3".
		String s = user + ":" + (password == null ? "" : password);
		// UTF-8, so names outside ASCII encode the same on every platform.
		return Base64.getEncoder().encodeToString(s.getBytes(StandardCharsets.UTF_8));
	}

	/** The listener that logs the commands sent to the server and its replies. */
	public IOLocationListener getListener() {
		return listener;
	}
}
