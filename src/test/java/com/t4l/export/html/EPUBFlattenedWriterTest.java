/*
 * Exports small documents with EPUBFlattenedWriter into a zip file and reads the result back with
 * ZipFile. The first test checks the layout a reader relies on: mimetype as the first, stored
 * entry, and META-INF/container.xml naming the package document through full-path. It also checks
 * that every manifest item resolves relative to the package document's folder, and that the
 * hide-names filter keeps the name put in page one's name box out of it. The second test checks
 * that an ampersand in a page name is escaped in nav.xhtml. Pages come from
 * HTMLFlattenedSlideshowWriterTest.createDocument.
 */
package com.t4l.export.html;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.t4l.export.HideStudentNameFilter;
import com.t4l.export.LocationFileWriterDestination;
import com.t4l.export.ZipWriterDestination;
import com.t4l.io.MiscIO;
import com.t4l.io.location.FileLocation;
import com.t4l.prefs.PreferenceManager;
import com.t4l.slideshow.VisualCanvasSlideShowSettings;
import com.t4l.visual.Pixie3Document;
import com.t4l.visual.VisualTextBox;

import java.awt.Color;
import java.io.File;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Element;

public class EPUBFlattenedWriterTest {

	@BeforeClass
	public static void preferences() {
		PreferenceManager.initialize("Pixie 4 Prefs.pref", null);
	}

	/** The EPUB export with names hidden: one zip, the mimetype first and stored, no student name in the package document, the container pointing at the package document, which lists every page and image the zip holds. */
	@Test
	public void writesBookWithPackageDocument() throws Exception {
		Pixie3Document doc = HTMLFlattenedSlideshowWriterTest.createDocument(Color.green, Color.yellow);
		// A clone is taken so the title set below changes only this test's own settings object.
		VisualCanvasSlideShowSettings settings = new VisualCanvasSlideShowSettings((Element) null, null).cloneSettings();
		settings.setHtmlTitlePageText("My Book");
		// Page one's name box is given a name so the hide filter has something to remove.
		VisualTextBox.getNameTextBox(doc.getCanvases()[0], true).setText("Sam Student");

		File file = File.createTempFile("export", ".epub");
		file.deleteOnExit();
		EPUBFlattenedWriter writer = new EPUBFlattenedWriter(new ZipWriterDestination(new LocationFileWriterDestination(new FileLocation(file))), new HideStudentNameFilter(), settings);
		assertTrue(writer.write(null, null, doc.getCanvases(), null));

		ZipFile zip = new ZipFile(file);
		List<? extends ZipEntry> entries = Collections.list(zip.entries());
		assertEquals("mimetype", entries.get(0).getName());
		// EPUB requires the mimetype entry to be first and uncompressed, so a reader can identify
		// the file from its opening bytes.
		assertEquals(ZipEntry.STORED, entries.get(0).getMethod());
		assertEquals("application/epub+zip", read(zip, "mimetype").trim());
		Matcher root = Pattern.compile("full-path=\"([^\"]+)\"").matcher(read(zip, "META-INF/container.xml"));
		assertTrue(root.find());
		String opf = read(zip, root.group(1));
		assertTrue(opf.contains("My Book"));
		assertFalse(opf, opf.contains("Sam Student"));
		// Manifest hrefs are relative to the package document; for a full-path of
		// OEBPS/content.opf the base is OEBPS/, and for a path with no slash lastIndexOf gives -1,
		// so the base is empty.
		String base = root.group(1).substring(0, root.group(1).lastIndexOf('/') + 1);
		// The pattern needs href to come before media-type inside one item tag, and it captures
		// both.
		Matcher items = Pattern.compile("<item [^>]*href=\"([^\"]+)\"[^>]*media-type=\"([^\"]+)\"").matcher(opf);
		int images = 0;
		while (items.find()) {
			assertTrue(items.group(1), zip.getEntry(base + items.group(1)) != null);
			if (items.group(2).startsWith("image/")) images++;
		}
		// Two pages give two images, one per page.
		assertEquals(2, images);
		// the reading order holds the two pages
		assertEquals(2, opf.split("<itemref ").length - 1);
		zip.close();
	}

	/** A page title with an ampersand is escaped in the book's table of contents. */
	@Test
	public void escapesPageTitlesInTheContents() throws Exception {
		Pixie3Document doc = HTMLFlattenedSlideshowWriterTest.createDocument(Color.green);
		doc.getCanvases()[0].setName("Cats & Dogs");
		VisualCanvasSlideShowSettings settings = new VisualCanvasSlideShowSettings((Element) null, null).cloneSettings();

		File file = File.createTempFile("export", ".epub");
		file.deleteOnExit();
		EPUBFlattenedWriter writer = new EPUBFlattenedWriter(new ZipWriterDestination(new LocationFileWriterDestination(new FileLocation(file))), new HideStudentNameFilter(), settings);
		assertTrue(writer.write(null, null, doc.getCanvases(), null));

		ZipFile zip = new ZipFile(file);
		ZipEntry nav = null;
		for (ZipEntry entry : Collections.list(zip.entries()))
			if (entry.getName().endsWith("nav.xhtml")) nav = entry;
		String text = read(zip, nav.getName());
		zip.close();
		// The > and < around the title tie the match to the element's text content.
		assertTrue(text, text.contains(">Cats &amp; Dogs<"));
	}

	private static String read(ZipFile zip, String name) throws Exception {
		// Reads the whole entry through MiscIO and decodes it as UTF-8.
		return new String(MiscIO.readInputStream(zip.getInputStream(zip.getEntry(name)), null, 100), "UTF-8");
	}
}
