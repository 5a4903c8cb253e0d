package com.t4l.datatransfer;

import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.ClipboardOwner;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashSet;
import java.util.Vector;

public class FileTransferable implements Transferable, ClipboardOwner {

	private File file;
	private String mimeType;
	private HashSet<DataFlavor> flavorSet;
	private DataFlavor inputStreamFlavor;
	/**
	 * The list flavor is handled by getTransferData but never advertised, and the same goes for
	 * the mime-type flavor.
	 */
	private DataFlavor listFlavor = DataFlavor.javaFileListFlavor;
	private DataFlavor fileFlavor = new DataFlavor(java.io.File.class, "T4L File Flavor");
	private boolean deleteWhenFinished;

	public FileTransferable(File file, String mimeType, boolean deleteFileWhenFinished) {

		deleteWhenFinished = deleteFileWhenFinished;

		this.file = file;
		this.mimeType = mimeType;
		flavorSet = new HashSet<DataFlavor>();
		try {
			// If the mime type cannot be parsed, inputStreamFlavor stays null and that branch
			// never matches.
			inputStreamFlavor = new DataFlavor(mimeType);
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
		flavorSet.add(fileFlavor);
	}

	/**
	 * If anyone "steals" the data from us, we regard them as the new owner of the data; our objective is to ensure that
	 * inactive copies of the [FileTransferable] are never allowed to dumbly hold onto this data.
	 */
	public void lostOwnership(Clipboard clipboard, Transferable contents) {
		if (deleteWhenFinished) {
			// Once deletion is requested, any later read of this transferable fails, because the
			// file is gone.
			file.delete();
		}
	}

	public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException {

		if (flavor.equals(inputStreamFlavor)) {
			try {
				// The caller owns the returned stream and must close it.
				return new FileInputStream(file);
			} catch (IOException e) {
				// The IOException is rethrown unchecked, because this method declares only
				// UnsupportedFlavorException.
				throw new RuntimeException("The file \"" + file.getAbsolutePath() + "\" could not be read.");
			}
		} else if (flavor.equals(listFlavor)) {
			// here is the data to provide:
			Vector<File> files = new Vector<File>();
			// Wraps the single file as a one-element list, matching the file-list flavor.
			files.add(file);
			return files;
		} else if (flavor.equals(fileFlavor)) {
			return file;
		} else {
			throw new UnsupportedFlavorException(flavor);
		}
	}

	public DataFlavor[] getTransferDataFlavors() {
		return flavorSet.toArray(new DataFlavor[flavorSet.size()]);
	}

	public boolean isDataFlavorSupported(DataFlavor dataFlavor) {
		return flavorSet.contains(dataFlavor);
	}
}
