package com.t4l.audio;

import static org.junit.Assert.assertEquals;

import com.t4l.io.FileManager;
import com.t4l.prefs.PreferenceManager;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.Properties;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.junit.Test;

public class SimpleAudioPlayerToolkitTest {

	/**
	 * Without DirectShow or QuickTime the player for a page sound is the generic one, which plays
	 * through AudioUtilities; the toolkit must not take the clip, or each play starts another.
	 */
	@Test
	public void pageSoundIsNotHandedBackThroughTheGenericPlayer() throws Exception {
		if (PreferenceManager.roaming == null) {
			PreferenceManager.roaming = new PreferenceManager("test", new Properties());
		}
		FileManager.initialize(null);
		AudioFormat format = new AudioFormat(8000, 16, 1, true, false);
		File wav = File.createTempFile("page", ".wav");
		wav.deleteOnExit();
		AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(new byte[3200]), format, 1600),
				AudioFileFormat.Type.WAVE, wav);

		AudioEntry entry = new AudioEntry(wav);
		AudioToolkit.Playback result = new AudioPlaybackPlan(entry, false)
				.execute(entry, new SimpleAudioPlayerToolkit(), null);
		assertEquals(AudioToolkit.BadPlayback.UNSUPPORTED, result);
	}
}
