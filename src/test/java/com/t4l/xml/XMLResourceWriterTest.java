package com.t4l.xml;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;

import org.junit.Test;

public class XMLResourceWriterTest {

	/** A writer given no lock, as for a capture that is not a document node, writes its resource. */
	@Test
	public void writesWithoutLock() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		new XMLResourceWriter((ps, offset, rm) -> ps.print("<a/>"), null, null).outputResource(out);
		assertEquals("<a/>", out.toString("UTF-8"));
	}
}
