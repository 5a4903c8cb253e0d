package com.t4l.xml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class XMLParserTest {

	/** A file saved with Windows line endings reads the same as one with plain line feeds. */
	@Test
	public void windowsLineEndingsAddNoValues() throws Exception {
		XMLTag a = new XMLParser("<a>\r\n<b>x</b>\r\n</a>").getTags().getTag("a");
		assertNull(a.getValue());
		assertEquals("x", a.getTag("b").getValue());
	}
}
