package com.t4l.audio;

import java.io.IOException;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

/**
 * Stretches or squeezes PCM audio in time by resampling it: every output frame is taken, by linear
 * interpolation, from the input at (output frame * ratio). The output has the same format, so a
 * stretched sound plays slower and lower, a squeezed one faster and higher. With another sample
 * rate for the output format the same stream converts the sample rate.
 */
public class StretchedAudioInputStream extends AudioInputStream {

	/** Stretches the audio so that it lasts the given number of seconds. */
	public static AudioInputStream create(AudioInputStream in, double duration) {
		AudioFormat format = in.getFormat();
		long inFrames = in.getFrameLength();
		if (inFrames == AudioSystem.NOT_SPECIFIED || inFrames <= 0) {
			throw new IllegalArgumentException("the length of the audio is not known");
		}
		// For example, 2.5 s at 44100 frames/s gives 110250 output frames. There is at least 1
		// frame, so the ratio never divides by zero.
		long outFrames = Math.max(1, Math.round(duration * format.getFrameRate()));
		// For example, 220500 input frames over 110250 output frames gives a ratio of 2.0. Every
		// second input frame is used, and the sound plays faster and higher.
		return new StretchedAudioInputStream(in, format, (double) inFrames / outFrames, outFrames);
	}

	private final AudioInputStream source;
	/** Input frames per output frame. */
	private final double ratio;
	private final int channels, sampleBytes, frameSize;
	private final boolean signed, bigEndian;
	private final byte[] inFrame;
	/** The input frames at index and index + 1, decoded per channel. */
	private final int[] current, next;
	private long index = -1;
	private boolean sourceEnded = false;
	private long outFrame = 0;
	private final byte[] outBuffer;
	private int outStart = 0, outEnd = 0;

	/**
	 * @param outFormat the format of the output; it differs from the input's at most in its sample
	 *            and frame rate.
	 * @param ratio input frames per output frame.
	 * @param outFrames the output length in frames, or AudioSystem.NOT_SPECIFIED.
	 */
	StretchedAudioInputStream(AudioInputStream in, AudioFormat outFormat, double ratio, long outFrames) {
		super(in, outFormat, outFrames);
		AudioFormat f = in.getFormat();
		this.source = in;
		this.ratio = ratio;
		this.channels = f.getChannels();
		this.sampleBytes = f.getSampleSizeInBits() / 8;
		this.frameSize = f.getFrameSize();
		this.signed = AudioFormat.Encoding.PCM_SIGNED.equals(f.getEncoding());
		if (!signed && !AudioFormat.Encoding.PCM_UNSIGNED.equals(f.getEncoding())) {
			throw new IllegalArgumentException("not PCM: " + f.getEncoding());
		}
		this.bigEndian = f.isBigEndian();
		this.inFrame = new byte[frameSize];
		this.current = new int[channels];
		this.next = new int[channels];
		this.outBuffer = new byte[frameSize * 1024];
	}

	/** Reads one input frame into the array; false at the end of the input. */
	private boolean readFrame(int[] samples) throws IOException {
		int n = 0;
		// read may return fewer bytes than asked, so this loops to a whole frame. A partial frame
		// at the end of the input is dropped.
		while (n < frameSize) {
			int r = source.read(inFrame, n, frameSize - n);
			if (r < 0) {
				return false;
			}
			n += r;
		}
		for (int c = 0; c < channels; c++) {
			samples[c] = PCMUtils.decodeSample(inFrame, c * sampleBytes, sampleBytes, signed, bigEndian);
		}
		return true;
	}

	/** Makes the next run of output frames; false when the input has ended. */
	private boolean fill() throws IOException {
		outStart = outEnd = 0;
		// Stops when the buffer holds 1024 frames, or when frameLength frames have been made.
		while (outEnd < outBuffer.length && (frameLength == AudioSystem.NOT_SPECIFIED || outFrame < frameLength)) {
			double pos = outFrame * ratio;
			long wanted = (long) Math.floor(pos);
			// The first call loads frames 0 and 1. For a one-frame input, next copies current, so
			// that frame is held.
			if (index < 0) {
				if (!readFrame(next)) {
					break;
				}
				System.arraycopy(next, 0, current, 0, channels);
				index = 0;
				sourceEnded = !readFrame(next);
				if (sourceEnded) {
					System.arraycopy(current, 0, next, 0, channels);
				}
			}
			// Moves on until current is the frame at floor(pos). Once the input ends, index stops
			// growing.
			while (index < wanted && !sourceEnded) {
				System.arraycopy(next, 0, current, 0, channels);
				index++;
				if (!readFrame(next)) {
					sourceEnded = true;
					System.arraycopy(current, 0, next, 0, channels);
				}
			}
			// With an unknown length the output ends with the input. With a known length, the last
			// frame is held until frameLength frames are made.
			if (index < wanted && frameLength == AudioSystem.NOT_SPECIFIED) {
				break;
			}
			// past the end of a short input the last frame is held
			double t = Math.min(1, Math.max(0, pos - index));
			// For example, pos 10.4 with index 10 gives 60% of current and 40% of next. The clamp
			// holds the last frame once index can no longer reach pos.
			for (int c = 0; c < channels; c++) {
				int v = (int) Math.round(current[c] + (next[c] - current[c]) * t);
				PCMUtils.encodeSample(v, outBuffer, outEnd + c * sampleBytes, sampleBytes, bigEndian);
			}
			outEnd += frameSize;
			outFrame++;
		}
		return outEnd > 0;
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
		// Refills only once the buffer is drained. The result is -1 when fill() makes nothing.
		if (outStart == outEnd && !fill()) {
			return -1;
		}
		int n = Math.min(len, outEnd - outStart);
		System.arraycopy(outBuffer, outStart, b, off, n);
		outStart += n;
		return n;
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
	public int available() {
		return outEnd - outStart;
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
