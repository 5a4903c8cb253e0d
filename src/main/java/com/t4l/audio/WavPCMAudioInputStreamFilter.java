package com.t4l.audio;


import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

/**
 * Gives PCM audio in the form a WAV file holds: 8-bit samples unsigned, wider samples signed and
 * little-endian. The sample size, rate and channels stay as they are; other encodings are first
 * decoded to signed PCM through Java Sound.
 */
public class WavPCMAudioInputStreamFilter extends PCMBlockFilterStream {

	/** True when the format can go into a WAV file as it is. */
	public static boolean isWavCompatible(AudioFormat format) {
		AudioFormat.Encoding encoding = format.getEncoding();
		int bits = format.getSampleSizeInBits();
		if (bits == 8) {
			return AudioFormat.Encoding.PCM_UNSIGNED.equals(encoding);
		}
		// Wider samples must be whole bytes, signed and little-endian.
		return bits > 8 && bits % 8 == 0 && AudioFormat.Encoding.PCM_SIGNED.equals(encoding) && !format.isBigEndian();
	}

	/** Turn big-endian samples round. */
	private final boolean swapBytes;
	/** Flip the sign bit, between signed and unsigned. */
	private final boolean flipSign;
	private final int sampleBytes;

	public WavPCMAudioInputStreamFilter(AudioInputStream in) {
		this(toPCM(in), true);
	}

	private WavPCMAudioInputStreamFilter(AudioInputStream pcm, boolean isPCM) {
		super(pcm, wavFormat(pcm.getFormat()), pcm.getFormat().getSampleSizeInBits() / 8);
		AudioFormat src = pcm.getFormat();
		this.sampleBytes = src.getSampleSizeInBits() / 8;
		this.swapBytes = sampleBytes > 1 && src.isBigEndian();
		boolean signed = AudioFormat.Encoding.PCM_SIGNED.equals(src.getEncoding());
		// Flips 8-bit signed samples to unsigned and wider unsigned samples to signed. For
		// example, an 8-bit signed -128 (0x80) becomes 0x00.
		this.flipSign = (sampleBytes == 1) == signed;
	}

	private static AudioInputStream toPCM(AudioInputStream in) {
		AudioFormat.Encoding encoding = in.getFormat().getEncoding();
		if (AudioFormat.Encoding.PCM_SIGNED.equals(encoding) || AudioFormat.Encoding.PCM_UNSIGNED.equals(encoding)) {
			return in;
		}
		// Java Sound throws IllegalArgumentException when it has no such conversion.
		return AudioSystem.getAudioInputStream(AudioFormat.Encoding.PCM_SIGNED, in);
	}

	private static AudioFormat wavFormat(AudioFormat src) {
		int bits = src.getSampleSizeInBits();
		// Only the encoding and byte order change; the frame size and rates are kept.
		return new AudioFormat(bits == 8 ? AudioFormat.Encoding.PCM_UNSIGNED : AudioFormat.Encoding.PCM_SIGNED,
				src.getSampleRate(), bits, src.getChannels(), src.getFrameSize(), src.getFrameRate(), false);
	}

	/** Turns the whole samples into the WAV form. */
	@Override
	protected void convert(byte[] buffer, int whole) {
		for (int i = 0; i < whole; i += sampleBytes) {
			if (swapBytes) {
				// Reverses one sample. For a 24-bit sample, bytes 0 and 2 swap and the middle byte
				// stays.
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
	}
}
