package de.rennotro.dsj.src;

import static org.junit.Assert.assertEquals;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class HTTPStreamingSourceTest {

	/** A master playlist at the server root keeps the folder of its stream entry for the playlist and its segments. */
	@Test(timeout = 20000)
	public void rootPlaylistKeepsStreamFolder() throws Exception {
		assertEquals(Arrays.asList("/master.m3u8", "/hi/prog.m3u8", "/hi/seg1.ts"),
			firstRequests("#EXT-X-STREAM-INF:PROGRAM-ID=1,BANDWIDTH=200000\nhi/prog.m3u8\n"));
	}

	/** A stream entry whose tag has only the bandwidth attribute is requested, not dropped. */
	@Test(timeout = 20000)
	public void streamEntryWithOneAttributeIsRequested() throws Exception {
		assertEquals(Arrays.asList("/master.m3u8", "/prog.m3u8", "/seg1.ts"),
			firstRequests("#EXT-X-STREAM-INF:BANDWIDTH=200000\nprog.m3u8\n"));
	}

	/**
	 * Opens http://127.0.0.1/master.m3u8 of a local server whose master playlist lists the given stream
	 * entry and whose stream playlist lists seg1.ts, and returns the first three paths requested.
	 */
	private static List<String> firstRequests(String streamEntry) throws Exception {
		final ServerSocket server = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
		final List<String> requests = new ArrayList<String>();
		final List<Socket> held = new ArrayList<Socket>();
		final String master = "#EXTM3U\n" + streamEntry;
		Thread t = new Thread() {
			public void run() {
				try {
					while(true) {
						Socket s = server.accept();
						String line = new BufferedReader(new InputStreamReader(s.getInputStream())).readLine();
						String path = line.split(" ")[1];
						synchronized(requests) { requests.add(path); requests.notifyAll(); }
						if(path.endsWith(".ts")) { held.add(s); continue; }	// the segment stays pending
						String body = path.equals("/master.m3u8") ? master : "#EXTM3U\n#EXTINF:10,\nseg1.ts\n#EXT-X-ENDLIST\n";
						OutputStream out = s.getOutputStream();
						out.write(("HTTP/1.1 200 OK\r\nContent-Length: " + body.length() + "\r\n\r\n" + body).getBytes());
						out.flush();
						s.close();
					}
				} catch(Exception e) {}
			}
		};
		t.setDaemon(true);
		t.start();
		HTTPStreamingSource source = new HTTPStreamingSource(new URL("http://127.0.0.1:" + server.getLocalPort() + "/master.m3u8"), 0, null);
		try {
			synchronized(requests) {
				while(requests.size() < 3) requests.wait();
				return new ArrayList<String>(requests.subList(0, 3));
			}
		} finally {
			source.closeSource(true);
			server.close();
		}
	}
}
