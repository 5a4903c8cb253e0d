package de.rennotro.dsj.src.rtmp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class RTMPMessageTest {

	/** An object value closed by END, as RTMPSink's metadata: no stray byte before the end marker. */
	@Test
	public void objectBodyEndsWithEndMarker() {
		RTMPMessage m = new RTMPMessage(4, 1, 18, new AMFType[]{
				new AMFType(AMF.OBJECT, new AMFType[]{new AMFType(AMF.STRING, "w", false), new AMFType(AMF.NUM, new Double(2))}),
				new AMFType(AMF.END, null)});
		// Object marker 3, then key "w" with a 2-byte length, then number marker 0 and the double
		// 2.0 in eight bytes. The end comes as an empty key (0 0) followed by marker 9.
		byte[] body = {3, 0, 1, 'w', 0, 0x40, 0, 0, 0, 0, 0, 0, 0, 0, 0, 9};
		// A first chunk has a 12-byte header, so the body starts at wire[12].
		byte[] wire = m.toChunks(128);
		assertEquals(12+body.length, wire.length);
		assertEquals(4, wire[0]);
		// The message length fills header bytes 4 to 6, and byte 6 is its low byte.
		assertEquals(body.length, wire[6]);
		assertEquals(18, wire[7]);
		// The stream id is stored little-endian, so its first byte is 1.
		assertEquals(1, wire[8]);
		byte[] got = new byte[body.length];
		System.arraycopy(wire, 12, got, 0, got.length);
		assertArrayEquals(body, got);
	}

	/** A body longer than the chunk size continues after one byte headers of its chunk stream. */
	@Test
	public void longBodyIsSplitIntoChunks() {
		StringBuffer s = new StringBuffer();
		for (int i = 0; i < 300; i++) s.append('a');
		byte[] wire = new RTMPMessage(20, new AMFType[]{new AMFType(AMF.STRING, s.toString())}).toChunks(128);
		// String marker plus 2 length bytes plus 300 chars makes 303 bytes. Split as 128 + 128 +
		// 47, it needs two 1-byte continuation headers.
		assertEquals(12+303+2, wire.length);
		assertEquals((byte)0xc3, wire[12+128]);
		assertEquals((byte)0xc3, wire[12+128+1+128]);
	}
}
