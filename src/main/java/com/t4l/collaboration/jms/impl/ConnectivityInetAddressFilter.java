/*
 * Accepts a local address only if a TCP socket bound to it can connect to a fixed outside host on
 * port 80 within two seconds. If the roaming preference turns the check off, every address passes.
 * PrefsInetAddressFactory uses it as the last predicate when choosing an interface.
 */
package com.t4l.collaboration.jms.impl;

import com.google.common.base.Predicate;
import com.t4l.prefs.PreferenceManager;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

public class ConnectivityInetAddressFilter implements Predicate<InetAddress> {

	public static final String COLLABORATION_CHECK_INTERNET_ACCESS = "collaboration.checkInterfaceConnection";

	public boolean apply(InetAddress addr) {
		if(!PreferenceManager.roaming.getBoolean(COLLABORATION_CHECK_INTERNET_ACCESS, true)) {
			return true;
		}

		boolean connected = false;
		Socket testSocket = new Socket();
		try {
			// Port 0 lets the system choose any free local port; binding first makes the
			// connection attempt go out from addr.
			testSocket.bind(new InetSocketAddress(addr, 0));
			testSocket.connect(new InetSocketAddress("www.connectivity-check.example", 80), 2000);
			// connect returns normally only once connected, so this reads true on this path.
			connected = testSocket.isConnected();
			testSocket.close();
			System.out.println("Passed connectivity: " + addr);
			return connected;
		} catch(IOException e) {
			try {
				testSocket.close();
			} catch(IOException closeFailure) {
				// nothing more to release
			}
			System.out.println("Failed connectivity: " + addr);
			return false;
		}
	}
}
