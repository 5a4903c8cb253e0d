/*
 * Wraps a stream so that a first byte of 'O' is passed on as 'P', and read() lets a ZipInputStream
 * over that wrapper walk its entries. It returns the zip stream positioned at the first entry
 * whose name matches exactly, or null when none does. Every read path adds to read, so only the
 * byte at position zero is changed, and mark and reset save and restore that count.
 */
package com.t4l.xml;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class XMLZipInputStream extends InputStream {
	static public InputStream read(InputStream in, String entry) throws IOException {
		in = new XMLZipInputStream(in);
		ZipInputStream zipIn = new ZipInputStream(in);
		for (ZipEntry entr = zipIn.getNextEntry(); entr!=null; entr=zipIn.getNextEntry()) {
			if (entr.getName().equals(entry)) {
				return zipIn;
			}
		}
		return null;
	}

	/**
	 * Number of bytes read so far, and the count at the last mark; the first byte is turned from 'O' back into 'P'.
	 */
	int read = 0, lastMarkedRead = 0;

	InputStream in;

	public XMLZipInputStream(InputStream in) {
		this.in = in;
	}

	@Override
	public int available() throws IOException {
		return in.available();
	}

	@Override
	public void close() throws IOException {
		in.close();
	}

	@Override
	public synchronized void mark(int readlimit) {
		in.mark(readlimit);
		lastMarkedRead = read;
	}

	@Override
	public boolean markSupported() {
		return in.markSupported();
	}

	@Override
	public int read() throws IOException {
		if (read == 0) {
			int i = in.read();
			if (i != -1) {
				++read;
			}
			if (i == 'O') {
				return 'P';
			}
			return i;
		}
		int i = in.read();
		if (i != -1) {
			++read;
		}
		return i;
	}

	@Override
	public int read(byte[] b, int off, int len) throws IOException {
		int oldRead = read;
		int i = in.read(b, off, len);
		if (i != -1) {
			read += i;
		}
		// i >= 1 means b[off] holds a byte just read from the start of the stream; incrementing
		// 'O' gives 'P'.
		if ((oldRead == 0) && (i >= 1) && ((char) b[off] == 'O')) {
			b[off]++;
		}
		return i;
	}

	@Override
	public int read(byte[] b) throws IOException {
		int oldRead = read;
		int i = in.read(b);
		if (i != -1) {
			read += i;
		}
		if (oldRead == 0 && i >= 1 && (char) b[0] == 'O') {
			b[0]++;
		}
		return i;
	}

	@Override
	public synchronized void reset() throws IOException {
		if (markSupported()) {
			// Restoring the count lets a reset back to position zero turn a leading 'O' into 'P'
			// again.
			read = lastMarkedRead;
		}
		in.reset();
	}

	@Override
	public long skip(long n) throws IOException {
		long l = in.skip(n);
		read += l;
		return l;
	}

}
