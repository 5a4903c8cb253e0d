package com.t4l.export.pdf;

import java.io.IOException;
import java.util.HashMap;

import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.PdfAnnotation;
import com.lowagie.text.pdf.PdfArray;
import com.lowagie.text.pdf.PdfDictionary;
import com.lowagie.text.pdf.PdfFileSpecification;
import com.lowagie.text.pdf.PdfIndirectReference;
import com.lowagie.text.pdf.PdfName;
import com.lowagie.text.pdf.PdfNameTree;
import com.lowagie.text.pdf.PdfWriter;

/**
 * Builds a RichMedia annotation (the PDF annotation that plays Flash content in place): its
 * assets (the embedded files, by name), its configurations (which asset each instance plays) and
 * its activation settings.
 */
public class RichMediaAnnotation {

	/** The subtype of Flash configurations and instances. */
	public static final PdfName FLASH = PdfName.FLASH;

	private final PdfWriter writer;
	private final Rectangle rect;
	/**
	 * Adding an asset under a name already used replaces the earlier reference.
	 */
	private final HashMap<String, PdfIndirectReference> assets = new HashMap<String, PdfIndirectReference>();
	private final PdfArray configurations = new PdfArray();
	private RichMediaActivation activation;

	public RichMediaAnnotation(PdfWriter writer, Rectangle rect) {
		this.writer = writer;
		this.rect = rect;
	}

	/** Adds an embedded file under the given name and returns the reference to it. */
	public PdfIndirectReference addAsset(String name, PdfFileSpecification fs) throws IOException {
		PdfIndirectReference ref = fs.getReference();
		assets.put(name, ref);
		return ref;
	}

	/** Writes the configuration to the document and returns the reference to it. */
	public PdfIndirectReference addConfiguration(RichMediaConfiguration configuration) throws IOException {
		PdfIndirectReference ref = writer.addToBody(configuration).getIndirectReference();
		// Configurations are kept in the order they were added.
		configurations.add(ref);
		return ref;
	}

	public void setActivation(RichMediaActivation activation) {
		this.activation = activation;
	}

	/** The annotation, ready to be added to the writer. */
	public PdfAnnotation createAnnotation() throws IOException {
		// The annotation is not added to the writer here; the caller does that.
		PdfAnnotation annotation = new PdfAnnotation(writer, rect);
		annotation.put(PdfName.SUBTYPE, PdfName.RICHMEDIA);

		PdfDictionary content = new PdfDictionary(PdfName.RICHMEDIACONTENT);
		// The assets are written as a name tree from a copy of the map at this moment.
		content.put(PdfName.ASSETS, writer.addToBody(PdfNameTree.writeTree(new HashMap<String, PdfIndirectReference>(assets), writer)).getIndirectReference());
		// Configurations added after this call are not in the annotation. Each call writes new
		// objects.
		content.put(PdfName.CONFIGURATIONS, writer.addToBody(configurations).getIndirectReference());
		annotation.put(PdfName.RICHMEDIACONTENT, writer.addToBody(content).getIndirectReference());

		PdfDictionary settings = new PdfDictionary(PdfName.RICHMEDIASETTINGS);
		// Activation is optional; the settings dictionary is always written, even when empty.
		if (activation != null) settings.put(PdfName.ACTIVATION, writer.addToBody(activation).getIndirectReference());
		annotation.put(PdfName.RICHMEDIASETTINGS, writer.addToBody(settings).getIndirectReference());
		return annotation;
	}
}
