package com.t4l.doc;

import com.apple.eawt.Application;
import com.apple.eawt.ApplicationAdapter;
import com.apple.eawt.ApplicationEvent;

import java.io.File;

/**
 * Hands the Mac 1.4.1 open-document events to a DocumentOpener.
 * Throws if the eawt classes are absent, letting the caller fall back to the next handler.
 */
public class Mac141DocumentHandler {
	public Mac141DocumentHandler(final DocumentOpener opener) throws Error {
		Application.getApplication().addApplicationListener(new ApplicationAdapter() {
			public void handleOpenFile(ApplicationEvent e) {
				String filename = e.getFilename();
				// An event without a file name is left unhandled.
				if (filename == null) return;
				opener.openDocument(new File(filename));
				// The event is marked handled only after the file has been passed on.
				e.setHandled(true);
			}
		});
	}
}
