package com.t4l.audio;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Reads the chunk layout of a RIFF/WAVE file, to check and mend the size fields of its header.
 * Converters sometimes leave a WAV whose RIFF or data size does not match the file; readers then
 * refuse it or stop early.
 */
public class WavReader {
	private WavReader() {
	}

	/**
	 * True when the file is a RIFF/WAVE file whose RIFF size is the file length less 8 and whose
	 * data chunk (the last chunk read) ends within the file. A file that can't be read is not valid.
	 */
	public static boolean isValidSizeHeader(File file) {
		try (RandomAccessFile raf = new RandomAccessFile(file, "r")) {
			long length = raf.length();
			// The RIFF size counts everything after the 8-byte "RIFF" id and size.
			if (!isWave(raf) || readInt(raf, 4) != length - 8) {
				return false;
			}
			long dataOffset = findDataChunk(raf);
			// The data chunk's header is 8 bytes. Data may end before the end of the file, so
			// trailing chunks are accepted.
			return dataOffset >= 0 && dataOffset + 8 + readInt(raf, dataOffset + 4) <= length;
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Sets the RIFF size to the file length less 8, and the data size to the bytes from the start
	 * of the data to the end of the file.
	 * 
	 * @throws IOException if the file is no RIFF/WAVE file or has no data chunk.
	 */
	public static void fixCorruptSizeFields(File file) throws IOException {
		RandomAccessFile raf = new RandomAccessFile(file, "rw");
		try {
			long length = raf.length();
			if (!isWave(raf)) {
				throw new IOException("not a WAV file: " + file);
			}
			raf.seek(4);
			// The RIFF size is written before the data chunk is looked for, so it is changed even
			// when the method then throws.
			raf.write(WavFileWriter.littleEndian(length - 8));
			long dataOffset = findDataChunk(raf);
			if (dataOffset < 0) {
				throw new IOException("no data chunk in " + file);
			}
			raf.seek(dataOffset + 4);
			// Everything after the data header up to the end of the file is counted as data,
			// trailing chunks included.
			raf.write(WavFileWriter.littleEndian(length - dataOffset - 8));
		} finally {
			raf.close();
		}
	}

	private static boolean isWave(RandomAccessFile raf) throws IOException {
		if (raf.length() < 12) {
			return false;
		}
		return "RIFF".equals(readId(raf, 0)) && "WAVE".equals(readId(raf, 8));
	}

	/**
	 * Walks the chunks after the "WAVE" id up to the "data" chunk and gives its offset, or -1.
	 * The data chunk's own size is not trusted, so it is the last chunk looked at.
	 */
	private static long findDataChunk(RandomAccessFile raf) throws IOException {
		long pos = 12;
		long length = raf.length();
		// Stops when fewer than 8 bytes are left for a chunk header. A bad size that jumps past
		// the end gives -1.
		while (pos + 8 <= length) {
			if ("data".equals(readId(raf, pos))) {
				return pos;
			}
			long size = readInt(raf, pos + 4);
			// chunks are padded to an even size
			pos += 8 + size + (size % 2);
		}
		return -1;
	}

	private static String readId(RandomAccessFile raf, long pos) throws IOException {
		byte[] b = new byte[4];
		raf.seek(pos);
		raf.readFully(b);
		// ISO-8859-1 maps each byte to one char, so ids compare byte for byte.
		return new String(b, "ISO-8859-1");
	}

	/** An unsigned little-endian 32-bit value. */
	private static long readInt(RandomAccessFile raf, long pos) throws IOException {
		byte[] b = new byte[4];
		raf.seek(pos);
		raf.readFully(b);
		// Masking with 0xffL keeps the value unsigned, so 0xffffffff gives 4294967295, not -1.
		return (b[0] & 0xffL) | ((b[1] & 0xffL) << 8) | ((b[2] & 0xffL) << 16) | ((b[3] & 0xffL) << 24);
	}
}
