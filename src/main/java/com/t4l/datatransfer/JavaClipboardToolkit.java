/*
 * Decodes objects that a JavaObjectTransferable stored in this VM's table and wraps any object in
 * a new JavaObjectTransferable for the clipboard. For each flavor whose MIME type starts with the
 * JVM transfer name, the key stream is turned back into the stored object, which is returned if
 * its kind matches one of the caller's preferences.
 */
package com.t4l.datatransfer;

import com.t4l.Tech4Learning;
import com.t4l.error.ErrorManager;

import java.awt.Image;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.io.File;
import java.io.InputStream;
import java.text.AttributedString;
import java.util.Set;
import java.util.TreeSet;

public class JavaClipboardToolkit extends AbstractTransferableToolkit {
	public synchronized Object decodeTransferable(Transferable t, String[] preference) throws Exception {
	
		boolean wantsJavaObject = supportsPreferredType(preference, "java object");
		boolean wantsString     = supportsPreferredType(preference, "plain text");
		boolean wantsAttrString = supportsPreferredType(preference, "styled text");
		boolean wantsImage      = supportsPreferredType(preference, "image");
		boolean wantsImageFiles = supportsPreferredType(preference, "image files");
		boolean wantsFiles      = supportsPreferredType(preference, "files");
			
		DataFlavor[] flavors = t.getTransferDataFlavors();
		for (int i = 0; i < flavors.length; i++) {
			try {
				if (!flavors[i].getMimeType().startsWith(JavaObjectTransferable.JVM_TRANSFER_NAME)) continue;
				Object obj = t.getTransferData(flavors[i]);
				// The object comes from the shared table; a key with no entry gives null, which
				// matches none of the specific kinds below.
				obj = JavaObjectTransferable.retrieveObject((InputStream)obj);
				// Every file must pass the graphic image filter; if one fails, the later checks
				// still run, so a "files" preference can still return the same object.
				if ((obj instanceof File || obj instanceof File[]) && wantsImageFiles) {
					File[] files;
					if (obj instanceof File[]) files = (File[])obj;
					else files = new File[]{(File)obj};
					boolean ok = true;
					for (int z = 0; z < files.length && ok; z++) {
						if (!Tech4Learning.getGraphicImageFileFilter().accept(files[z].getParentFile(), files[z].getName())) ok = false;
					}
					if (ok) return obj;
				}
				if (obj instanceof String && wantsString) return obj;
				if (obj instanceof Image && wantsImage) return obj;
				if (obj instanceof AttributedString && wantsAttrString) return obj;
				if ((obj instanceof File || obj instanceof File[]) && wantsFiles) return obj;
				// The "java object" preference catches only objects that are none of the specific
				// kinds handled above.
				if (     wantsJavaObject &&       !(obj instanceof String) &&
						!(obj instanceof AttributedString) && !(obj instanceof Image) &&
						!(obj instanceof File) && !(obj instanceof File[])) return obj;
			} catch (Throwable e) {
				ErrorManager.println(e);
			}
		}
		return null;
	}
		
	public Set<String> getSupportingClassNames(DataFlavor[] flavors) {
		Set<String> list = new TreeSet<String>();
		for (int i=0; i<flavors.length; i++) {
			// Only file-list flavors are reported, as java.util.List.
			if (flavors[i].getPrimaryType().equals("application") && flavors[i].getSubType().equals("x-java-file-list")) {
				list.add("java.util.List");
			}
		}
		return list;
	}
		
	public Transferable encodeTransferable(Object obj) {
		// Each call stores obj in the shared table under a new key, and the entry stays there
		// until lostOwnership removes it.
		return new JavaObjectTransferable(obj);
	}
}
