package com.t4l.export.pdf;

import com.lowagie.text.pdf.PdfArray;
import com.lowagie.text.pdf.PdfDictionary;
import com.lowagie.text.pdf.PdfName;

/** A RichMedia configuration: the instances (of one kind, such as Flash) that are played. */
public class RichMediaConfiguration extends PdfDictionary {

	/**
	 * One array for the life of the configuration: the constructor puts it under INSTANCES, and
	 * addInstance appends to that same array.
	 */
	private final PdfArray instances = new PdfArray();

	public RichMediaConfiguration(PdfName subtype) {
		super(PdfName.RICHMEDIACONFIGURATION);
		put(PdfName.SUBTYPE, subtype);
		put(PdfName.INSTANCES, instances);
	}

	public void addInstance(RichMediaInstance instance) {
		instances.add(instance);
	}
}
