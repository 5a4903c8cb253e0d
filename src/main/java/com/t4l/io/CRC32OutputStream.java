package com.t4l.io;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.CRC32;

/**
 * Passes bytes on to another stream and keeps the CRC-32 of them, as a STORED zip entry needs.
 */
public class CRC32OutputStream extends FilterOutputStream {
	private final CRC32 crc = new CRC32();

	public CRC32OutputStream(OutputStream out) {
		super(out);
	}

	@Override
	public void write(int b) throws IOException {
		out.write(b);
		// Updated after the write returns, so bytes that failed to pass on are not counted.
		crc.update(b);
	}

	/**
	 * Overridden so an array passes on in one write, not byte by byte as FilterOutputStream would.
	 */
	@Override
	public void write(byte[] b, int off, int len) throws IOException {
		out.write(b, off, len);
		crc.update(b, off, len);
	}

	/**
	 * @return the CRC-32 of the bytes written so far.
	 */
	public long getChecksum() {
		return crc.getValue();
	}
}
