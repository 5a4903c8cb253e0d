package com.t4l.audio;

import static org.junit.Assert.assertEquals;

import com.t4l.ds.DSAudioToolkit;
import com.t4l.io.FileManager;
import com.t4l.prefs.PreferenceManager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.util.Properties;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.junit.Test;

public class PageSoundToolkitsTest {

	/**
	 * Without DirectShow or QuickTime the player for a page sound is the generic one, which plays
	 * through AudioUtilities; the toolkit must not take the clip, or each play starts another.
	 */
	@Test
	public void pageSoundIsNotHandedBackThroughTheGenericPlayer() throws Exception {
		AudioEntry entry = pageSound();
		AudioToolkit.Playback result = new AudioPlaybackPlan(entry, false)
				.execute(entry, new SimpleAudioPlayerToolkit(), null);
		// UNSUPPORTED means the toolkit declined the sound instead of starting a playback.
		assertEquals(AudioToolkit.BadPlayback.UNSUPPORTED, result);
	}

	/**
	 * Without its native DirectShow layer the DirectShow toolkit cannot play a page sound: it says
	 * so the way the toolkit loop expects, so the next toolkit takes the sound, and prints no error
	 * (a printed error reaches the program's error handler as a fatal one).
	 */
	@Test
	public void missingDirectShowLayerLeavesThePageSoundToTheNextToolkit() throws Exception {
		AudioEntry entry = pageSound();
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// Anything the toolkit prints is caught here. The finally restores System.err even if
		// execute throws, so later tests do not print into this buffer.
		PrintStream err = System.err;
		System.setErr(new PrintStream(printed, true));
		AudioToolkit.Playback result;
		try {
			result = new AudioPlaybackPlan(entry, false).execute(entry, new DSAudioToolkit(), null);
		} finally {
			System.setErr(err);
		}
		assertEquals(AudioToolkit.BadPlayback.UNSUPPORTED, result);
		// An empty capture means nothing at all was printed.
		assertEquals("", printed.toString());
	}

	/** A fifth of a second of silence, as a WAV file chosen as a page's sound. */
	private static AudioEntry pageSound() throws Exception {
		// The preference store is static and shared, so it is made only if no earlier test made
		// it.
		if (PreferenceManager.roaming == null) {
			PreferenceManager.roaming = new PreferenceManager("test", new Properties());
		}
		FileManager.initialize(null);
		AudioFormat format = new AudioFormat(8000, 16, 1, true, false);
		File wav = File.createTempFile("page", ".wav");
		wav.deleteOnExit();
		// 3200 zero bytes: 1600 frames of 16-bit mono at 8000 a second, 0.2 s of silence.
		AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(new byte[3200]), format, 1600),
				AudioFileFormat.Type.WAVE, wav);
		return new AudioEntry(wav);
	}
}
