package com.t4l.io;

import java.io.File;

/**
 * A SuffixFileFilter for a single suffix that, unless told otherwise, accepts plain files only:
 * a folder passes only when the folder policy is 1.
 */
public class SuffixFilenameFilter extends SuffixFileFilter {
	/** 1: folders are accepted (so a chooser can browse into them); 0: only files. */
	private final int folderPolicy;

	public SuffixFilenameFilter(String suffix) {
		this(suffix, 0);
	}

	public SuffixFilenameFilter(String suffix, int folderPolicy) {
		super(suffix);
		this.folderPolicy = folderPolicy;
	}

	@Override
	public boolean accept(File file) {
		// A folder is rejected before the suffix test unless the policy is exactly 1, so any other
		// value, not just 0, means files only.
		if (file.isDirectory() && folderPolicy != 1) return false;
		return super.accept(file);
	}
}
