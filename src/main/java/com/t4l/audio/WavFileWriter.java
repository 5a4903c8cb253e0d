package com.t4l.audio;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;

/**
 * Writes a RIFF/WAVE file: first the format (writeFormat), then the sample bytes (writeSample).
 * The sizes in the header are only known at the end, so close() writes them in place.
 */
public class WavFileWriter {
	/** The offset of the RIFF size field, and of the data size field when the format chunk is PCM. */
	private static final int RIFF_SIZE_OFFSET = 4;
	/**
	 * 12 bytes of RIFF header, 8 of fmt chunk header, a 16-byte body and the 4-byte "data" id: 12
	 * + 8 + 16 + 4 = 40.
	 */
	private static final int DATA_SIZE_OFFSET = 12 + 8 + WavFormatChunk.PCM_BODY_SIZE + 4;

	private final File file;
	private OutputStream out;
	private boolean formatWritten = false;
	private long dataSize = 0;

	public WavFileWriter(File file) throws IOException {
		this.file = file;
		out = new BufferedOutputStream(new FileOutputStream(file));
		out.write(new byte[] { 'R', 'I', 'F', 'F' });
		// A placeholder that close() overwrites.
		writeInt(out, 0);
		out.write(new byte[] { 'W', 'A', 'V', 'E' });
	}

	/** Writes the format chunk and starts the data chunk; this must come before any sample. */
	public void writeFormat(WavFormatChunk format) throws IOException {
		if (formatWritten) {
			throw new IllegalStateException("the format was already written");
		}
		format.write(out);
		out.write(new byte[] { 'd', 'a', 't', 'a' });
		writeInt(out, 0);
		formatWritten = true;
	}

	public void writeSample(byte[] data, int offset, int length) throws IOException {
		if (!formatWritten) {
			throw new IllegalStateException("the format must be written before the samples");
		}
		out.write(data, offset, length);
		dataSize += length;
	}

	/** Pads the data to an even length as RIFF asks, and fills in the RIFF and data sizes. */
	public void close() throws IOException {
		// A second close() does nothing.
		if (out == null) {
			return;
		}
		try {
			// The pad byte is not counted in dataSize. It is counted in the RIFF size, which comes
			// from the file length.
			if (formatWritten && dataSize % 2 == 1) {
				out.write(0);
			}
		} finally {
			out.close();
			out = null;
		}
		// The file is reopened only after the buffered stream is closed, so all bytes are written
		// and the length is final.
		RandomAccessFile raf = new RandomAccessFile(file, "rw");
		try {
			raf.seek(RIFF_SIZE_OFFSET);
			raf.write(littleEndian(raf.length() - 8));
			if (formatWritten) {
				raf.seek(DATA_SIZE_OFFSET);
				raf.write(littleEndian(dataSize));
			}
		} finally {
			raf.close();
		}
	}

	static byte[] littleEndian(long i) {
		// Only the low four bytes are kept, so a size of 4 GiB or more wraps.
		return new byte[] { (byte) i, (byte) (i >> 8), (byte) (i >> 16), (byte) (i >> 24) };
	}

	static void writeInt(OutputStream out, long i) throws IOException {
		out.write(littleEndian(i));
	}

	static void writeShort(OutputStream out, int i) throws IOException {
		out.write(i & 0xff);
		out.write((i >> 8) & 0xff);
	}
}
