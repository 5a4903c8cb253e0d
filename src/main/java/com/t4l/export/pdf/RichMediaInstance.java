package com.t4l.export.pdf;

import com.lowagie.text.pdf.PdfDictionary;
import com.lowagie.text.pdf.PdfIndirectReference;
import com.lowagie.text.pdf.PdfName;

/** A RichMedia instance: one asset played by a configuration. */
public class RichMediaInstance extends PdfDictionary {

	public RichMediaInstance(PdfName subtype) {
		super(PdfName.RICHMEDIAINSTANCE);
		put(PdfName.SUBTYPE, subtype);
	}

	/**
	 * Calling this again puts a new reference under the same ASSET key, replacing the earlier
	 * asset.
	 */
	public void setAsset(PdfIndirectReference asset) {
		put(PdfName.ASSET, asset);
	}
}
