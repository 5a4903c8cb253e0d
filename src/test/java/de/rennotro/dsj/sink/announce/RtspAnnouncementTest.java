/*
 * Runs a loopback server that takes one connection and answers three requests in turn, with 200,
 * 200 and then 454. It checks that RtspAnnouncement does not return normally and instead throws a
 * DSJException with error code -4.
 */
package de.rennotro.dsj.sink.announce;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import de.rennotro.dsj.DSJException;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Test;

public class RtspAnnouncementTest {

	/** Reads one request: headers up to the blank line, then a body of Content-Length bytes. */
	private static void readRequest(InputStream in) throws Exception {
		StringBuffer sb = new StringBuffer();
		int c;
		while(sb.indexOf("\r\n\r\n") < 0 && (c = in.read()) >= 0) sb.append((char)c);
		int i = sb.indexOf("Content-Length: ");
		if(i >= 0) {
			// The offset 16 is the length of "Content-Length: ", and the value runs up to the next
			// CRLF. The name must match in exactly this case, or the body is left unread and the
			// next readRequest starts inside it.
			int n = Integer.parseInt(sb.substring(i + 16, sb.indexOf("\r\n", i)).trim());
			for(int k = 0; k < n; k++) in.read();
		}
	}

	/** A server that accepts ANNOUNCE and SETUP but rejects PLAY makes the announcement fail. */
	@Test(timeout = 10000)
	public void rejectedPlayFailsAnnouncement() throws Exception {
		// Port 0 lets the system choose a free port, the backlog is 1, and the socket listens only
		// on the loopback address.
		final ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		Thread t = new Thread() {
			public void run() {
				try {
					Socket s = server.accept();
					InputStream in = s.getInputStream();
					OutputStream out = s.getOutputStream();
					readRequest(in);
					out.write("RTSP/1.0 200 OK\r\nCSeq: 1\r\n\r\n".getBytes());
					readRequest(in);
					// The Session header in the second reply gives the client a session id for its
					// next request. The third reply then rejects that request.
					out.write("RTSP/1.0 200 OK\r\nCSeq: 2\r\nSession: 42\r\n\r\n".getBytes());
					readRequest(in);
					out.write("RTSP/1.0 454 Session Not Found\r\nCSeq: 3\r\n\r\n".getBytes());
					out.flush();
				} catch(Exception e) {}
			}
		};
		t.start();
		// The target is given as host:port without a scheme.
		StreamAnnouncement sa = StreamAnnouncement.createForType(StreamAnnouncement.DARWIN_PUSH, "127.0.0.1:" + server.getLocalPort());
		try {
			((RtspAnnouncement)sa).createAnnouncement("v=0\r\nm=video 5032 RTP/AVP 96\r\n");
			fail("rejected PLAY was reported as success");
		} catch(DSJException e) {
			assertEquals(-4, e.getErrorCode());
		} finally {
			// Closing both sockets in finally frees them even when the assertion fails. The test
			// timeout ends the run if either side blocks.
			sa.close();
			server.close();
		}
	}
}
