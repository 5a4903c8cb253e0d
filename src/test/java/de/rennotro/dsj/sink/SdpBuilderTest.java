package de.rennotro.dsj.sink;

import static org.junit.Assert.assertTrue;

import de.rennotro.dsj.DSMediaType;

import org.junit.Test;

public class SdpBuilderTest {

	/** One URL and one audio stream: the audio section carries its own connection line. */
	@Test
	public void singleAudioStreamHasConnectionLine() {
		SdpBuilder b = new SdpBuilder(new String[]{"rtp://127.0.0.1:6000"}, "1", 1);
		String sdp = b.mediaDescription(new DSMediaType(1, 255, 0), new byte[]{0x12, 0x10}, null, 0, 96);
		// The match includes CRLF, so the address must end its line.
		assertTrue(sdp, sdp.indexOf("c=IN IP4 127.0.0.1\r\n") >= 0);
	}
}
