/*
 * Presents a read-only RandomAccessFile as an InputStream. The stream keeps its own logical
 * position, so skip, mark and reset change only that number. Each read first seeks the file to
 * that position and then advances it by the bytes actually read. The file size is taken once, at
 * construction.
 */
package com.t4l.io;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;

public class RandomAccessFileInputStream extends InputStream {
	byte[] buffer = new byte[4096];
	long size;
	RandomAccessFile randomAccessFile;
	/**
	 * Logical read offset. The file pointer is brought in line with it only when a read happens.
	 */
	private long pos = 0;

	public RandomAccessFileInputStream(File file) throws IOException {
		randomAccessFile = new RandomAccessFile(file, "r");
		size = file.length();
	}

	/**
	 * The start offset must lie in [0, file.length()): for a 10-byte file, 9 is accepted and 10
	 * throws IllegalArgumentException, after this(file) has already opened the file.
	 */
	public RandomAccessFileInputStream(File file, long _pos) throws IOException {
		this(file);
		if (_pos < file.length() && _pos >= 0)
			pos = _pos;
		else
			throw new IllegalArgumentException(
					"Requested position: " + _pos + " file length: " + file.length());
	}

	/**
	 * Uses the size captured at construction, capped at 1024: with size 5000 and pos 100 it
	 * returns 1024, and with pos 4500 it returns 500.
	 */
	public int available() throws IOException {
		long remaining = size - pos;
		if (remaining > 1024)
			remaining = 1024;
		return (int) remaining;
	}

	public void close() throws IOException {
		randomAccessFile.close();
	}

	/**
	 * Position that reset restores; it starts at 0, so reset without a prior mark rewinds to the
	 * start.
	 */
	long lastMarked = 0;

	public synchronized void mark(int readLimit) {
		lastMarked = pos;
	}

	public boolean markSupported() {
		return true;
	}

	public int read() throws IOException {
		// Seeks only when the pointer has drifted from pos, for example after skip or reset moved
		// pos.
		if (randomAccessFile.getFilePointer() != pos)
			randomAccessFile.seek(pos);
		int value = randomAccessFile.read();
		// At end of file -1 is returned and pos stays where it is.
		if (value != -1)
			++pos;
		return value;
	}

	public int read(byte[] b, int offset, int len) throws IOException {
		if (randomAccessFile.getFilePointer() != pos)
			randomAccessFile.seek(pos);
		int count = randomAccessFile.read(b, offset, len);
		// The count is -1 at end of file and 0 when len is 0; only positive counts advance pos.
		if (count > 0)
			pos += count;
		return count;
	}

	public int read(byte[] b) throws IOException {
		return read(b, 0, b.length);
	}

	public synchronized void reset() throws IOException {
		pos = lastMarked;
	}

	/**
	 * Moves only the logical offset and returns k as given; the next read seeks there.
	 */
	public long skip(long k) throws IOException {
		pos += k;
		return k;
	}

}
