/*
 * Writes one RichMedia annotation on a 200 by 200 page into memory with the com.lowagie PdfWriter.
 * It follows the chain the exporter uses: embed a file, register it as a named asset, point an
 * instance at that asset, add the instance to a configuration, and give an activation that
 * configuration. Compression is turned off so the test can search the written bytes for dictionary
 * text.
 */
package com.t4l.export.pdf;

import static org.junit.Assert.assertTrue;

import com.lowagie.text.Document;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.PdfAnnotation;
import com.lowagie.text.pdf.PdfFileSpecification;
import com.lowagie.text.pdf.PdfIndirectReference;
import com.lowagie.text.pdf.PdfWriter;

import java.io.ByteArrayOutputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

public class RichMediaAnnotationTest {

	/** A Flash member is exported as a RichMedia annotation that plays its embedded file, as PDFExporter builds it. */
	@Test
	public void writesFlashAnnotationWithItsAssetAndActivation() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		Document doc = new Document(new Rectangle(200, 200));
		PdfWriter writer = PdfWriter.getInstance(doc, out);
		writer.setCompressionLevel(0);
		doc.open();
		Rectangle bounds = new Rectangle(10, 10, 110, 110);
		RichMediaAnnotation richMedia = new RichMediaAnnotation(writer, bounds);
		PdfFileSpecification fs = PdfFileSpecification.fileEmbedded(writer, null, "movie.swf", new byte[] { 'F', 'W', 'S' });
		// addAsset returns the reference the instance must use; the asset names tree lists it as
		// movie1.swf, not under the embedded file's own name.
		PdfIndirectReference asset = richMedia.addAsset("movie1.swf", fs);
		RichMediaConfiguration configuration = new RichMediaConfiguration(RichMediaAnnotation.FLASH);
		RichMediaInstance instance = new RichMediaInstance(RichMediaAnnotation.FLASH);
		instance.setAsset(asset);
		configuration.addInstance(instance);
		RichMediaActivation activation = new RichMediaActivation();
		// addConfiguration returns the reference that the activation stores.
		activation.setConfiguration(richMedia.addConfiguration(configuration));
		richMedia.setActivation(activation);
		PdfAnnotation annotation = richMedia.createAnnotation();
		writer.addAnnotation(annotation);
		// Closing the document flushes the page and annotation objects into out; searching before
		// this point would miss them.
		doc.close();

		String pdf = new String(out.toByteArray(), "ISO-8859-1");
		// The subtype may be followed by another key or by the end of the dictionary, so both
		// forms are accepted.
		assertTrue(pdf.contains("/Subtype/RichMedia/") || pdf.contains("/Subtype/RichMedia>>"));
		// the instance plays the file the assets name "movie1.swf"
		Matcher m = Pattern.compile("/Names\\[\\(movie1.swf\\) (\\d+) 0 R\\]").matcher(pdf);
		assertTrue(m.find());
		// The object number captured from the Names array must be the one the instance's /Asset
		// points to, which ties the instance to movie1.swf.
		assertTrue(pdf.contains("/Asset " + m.group(1) + " 0 R"));
		assertTrue(pdf.contains("/Type/RichMediaConfiguration"));
		assertTrue(pdf.contains("/Type/RichMediaActivation"));
	}
}
