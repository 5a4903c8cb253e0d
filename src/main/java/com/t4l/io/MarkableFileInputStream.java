/*
 * Reads a file through a FileInputStream and keeps its own byte count, so mark and reset work
 * without buffering. A mark records the count, and reset reopens the file and skips forward to
 * that offset.
 */
package com.t4l.io;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * As fast as a file input stream, but can also be marked
 * and reset.
 */
public class MarkableFileInputStream extends InputStream {

	File file;
	FileInputStream in;

	/**
	 * Bytes consumed so far by read and skip; reset sets it back to markedPosition.
	 */
	long position = 0;
	long markedPosition = 0;

	public MarkableFileInputStream(File file) throws IOException {
		this.file = file;
		in = new FileInputStream(file);
	}
	public synchronized int read() throws IOException {
		int k = in.read();
		position++;
		return k;
	}
	public synchronized int available() throws IOException {
		return in.available();
	}
	public synchronized void close() throws IOException {
		in.close();
	}
	/**
	 * readLimit is ignored, because reset rereads from disk and so the mark never expires.
	 */
	public synchronized void mark(int readLimit) {
		markedPosition = position;
	}
	public boolean markSupported() {
		return true;
	}
	public synchronized int read(byte b[], int off, int len) throws IOException {
		int count = in.read(b, off, len);
		if (count==-1)
			return count;
		position += count;
		return count;
	}
	public synchronized int read(byte b[]) throws IOException {
		return read(b, 0, b.length);
	}
	public synchronized void reset() throws IOException {
		// reopen the file and fast forward.
		try {
			in.close();
		} catch (Exception e2) {
		}
		in = new FileInputStream(file);
		long skipped = 0;
		// skip may return fewer bytes than asked, so it is called repeatedly; with a mark at 5000,
		// a first call returning 4096 leaves 904 to go.
		while (skipped < markedPosition)
			skipped += in.skip(markedPosition-skipped);
		position = markedPosition;
	}

	public synchronized long skip(long n) throws IOException {
		long skipped = in.skip(n);
		position += skipped;
		return skipped;
	}
}
