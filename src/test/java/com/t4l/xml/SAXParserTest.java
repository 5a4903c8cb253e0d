/*
 * Parses a small document with elements root, a and b through SAXParser and cancels from the
 * listener once a completes. The started elements must stop at root and a, so b is never reported.
 */
package com.t4l.xml;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class SAXParserTest {
	/** A parse cancelled once element a is complete reports no later element. */
	@Test
	public void cancelStopsTheParse() throws Exception {
		final List<String> seen = new ArrayList<String>();
		final SAXParser parser = new SAXParser(new ByteArrayInputStream("<root><a>1</a><b>2</b></root>".getBytes("UTF-8")), null);
		parser.addContentListener(new SAXContentListener() {
			public void elementStarted(String key) {
				seen.add(key);
			}

			public void elementComplete(String key, String value) {
				// Cancel is called from inside the callback, while parse is still running on this
				// same thread.
				if (key.equals("a"))
					parser.cancel();
			}
		});
		parser.parse(false);
		// root starts before a, so it is listed first; b would follow a if the parse went on after
		// the cancel.
		assertEquals(Arrays.asList("root", "a"), seen);
	}
}
