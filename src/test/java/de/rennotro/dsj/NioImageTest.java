package de.rennotro.dsj;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class NioImageTest {

	/** Bottom-up frames are copied with their rows reversed; top-down frames as they are. */
	@Test
	public void readFrameHonoursRowOrder() {
		NioImage image = new NioImage(1, 2, 24);
		image.buffer.put(new byte[] {1, 1, 1, 2, 2, 2});
		image.readFrame(6);
		assertEquals(2, image.pixels[0]);
		assertEquals(1, image.pixels[3]);

		image.bottomUp = false;
		image.readFrame(6);
		assertEquals(1, image.pixels[0]);
		assertEquals(2, image.pixels[3]);
	}
}
