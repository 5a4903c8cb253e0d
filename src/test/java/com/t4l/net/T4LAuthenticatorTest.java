/*
 * Checks which requests T4LAuthenticator answers with stored credentials. The user set through
 * ProxySettings answers a PROXY request, a web site's SERVER request gets null, and a SOCKS5
 * request that arrives as SERVER gets the java.net.socks system properties.
 */
package com.t4l.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.net.Authenticator.RequestorType;
import java.net.PasswordAuthentication;
import java.net.URL;

import org.junit.Test;

/**
 * The stored proxy user and password answer the proxy only, not a web server that asks; the JDK's
 * SOCKS handshake asks as a server.
 */
public class T4LAuthenticatorTest {
  @Test
  public void givesTheProxyCredentialsToTheProxyOnly() throws Exception {
    ProxySettings.setUserInfo("sam", "pw");
    try {
      T4LAuthenticator authenticator = new T4LAuthenticator();
      URL url = new URL("http://127.0.0.1:1/");
      PasswordAuthentication proxy = authenticator.requestPasswordAuthenticationInstance("127.0.0.1", null, 1,
          "http", "proxy", "basic", url, RequestorType.PROXY);
      assertEquals("sam", proxy.getUserName());
      assertEquals("pw", new String(proxy.getPassword()));
      // This request has the same host, port and protocol as the proxy request, but its type is
      // SERVER and its realm is site, so the stored proxy user must not be returned.
      assertNull(authenticator.requestPasswordAuthenticationInstance("127.0.0.1", null, 1, "http", "site", "basic",
          url, RequestorType.SERVER));
      System.setProperty("java.net.socks.username", "sam");
      System.setProperty("java.net.socks.password", "pw");
      // Shaped like the JDK's SOCKS handshake: protocol SOCKS5, that prompt, no scheme and no URL.
      PasswordAuthentication socks = authenticator.requestPasswordAuthenticationInstance("127.0.0.1", null, 1,
          "SOCKS5", "SOCKS authentication", null, null, RequestorType.SERVER);
      assertEquals("sam", socks.getUserName());
    } finally {
      // Clears the static proxy user and both system properties, so later tests in the same JVM
      // see none of them.
      ProxySettings.setUserInfo(null, null);
      System.clearProperty("java.net.socks.username");
      System.clearProperty("java.net.socks.password");
    }
  }
}
