package com.t4l.export;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;

/**
 * Represents a destination which will be composed of a single file.  The file may be written to and read from.
 *
 * getOutputStream() and getReader() are mutually exclusive.  Calling either will probably close the other.
 */
public interface FileWriterDestination extends WriterDestination
{
	/** Gets an output stream to which data may be written.  Will probably close
	 * any Reader you have previously gotten.
	 *
	 * @return an OutputStream to which raw bytes may be written, or null if no data can be supported.
	 * @throws IOException on error
	 */
	public OutputStream getOutputStream() throws IOException;

	/** Gets a reader.  Will probably close the stream returned by getOutputStream().
	 * 
	 * @return a Reader which may be used to read (possibly) encoded text, or null
	 * if no data can be supported.
	 * @throws IOException on error
	 */
	public Reader getReader() throws IOException;

	/**
	 * @return true if the destination of this FileWriterDestination already exists, false otherwise
	 */
	public boolean destinationExists();
}
