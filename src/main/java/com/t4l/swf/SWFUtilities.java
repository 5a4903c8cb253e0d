/*
 * Shares one file filter that accepts names with the swf suffix.
 */
package com.t4l.swf;

import com.t4l.io.SuffixFileFilter;

public class SWFUtilities {

	private static final SuffixFileFilter FILENAME_FILTER = new SuffixFileFilter("swf");
	

	public static SuffixFileFilter getFilenameFilter() {
		return FILENAME_FILTER;
	}
}
