package com.t4l.net;

import java.net.InetSocketAddress;
import java.net.ProxySelector;
import java.net.URI;
import java.util.List;

import com.t4l.prefs.PreferenceManager;

/**
 * The HTTP proxy the program uses, from the proxy preferences: the host, port and user stored
 * there when manual proxy data is set, else the system's proxy settings.
 */
public class Proxy {
	public static final String PROXY_CONFIGURATION_DEFAULT_VALUE = "auto";
	public static final boolean PROXY_MANUAL_PROXY_SET_DEFAULT_VALUE = false;

	/** An address only handed to the proxy selector to ask which proxy serves HTTP; never contacted. */
	private static final String PROBE_URI = "http://proxy.probe.invalid/";

	/**
	 * Reads the preferences again and applies them to the process.
	 */
	public static synchronized void initialize() {
		// When there are no roaming preferences, manual is false and the system proxy is used.
		PreferenceManager prefs = PreferenceManager.roaming;
		// The preferences pane sets manualProxySet whenever its manual data is to be used (by the
		// "manual" choice, or on Linux by the check box alone).
		boolean manual = prefs != null && prefs.getBoolean("Proxy.manualProxySet", PROXY_MANUAL_PROXY_SET_DEFAULT_VALUE);
		if (manual) {
			String host = prefs.getString("Proxy.proxyHost", "");
			// An empty or non-numeric port leaves -1, which setHttpProxy stores as no port.
			int port = -1;
			try {
				port = Integer.parseInt(prefs.getString("Proxy.proxyPort", "").trim());
			} catch (NumberFormatException e) {
				port = -1;
			}
			ProxySettings.setHttpProxy(host, port);
			if (prefs.getBoolean("Proxy.proxyUserSet", false)) {
				ProxySettings.setUserInfo(prefs.getString("Proxy.http.proxyUser", ""), prefs.getString("Proxy.http.proxyPassword", ""));
			} else {
				// Earlier credentials are cleared so they don't outlive the proxy user check box.
				ProxySettings.setUserInfo(null, null);
			}
		} else {
			String[] detected = detectSystemProxy();
			// detected[1] was written by Integer.toString, so this parse can't fail.
			ProxySettings.setHttpProxy(detected == null ? null : detected[0], detected == null ? -1 : Integer.parseInt(detected[1]));
			// A detected system proxy never gets the stored user and password.
			ProxySettings.setUserInfo(null, null);
		}
	}

	/**
	 * @return {host, port} of the system's HTTP proxy, or null for a direct connection.
	 */
	private static String[] detectSystemProxy() {
		// The property is turned on only around the select call. It is then restored, or cleared
		// if it had been unset.
		String old = System.getProperty("java.net.useSystemProxies");
		System.setProperty("java.net.useSystemProxies", "true");
		try {
			List<java.net.Proxy> proxies = ProxySelector.getDefault().select(new URI(PROBE_URI));
			for (java.net.Proxy p : proxies) {
				// SOCKS and DIRECT entries are skipped, and the first HTTP proxy with a socket
				// address wins.
				if (p.type() == java.net.Proxy.Type.HTTP && p.address() instanceof InetSocketAddress) {
					InetSocketAddress a = (InetSocketAddress) p.address();
					return new String[] { a.getHostString(), Integer.toString(a.getPort()) };
				}
			}
		} catch (Exception e) {
			// After any failure, null is returned, meaning a direct connection.
			e.printStackTrace();
		} finally {
			if (old == null) System.clearProperty("java.net.useSystemProxies");
			else System.setProperty("java.net.useSystemProxies", old);
		}
		return null;
	}

	public static boolean isHttpProxyActive() {
		return ProxySettings.getHttpProxy() != null;
	}

	public static String getHttpProxyHost() {
		String[] p = ProxySettings.getHttpProxy();
		return p == null ? null : p[0];
	}

	/**
	 * @return the port, or -1 when no proxy or no port is set.
	 */
	public static int getHttpProxyPort() {
		String[] p = ProxySettings.getHttpProxy();
		if (p == null) return -1;
		try {
			return Integer.parseInt(p[1]);
		} catch (NumberFormatException e) {
			return -1;
		}
	}

	public static String getHttpProxyUser() {
		String[] u = ProxySettings.getUserInfo();
		return u == null ? null : u[0];
	}

	public static String getHttpProxyPassword() {
		String[] u = ProxySettings.getUserInfo();
		return u == null ? null : u[1];
	}
}
