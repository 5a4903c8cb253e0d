package com.t4l.audio.tts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.junit.Test;

public class TTSEntryTest {

	/**
	 * A page's speech read back with only its text (no text box) is synthesized by FreeTTS into
	 * audible speech; FreeTTS's own file player stands in for the sound device this machine lacks.
	 */
	@Test
	public void pageSpeechIsSynthesizedIntoAudibleSamples() throws Exception {
		File base = new File(System.getProperty("java.io.tmpdir"), "tts-entry-test");
		File wav = new File(base.getPath() + ".wav");
		// A WAV left by an earlier run is removed, so the checks below cannot pass on old speech.
		wav.delete();
		// These are set before the entry plays, so the voice it uses writes to a file instead of a
		// sound device.
		System.setProperty("com.sun.speech.freetts.voice.defaultAudioPlayer", "com.sun.speech.freetts.audio.SingleFileAudioPlayer");
		// The file player adds ".wav" to this base name, giving the file opened below.
		System.setProperty("com.sun.speech.freetts.AudioPlayer.baseName", base.getPath());

		TTSEntry entry = new TTSEntry();
		entry.setString("Hello from the paint program");
		entry.play(System.currentTimeMillis(), false);

		FreeTTSTalker talker = (FreeTTSTalker) TTS.talker.talker;
		// Speech is awaited for at most 60 s.
		long end = System.currentTimeMillis() + 60000;
		while ((talker.speakable == null || !talker.speakable.isCompleted()) && System.currentTimeMillis() < end)
			Thread.sleep(100);
		entry.stop(); // deallocates the voice, which closes the file player and writes the WAV

		AudioInputStream in = AudioSystem.getAudioInputStream(wav);
		ByteBuffer samples = ByteBuffer.wrap(in.readAllBytes()).order(
				in.getFormat().isBigEndian() ? ByteOrder.BIG_ENDIAN : ByteOrder.LITTLE_ENDIAN);
		int peak = 0;
		while (samples.remaining() >= 2)
			peak = Math.max(peak, Math.abs(samples.getShort()));
		// More frames than one second's frame rate means over a second of sound.
		assertTrue("seconds of speech", in.getFrameLength() > in.getFormat().getFrameRate());
		// The loudest 16-bit sample must pass 3000 of 32767, so the file is not silence.
		assertTrue("peak " + peak, peak > 3000);
		wav.delete();
	}

	/** A copied page keeps its speech: the cloned entry has the same text and text box. */
	@Test
	public void clonedEntryKeepsItsTextAndTextBox() {
		TTSEntry entry = new TTSEntry();
		entry.setString("Hello from the paint program");
		entry.setTextBoxID(42);

		TTSEntry copy = (TTSEntry) entry.cloneNode();
		assertEquals("Hello from the paint program", copy.getString());
		assertEquals(42, copy.getTextBoxID());
	}
}
