package com.t4l.animation.export;

import static org.junit.Assert.assertEquals;

import com.t4l.awt.Paintable;
import com.t4l.io.FileManager;
import com.t4l.io.location.FileLocation;
import com.t4l.prefs.PreferenceManager;
import com.t4l.slideshow.SlideShowAnimation;
import com.t4l.slideshow.VisualCanvasSlideShowSettings;
import com.t4l.swing.TaskDescription;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.Properties;

import javax.imageio.ImageIO;
import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.junit.Test;

public class AnimationExportHandlerTest {

	/**
	 * A page of one color filling the whole 64 × 48 it reports, so every pixel of its frame shows
	 * that color.
	 */
	static class Page implements Paintable {
		final Color color;

		Page(Color color) {
			this.color = color;
		}

		public int getWidth() {
			return 64;
		}

		public int getHeight() {
			return 48;
		}

		public void paint(Graphics g, boolean selected) {
			g.setColor(color);
			g.fillRect(0, 0, 64, 48);
		}
	}

	/** Finds the first atom of the given type under start..end, looking into the container atoms. */
	private static int find(ByteBuffer b, int start, int end, int type) {
		// Each atom starts with a 4-byte size and a 4-byte type, and the size steps to the next
		// one; the header must fit before end.
		for (int pos = start; pos + 8 <= end; pos += b.getInt(pos)) {
			if (b.getInt(pos + 4) == type) {
				return pos;
			}
			String t = new String(data(b, pos + 4, 4));
			// Only these container atoms are searched into; any other atom is skipped whole.
			if (t.matches("moov|trak|mdia|minf|stbl")) {
				// Children start after the 8-byte header and end where this atom ends.
				int found = find(b, pos + 8, pos + b.getInt(pos), type);
				if (found >= 0) {
					return found;
				}
			}
		}
		return -1;
	}

	private static byte[] data(ByteBuffer b, int pos, int length) {
		byte[] d = new byte[length];
		// This read moves the buffer's position; every other read here is absolute, so none
		// depends on it.
		b.position(pos);
		b.get(d);
		return d;
	}

	/**
	 * With QuickTime not working, the movie export of a two-page slide show (as Pixie's export
	 * panel hands it on) writes a plain mov of JPEG frames at the asked size, with the show's
	 * background sound as a sound track.
	 */
	@Test
	public void exportsSlideShowAsJpegMov() throws Exception {
		// The preference store is static and shared by tests, so it is made only if no earlier
		// test made it.
		if (PreferenceManager.roaming == null) {
			PreferenceManager.roaming = new PreferenceManager("test", new Properties());
		}
		FileManager.initialize(null);
		VisualCanvasSlideShowSettings settings = new VisualCanvasSlideShowSettings("test");
		settings.setDefaultSlideDurationInSecs(1);
		File wav = File.createTempFile("sound", ".wav");
		wav.deleteOnExit();
		// One second of silence: 8000 frames of 2 bytes, 16 000 bytes, 16-bit signed little-endian
		// mono.
		AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(new byte[8000 * 2]), new AudioFormat(8000, 16, 1, true, false), 8000),
				AudioFileFormat.Type.WAVE, wav);
		settings.setBackgroundSoundFile(wav);
		settings.setUsingBackgroundSound(true);
		SlideShowAnimation animation = new SlideShowAnimation(new Dimension(64, 48),
				new Paintable[] { new Page(Color.red), new Page(Color.blue) }, settings, null, false);
		AnimationExportHandler handler = new AnimationExportHandler(null, animation, null, 10);
		File file = File.createTempFile("movie", ".mov");
		file.deleteOnExit();
		// Exported at 32 × 24, half the show's 64 × 48, so the frame size proves the frames were
		// scaled.
		handler.export(new TaskDescription(), new FileLocation(file), "mov", "presentation", true, 32, 24);

		byte[] movie = Files.readAllBytes(file.toPath());
		ByteBuffer b = ByteBuffer.wrap(movie);
		int stco = find(b, 0, movie.length, 0x7374636f); // "stco" of the video track, the first
		int stsz = find(b, 0, movie.length, 0x7374737a); // "stsz"
		// In "stco", the count sits after the 8-byte header and 4 bytes of version and flags
		// (+12). Offsets follow at +16, so the last is at 12 + 4 × frames.
		int frames = b.getInt(stco + 12);
		assertEquals(animation.getFrameCount(), frames);
		int last = b.getInt(stco + 12 + 4 * frames);
		// In "stsz", the table starts at +20, after the sample size and count. The last frame's
		// size is at 20 + 4 × (frames − 1).
		BufferedImage frame = ImageIO.read(new ByteArrayInputStream(movie, last, b.getInt(stsz + 20 + 4 * (frames - 1))));
		assertEquals(32, frame.getWidth());
		assertEquals(24, frame.getHeight());
		// Center of the 32 × 24 frame; the last frame is the blue page. Dividing by 32 allows for
		// JPEG error: red must be 0–31 and blue 224–255.
		Color c = new Color(frame.getRGB(16, 12));
		assertEquals(0, c.getRed() / 32);
		assertEquals(7, c.getBlue() / 32);
		// Searching from the sound track's "smhd" skips the video track's "stsd"; the search then
		// walks the later siblings and goes down into "stbl".
		int soundStsd = find(b, find(b, 0, movie.length, 0x736d6864), movie.length, 0x73747364); // "stsd" after "smhd"
		// After the 8-byte header, version and flags, the entry count and the first entry's size,
		// the format code sits at +20.
		assertEquals(0x736f7774, b.getInt(soundStsd + 20)); // 16-bit sound: "sowt"
	}

	/** A GIF export with the basic palette (neither optimized nor grays) keeps a red page red. */
	@Test
	public void exportsGifWithBasicPaletteInItsColors() throws Exception {
		if (PreferenceManager.roaming == null) {
			PreferenceManager.roaming = new PreferenceManager("test", new Properties());
		}
		FileManager.initialize(null);
		SlideShowAnimation animation = new SlideShowAnimation(new Dimension(64, 48),
				new Paintable[] { new Page(Color.red) }, new VisualCanvasSlideShowSettings("test"), null, false);
		AnimationExportHandler handler = new AnimationExportHandler(null, animation, null, 10);
		// as the GIF settings panel stores a choice of the basic palette
		handler.preferences.setBoolean("factory.gifAnimationExport.basic", true);
		handler.preferences.setBoolean("factory.gifAnimationExport.optimized", false);
		File file = File.createTempFile("movie", ".gif");
		file.deleteOnExit();
		handler.export(new TaskDescription(), new FileLocation(file), "gif", "factory", false, 64, 48);

		BufferedImage frame = ImageIO.read(file);
		// Compared exactly, not within a tolerance as the JPEG frames are, at the center of the 64
		// × 48 page.
		assertEquals(new Color(255, 0, 0), new Color(frame.getRGB(32, 24)));
	}
}
