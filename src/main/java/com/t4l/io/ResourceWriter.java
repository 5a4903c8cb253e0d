package com.t4l.io;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Supplies resource bytes on demand, as passed to ResourceManager's add methods.
 */
public interface ResourceWriter {

	/**
	 * Writes resource data to the specified OutputStream.
	 * 
	 * @param out
	 * @throws IOException
	 */
	void outputResource(OutputStream out) throws IOException;

	public boolean isComparable();
}
