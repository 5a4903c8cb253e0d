/*
 * Accepts import locations whose path ends in a dot plus one of a fixed list of suffixes, compared
 * case-insensitively, and passes every CollaborationLocation through unchecked. The constructor
 * builds and lowercases that list once, filter checks each location against it, and getSuffixes
 * hands callers a fresh array so the stored one is not altered.
 */
package com.t4l.ib.pixie.importPages;

import com.t4l.Tech4Learning;
import com.t4l.image.ImageUtilities;
import com.t4l.importFiles.ImportFilter;
import com.t4l.io.location.CollaborationLocation;
import com.t4l.io.location.IOLocation;

import java.util.Vector;

public class PixieImportFilter extends ImportFilter {
	public PixieImportFilter() {
		Vector<String> suffixes = new Vector<String>();
		String[] array = ImageUtilities.getReadableFileTypes();
		for (String s : array) {
			suffixes.add(s);
		}
		suffixes.add(Tech4Learning.PIXIE_2_FILE);
		suffixes.add(Tech4Learning.PIXIE_2_TEMPLATE);
		suffixes.add(Tech4Learning.PIXIE_3_FILE);
		suffixes.add(Tech4Learning.PIXIE_3_TEMPLATE);
		suffixes.add(Tech4Learning.PIXIE_4_FILE);
		suffixes.add(Tech4Learning.PIXIE_4_TEMPLATE);
		suffixes.add(Tech4Learning.TWIST_FILE);
		suffixes.add(Tech4Learning.TWIST_TEMPLATE);
		suffixes.add(Tech4Learning.IMAGEBLENDER_FILE);
		suffixes.add(Tech4Learning.IMAGEBLENDER_TEMPLATE);
		suffixes.add(Tech4Learning.WIXIE_FILE);
		suffixes.add(Tech4Learning.WIXIE_TEMPLATE);
		suffixes.add(Tech4Learning.PIXIE_MOBILE_FILE);
		suffixes.add(Tech4Learning.PIXIE_MOBILE_TEMPLATE);

		// The list is lowercased once here so filter only has to lowercase the path; for example,
		// a readable type reported as "PNG" becomes "png" and then matches "Photo.Png".
		suffixArray = suffixes.toArray(new String[suffixes.size()]);
		for (int i = 0; i < suffixArray.length; i++) {
			suffixArray[i] = suffixArray[i].toLowerCase();
		}
	}
	String[] suffixArray;

	public String[] getSuffixes() {
		String[] copy = new String[suffixArray.length];
		System.arraycopy(suffixArray, 0, copy, 0, copy.length);
		return copy;
	}

	public IOLocation filter(IOLocation loc) {
		// A CollaborationLocation is accepted before any suffix test, whatever its path.
		if (loc instanceof CollaborationLocation) { return loc; }
		String path = loc.getPath().toLowerCase();
		for (int i = 0; i < suffixArray.length; i++) {
			// The leading dot stops a bare ending from matching, so "mypng" does not match the
			// suffix "png"; returning null means the location is rejected.
			if (path.endsWith("." + suffixArray[i])) { return loc; }
		}
		return null;
	}
}
