package com.t4l.doc;

import com.t4l.io.location.IOLocation;

import java.io.File;

/**
 * Handles requests to open documents, from the recent document menu, the system and the
 * command line.
 */
public interface DocumentOpener
{
	/**
	 * Names of files that the system leaves in folders and that are never opened as documents.
	 */
	public static final String[] ignorableNames = new String[] { ".DS_Store", "Thumbs.db", "desktop.ini" };

	public void open(IOLocation location);

	/**
	 * Opens one file; the open-document events of the system arrive here.
	 */
	public void openDocument(File file);
}
