package com.tellavik;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class JChantThreadTest {

	/** A feature release reports a two-character java.version such as "17"; init still reads it. */
	@Test
	public void initReadsTwoCharacterJavaVersion() {
		String saved = System.getProperty("java.version");
		System.setProperty("java.version", "17");
		try {
			JChantThread.init(false);
			assertEquals(17.0f, JChantThread.JavaVersion.floatValue(), 0.0f);
		}
		finally {
			System.setProperty("java.version", saved);
		}
	}
}
