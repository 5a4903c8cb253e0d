/*
 * Filter that rejects locations by name suffix, where returning null rejects and returning the
 * location accepts. Hidden locations are rejected unless allowed. Navigable directories are
 * decided only by the directory flag. Suffixes are stored lowercase with a leading dot, so names
 * are matched ignoring case.
 */
package com.t4l.io.location;

import com.t4l.io.MiscIO;
import com.t4l.io.location.cloud.K12ShareProjectLocation;

/**
 * IOLocationFilter that rejects locations with certain extensions.
 */

public class RestrictedIOLocationFilter extends IOLocationFilter {
	String[] suffixes;
	boolean acceptsDirectories;
	boolean acceptsHidden;

	public RestrictedIOLocationFilter(String[] suffixes) {
		this(suffixes, true, false);
	}

	public RestrictedIOLocationFilter(String[] suffixes, boolean acceptsDirectories, boolean acceptsHidden) {
		this.acceptsDirectories = acceptsDirectories;
		this.acceptsHidden = acceptsHidden;

		// Normalises the suffixes, e.g. {"PNG", ".Txt"} becomes {".png", ".txt"}.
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
		if (loc.isHidden() && acceptsHidden == false) return null;

		// Directories are decided before the name check, so a navigable folder named "x.png" is
		// still accepted when directories are allowed.
		if (loc.isDirectory() && loc.isNavigable()) {
			if (acceptsDirectories) return loc;
			else return null;
		}

		String name = loc.getName();

		if (loc instanceof K12ShareProjectLocation) {
			String ext = ((K12ShareProjectLocation)loc).getExtension();
			String suffix = MiscIO.getSuffix(ext);
			// Also rejects a K12Share project when MiscIO.getSuffix gives "native" for its
			// extension and the extension starts with a listed suffix, e.g. ".png" matching
			// "png.native".
			if ("native".equals(suffix) && prefixMatches(ext)) {
				return null;
			}
		}

		if (suffixMatches(name)) {
			return null;
		}

		return loc;
	}

	private boolean prefixMatches(String path) {
		path = path.toLowerCase();
		for (String suffix : suffixes) {
			// Drops the leading dot and requires a following dot, so ".png" tests for the prefix
			// "png.".
			boolean matches = path.startsWith(suffix.substring(1) + ".");
			if (matches) return true;
		}
		return false;
	}

	private boolean suffixMatches(String path) {
		path = path.toLowerCase();
		for (String suffix : suffixes) {
			boolean matches = path.endsWith(suffix);
			if (matches) return true;
		}
		return false;
	}
}
