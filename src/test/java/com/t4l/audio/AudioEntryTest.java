package com.t4l.audio;

import static org.junit.Assert.assertEquals;

import com.t4l.io.FileManager;
import com.t4l.io.ResourceManager;
import com.t4l.io.ResourceWriter;
import com.t4l.prefs.PreferenceManager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.junit.Test;

public class AudioEntryTest {

	/**
	 * A page sound edited into a new file of the same length (a volume change) is saved with its
	 * original, so the original can still be restored after the document is opened again.
	 */
	@Test
	public void editedSoundOfSameLengthIsSavedWithItsOriginal() throws Exception {
		// The preference store is static and shared, so it is made only if no earlier test made
		// it.
		if (PreferenceManager.roaming == null) {
			PreferenceManager.roaming = new PreferenceManager("test", new Properties());
		}
		FileManager.initialize(null);
		// Both files are 3200 bytes and differ only in sample level, so the edit keeps the length.
		AudioEntry entry = new AudioEntry(wav("original", (byte) 40));
		entry.setFile(wav("edited", (byte) 20));

		final List<String> saved = new ArrayList<String>();
		// Records the name of each resource the entry asks to save, instead of writing anything.
		ResourceManager rm = new ResourceManager() {
			public long getID() {
				return 1;
			}

			public String addUniqueResource(String name, ResourceWriter res, int priority) {
				saved.add(name);
				return name;
			}

			public String addUniqueResource(String name, ResourceWriter res) {
				return addUniqueResource(name, res, MEDIUM_PRIORITY);
			}

			public String addResource(String desiredKey, ResourceWriter res) {
				return addUniqueResource(desiredKey, res);
			}
		};
		entry.outputXML(new PrintStream(new ByteArrayOutputStream()), "", rm);

		// One resource for the edited sound and one for its original.
		assertEquals(2, saved.size());
	}

	/** A fifth of a second of 16-bit mono sound whose samples all hold the given byte. */
	private static File wav(String name, byte level) throws Exception {
		// 3200 bytes at 2 bytes a frame is 1600 frames; at 8000 frames a second that is 0.2 s.
		byte[] samples = new byte[3200];
		Arrays.fill(samples, level);
		File wav = File.createTempFile(name, ".wav");
		wav.deleteOnExit();
		AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(samples),
				new AudioFormat(8000, 16, 1, true, false), 1600), AudioFileFormat.Type.WAVE, wav);
		return wav;
	}
}
