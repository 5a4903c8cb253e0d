package com.t4l.net;

import com.t4l.debug.Debugger;

import java.net.Authenticator;
import java.net.PasswordAuthentication;

import org.apache.commons.lang.StringUtils;

/**
 * Authenticator that supplies the proxy credentials stored in the system
 * properties.
 */
class T4LAuthenticator extends Authenticator
{

	/**
	 * Credentials come only from system properties, chosen by the requesting protocol, and go only
	 * to a proxy; nothing is shown to the user here.
	 */
	@Override
	protected PasswordAuthentication getPasswordAuthentication()
	{
		// Details of the request are printed only while debugging.
		if(Debugger.isDebugging())
		{
			System.out.println("Protocol: " + this.getRequestingProtocol());
			System.out.println("Prompt: " + this.getRequestingPrompt());
			System.out.println("Host: " + this.getRequestingHost());
			System.out.println("Port: " + this.getRequestingPort());
			System.out.println("Scheme: " + this.getRequestingScheme());
			System.out.println("Site: " + this.getRequestingSite());
		}

		String user = null;
		String password = null;

		// now check the 3 possible proxies (keeping in mind the request
		// protocol)
		String protocol = getRequestingProtocol().toLowerCase();
		// SOCKS is checked before HTTP, so a protocol name holding both words takes the SOCKS
		// credentials.
		if(protocol.indexOf("socks") != -1)
		{
			// SOCKS
			user = System.getProperty("java.net.socks.username");
			password = System.getProperty("java.net.socks.password");
		}
		else if(protocol.indexOf("http") != -1)
		{
			// HTTP
			user = System.getProperty("http.proxyUser");
			password = System.getProperty("http.proxyPassword");
		}
		else if(protocol.indexOf("ftp") != -1)
		{
			// FTP
			user = System.getProperty("ftp.proxyUser");
			password = System.getProperty("ftp.proxyPassword");
		}

		// Only a proxy gets them (the SOCKS handshake asks as a server), and both a user and a
		// password must be non-empty; otherwise null is returned and no credentials are offered.
		if((getRequestorType() == RequestorType.PROXY || protocol.indexOf("socks") != -1) && StringUtils.isNotEmpty(user) && StringUtils.isNotEmpty(password))
		{
			return new PasswordAuthentication(user, password.toCharArray());
		}
		else
		{
			return null;
		}
	}
}
