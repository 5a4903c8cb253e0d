package com.t4l.visual.animation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assume.assumeNoException;

import com.t4l.awt.Repaintable;

import java.io.ByteArrayInputStream;
import java.io.File;

import javafx.scene.media.MediaException;
import javafx.scene.media.MediaPlayer;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.junit.Test;

public class VisualJFXAnimationMemberTest {

	/** A member with no repaint target, as one read back from a saved document, stops after start. */
	@Test
	public void startWithoutRepaintTargetCanBeStopped() throws Exception {
		// three seconds of 16-bit mono silence
		byte[] samples = new byte[3 * 16000];
		File wav = File.createTempFile("clip", ".wav");
		wav.deleteOnExit();
		AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(samples),
				new AudioFormat(8000, 16, 1, true, false), samples.length / 2), AudioFileFormat.Type.WAVE, wav);
		VisualJFXAnimationMember member;
		try {
			member = new VisualJFXAnimationMember((Repaintable) null, wav, null);
		} catch (UnsupportedOperationException | MediaException e) {
			// JavaFX starts only with GTK 3, and its player only with a sound output
			assumeNoException(e);
			return;
		}
		MediaPlayer player = member.jfxMediaPlayer;

		member.start();
		member.stop();

		long end = System.currentTimeMillis() + 5000;
		while (player.getStatus() != MediaPlayer.Status.STOPPED && System.currentTimeMillis() < end)
			Thread.sleep(20);
		assertEquals(MediaPlayer.Status.STOPPED, player.getStatus());
	}
}
