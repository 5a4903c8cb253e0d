package com.t4l.io.remote.webdav;

import com.sun.net.httpserver.HttpServer;
import com.t4l.prefs.PreferenceManager;

import java.net.InetSocketAddress;

import org.junit.Test;

public class WebDavTest {

	/** Opening a file the server does not have reports the failure; the server's error page is not taken as the file. */
	@Test(expected = IllegalArgumentException.class)
	public void getOfMissingFileFails() throws Exception {
		PreferenceManager.initialize("Pixie 4 Prefs.pref", null);
		// Port 0 lets the system choose a free port, which is read back below.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			byte[] page = "<html>Not Found</html>".getBytes();
			// Every path answers 404 with a body, so a client that ignored the status would read
			// the HTML as the file.
			exchange.sendResponseHeaders(404, page.length);
			exchange.getResponseBody().write(page);
			exchange.close();
		});
		server.start();
		try {
			WebDav webDav = new WebDav(null);
			webDav.setRemoteHost("127.0.0.1");
			webDav.setPort(server.getAddress().getPort());
			webDav.setLogin("sam", "pw");
			webDav.get(new WebDavRemoteFile("/missing.png", true));
		} finally {
			// Stopped in finally, because the expected exception ends the test.
			server.stop(0);
		}
	}
}
