package de.rennotro.dsj;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class DSEnvironmentTest {

	/** Windows 10 reports os.version "10.0"; the whole major number is the version. */
	@Test
	public void osVersionKeepsTwoDigitMajor() {
		String os = System.getProperty("os.version");
		System.setProperty("os.version", "10.0");
		try {
			assertEquals(10, DSEnvironment.getOSVersion());
		} finally {
			System.setProperty("os.version", os);
		}
	}
}
