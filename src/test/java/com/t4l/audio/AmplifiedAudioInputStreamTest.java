package com.t4l.audio;

import static org.junit.Assert.assertArrayEquals;

import javax.sound.sampled.AudioFormat;

import org.junit.Test;

public class AmplifiedAudioInputStreamTest {

	/** A recorded 16-bit sample doubled past full scale is held at full scale, not wrapped. */
	@Test
	public void loud16BitSamplesClipAtFullScale() {
		// 20000 and -20000, little-endian
		byte[] data = { 0x20, 0x4e, (byte) 0xe0, (byte) 0xb1 };
		// 20000 × 2 = 40000 is past 32767, and −40000 is past −32768. Wrapping would give −25536
		// and 25536 instead of the limits.
		AmplifiedAudioInputStream.amplify(data, 2f, new AudioFormat(8000, 16, 1, true, false));
		// 32767 and -32768
		assertArrayEquals(new byte[] { (byte) 0xff, 0x7f, 0x00, (byte) 0x80 }, data);
	}

	/** Unsigned 8-bit samples are doubled around the silent level 128. */
	@Test
	public void unsigned8BitSamplesAreScaledAroundSilence() {
		byte[] data = { (byte) 128, (byte) 144, (byte) 112 };
		AmplifiedAudioInputStream.amplify(data, 2f, new AudioFormat(8000, 8, 1, false, false));
		// 144 is 16 above silence and doubles to 32 above it (160); 112 goes to 96; 128 stays
		// silent.
		assertArrayEquals(new byte[] { (byte) 128, (byte) 160, (byte) 96 }, data);
	}
}
