package de.rennotro.dsj.src.rtp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import de.rennotro.dsj.DSMediaType;
import de.rennotro.dsj.JSampleBuffer;

import org.junit.Test;

public class AacRtpHandlerTest {

	/** Two AAC frames of 800 bytes each go into one packet without overrunning the 1500-byte buffer. */
	@Test
	public void twoLargeFramesArePacketizedTogether() {
		AacRtpHandler h = new AacRtpHandler(new DSMediaType(1, 0xFF, 0), null);
		byte[] frame = new byte[800];
		// The first frame is held back, so nothing is sent yet.
		assertEquals(null, h.handleSample(new JSampleBuffer(frame, 0, 800, 0, 0, 0, 0), 12));
		byte[][] out = h.handleSample(new JSampleBuffer(frame, 0, 800, 0, 0, 0, 0), 12);
		assertNotNull(out);
		// 12 RTP header bytes, 2 bytes of AU-headers length, 2 bytes per frame's AU header, then
		// 1600 payload bytes.
		assertEquals(12 + 2 + 4 + 1600, out[0].length);
	}
}
