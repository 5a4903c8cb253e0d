/*
 * Checks that MpaFramer joins MPEG audio bytes that arrive split across input samples into whole
 * frames and passes each frame on to a sink. Here the sink is a JSink whose acceptSample records
 * the length of every sample it gets.
 */
package de.rennotro.dsj.sink;

import static org.junit.Assert.assertEquals;

import de.rennotro.dsj.DSMediaType;
import de.rennotro.dsj.JSampleBuffer;
import de.rennotro.dsj.SampleBuffer;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class MpaFramerTest {

	/** 320 kbps MPEG-1 layer III frames at 44.1 kHz are 1044 bytes, more than the old 1024-byte buffer. */
	@Test
	public void deliversFrameLongerThan1024BytesAcrossSamples() {
		// Each frame begins with the header 0xFF 0xFB 0xE0: sync word, MPEG-1 layer III, bitrate
		// index 14 (320 kbps), 44.1 kHz and no padding. That gives 144 * 320000 / 44100, rounded
		// down to 1044 bytes, and every other byte stays zero.
		byte[] stream = new byte[3 * 1044];
		for (int f = 0; f < 3; f++) {
			stream[f * 1044] = (byte) 0xFF;
			stream[f * 1044 + 1] = (byte) 0xFB;
			stream[f * 1044 + 2] = (byte) 0xE0;
		}
		final List<Integer> delivered = new ArrayList<Integer>();
		// Only the lengths are kept, and returning true accepts every sample.
		JSink sink = new JSink(0, null, 0) {
			boolean acceptSample(SampleBuffer sb) {
				delivered.add(sb.getSampleLength());
				return true;
			}
		};
		DSMediaType mt = new DSMediaType(1, 0, 0);
		mt.setSampleRate(44100);
		mt.setNumChannels(2);
		MpaFramer framer = new MpaFramer(mt, sink);

		// The two 1000-byte samples give 2000 bytes: the whole first frame (bytes 0 to 1043) and
		// only part of the second. So exactly one delivery of 1044 bytes is expected.
		for (int t = 0; t < 2; t++) {
			byte[] sample = new byte[1000];
			System.arraycopy(stream, t * 1000, sample, 0, 1000);
			framer.feed(new JSampleBuffer(mt, sample, 1000, t * 26, 0, 26, 0));
		}

		assertEquals(1, delivered.size());
		assertEquals(1044, delivered.get(0).intValue());
	}
}
