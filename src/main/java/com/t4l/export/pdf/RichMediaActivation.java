package com.t4l.export.pdf;

import com.lowagie.text.pdf.PdfDictionary;
import com.lowagie.text.pdf.PdfIndirectReference;
import com.lowagie.text.pdf.PdfName;

/** How a RichMedia annotation starts: the configuration it plays when activated. */
public class RichMediaActivation extends PdfDictionary {

	public RichMediaActivation() {
		super(PdfName.RICHMEDIAACTIVATION);
	}

	/**
	 * Usually a reference returned by RichMediaAnnotation.addConfiguration.
	 */
	public void setConfiguration(PdfIndirectReference configuration) {
		put(PdfName.CONFIGURATION, configuration);
	}
}
