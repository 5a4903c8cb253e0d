package de.rennotro.dsj;

import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

public class JSampleBufferTest {

	/** A sample big enough to be kept in a temp file is copied with its bytes. */
	@Test
	public void copyOfFileBackedSample() {
		byte[] data = new byte[200 * 1024];
		data[0] = 1;
		data[data.length - 1] = 2;
		JSampleBuffer sb = new JSampleBuffer(data, 0, data.length, 0, 0, -1, 1);
		assertArrayEquals(data, sb.copy().getSample());
		assertArrayEquals(data, sb.getSample());
	}
}
