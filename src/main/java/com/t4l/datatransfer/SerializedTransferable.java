/*
 * Holds one Serializable object and offers it under a single DataFlavor built from its own class,
 * handing back the stored reference when that flavor is requested; losing clipboard ownership
 * clears the reference.
 */
package com.t4l.datatransfer;

import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.ClipboardOwner;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.Serializable;

class SerializedTransferable implements Transferable, ClipboardOwner {
	Object object;
	DataFlavor flavor;
	DataFlavor[] array = new DataFlavor[1];
	
	public SerializedTransferable(Serializable obj) {
		object = obj;

		String className = obj.getClass().getName();
		// The presentable name runs from the last dot onward, so an object of class
		// java.lang.String is named ".String".
		flavor = new DataFlavor(object.getClass(), className.substring(className.lastIndexOf(".")));
		array[0] = flavor;
	}
	
	public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException {
		// Only a flavor equal to the one built in the constructor is served; any other request
		// throws.
		if (this.flavor.equals(flavor)) return object;
		throw new UnsupportedFlavorException(flavor);
	}
	
	public DataFlavor[] getTransferDataFlavors() {
		return array;
	}
	
	public boolean isDataFlavorSupported(DataFlavor d) {
		for (int i=0; i<array.length; i++) {
			if (array[i].equals(d)) return true;
		}
		return false;
	}
	
	public void lostOwnership(Clipboard c, Transferable t) {
		object = null;
	}
}
