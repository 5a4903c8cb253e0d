package de.rennotro.dsj.src.rtp;

import static org.junit.Assert.assertEquals;

import de.rennotro.dsj.DSMediaType;

import org.junit.Test;

public class JpegVideoHandlerTest {

	/** An RFC 4629 packet with the P bit clear is passed on without its 2-byte payload header. */
	@Test
	public void continuationPacketDropsPayloadHeader() {
		final int[] sent = new int[1];
		RTPChannel ch = new RTPChannel() {
			public void sendPacket(byte[] data, int offset, int length, int timeStamp, int duration, int flags) {
				sent[0] = offset;
			}
		};
		JpegVideoHandler h = new JpegVideoHandler(new DSMediaType(0, 0, 0), ch);
		h.setSDPCodecInfo("H263-1998");
		// The first two bytes are the payload header with the P bit clear.
		byte[] data = {0, 0, 0x12, 0x34, 0x56, 0x78, 0x12, 0x34, 0x56, 0x78, 0x12, 0x34, 0x56, 0x78};
		h.handlePacket(data, 0, data.length, 0, 0, 0);
		// The packet is passed on from offset 2, just after the payload header.
		assertEquals(2, sent[0]);
		// The input is left as it was; nothing is written over the data.
		assertEquals(0x12, data[2]);
	}
}
