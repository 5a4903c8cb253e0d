package com.t4l.qt.io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;

import org.junit.Test;

public class JPEGMovWriterTest {

	/** Finds the atoms of a movie by path, e.g. "moov/trak/mdia/minf/stbl/stco"; later tracks win. */
	private static void atoms(ByteBuffer b, int start, int end, String path, Map<String, Integer> found) {
		int pos = start;
		while (pos + 8 <= end) {
			int size = b.getInt(pos);
			// A size under 8 cannot hold the atom's own header, and a size of 0 would stop pos
			// from advancing.
			if (size < 8) {
				throw new AssertionError("bad atom size " + size + " at " + pos);
			}
			byte[] t = new byte[4];
			b.position(pos + 4);
			b.get(t);
			String name = path + new String(t);
			found.put(name, pos);
			// Only container atoms are entered; the bytes of any other atom are data, not child
			// atoms.
			if (name.matches(".*(moov|trak|mdia|minf|stbl|edts)")) {
				atoms(b, pos + 8, pos + size, name + "/", found);
			}
			pos += size;
		}
	}

	/** Frames are JPEGs at the offsets the header gives; a sound starting late is cut off where the video ends. */
	@Test
	public void writesJpegFramesAndClippedSound() throws Exception {
		File file = File.createTempFile("test", ".mov");
		file.deleteOnExit();
		JPEGMovWriter writer = new JPEGMovWriter(file);
		// Ten seconds of silent 8 kHz, 16-bit mono PCM: 8000 * 2 * 10 = 160000 bytes, which is
		// 80000 frames.
		byte[] pcm = new byte[8000 * 2 * 10];
		writer.addAudioTrack(new AudioInputStream(new ByteArrayInputStream(pcm), new AudioFormat(8000, 16, 1, true, true), 80000), 0.5f, 10f);
		for (int i = 0; i < 3; i++) {
			// Three frames of 0.5 s make 1.5 s of video.
			writer.addFrame(0.5f, new BufferedImage(32, 24, BufferedImage.TYPE_INT_RGB), 0.8f);
		}
		writer.close(false);

		byte[] data = Files.readAllBytes(file.toPath());
		ByteBuffer b = ByteBuffer.wrap(data);
		Map<String, Integer> found = new HashMap<String, Integer>();
		atoms(b, 0, data.length, "", found);
		// In a version 0 mvhd the time scale sits at offset 20 and the duration at 24; 1.5 s at
		// 600 units a second is 900.
		assertEquals(600, b.getInt(found.get("moov/mvhd") + 20));
		assertEquals(900, b.getInt(found.get("moov/mvhd") + 24)); // 1.5 s of video

		// the video track is written first, so its chunk offsets come before the sound's
		int soundStco = found.get("moov/trak/mdia/minf/stbl/stco");
		int soundStsz = found.get("moov/trak/mdia/minf/stbl/stsz");
		// In stsz the sample count is at 16; one sample per frame at 8000 Hz means 8000 samples
		// for 1 s.
		assertEquals(8000, b.getInt(soundStsz + 16)); // 1 s of sound: from 0.5 s to 1.5 s
		// In stco the entry count is at 12 and the first chunk offset at 16.
		assertTrue(b.getInt(soundStco + 16) > 0);

		int videoStco = -1;
		int moov = found.get("moov");
		// Each track is walked into its own map because the flat map keeps only the last track;
		// vmhd marks the video track.
		for (int pos = moov + 8; pos < moov + b.getInt(moov); pos += b.getInt(pos)) {
			Map<String, Integer> trak = new HashMap<String, Integer>();
			if (b.getInt(pos + 4) == 0x7472616b) { // "trak"
				atoms(b, pos + 8, pos + b.getInt(pos), "", trak);
			}
			if (trak.containsKey("mdia/minf/vmhd")) {
				videoStco = trak.get("mdia/minf/stbl/stco");
			}
		}
		// The video track holds three chunk offsets, one for each frame.
		assertEquals(3, b.getInt(videoStco + 12));
		int first = b.getInt(videoStco + 16);
		BufferedImage frame = ImageIO.read(new ByteArrayInputStream(data, first, data.length - first));
		assertEquals(32, frame.getWidth());
		assertEquals(24, frame.getHeight());
	}
}
