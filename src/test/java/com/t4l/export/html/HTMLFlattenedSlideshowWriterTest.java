/*
 * Builds documents of plain coloured pages and exports them with HTMLFlattenedSlideshowWriter into
 * a temporary folder. createDocument is shared with the EPUB test: each colour gives one 320 by
 * 240 page filled with that colour and named Page 1, Page 2 and so on. The export test reads
 * index.html and the page list in scripts/project_content.js back from disk. The second test calls
 * cleanHTML directly to check how backslashes are escaped.
 */
package com.t4l.export.html;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.t4l.export.LocationFolderWriterDestination;
import com.t4l.ib.pixie.Pixie;
import com.t4l.io.location.FileLocation;
import com.t4l.prefs.PreferenceManager;
import com.t4l.slideshow.VisualCanvasSlideShowSettings;
import com.t4l.visual.Pixie3Document;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualImage;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Element;

public class HTMLFlattenedSlideshowWriterTest {

	@BeforeClass
	public static void preferences() {
		PreferenceManager.initialize("Pixie 4 Prefs.pref", null);
	}

	/** Pages made as the program makes them: a painting layer each, with the page's name box. */
	static Pixie3Document createDocument(Color... colors) {
		VisualCanvas[] pages = new VisualCanvas[colors.length];
		// With the colours red and blue, this loop makes two pages, named Page 1 and Page 2.
		for (int a = 0; a < pages.length; a++) {
			BufferedImage bi = new BufferedImage(320, 240, BufferedImage.TYPE_INT_ARGB);
			Graphics2D g = bi.createGraphics();
			g.setColor(colors[a]);
			g.fillRect(0, 0, 320, 240);
			g.dispose();
			pages[a] = Pixie.createCanvas(new VisualImage(bi));
			pages[a].setName("Page " + (a + 1));
			// The result is discarded, so the call is made only for what it does to the page.
			Pixie.getMainImage(pages[a]);
		}
		return new Pixie3Document(pages);
	}

	/** The web page export: the index page with the title, the scripts, the controls, and each page's image where the page list points. */
	@Test
	public void writesIndexScriptsAndPageImages() throws Exception {
		Pixie3Document doc = createDocument(Color.red, Color.blue);
		VisualCanvasSlideShowSettings settings = new VisualCanvasSlideShowSettings((Element) null, null).cloneSettings();
		settings.setHtmlTitlePageText("My Story");

		File dir = Files.createTempDirectory("html").toFile();
		// No filter is passed here, unlike the EPUB export, which hides student names.
		HTMLFlattenedSlideshowWriter writer = new HTMLFlattenedSlideshowWriter(new LocationFolderWriterDestination(new FileLocation(dir)), null, settings);
		assertTrue(writer.write(null, null, doc.getCanvases(), null));

		String index = new String(Files.readAllBytes(new File(dir, "index.html").toPath()), "UTF-8");
		assertTrue(index.contains("<title>My Story</title>"));
		assertTrue(new File(dir, "scripts/manager.js").isFile());
		assertTrue(new File(dir, "images/ctrlnext.png").isFile());
		String pageList = new String(Files.readAllBytes(new File(dir, "scripts/project_content.js").toPath()), "UTF-8");
		// Each page-list entry is taken as the first single-quoted string after an opening
		// bracket; ['x.png' yields x.png.
		Matcher m = Pattern.compile("\\['([^']+)'").matcher(pageList);
		Set<String> images = new HashSet<String>();
		while (m.find()) {
			// Each path must resolve inside the export folder to a file of nonzero length; a
			// missing file reports length 0, so it fails too.
			assertTrue(m.group(1), new File(dir, m.group(1)).length() > 0);
			images.add(m.group(1));
		}
		// The set counts an image named twice only once, so the two pages must point at two
		// distinct images.
		assertEquals(pageList, 2, images.size());
	}

	/** Text with backslashes keeps them, doubled for the quoted script string the slideshow reads. */
	@Test
	public void cleanedTextKeepsItsBackslashes() throws Exception {
		VisualCanvasSlideShowSettings settings = new VisualCanvasSlideShowSettings((Element) null, null).cloneSettings();
		HTMLFlattenedSlideshowWriter writer = new HTMLFlattenedSlideshowWriter(new LocationFolderWriterDestination(new FileLocation(Files.createTempDirectory("html").toFile())), null, settings);
		// In Java source each doubled backslash is one character, so the input holds C:\Work\ and
		// the expected output C:\\Work\\; the $ passes through unchanged.
		assertEquals("<p>C:\\\\Work\\\\ 5$</p>", writer.cleanHTML("<p>C:\\Work\\ 5$</p>"));
	}
}
