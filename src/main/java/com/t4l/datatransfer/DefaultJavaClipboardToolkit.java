/*
 * Decode-only toolkit that reads Java-serialized-object flavors from a Transferable and returns
 * the first value whose kind matches the requested types. It encodes nothing and reports no
 * supporting class names.
 */
package com.t4l.datatransfer;

import com.t4l.Tech4Learning;
import com.t4l.error.ErrorManager;

import java.awt.Image;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.io.File;
import java.text.AttributedString;
import java.util.Set;
import java.util.TreeSet;

public class DefaultJavaClipboardToolkit extends AbstractTransferableToolkit {

	public synchronized Object decodeTransferable(Transferable transferable, String[] preference) throws Exception {

		boolean wantsJavaObject = supportsPreferredType(preference, ClipboardManager.TYPE_JAVA_OBJECT);
		boolean wantsString = supportsPreferredType(preference, ClipboardManager.TYPE_PLAIN_TEXT);
		boolean wantsAttrString = supportsPreferredType(preference, ClipboardManager.TYPE_STYLED_TEXT);
		boolean wantsImage = supportsPreferredType(preference, ClipboardManager.TYPE_IMAGE);
		boolean wantsFiles = supportsPreferredType(preference, ClipboardManager.TYPE_FILES);
		boolean wantsImageFiles = supportsPreferredType(preference, ClipboardManager.TYPE_IMAGE_FILES);

		DataFlavor[] flavors = transferable.getTransferDataFlavors();
		for (int q = 0; q < flavors.length; q++) {
			try {
				// Flavors are tried in the transferable's order; a flavor whose read throws is
				// logged and skipped, and the next one is tried.
				if (flavors[q].getMimeType().startsWith(DataFlavor.javaSerializedObjectMimeType)) {

					Object obj = transferable.getTransferData(flavors[q]);

					if (obj instanceof String) {
						// strings with zero length are not real strings
						String s = (String) obj;
						// An empty string ends the whole search with null, even if later flavors
						// could have matched.
						if (s.length() == 0) {
							return null;
						}
					}

					// Image files are accepted only when every file passes the graphic image
					// filter. A single failure falls through to the general checks below, where
					// the same files can still be returned under the files type.
					if ((obj instanceof File || obj instanceof File[]) && wantsImageFiles) {

						File[] files;
						if (obj instanceof File) {
							files = new File[] { (File) obj };
						} else {
							files = (File[]) obj;
						}

						boolean ok = true;
						for (int i = 0; i < files.length && ok; i++) {
							if (!Tech4Learning.getGraphicImageFileFilter().accept(files[i].getParentFile(), files[i].getName())) {
								ok = false;
							}
						}
						if (ok) {
							return obj;
						}
					}

					if (obj instanceof String && wantsString) {
						return obj;
					} else if (obj instanceof Image && wantsImage) {
						return obj;
					} else if (obj instanceof AttributedString && wantsAttrString) {
						return obj;
					} else if ((obj instanceof File || obj instanceof File[]) && wantsFiles) {
						return obj;
					} else if (wantsJavaObject && !(obj instanceof String || obj instanceof AttributedString || obj instanceof Image || obj instanceof File || obj instanceof File[])) {
						return obj;
					}
				}
			} catch (Throwable t) {
				ErrorManager.println(t);
			}
		}
		return null;
	}

	public Set<String> getSupportingClassNames(DataFlavor[] flavors) {

		Set<String> classNames = new TreeSet<String>();

		return classNames;
	}

	public Transferable encodeTransferable(Object obj) {
		// this toolkit only decodes
		return null;
	}
}
