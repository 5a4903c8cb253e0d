package com.t4l.awt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.t4l.prefs.PreferenceManager;
import com.t4l.visual.VisualShape;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

public class CoolShapesTest {
	/** A shape read from a file comes after the built-in ones and can be found and removed again. */
	@Test
	public void fileShapeIsSortedAfterBuiltInShapes() throws Exception {
		PreferenceManager.initialize("CoolShapesTest.prefs", null);
		// the built-in shapes it loads also ask the media library on this machine
		PreferenceManager.roaming.setString("MediaServer.serverURL", "http://127.0.0.1:1/");
		File file = new File(Files.createTempDirectory("coolshapes").toFile(), "Pentagon.snippet");
		Files.copy(new File("media/Cool Shapes/Pentagon.snippet").toPath(), file.toPath());
		CoolShapes shapes = CoolShapes.global;
		int builtIn = shapes.getVisualShapes().length;

		shapes.add(new File[] { file });
		VisualShape[] all = shapes.getVisualShapes();
		assertEquals(builtIn + 1, all.length);
		assertEquals("Pentagon", all[builtIn].getName());
		assertTrue(shapes.visualShapes.contains(all[builtIn]));
		shapes.remove(new File[] { file });
		assertEquals(builtIn, shapes.getVisualShapes().length);
	}
}
