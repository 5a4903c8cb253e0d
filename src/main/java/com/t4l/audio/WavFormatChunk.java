package com.t4l.audio;

import java.io.IOException;
import java.io.OutputStream;

/**
 * The "fmt " chunk of a WAV file: the format tag (1 is plain PCM), the number of channels, the
 * sample rate and the bits per sample. The byte rate and block alignment follow from these.
 */
public class WavFormatChunk {
	/** The size of the chunk's body for PCM data. */
	static final int PCM_BODY_SIZE = 16;

	private final int formatTag;
	private final int channels;
	private final long sampleRate;
	private final int bitsPerSample;

	public WavFormatChunk(int formatTag, int channels, long sampleRate, int bitsPerSample) {
		this.formatTag = formatTag;
		this.channels = channels;
		this.sampleRate = sampleRate;
		this.bitsPerSample = bitsPerSample;
	}

	/** The bytes of one frame: one sample of each channel, e.g. 4 for 16-bit stereo. */
	int getBlockAlign() {
		// Bits are rounded up to whole bytes. For example, 12-bit mono gives 2.
		return channels * ((bitsPerSample + 7) / 8);
	}

	long getByteRate() {
		// For example, 44100 Hz 16-bit stereo gives 44100 * 4 = 176400 bytes per second.
		return sampleRate * getBlockAlign();
	}

	/** Writes the chunk: its id, its size and its 16-byte body, all little-endian. */
	void write(OutputStream out) throws IOException {
		out.write(new byte[] { 'f', 'm', 't', ' ' });
		// The size is always 16, whatever the formatTag, and no extension fields are written.
		WavFileWriter.writeInt(out, PCM_BODY_SIZE);
		WavFileWriter.writeShort(out, formatTag);
		WavFileWriter.writeShort(out, channels);
		WavFileWriter.writeInt(out, sampleRate);
		WavFileWriter.writeInt(out, getByteRate());
		WavFileWriter.writeShort(out, getBlockAlign());
		WavFileWriter.writeShort(out, bitsPerSample);
	}
}
