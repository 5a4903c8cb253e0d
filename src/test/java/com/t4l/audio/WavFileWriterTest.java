/*
 * Checks WAV writing and repair. The first test sends big-endian 16-bit samples through
 * WavPCMAudioInputStreamFilter, copies them with WavFileWriter and has Java Sound read the file
 * back byte for byte. The second test writes a file, overwrites two header sizes, and expects
 * WavReader to flag the file and then mend it.
 */
package com.t4l.audio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.RandomAccessFile;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.junit.Test;

public class WavFileWriterTest {

	/** Big-endian samples are written as a WAV that Java Sound reads back sample for sample. */
	@Test
	public void bigEndianAudioRoundTripsThroughWav() throws Exception {
		// Four 16-bit samples, high byte first: 0x1234, 0x8001, 0x7fff and 0x0005.
		byte[] bigEndian = { 0x12, 0x34, (byte) 0x80, 0x01, 0x7f, (byte) 0xff, 0x00, 0x05 };
		AudioFormat f = new AudioFormat(8000, 16, 1, true, true);
		// The frame length of 4 is the 8 bytes divided by the 2-byte frames of format f.
		AudioInputStream in = new WavPCMAudioInputStreamFilter(new AudioInputStream(new ByteArrayInputStream(bigEndian), f, 4));
		assertTrue(WavPCMAudioInputStreamFilter.isWavCompatible(in.getFormat()));

		File file = File.createTempFile("test", ".wav");
		file.deleteOnExit();
		WavFileWriter writer = new WavFileWriter(file);
		writer.writeFormat(new WavFormatChunk(1, 1, 8000, 16));
		// A 3-byte buffer is not a whole number of 2-byte frames, so reads need not end on a
		// sample boundary.
		byte[] b = new byte[3];
		int n;
		while ((n = in.read(b)) != -1) {
			writer.writeSample(b, 0, n);
		}
		writer.close();

		assertTrue(WavReader.isValidSizeHeader(file));
		AudioInputStream back = AudioSystem.getAudioInputStream(file);
		assertEquals(4, back.getFrameLength());
		assertFalse(back.getFormat().isBigEndian());
		byte[] read = new byte[8];
		assertEquals(8, back.read(read));
		back.close();
		assertArrayEquals(new byte[] { 0x34, 0x12, 0x01, (byte) 0x80, (byte) 0xff, 0x7f, 0x05, 0x00 }, read);
	}

	/** A WAV whose sizes were left at zero is found invalid and mended. */
	@Test
	public void corruptSizeFieldsAreMended() throws Exception {
		File file = File.createTempFile("test", ".wav");
		file.deleteOnExit();
		WavFileWriter writer = new WavFileWriter(file);
		writer.writeFormat(new WavFormatChunk(1, 2, 22050, 8));
		writer.writeSample(new byte[100], 0, 100);
		writer.close();
		RandomAccessFile raf = new RandomAccessFile(file, "rw");
		// In a standard RIFF header, offset 4 holds the RIFF chunk size. With a 16-byte fmt chunk,
		// offset 40 holds the data chunk size.
		raf.seek(4);
		raf.writeInt(0);
		raf.seek(40);
		// writeInt writes high byte first, but either byte order gives a size far beyond the 100
		// data bytes.
		raf.writeInt(0x7fffffff);
		raf.close();
		assertFalse(WavReader.isValidSizeHeader(file));

		WavReader.fixCorruptSizeFields(file);

		assertTrue(WavReader.isValidSizeHeader(file));
		assertEquals(50, AudioSystem.getAudioInputStream(file).getFrameLength());
	}
}
