package com.t4l.audio;

import java.io.IOException;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;

/**
 * Reads PCM audio from a source in whole blocks (samples or frames) and hands each run of whole
 * blocks to {@link #convert(byte[], int)} before giving it out. A partial block at the end of the
 * stream is dropped.
 */
abstract class PCMBlockFilterStream extends AudioInputStream {
	private final AudioInputStream source;
	private final int blockSize;
	/** Converted bytes not yet handed out, from bufferStart to bufferEnd. */
	private final byte[] buffer;
	private int bufferStart = 0, bufferEnd = 0;
	/** Bytes at the end of the last read that don't make a whole block yet. */
	private int partial = 0;

	PCMBlockFilterStream(AudioInputStream source, AudioFormat format, int blockSize) {
		super(source, format, source.getFrameLength());
		this.source = source;
		this.blockSize = blockSize;
		// The largest multiple of blockSize up to 4096, but at least one block: 6 gives 4092, 5000
		// gives 5000. blockSize must be positive.
		this.buffer = new byte[Math.max(blockSize, 4096 - 4096 % blockSize)];
	}

	/** Converts the whole blocks at the start of the buffer, in place. */
	protected abstract void convert(byte[] buffer, int length);

	@Override
	public int read() throws IOException {
		byte[] b = new byte[1];
		return read(b, 0, 1) < 0 ? -1 : (b[0] & 0xff);
	}

	@Override
	public int read(byte[] b, int off, int len) throws IOException {
		if (len == 0) {
			return 0;
		}
		// Refills only once every converted byte has been handed out.
		if (bufferStart == bufferEnd && !fill()) {
			return -1;
		}
		int n = Math.min(len, bufferEnd - bufferStart);
		System.arraycopy(buffer, bufferStart, b, off, n);
		bufferStart += n;
		return n;
	}

	/** Reads on until at least one whole block is there and converts the whole blocks. */
	private boolean fill() throws IOException {
		// The leftover partial block, not yet converted, sits just past the converted bytes; it
		// moves to the front ahead of new data.
		System.arraycopy(buffer, bufferEnd, buffer, 0, partial);
		int n = partial;
		// Loops until a whole block is there, so a read of 0 bytes simply reads again.
		while (n < blockSize) {
			int r = source.read(buffer, n, buffer.length - n);
			if (r < 0) {
				// The end of the source drops any partial block left.
				bufferStart = bufferEnd = partial = 0;
				return false;
			}
			n += r;
		}
		// Example: blockSize 4 and 4094 bytes give 4092 converted and 2 kept.
		int whole = n - n % blockSize;
		convert(buffer, whole);
		bufferStart = 0;
		bufferEnd = whole;
		partial = n - whole;
		return true;
	}

	@Override
	public long skip(long n) throws IOException {
		// Skips by reading, so skipped bytes go through the same block path.
		byte[] b = new byte[4096];
		long skipped = 0;
		while (skipped < n) {
			int r = read(b, 0, (int) Math.min(b.length, n - skipped));
			if (r < 0) {
				break;
			}
			skipped += r;
		}
		return skipped;
	}

	@Override
	public int available() throws IOException {
		// Counts only converted bytes, not the partial block or the source.
		return bufferEnd - bufferStart;
	}

	@Override
	public void close() throws IOException {
		source.close();
	}

	@Override
	public boolean markSupported() {
		return false;
	}
}
