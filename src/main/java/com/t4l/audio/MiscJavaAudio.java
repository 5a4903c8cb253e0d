package com.t4l.audio;

import com.t4l.io.FileManager;
import com.t4l.io.MiscIO;

import java.io.File;
import java.io.IOException;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

/**
 * The audio formats behind the quality settings of AudioUtilities, and resampling of audio files
 * to them with Java Sound.
 */
public class MiscJavaAudio {
	private MiscJavaAudio() {
	}

	/**
	 * The signed 16-bit little-endian PCM format of a quality: best is 44.1 kHz stereo, high 44.1 kHz
	 * mono, medium and default 22.05 kHz mono, low 11.025 kHz mono. Anything else is taken as
	 * default.
	 */
	public static AudioFormat getFormat(String quality) {
		float rate = 22050;
		int channels = 1;
		if (AudioUtilities.VALUE_QUALITY_BEST.equals(quality)) {
			rate = 44100;
			channels = 2;
		} else if (AudioUtilities.VALUE_QUALITY_HIGH.equals(quality)) {
			rate = 44100;
		} else if (AudioUtilities.VALUE_QUALITY_LOW.equals(quality)) {
			rate = 11025;
		}
		// Example: best gives 44100 Hz, 2 channels of 16 bits, so 4-byte frames and 176400 bytes
		// per second.
		return new AudioFormat(rate, 16, channels, true, false);
	}

	/**
	 * Writes the audio file as a temporary WAV file in the format of the quality and returns it.
	 * A file that already has that format is returned as it is.
	 * 
	 * @throws IOException if the file can't be read.
	 */
	public static File resampleAudioFile(File file, String quality) throws IOException {
		AudioFormat target = getFormat(quality);
		AudioInputStream in = AudioUtilities.getAudioInputStream(file, true);
		if (in == null) {
			throw new IOException("unreadable audio file: " + file);
		}
		try {
			in = AudioInputStreamToolkit.convertToPCM(in);
			AudioFormat f = in.getFormat();
			// A file is returned unchanged only when it is WAV already in the target format; a
			// matching file of another type is still rewritten.
			if ("wav".equalsIgnoreCase(MiscIO.getSuffix(file)) && matches(f, target)) {
				return file;
			}
			// sample size, sign, byte order and channels through Java Sound, then the rate here
			AudioFormat sameRate = new AudioFormat(f.getSampleRate(), 16, target.getChannels(), true, false);
			if (!matches(f, sameRate)) {
				in = AudioSystem.getAudioInputStream(sameRate, in);
			}
			// Rates within half a hertz count as equal, as in matches.
			if (Math.abs(f.getSampleRate() - target.getSampleRate()) > 0.5f) {
				// Example: 44100 to 22050 gives 2.0, so 441000 frames become 220500.
				double ratio = f.getSampleRate() / target.getSampleRate();
				long frames = in.getFrameLength() == AudioSystem.NOT_SPECIFIED ? AudioSystem.NOT_SPECIFIED
						: (long) (in.getFrameLength() / ratio);
				in = new StretchedAudioInputStream(in, target, ratio, frames);
			}
			File out = FileManager.createTempFile(-1, null, "resampled", "wav", true);
			WavFileWriter writer = new WavFileWriter(out);
			try {
				// Format tag 1 is PCM in WAV; the rate is written as a whole number of hertz.
				writer.writeFormat(new WavFormatChunk(1, target.getChannels(), (long) target.getSampleRate(), 16));
				byte[] b = new byte[4096];
				int n;
				while ((n = in.read(b)) != -1) {
					writer.writeSample(b, 0, n);
				}
			} finally {
				writer.close();
			}
			return out;
		} finally {
			// Runs on the early return too; in names the last stream wrapped by then.
			in.close();
		}
	}

	/**
	 * Frame size and frame rate are not compared.
	 */
	private static boolean matches(AudioFormat a, AudioFormat b) {
		return a.getEncoding().equals(b.getEncoding()) && a.getSampleSizeInBits() == b.getSampleSizeInBits() && a.getChannels() == b.getChannels()
				&& a.isBigEndian() == b.isBigEndian() && Math.abs(a.getSampleRate() - b.getSampleRate()) < 0.5f;
	}
}
