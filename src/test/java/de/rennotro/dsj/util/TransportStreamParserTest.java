package de.rennotro.dsj.util;

import static org.junit.Assert.assertArrayEquals;

import java.util.Arrays;

import org.junit.Test;

public class TransportStreamParserTest {

	/** A PAT packet with one program: the CRC after the program list is not counted as a second program. */
	@Test
	public void patListsOnlyItsPrograms() {
		byte[] pkt = new byte[188];
		Arrays.fill(pkt, (byte)0xff);
		// Section length 0x0D = 13 bytes: 5 after the length, 4 for one program entry and 4 of
		// CRC. The PID 0xE100 with its top three bits dropped is 0x100.
		byte[] head = {0x47, 0x40, 0x00, 0x10, 0x00,
				0x00, (byte)0xB0, 0x0D, 0x00, 0x01, (byte)0xC1, 0x00, 0x00,
				0x00, 0x01, (byte)0xE1, 0x00,
				(byte)0xE8, (byte)0xF9, 0x5E, 0x7D};
		System.arraycopy(head, 0, pkt, 0, head.length);
		BitstreamParser p = BitstreamParser.createForType(BitstreamParser.MPEG2);
		assertArrayEquals(new int[]{0x100}, p.getIntValues(51, pkt, 0, pkt.length, 511));
	}
}
