package com.t4l.io.location;

/**
 * IOLocationFilter that accepts locations with certain extensions (the opposite of
 * RestrictedIOLocationFilter).
 */

public class SuffixIOLocationFilter extends IOLocationFilter {
	String[] suffixes;
	boolean acceptsDirectories;
	boolean acceptsHidden;

	public SuffixIOLocationFilter(String[] suffixes) {
		// By default, directories are shown and hidden locations are left out.
		this(suffixes, true, false);
	}

	public SuffixIOLocationFilter(String[] suffixes, boolean acceptsDirectories, boolean acceptsHidden) {
		this.acceptsDirectories = acceptsDirectories;
		this.acceptsHidden = acceptsHidden;

		// Suffixes are kept in lowercase with a leading dot, so "PNG" and ".png" both match "a.png".
		this.suffixes = new String[suffixes.length];
		for (int i = 0; i < suffixes.length; ++i) {
			if (suffixes[i].startsWith(".")) {
				this.suffixes[i] = suffixes[i].toLowerCase();
			} else {
				this.suffixes[i] = "." + suffixes[i].toLowerCase();
			}
		}
	}

	public IOLocation filter(IOLocation loc) {
		// Checked first, so a hidden directory is left out even when directories are accepted.
		if (loc.isHidden() && !acceptsHidden) return null;

		// A directory that isn't navigable is treated as one document and must match a suffix,
		// like a file.
		if (loc.isDirectory() && loc.isNavigable()) {
			return acceptsDirectories ? loc : null;
		}

		return suffixMatches(loc.getName()) ? loc : null;
	}

	/** Whether path ends with one of the suffixes, ignoring case. */
	protected boolean suffixMatches(String path) {
		if (path == null) return false;
		// The suffixes are already lowercase, so lowering the path makes the test ignore case.
		path = path.toLowerCase();
		for (String suffix : suffixes) {
			if (path.endsWith(suffix)) return true;
		}
		return false;
	}
}
