/*
 * Adapts a FilenameFilter into a Swing file-chooser filter with a description. Every directory
 * passes, so folders stay browsable. Suffixes pass through when the wrapped filter is itself a
 * SuffixFilter.
 */
package com.t4l.io;

import java.io.File;
import java.io.FilenameFilter;

import javax.swing.filechooser.FileFilter;

public class SimpleFileFilter extends FileFilter implements FilenameFilter,
		SuffixFilter {
	private FilenameFilter filenameFilter;
	private String description;

	public SimpleFileFilter(final FilenameFilter f, final String description) {
		filenameFilter = f;
		this.description = description;
	}

	public boolean accept(File file, String name) {
		return filenameFilter.accept(file, name);
	}

	public boolean accept(File file) {
		if (file.isDirectory())
			return true;

		// The wrapped filter receives the parent directory and the name, the same pair that
		// File.list passes.
		return filenameFilter.accept(file.getParentFile(), file
				.getName());
	}

	public String getDescription() {
		return description;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.t4l.io.SuffixFilter#getSuffixes()
	 */
	public String[] getSuffixes() {
		// Returns null when the wrapped filter provides no suffixes.
		if (filenameFilter instanceof SuffixFilter)
			return ((SuffixFilter) filenameFilter).getSuffixes();
		else
			return null;
	}
}
