/*
 * Clipboard transferable that offers one String under DataFlavor.stringFlavor only, and refuses
 * any other flavor with UnsupportedFlavorException.
 */
package com.t4l.datatransfer;

import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.ClipboardOwner;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;

class StringTransferable implements Transferable, ClipboardOwner {

    String text;
    DataFlavor[] array = new DataFlavor[]{DataFlavor.stringFlavor};

    public StringTransferable(String s) {
        text = s;
    }

    public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException {
        if (flavor.equals(DataFlavor.stringFlavor)) {
            return text;
        }
        throw new UnsupportedFlavorException(flavor);
    }

    public DataFlavor[] getTransferDataFlavors() {
        return array;
    }

    public boolean isDataFlavorSupported(DataFlavor flavor) {
        // Checks the same single-entry array that getTransferDataFlavors hands out.
        for (int i = 0; i < array.length; i++) {
            if (array[i].equals(flavor)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Once another owner takes the clipboard the text is dropped, so a later getTransferData call
     * for stringFlavor returns null.
     */
    public void lostOwnership(Clipboard clip, Transferable trans) {
        text = null;
    }
}
