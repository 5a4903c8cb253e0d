package com.t4l.audio;

import java.io.IOException;
import java.io.InputStream;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

/**
 * Gives PCM audio in the form a WAV file holds: 8-bit samples unsigned, wider samples signed and
 * little-endian. The sample size, rate and channels stay as they are; other encodings are first
 * decoded to signed PCM through Java Sound.
 */
public class WavPCMAudioInputStreamFilter extends AudioInputStream {

	/** True when the format can go into a WAV file as it is. */
	public static boolean isWavCompatible(AudioFormat format) {
		AudioFormat.Encoding encoding = format.getEncoding();
		int bits = format.getSampleSizeInBits();
		if (bits == 8) {
			return AudioFormat.Encoding.PCM_UNSIGNED.equals(encoding);
		}
		return bits > 8 && bits % 8 == 0 && AudioFormat.Encoding.PCM_SIGNED.equals(encoding) && !format.isBigEndian();
	}

	private final AudioInputStream source;
	/** Turn big-endian samples round. */
	private final boolean swapBytes;
	/** Flip the sign bit, between signed and unsigned. */
	private final boolean flipSign;
	private final int sampleBytes;
	/** Converted bytes not yet handed out, from bufferStart to bufferEnd. */
	private final byte[] buffer = new byte[4096];
	private int bufferStart = 0, bufferEnd = 0;
	/** Bytes at the end of the last read that don't make a whole sample yet. */
	private int partial = 0;

	public WavPCMAudioInputStreamFilter(AudioInputStream in) {
		this(toPCM(in), true);
	}

	private WavPCMAudioInputStreamFilter(AudioInputStream pcm, boolean isPCM) {
		super(pcm, wavFormat(pcm.getFormat()), pcm.getFrameLength());
		AudioFormat src = pcm.getFormat();
		this.source = pcm;
		this.sampleBytes = src.getSampleSizeInBits() / 8;
		this.swapBytes = sampleBytes > 1 && src.isBigEndian();
		boolean signed = AudioFormat.Encoding.PCM_SIGNED.equals(src.getEncoding());
		this.flipSign = (sampleBytes == 1) == signed;
	}

	private static AudioInputStream toPCM(AudioInputStream in) {
		AudioFormat.Encoding encoding = in.getFormat().getEncoding();
		if (AudioFormat.Encoding.PCM_SIGNED.equals(encoding) || AudioFormat.Encoding.PCM_UNSIGNED.equals(encoding)) {
			return in;
		}
		return AudioSystem.getAudioInputStream(AudioFormat.Encoding.PCM_SIGNED, in);
	}

	private static AudioFormat wavFormat(AudioFormat src) {
		int bits = src.getSampleSizeInBits();
		return new AudioFormat(bits == 8 ? AudioFormat.Encoding.PCM_UNSIGNED : AudioFormat.Encoding.PCM_SIGNED,
				src.getSampleRate(), bits, src.getChannels(), src.getFrameSize(), src.getFrameRate(), false);
	}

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

	/**
	 * Reads on until at least one whole sample is there and turns the whole samples into the WAV
	 * form. A partial sample at the end of the stream is dropped. Returns false at the end.
	 */
	private boolean fill() throws IOException {
		System.arraycopy(buffer, bufferEnd, buffer, 0, partial);
		int n = partial;
		while (n < sampleBytes) {
			int r = source.read(buffer, n, buffer.length - n);
			if (r < 0) {
				bufferStart = bufferEnd = partial = 0;
				return false;
			}
			n += r;
		}
		int whole = n - n % sampleBytes;
		for (int i = 0; i < whole; i += sampleBytes) {
			if (swapBytes) {
				for (int a = 0, z = sampleBytes - 1; a < z; a++, z--) {
					byte t = buffer[i + a];
					buffer[i + a] = buffer[i + z];
					buffer[i + z] = t;
				}
			}
			if (flipSign) {
				// after any swap the most significant byte is the last one
				buffer[i + sampleBytes - 1] ^= (byte) 0x80;
			}
		}
		bufferStart = 0;
		bufferEnd = whole;
		partial = n - whole;
		return true;
	}

	@Override
	public long skip(long n) throws IOException {
		byte[] buffer = new byte[4096];
		long skipped = 0;
		while (skipped < n) {
			int r = read(buffer, 0, (int) Math.min(buffer.length, n - skipped));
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
