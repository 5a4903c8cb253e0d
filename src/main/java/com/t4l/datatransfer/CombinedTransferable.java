/*
 * Merges several Transferable objects into one that offers the flavors of all of them together.
 * ClipboardManager.encodeTransferable fills it with one Transferable per object and toolkit, then
 * uses getDataFlavorCount to return null when nothing was added. Lookups scan the parts in the
 * order they were added, so when several parts share a flavor, the earliest part supplies the
 * data.
 */
package com.t4l.datatransfer;

import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.ClipboardOwner;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;
import java.util.Vector;

/**
 * Combines several {@link Transferable} objects into one, offering the data flavors of all of them.
 */
public class CombinedTransferable implements Transferable, ClipboardOwner {

	Vector<Transferable> list = new Vector<Transferable>();

	public void addTransferable(Transferable transferable) {
		// Null is ignored, so a toolkit that returns no Transferable adds nothing.
		if (transferable == null)
			return;
		list.add(transferable);
	}

	public String toString() {
		String s = "";
		for (int q = 0; q < list.size(); q++) {
			if (q > 0)
				s += "\n";
			s += "*" + (q + 1) + " : " + list.get(q);
		}
		if (s.length() == 0)
			s = "No objects in this CombinedTransferable";
		return s;
	}

	public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException, IOException {

		for (int q = 0; q < list.size(); q++) {
			Transferable transferable = list.get(q);
			if (transferable.isDataFlavorSupported(flavor)) {
				return transferable.getTransferData(flavor);
			}
		}
		throw new UnsupportedFlavorException(flavor);
	}

	public DataFlavor[] getTransferDataFlavors() {
		Vector<DataFlavor> flavors = new Vector<DataFlavor>();
		// Flavors are not de-duplicated: a flavor offered by two parts appears twice here, and
		// getDataFlavorCount counts it twice.
		for (int index = 0; index < list.size(); index++) {
			Transferable transferable = list.get(index);
			DataFlavor[] d = transferable.getTransferDataFlavors();
			for (int q = 0; q < d.length; q++)
				flavors.add(d[q]);
		}
		return flavors.toArray(new DataFlavor[flavors.size()]);
	}

	public boolean isDataFlavorSupported(DataFlavor d) {
		for (int index = 0; index < list.size(); index++)
			if (list.get(index).isDataFlavorSupported(d))
				return true;
		return false;
	}

	public int getDataFlavorCount() {
		return getTransferDataFlavors().length;
	}

	public void lostOwnership(Clipboard clipboard, Transferable contents) {
		// Passes the loss of ownership on to every part that is itself a ClipboardOwner, such as a
		// FileTransferable, which may delete its file.
		for (int index = 0; index < list.size(); index++)
			if (list.get(index) instanceof ClipboardOwner)
				((ClipboardOwner) list.get(index)).lostOwnership(clipboard, list.get(index));
	}
}
