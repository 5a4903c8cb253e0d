/*
 * Serves an XML setup document larger than one 8192-byte block from a local HttpServer and checks
 * that XMLUtils.getXMLSetup parses it through to its last element.
 */
package de.rennotro.dsj.xml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Arrays;

import org.junit.Test;
import org.w3c.dom.Document;

public class XMLUtilsTest {

	/** A setup document longer than one 8192-byte block, loaded over HTTP, is parsed whole. */
	@Test
	public void loadsSetupLargerThanOneBlockFromUrl() throws Exception {
		// 10000 padding characters push the document well past 8192 bytes.
		char[] pad = new char[10000];
		Arrays.fill(pad, 'x');
		final byte[] xml = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<dsj><DSMovie/><note>"
				+ new String(pad) + "</note><DSGraph/></dsj>").getBytes("UTF-8");
		// Port 0 picks a free port, and a backlog of 0 means the system default.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/dsj.xml", exchange -> {
			// The fixed length is sent as Content-Length, so the body is not chunked.
			exchange.sendResponseHeaders(200, xml.length);
			try (OutputStream os = exchange.getResponseBody()) {
				os.write(xml);
			}
		});
		server.start();
		try {
			Document doc = XMLUtils.getXMLSetup("http://127.0.0.1:" + server.getAddress().getPort() + "/dsj.xml");
			assertNotNull(doc);
			// DSGraph comes after the padding, so finding it proves the bytes beyond the first
			// block were read.
			assertEquals(1, doc.getElementsByTagName("DSGraph").getLength());
		}
		finally {
			server.stop(0);
		}
	}
}
