package com.t4l.io;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URL;

/**
 * Writes the contents of a URL (such as a resource bundled with the program) to an output
 * stream.
 */
public class URLResourceWriter implements ResourceWriter {
	URL url;

	public URLResourceWriter(URL url) {
		this.url = url;
	}

	public void outputResource(OutputStream out) throws IOException {
		// A missing URL fails here as an IOException rather than inside writeURLToOutputStream.
		if (url == null) throw new IOException("No resource to write.");
		MiscIO.writeURLToOutputStream(url, out);
	}

	public boolean isComparable() {
		return true;
	}
}
