package com.t4l.io;

import java.io.OutputStream;
import java.util.zip.CRC32;

/**
 * Writes nowhere: it only counts the bytes and keeps their CRC-32, so that a resource can be
 * compared with others without being stored.
 */
public class CRCFakeOutputStream extends OutputStream {
	private final CRC32 crc = new CRC32();
	private int size = 0;

	@Override
	public void write(int b) {
		crc.update(b);
		size++;
	}

	@Override
	public void write(byte[] b, int off, int len) {
		crc.update(b, off, len);
		size += len;
	}

	/**
	 * @return the number of bytes written.
	 */
	public int size() {
		return size;
	}

	/**
	 * Together with size(), lets two resources be taken as equal without keeping their bytes.
	 */
	public long getChecksum() {
		return crc.getValue();
	}
}
