/*
 * Converts between java.awt.Image objects and clipboard Transferables using only
 * DataFlavor.imageFlavor. Decoding returns the image, or null when the preferred types rule out
 * images or the flavor is absent. Encoding wraps an Image in a Transferable that offers that one
 * flavor. getSupportingClassNames reports java.awt.Image when any of the given flavors is the
 * image flavor.
 */
package com.t4l.datatransfer;

import java.awt.Image;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.util.Set;
import java.util.TreeSet;

/**
 * Moves images through the clipboard with the standard Java image flavor
 * (DataFlavor.imageFlavor, present since Java 1.4.1), which the system clipboard maps to the
 * platform's native bitmap format.
 */
public class ClipboardJ141ImageToolkit extends AbstractTransferableToolkit {

	public Object decodeTransferable(Transferable transferable, String[] preferredType) throws Exception {
		if (!supportsPreferredType(preferredType, "image")) return null;
		if (!transferable.isDataFlavorSupported(DataFlavor.imageFlavor)) return null;
		Object data = transferable.getTransferData(DataFlavor.imageFlavor);
		// A transferable that claims the flavor may still hand back something other than an Image,
		// and that case also yields null.
		return data instanceof Image ? data : null;
	}

	public Transferable encodeTransferable(Object object) throws Exception {
		// Any object that is not an Image, null included, yields null.
		if (!(object instanceof Image)) return null;
		final Image image = (Image) object;
		return new Transferable() {
			public DataFlavor[] getTransferDataFlavors() {
				return new DataFlavor[] { DataFlavor.imageFlavor };
			}

			public boolean isDataFlavorSupported(DataFlavor flavor) {
				return DataFlavor.imageFlavor.equals(flavor);
			}

			public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException {
				if (!isDataFlavorSupported(flavor)) throw new UnsupportedFlavorException(flavor);
				return image;
			}
		};
	}

	public Set<String> getSupportingClassNames(DataFlavor[] flavors) {
		Set<String> names = new TreeSet<String>();
		for (DataFlavor f : flavors) {
			// The TreeSet holds the name once, even when the image flavor appears several times in
			// the array.
			if (DataFlavor.imageFlavor.equals(f)) names.add("java.awt.Image");
		}
		return names;
	}
}
