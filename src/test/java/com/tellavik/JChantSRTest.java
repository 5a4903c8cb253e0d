package com.tellavik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class JChantSRTest {

	/** An engine event reaches the callback with the target and data it was registered with. */
	@Test
	public void eventReachesCallbackWithItsTargetAndData() throws Exception {
		final Object[] received = new Object[2];
		final CountDownLatch latch = new CountDownLatch(1);
		JChantSR sr = new JChantSR();
		sr.setCallbackFunction(new JChantSREvents() {
			public void hasEvent(Object oWhat, Object oExtra) {
				received[0] = oWhat;
				received[1] = oExtra;
				latch.countDown();
			}
		}, "target", "data");

		sr.hasEvent();

		assertTrue(latch.await(5, TimeUnit.SECONDS));
		assertEquals("target", received[0]);
		assertEquals("data", received[1]);
	}
}
