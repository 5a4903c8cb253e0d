package com.t4l.audio;

import java.io.IOException;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;

/**
 * Scales the samples of 8- or 16-bit PCM audio by a volume that may change over time. Subclasses
 * give the volume (1 leaves a sample as it is) for a time in seconds from the start of the stream;
 * it is asked once for each frame. Scaled samples are clipped to the sample range.
 */
public abstract class VolumeAdjustedPCMAudioInputStream extends AudioInputStream {
	private final AudioInputStream source;
	private final int frameSize;
	private final int sampleBytes;
	private final boolean signed;
	private final boolean bigEndian;
	private final float sampleRate;
	private long framesRead = 0;
	/** Converted bytes not yet handed out, from bufferStart to bufferEnd. */
	private final byte[] buffer;
	private int bufferStart = 0, bufferEnd = 0;
	/** Bytes at the end of the last read that don't make a whole frame yet. */
	private int partial = 0;

	public VolumeAdjustedPCMAudioInputStream(AudioInputStream in) {
		super(in, in.getFormat(), in.getFrameLength());
		AudioFormat format = in.getFormat();
		this.source = in;
		this.frameSize = format.getFrameSize();
		this.sampleBytes = format.getSampleSizeInBits() / 8;
		if (sampleBytes != 1 && sampleBytes != 2) {
			throw new IllegalArgumentException("unsupported bitsPerSample = " + format.getSampleSizeInBits());
		}
		this.signed = AudioFormat.Encoding.PCM_SIGNED.equals(format.getEncoding());
		if (!signed && !AudioFormat.Encoding.PCM_UNSIGNED.equals(format.getEncoding())) {
			throw new IllegalArgumentException("not PCM: " + format.getEncoding());
		}
		this.bigEndian = format.isBigEndian();
		this.sampleRate = format.getSampleRate();
		this.buffer = new byte[Math.max(frameSize, 4096 - 4096 % frameSize)];
	}

	/** The volume at the given time in seconds, where 1 is the volume of the source. */
	protected abstract float getVolume(float time);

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
		if (bufferStart == bufferEnd && !fill()) {
			return -1;
		}
		int n = Math.min(len, bufferEnd - bufferStart);
		System.arraycopy(buffer, bufferStart, b, off, n);
		bufferStart += n;
		return n;
	}

	/** Reads on until at least one whole frame is there and scales the whole frames. */
	private boolean fill() throws IOException {
		System.arraycopy(buffer, bufferEnd, buffer, 0, partial);
		int n = partial;
		while (n < frameSize) {
			int r = source.read(buffer, n, buffer.length - n);
			if (r < 0) {
				bufferStart = bufferEnd = partial = 0;
				return false;
			}
			n += r;
		}
		int whole = n - n % frameSize;
		for (int frame = 0; frame < whole; frame += frameSize) {
			float volume = getVolume(framesRead / sampleRate);
			framesRead++;
			if (volume == 1f) {
				continue;
			}
			for (int i = frame; i < frame + frameSize; i += sampleBytes) {
				scale(i, volume);
			}
		}
		bufferStart = 0;
		bufferEnd = whole;
		partial = n - whole;
		return true;
	}

	private void scale(int i, float volume) {
		if (sampleBytes == 1) {
			int v = signed ? buffer[i] : (buffer[i] & 0xff) - 128;
			v = clip(Math.round(v * volume), -128, 127);
			buffer[i] = (byte) (signed ? v : v + 128);
		} else {
			int hi = bigEndian ? i : i + 1;
			int lo = bigEndian ? i + 1 : i;
			int v = (buffer[hi] << 8) | (buffer[lo] & 0xff);
			if (!signed) {
				v = (v & 0xffff) - 32768;
			}
			v = clip(Math.round(v * volume), -32768, 32767);
			if (!signed) {
				v += 32768;
			}
			buffer[hi] = (byte) (v >> 8);
			buffer[lo] = (byte) v;
		}
	}

	private static int clip(int v, int min, int max) {
		return v < min ? min : (v > max ? max : v);
	}

	@Override
	public long skip(long n) throws IOException {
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
