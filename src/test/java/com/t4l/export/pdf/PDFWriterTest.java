/*
 * Exports two 400 by 300 pages with PDFWriter to a temporary file and reads the file back with the
 * com.lowagie PdfReader. Only the second page carries a text box, so the check for a text-showing
 * operator is made on page two's content stream.
 */
package com.t4l.export.pdf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lowagie.text.pdf.PdfReader;
import com.t4l.export.LocationFileWriterDestination;
import com.t4l.ib.pixie.Pixie;
import com.t4l.io.location.FileLocation;
import com.t4l.prefs.PreferenceManager;
import com.t4l.slideshow.VisualCanvasSlideShowSettings;
import com.t4l.visual.Pixie3Document;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualImage;
import com.t4l.visual.VisualTextBox;

import java.awt.image.BufferedImage;
import java.io.File;

import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Element;

public class PDFWriterTest {

	@BeforeClass
	public static void preferences() {
		PreferenceManager.initialize("Pixie 4 Prefs.pref", null);
	}

	/** The PDF export of a two-page document: one PDF page per page, of the page's size, its text written as text. */
	@Test
	public void writesOnePagePerCanvas() throws Exception {
		VisualCanvas[] pages = new VisualCanvas[2];
		for (int a = 0; a < pages.length; a++) {
			// The pages come from blank images of 400 by 300, and that size is what the page-size
			// checks below expect.
			pages[a] = Pixie.createCanvas(new VisualImage(new BufferedImage(400, 300, BufferedImage.TYPE_INT_ARGB)));
			Pixie.getMainImage(pages[a]);
		}
		pages[1].add(new VisualTextBox("Hello", false));
		Pixie3Document doc = new Pixie3Document(pages);
		VisualCanvasSlideShowSettings settings = new VisualCanvasSlideShowSettings((Element) null, null).cloneSettings();

		File file = File.createTempFile("export", ".pdf");
		file.deleteOnExit();
		PDFWriter writer = new PDFWriter(new LocationFileWriterDestination(new FileLocation(file)), null, settings);
		// SitePublisher writes only through a writer that reports it is writing
		assertTrue(writer.isWriting());
		assertTrue(writer.write(null, null, doc.getCanvases(), null));

		PdfReader reader = new PdfReader(file.getAbsolutePath());
		// PdfReader numbers pages from 1, so pages 1 and 2 are the first and second canvas.
		assertEquals(2, reader.getNumberOfPages());
		assertEquals(400, reader.getPageSize(1).getWidth(), 0.01);
		assertEquals(300, reader.getPageSize(2).getHeight(), 0.01);
		// (Hello)Tj is the PDF operator that shows the string Hello, so finding it proves the text
		// was written as text and not drawn as pixels; ISO-8859-1 maps each byte to one char, so
		// the raw stream bytes survive the conversion.
		assertTrue(new String(reader.getPageContent(2), "ISO-8859-1").contains("(Hello)Tj"));
		reader.close();
	}
}
