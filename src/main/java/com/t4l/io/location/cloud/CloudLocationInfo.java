package com.t4l.io.location.cloud;

/**
 * The server that CloudLocations talk to: where its xml.php is reached, and how long a reply is
 * waited for.
 */
public class CloudLocationInfo {

	private final String scheme;
	private final String host;
	private final int port;
	private final int timeout;

	/**
	 * @param scheme "http" or "https".
	 * @param port the port, or -1 for the scheme's own.
	 * @param timeout how long a reply is waited for, in milliseconds (0 waits for ever).
	 */
	public CloudLocationInfo(String scheme, String host, int port, int timeout) {
		// Nothing is checked here; the values are kept exactly as given.
		this.scheme = scheme;
		this.host = host;
		this.port = port;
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
}
