package com.t4l.audio;


import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;

/**
 * Scales the samples of 8- or 16-bit PCM audio by a volume that may change over time. Subclasses
 * give the volume (1 leaves a sample as it is) for a time in seconds from the start of the stream;
 * it is asked once for each frame. Scaled samples are clipped to the sample range.
 */
public abstract class VolumeAdjustedPCMAudioInputStream extends PCMBlockFilterStream {
	private final int frameSize;
	private final int sampleBytes;
	private final boolean signed;
	private final boolean bigEndian;
	private final float sampleRate;
	private long framesRead = 0;

	public VolumeAdjustedPCMAudioInputStream(AudioInputStream in) {
		super(in, in.getFormat(), in.getFormat().getFrameSize());
		AudioFormat format = in.getFormat();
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
	}

	/** The volume at the given time in seconds, where 1 is the volume of the source. */
	protected abstract float getVolume(float time);

	/** Scales the whole frames. */
	@Override
	protected void convert(byte[] buffer, int whole) {
		for (int frame = 0; frame < whole; frame += frameSize) {
			// framesRead runs on across calls, so the time is counted from the start of the
			// stream. For example, frame 22050 at 44100 Hz is 0.5 s.
			float volume = getVolume(framesRead / sampleRate);
			framesRead++;
			// A volume of exactly 1 leaves the bytes as they are.
			if (volume == 1f) {
				continue;
			}
			for (int i = frame; i < frame + frameSize; i += sampleBytes) {
				scale(buffer, i, volume);
			}
		}
	}

	private void scale(byte[] buffer, int i, float volume) {
		if (sampleBytes == 1) {
			// Unsigned 8-bit samples are centered on 0 so scaling works around silence. For
			// example, 200 becomes 72, at volume 0.5 becomes 36, and is stored as 164.
			int v = signed ? buffer[i] : (buffer[i] & 0xff) - 128;
			v = clip(Math.round(v * volume), -128, 127);
			buffer[i] = (byte) (signed ? v : v + 128);
		} else {
			int hi = bigEndian ? i : i + 1;
			int lo = bigEndian ? i + 1 : i;
			// The high byte sign-extends, which gives a signed value. Unsigned data is masked back
			// to 16 bits and moved down by 32768.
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
}
