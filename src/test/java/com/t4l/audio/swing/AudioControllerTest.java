/*
 * Drives an AudioController's Play button against a stub audio toolkit that records each
 * PlaybackIteration in a shared queue instead of playing sound. assertPlays sets a selection on
 * the timeline, clicks Play and takes one iteration from the queue. It then checks that
 * iteration's start time, end time and rate. The test runs it once on a looping sound and once on
 * a sound stretched to a set duration.
 */
package com.t4l.audio.swing;

import static org.junit.Assert.assertEquals;

import com.t4l.audio.AudioEntry;
import com.t4l.audio.AudioPlaybackPlan;
import com.t4l.audio.AudioUtilities;
import com.t4l.audio.JavaAudioInputStreamToolkit;
import com.t4l.io.FileManager;
import com.t4l.prefs.PreferenceManager;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.Properties;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.junit.Test;

public class AudioControllerTest {
	/**
	 * Holds at most 4 iterations; each assertPlays takes one out, and add throws
	 * IllegalStateException if the queue is ever full.
	 */
	static final BlockingQueue<AudioPlaybackPlan.PlaybackIteration> played = new ArrayBlockingQueue<>(4);

	/** Play with 0.5 s to 1 s of a 2 s sound selected plays that part, stretched to the set duration. */
	@Test
	public void playPlaysTheSelectionAtTheStretchRate() throws Exception {
		if (PreferenceManager.roaming == null) {
			PreferenceManager.roaming = new PreferenceManager("test", new Properties());
		}
		PreferenceManager.roaming.setBoolean("useJavaSoundPlayback", false);
		FileManager.initialize(null);
		AudioUtilities.initialize();
		AudioUtilities.addAudioToolkit(new JavaAudioInputStreamToolkit() {
			public Playback play(AudioEntry entry, AudioPlaybackPlan.PlaybackIteration i) {
				played.add(i);
				return GoodPlayback.SUCCESSFUL;
			}
		});

		AudioEntry looping = sound();
		assertPlays(looping, 0.5, 1.0, 1f);
		AudioEntry stretched = sound();
		stretched.setLooping(false);
		stretched.setDuration(1.0);
		// The expected rate 2 matches the 2 s sound set to last 1.0 s (2 / 1); the looping sound
		// keeps rate 1.
		assertPlays(stretched, 0.5, 1.0, 2f);
	}

	private static void assertPlays(AudioEntry entry, double start, double end, float rate) throws Exception {
		AudioController controller = new AudioController(entry, true);
		controller.timeline.setSelectionStartTime(start);
		controller.timeline.setSelectionEndTime(end);
		controller.timeline.setSelectedTime(end);
		controller.playButton.doClick();
		// Waits up to 10 s for the stub to record the iteration the click produces.
		AudioPlaybackPlan.PlaybackIteration i = played.poll(10, TimeUnit.SECONDS);
		assertEquals(start, i.audioStartTime, 0.01);
		assertEquals(end, i.audioEndTime, 0.01);
		assertEquals(rate, i.rate, 0.05);
	}

	/** Two seconds of silence as a WAV file. */
	private static AudioEntry sound() throws Exception {
		// 8000 Hz, 16-bit, mono, signed, little-endian: 16000 frames of 2 bytes fill the 32000
		// zero bytes and last 16000 / 8000 = 2 s.
		AudioFormat format = new AudioFormat(8000, 16, 1, true, false);
		File wav = File.createTempFile("sound", ".wav");
		wav.deleteOnExit();
		AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(new byte[32000]), format, 16000),
				AudioFileFormat.Type.WAVE, wav);
		return new AudioEntry(wav);
	}
}
