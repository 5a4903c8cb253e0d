/*
 * Copies the sound of a QuickTime sound media into a WAV file. It builds a javax.sound AudioFormat
 * from the media's first sound description and gathers every sample into memory. Where a different
 * rate is asked for, it resamples through AudioSystem. The stream then passes through
 * WavPCMAudioInputStreamFilter and goes to a WavFileWriter in 4096-byte blocks.
 */
package com.t4l.qt;

import com.t4l.audio.WavFileWriter;
import com.t4l.audio.WavFormatChunk;
import com.t4l.audio.WavPCMAudioInputStreamFilter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import quicktime.QTException;
import quicktime.std.movies.media.MediaSample;
import quicktime.std.movies.media.SoundDescription;
import quicktime.std.movies.media.SoundMedia;
import quicktime.util.QTUtils;

/**
 * Sound through QuickTime for Java.
 */
public class QTAudio {
	private QTAudio() {
	}

	/**
	 * Writes the uncompressed samples of a sound media to a WAV file, at the given sample rate, or
	 * at the media's own rate when the rate is -1.
	 */
	public static void extractAudioAsWaveFile(SoundMedia sound, File dest, int sampleRate) throws QTException, IOException {
		SoundDescription description = sound.getSoundDescription(1);
		int bits = description.getSampleSize();
		// 'twos' is big-endian signed, 'sowt' little-endian signed, 'raw ' unsigned bytes
		String dataFormat = QTUtils.fromOSType(description.getDataFormat());
		// Any data format other than 'sowt' counts as big-endian, and any other than 'raw ' as
		// signed, so an unlisted format is read as big-endian signed.
		boolean bigEndian = !"sowt".equals(dataFormat);
		boolean signed = !"raw ".equals(dataFormat);
		// The frame size is channels times bits over 8; for example, 2 channels of 16 bits give
		// 4-byte frames.
		AudioFormat format = new AudioFormat(signed ? AudioFormat.Encoding.PCM_SIGNED : AudioFormat.Encoding.PCM_UNSIGNED,
				description.getSampleRate(), bits, description.getNumberOfChannels(), description.getNumberOfChannels() * bits / 8,
				description.getSampleRate(), bigEndian);

		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		int time = 0;
		int count = sound.getSampleCount();
		while (time < count) {
			// Asks for every remaining sample from the current time; a result with no samples ends
			// the loop, so it cannot spin without progress.
			MediaSample sample = sound.getSample(Integer.MAX_VALUE, time, count - time);
			if (sample.numberOfSamples <= 0) {
				break;
			}
			bytes.write(sample.data.getBytes());
			time += sample.numberOfSamples;
		}
		byte[] data = bytes.toByteArray();
		// The frame count is the byte count over the frame size; for example, 176400 bytes in
		// 4-byte frames give 44100 frames.
		AudioInputStream in = new AudioInputStream(new ByteArrayInputStream(data), format, data.length / format.getFrameSize());
		// A requested rate within half a hertz of the media's rate counts as equal, so no
		// conversion is made.
		if (sampleRate != -1 && Math.abs(sampleRate - format.getSampleRate()) > 0.5f) {
			AudioFormat target = new AudioFormat(format.getEncoding(), sampleRate, bits, format.getChannels(), format.getFrameSize(),
					sampleRate, bigEndian);
			in = AudioSystem.getAudioInputStream(target, in);
		}
		in = new WavPCMAudioInputStreamFilter(in);
		AudioFormat out = in.getFormat();
		WavFileWriter writer = new WavFileWriter(dest);
		try {
			writer.writeFormat(new WavFormatChunk(1, out.getChannels(), (long) out.getSampleRate(), out.getSampleSizeInBits()));
			byte[] b = new byte[4096];
			int n;
			while ((n = in.read(b)) != -1) {
				writer.writeSample(b, 0, n);
			}
		} finally {
			// Both the writer and the stream are closed even when a read or write throws.
			writer.close();
			in.close();
		}
	}
}
