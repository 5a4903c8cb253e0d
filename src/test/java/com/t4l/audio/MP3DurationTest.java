package com.t4l.audio;

import static org.junit.Assert.assertEquals;

import com.t4l.io.FileManager;
import com.t4l.prefs.PreferenceManager;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Properties;

import javax.sound.midi.MidiEvent;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.Sequence;
import javax.sound.midi.ShortMessage;
import javax.sound.midi.Track;

import org.junit.BeforeClass;
import org.junit.Test;

public class MP3DurationTest {

	/**
	 * The preference store is static and shared, so it is made only if no earlier test made it.
	 */
	@BeforeClass
	public static void preferencesAndFiles() {
		if (PreferenceManager.roaming == null) {
			PreferenceManager.roaming = new PreferenceManager("test", new Properties());
		}
		FileManager.initialize(null);
	}

	/**
	 * A page sound chosen as an MP3 (one second of tone made with lame) gets its duration from
	 * the toolkits that AudioUtilities loads for the program, JLayerAudioToolkit among them.
	 */
	@Test
	public void mp3DurationComesFromTheProgramsToolkits() throws Exception {
		File mp3 = File.createTempFile("tone", ".mp3");
		mp3.deleteOnExit();
		// The sound is copied out of the class path into a real file, since AudioEntry is given a
		// File.
		try (InputStream in = getClass().getResourceAsStream("one-second.mp3")) {
			Files.copy(in, mp3.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}

		AudioEntry entry = new AudioEntry(mp3);
		// lame's frames hold 1.08 s for one second of sound
		assertEquals(1.08, entry.getNaturalDuration(), 0.05);
	}

	/**
	 * A page sound chosen as a MIDI file (one note held two seconds at the default 120 beats a
	 * minute) gets its duration in seconds, like sampled sound.
	 */
	@Test
	public void midiDurationIsInSeconds() throws Exception {
		File mid = File.createTempFile("tune", ".mid");
		mid.deleteOnExit();
		// 480 ticks to a quarter note.
		Sequence sequence = new Sequence(Sequence.PPQ, 480);
		Track track = sequence.createTrack();
		track.add(new MidiEvent(new ShortMessage(ShortMessage.NOTE_ON, 0, 60, 93), 0));
		// 1920 ticks is 4 beats. At the default 120 beats a minute a beat is 0.5 s, so the note
		// lasts 2 s.
		track.add(new MidiEvent(new ShortMessage(ShortMessage.NOTE_OFF, 0, 60, 0), 1920));
		MidiSystem.write(sequence, 0, mid);

		AudioEntry entry = new AudioEntry(mid);
		assertEquals(2.0, entry.getNaturalDuration(), 0.05);
	}
}
