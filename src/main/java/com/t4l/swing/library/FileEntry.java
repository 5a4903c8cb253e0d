/*
 * Pairs a file with a long date value, both package-visible.
 */
package com.t4l.swing.library;

import java.io.File;

class FileEntry {
	
	File file;
	long date;
	
	public FileEntry(File f, long d) {
		file = f;
		date = d;
	}
	
}
