package com.t4l.io;

import java.io.IOException;
import java.util.zip.ZipOutputStream;

/**
 * An interface for a writeable resource. All we need is
 * a way to write to a stream, regardless of implementation. 
 */

public interface WriteableResource{
	/**
	 * Writes a resource to a zip output stream.
	 * 
	 * @param zipStream the stream to write to
	 */
	public void writeResource(ZipOutputStream zipStream) throws IOException;
}
