package com.t4l.net;

/**
 * The HTTP proxy of this Java process, kept in the standard system properties (http.proxyHost,
 * http.proxyPort, and the same for https) that URL connections read; the proxy user and password
 * go in http.proxyUser and http.proxyPassword, which T4LAuthenticator answers with.
 */
public class ProxySettings {

	/**
	 * @return {host, port}, or null when no proxy is set.
	 */
	public static String[] getHttpProxy() {
		String host = System.getProperty("http.proxyHost");
		if (host == null || host.length() == 0) return null;
		String port = System.getProperty("http.proxyPort");
		// A missing port comes back as "", which getHttpProxyPort turns into -1.
		return new String[] { host, port == null ? "" : port };
	}

	/**
	 * @param host the proxy host, or null to use no proxy.
	 */
	public static void setHttpProxy(String host, int port) {
		// The same host and port go to both the http and https properties.
		for (String scheme : new String[] { "http", "https" }) {
			// A null or empty host clears both properties, so getHttpProxy then returns null.
			if (host == null || host.length() == 0) {
				System.clearProperty(scheme + ".proxyHost");
				System.clearProperty(scheme + ".proxyPort");
			} else {
				System.setProperty(scheme + ".proxyHost", host);
				// A port of 0 or less clears the port property instead of storing it.
				if (port > 0) System.setProperty(scheme + ".proxyPort", Integer.toString(port));
				else System.clearProperty(scheme + ".proxyPort");
			}
		}
	}

	/**
	 * @return {user, password}, or null when no proxy user is set.
	 */
	public static String[] getUserInfo() {
		String user = System.getProperty("http.proxyUser");
		if (user == null) return null;
		String password = System.getProperty("http.proxyPassword");
		return new String[] { user, password == null ? "" : password };
	}

	/**
	 * @param user the proxy user, or null for none.
	 */
	public static void setUserInfo(String user, String password) {
		if (user == null) {
			System.clearProperty("http.proxyUser");
			System.clearProperty("http.proxyPassword");
		} else {
			System.setProperty("http.proxyUser", user);
			// System.setProperty rejects null values, so a null password is stored as "".
			System.setProperty("http.proxyPassword", password == null ? "" : password);
		}
	}
}
