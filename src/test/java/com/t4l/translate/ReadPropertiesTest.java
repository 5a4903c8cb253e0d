/*
 * Writes a base properties file and a French translation into a temporary folder and loads the
 * folder with ReadProperties. The test checks the entry held for one key: its name, base name,
 * original text, comment and translation, and the list of languages.
 */
package com.t4l.translate;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Hashtable;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ReadPropertiesTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private void write(File f, String text) throws IOException {
		f.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(f);
		// Properties files are read as ISO-8859-1, so the text is written in that encoding.
		out.write(text.getBytes("ISO-8859-1"));
		out.close();
	}

	/** A folder opened in the string-bundle editor: originals, their comments and a translation. */
	@Test
	public void readsOriginalsCommentsAndTranslations() throws IOException {
		File dir = folder.getRoot();
		// The trailing backslash continues the value onto the next line, whose leading spaces are
		// dropped, giving "Save now".
		write(new File(dir, "res/Labels.properties"), "# Shown on the button\nsave.label=Save \\\n  now\nquit=Quit\n");
		write(new File(dir, "res/Labels_fr.properties"), "save.label=Enregistrer\n");

		PropertiesManager pm = new PropertiesManager();
		new ReadProperties().load(dir, pm);

		// Two keys in the base file make two entries; the French file adds no entry of its own.
		assertEquals(2, pm.size());
		Hashtable entry = (Hashtable) pm.get(PropertiesManager.createKey("res/Labels", "save.label"));
		assertEquals("save.label", entry.get(PropertiesManager.NAME_KEY));
		assertEquals("res/Labels", entry.get(PropertiesManager.BASENAME_KEY));
		assertEquals("Save now", entry.get(PropertiesManager.ORIGINAL_KEY));
		assertEquals("Shown on the button", entry.get(PropertiesManager.COMMENT_KEY));
		assertEquals("Enregistrer", entry.get("fr"));
		assertEquals(1, pm.getAvailableLanguages().size());
		assertEquals("fr", pm.getAvailableLanguages().get(0));
	}
}
