/*
 * A location filter for imports that reports the suffixes it accepts and can serve as a java.io
 * FilenameFilter. That filter wraps each file in a FileLocation and accepts it exactly when filter
 * returns a non-null location.
 */
package com.t4l.importFiles;

import com.t4l.io.SuffixFileFilter;
import com.t4l.io.SuffixFilter;
import com.t4l.io.location.FileLocation;
import com.t4l.io.location.IOLocation;
import com.t4l.io.location.IOLocationFilter;

import java.io.File;
import java.io.FilenameFilter;

public abstract class ImportFilter extends IOLocationFilter {
	/**
	 * Lets file dialogs and directory listings apply the same rule as the location filter, with
	 * the suffixes passed through from the outer filter.
	 */
	class FilenameFilterConverter implements FilenameFilter, SuffixFilter {
		public boolean accept(File dir, String name) {
			File file = new File(dir, name);
			IOLocation l = new FileLocation(file);
			l = filter(l);
			return l != null;
		}
		public String[] getSuffixes() {
			return ImportFilter.this.getSuffixes();
		}
	}
	public abstract String[] getSuffixes();
	public String getDescription() { return SuffixFileFilter.getDefaultDescription(getSuffixes()); }
	public FilenameFilter createFilenameFilter() { return new FilenameFilterConverter(); }
}
