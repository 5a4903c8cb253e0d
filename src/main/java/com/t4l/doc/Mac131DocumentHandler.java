package com.t4l.doc;

import com.apple.mrj.MRJApplicationUtils;
import com.apple.mrj.MRJOpenDocumentHandler;

import java.io.File;

/**
 * Hands the MRJ open-document events to a DocumentOpener.
 * Throws if the MRJ classes are absent.
 */
public class Mac131DocumentHandler {
	public Mac131DocumentHandler(final DocumentOpener opener) throws Error {
		MRJApplicationUtils.registerOpenDocumentHandler(new MRJOpenDocumentHandler() {
			public void handleOpenFile(File file) {
				// Each file the system asks to open is passed on one at a time.
				opener.openDocument(file);
			}
		});
	}
}
