package com.t4l.swing.library;

import static org.junit.Assert.assertEquals;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ResourceObjectFactoryTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** A stored user folder whose name holds a colon is restored as that folder. */
	@Test
	public void restoresAUserFolderWithAColonInItsName() throws Exception {
		File folder = tmp.newFolder("Trip: day 1");
		// Only the "user.directory:" prefix is cut off, so the colon in the folder name stays in
		// the path.
		ResourceObject restored = ResourceObjectFactory.getResourceObjectFromStringRepresentation("user.directory:" + folder.getPath(), null, false);
		assertEquals(folder.getPath(), ((FileLibraryObject) restored).getFile().getPath());
	}
}
