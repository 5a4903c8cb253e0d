/*
 * Counts the bytes that pass through a wrapped stream, while the CheckedInputStream superclass
 * also feeds them into a CRC32 checksum. Skipped bytes count toward both the read total and a
 * separate skip total. seek builds on this count and can only move forward.
 */
package com.t4l.io;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.CRC32;

/**
 * An InputStream that also counts its bytes read from
 * the incoming InputStream.
 */
public class MeasuredInputStream extends java.util.zip.CheckedInputStream {

	/**
	 * A InputStream that keeps track of the number
	 * of bytes read thus far.
	 *
	 * @param in the InputStream to measure
	 */
	public MeasuredInputStream(InputStream in) {
		super(in, new CRC32());
	}

	public long getBytesRead() {
		return read;
	}
	public long getBytesSkipped(){
		return skipped;
	}

	long markedRead;
	long read = 0;
	long skipped = 0;
	public synchronized void mark(int readLimit) {
		markedRead = read;
		super.mark(readLimit);
	}
  public int read(byte[] b, int off, int len) throws IOException {
    // The superclass may route this call through the other overridden read methods, which raise
    // read too; the saved oldread makes sure count is added only once.
    long oldread = read;
    int count = super.read(b, off, len);
    if (count>0) read = oldread + count;
    return count;
  }
  public int read(byte[] b) throws IOException {
    long oldread = read;
    int count = super.read(b);
    if (count>0) read = oldread + count;
    return count;
  }
	public synchronized void reset() throws IOException {
		super.reset();
		if (markSupported()){
			read = markedRead;
		}
	}
  public long skip(long n) throws IOException {
    long oldread = read;
    long count = super.skip(n);
    if (count>0) read = oldread + count;
    // Skipped bytes are also in read, so getBytesRead covers everything consumed, not only the
    // bytes that were returned.
    if (count>0) skipped += count;
    return count;
  }
  public int read() throws IOException {
    long oldread = read;
    int count = super.read();
    if (count!=-1) read = oldread + 1;
    return count;
  }
  public void seek(long pos) throws IOException {
		// With 100 bytes consumed, seek(150) skips 50, seek(100) does nothing, and seek(40)
		// throws.
		if (pos == read)
			return;
    if (pos<read)
      throw new IOException("Cannot seek backwards.");
    skip(pos - read);
  }

}
