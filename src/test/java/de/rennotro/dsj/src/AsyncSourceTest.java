package de.rennotro.dsj.src;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.io.ByteArrayInputStream;
import java.io.FilterInputStream;

import org.junit.Test;

public class AsyncSourceTest {

	/** A stream that reports no bytes available, as a pipe or socket does, can still be read. */
	@Test
	public void streamWithNothingAvailableIsRead() {
		FilterInputStream in = new FilterInputStream(new ByteArrayInputStream(new byte[]{1, 2, 3, 4})) {
			// Since available() is always 0, the read must block on read() rather than wait for
			// available bytes.
			public int available() { return 0; }
		};
		byte[] got = new AsyncSource(in, 40, null).syncRead(3);
		assertNotNull(got);
		// The third byte read is the value 3.
		assertEquals(3, got[2]);
	}
}
