package de.rennotro.dsj.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class H264HeaderParserTest {

	/** A High profile SPS (profile_idc 100, 1280x720): the chroma and bit depth fields are skipped before the picture size. */
	@Test
	public void highProfileSpsGivesPictureSize() {
		byte[] sps = {0x64, 0x00, 0x1F, (byte)0xAC, (byte)0xE8, 0x05, 0x00, 0x5B, (byte)0x90};
		BitstreamParser p = BitstreamParser.createForType(BitstreamParser.H264);
		// Width and height in macroblocks minus one: 1280 / 16 - 1 = 79 and 720 / 16 - 1 = 44.
		assertEquals(79, p.parseInt(104, sps, 0, sps.length, 8035));
		assertEquals(44, p.parseInt(104, sps, 0, sps.length, 8036));
	}
}
