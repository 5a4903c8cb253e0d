package com.t4l.xml;

import static org.junit.Assert.assertNotEquals;

import org.junit.Test;

public class ZipResourceManagerTest {

	/** A unique resource never takes the name of a resource added earlier under that name. */
	@Test
	public void uniqueResourceDoesNotOverwriteAddedResource() {
		ZipResourceManager rm = new ZipResourceManager();
		String first = rm.addResource("cat.png", null);
		assertNotEquals(first, rm.addUniqueResource("cat.png", null));
	}
}
