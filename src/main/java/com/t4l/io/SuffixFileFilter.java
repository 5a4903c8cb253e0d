package com.t4l.io;

import com.t4l.prefs.PreferenceManager;
import com.t4l.util.Strings;

import java.awt.FileDialog;
import java.awt.Frame;
import java.io.File;
import java.io.FilenameFilter;
import java.util.Arrays;
import java.util.HashSet;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.Vector;

import javax.swing.filechooser.FileFilter;

/**
 * Serves as a Swing chooser filter, a java.io file filter and an AWT filename filter, all matching
 * on suffixes compared without regard to case.
 */
public class SuffixFileFilter extends FileFilter implements java.io.FileFilter, FilenameFilter, SuffixFilter {

	/** Gets the suffixes associated with the provided filter. */
	public static String[] getSuffixes(Object filter) {
		// Suffixes from every nested filter are merged in first-seen order, dropping duplicates;
		// an unknown filter type adds nothing.
		SuffixFileFilter[] filters = getSuffixFileFilters(filter);
		Vector v = new Vector();
		for (int i = 0; i < filters.length; i++)
			for (int j = 0; j < filters[i].suffixes.length; j++) {
				String suffix = filters[i].suffixes[j];
				if (!v.contains(suffix))
					v.add(suffix);
			}
		return (String[]) v.toArray(new String[v.size()]);
	}

	/** Gets all the filters that are children of the provided filter. */
	public static SuffixFileFilter[] getSuffixFileFilters(Object filter) {
		Vector v = new Vector();
		getSuffixes(filter, v);
		return (SuffixFileFilter[]) v.toArray(new SuffixFileFilter[v.size()]);
	}

	/** Does the work for getSuffixFileFilters. */
	private static void getSuffixes(Object filter, Vector dest) {

		/* Ending case. */
		if (filter instanceof SuffixFileFilter) {
			SuffixFileFilter suffixFilter = (SuffixFileFilter) filter;
			dest.add(suffixFilter);
		}

		/* Recurse on CombinedFilenameFilter. */
		else if (filter instanceof CombinedFilenameFilter) {
			CombinedFilenameFilter combined = (CombinedFilenameFilter) filter;
			for (int i = 0; i < combined.array.length; i++)
				getSuffixes(combined.array[i], dest);
		}

		else {
			// Types other than SuffixFileFilter and CombinedFilenameFilter are only reported to
			// standard output, so they add no suffixes; a null filter throws here.
			System.out.println("Missing filter: " + filter.getClass().getName());
		}

	}

	public static void main(String[] args) {
		FileDialog fd = new FileDialog(new Frame());
		fd.setFilenameFilter(new SuffixFileFilter(new String[] { "jpeg", "jpg" },"Supported JPEGs"));
		fd.show();
		System.out.println(fd.getFile());
		System.exit(0);
	}

	String description = null;

	public SuffixFileFilter(String suffix) {
		this(new String[] { suffix });
	}

	public SuffixFileFilter(String[] acceptedSuffixes,String description) {
		this(acceptedSuffixes);
		this.description = description;
	}

	public SuffixFileFilter(String[] acceptedSuffixes) {
		addSuffixes(acceptedSuffixes);
	}

	/**
	 * Suffixes are kept sorted and free of duplicates because a TreeSet rebuilds the array on
	 * every call; a null array or a null element throws before the field changes.
	 */
	public void addSuffixes(String[] newSuffixes) {

		/* Trap nulls. */
		if (newSuffixes == null)
			throw new NullPointerException();

		/* suffixes should not be null. */
		if (suffixes == null)
			suffixes = new String[0];

		/* Add all the suffixes. */
		SortedSet set = new TreeSet();
		for (int i = 0; i < suffixes.length; i++)
			set.add(suffixes[i]);
		for (int i = 0; i < newSuffixes.length; i++) {
			if (newSuffixes[i] == null)
				throw new NullPointerException();
			set.add(newSuffixes[i]);
		}

		/* Convert the set into an array. */
		suffixes = (String[]) set.toArray(new String[set.size()]);
	}

	String[] suffixes;

    /**
     * Read once when the class loads; when true, every filter shows its generated suffix list even
     * if a custom description was set.
     */
    public static final boolean DETAILED_DESCRIPTIONS = PreferenceManager.roaming == null ? false : PreferenceManager.roaming.getBoolean("fileFilters.detailedDescription", false);

	@Override
	public String getDescription() {
		if (description != null && !DETAILED_DESCRIPTIONS)
			return description;
		return getDefaultDescription(suffixes);
	}

	public static String getDefaultDescription(String[] suffixes) {
        String text = formatSuffixList(suffixes);
        return Strings.Get("fileFiltersFiles",text);
	}

	/**
	 * Goes through the static walker, so the result is a fresh array of this filter's suffixes.
	 */
	public String[] getSuffixes() { return getSuffixes(this); }

	/**
	 * An empty or null array gives "", one item is returned as is, and more are sorted on a copy,
	 * so {"jpg","gif"} gives "gif, jpg" and the caller's array stays untouched.
	 */
	public static String formatSuffixList(String[] suffixes) {

		/* Handle arrays with zero items. */
		String d = "";
		if (suffixes == null || suffixes.length == 0)
			return d;

		/* Handle arrays with one item. */
		if (suffixes.length == 1)
			return suffixes[0];

		/* Sort the suffixes. */
		String[] copy = new String[suffixes.length];
		System.arraycopy(suffixes, 0, copy, 0, copy.length);
		Arrays.sort(copy);

		/* Attach the suffixes together. */
		d = copy[0];
		for (int i = 1; i < copy.length; i++) {
			d = d + ", " + copy[i];
		}

		/* Return the result. */
		return d;
	}

	public void setDescription(String s) { this.description = s; }

	/**
	 * The result has no description, and the HashSet order does not matter because the constructor
	 * sorts again.
	 */
	public SuffixFileFilter merge(SuffixFileFilter otherFilter) {

		/* Create a set to hold all the suffixes. */
		HashSet allSuffixes = new HashSet();

		/* Add all the suffixes. */
		for (int i = 0; i < suffixes.length; i++)
			allSuffixes.add(suffixes[i]);
		for (int i = 0; i < otherFilter.suffixes.length; i++)
			allSuffixes.add(otherFilter.suffixes[i]);

		/* Convert the Set into an array. */
		String[] allSuffixesArray = (String[]) allSuffixes.toArray(new String[allSuffixes.size()]);

		/* Create the SuffixFileFilter. */
		SuffixFileFilter sfc = new SuffixFileFilter(allSuffixesArray);

		/* Return the result. */
		return sfc;
	}

	/**
	 * This single-suffix form drops the description, unlike the array form below; removing a
	 * suffix that is not present changes nothing.
	 */
	public SuffixFileFilter subtract(String suffix) {

		/* Create a set to hold all the suffixes. */
		HashSet allSuffixes = new HashSet();

		/* Add all the suffixes. */
		for (int i = 0; i < suffixes.length; i++)
			allSuffixes.add(suffixes[i]);

		/* Remove the one suffix. */
		allSuffixes.remove(suffix);

		/* Convert the Set into an array. */
		String[] allSuffixesArray = (String[]) allSuffixes.toArray(new String[allSuffixes.size()]);

		/* Create the SuffixFileFilter. */
		SuffixFileFilter sfc = new SuffixFileFilter(allSuffixesArray);

		/* Return the result. */
		return sfc;
	}

	public SuffixFileFilter subtract(String[] suffix) {

		/* Create a set to hold all the suffixes. */
		HashSet allSuffixes = new HashSet();

		/* Add all the suffixes. */
		for (int i = 0; i < suffixes.length; i++)
			allSuffixes.add(suffixes[i]);

		/* Remove the given suffixes. */
		for (String s: suffix)
			allSuffixes.remove(s);

		/* Convert the Set into an array. */
		String[] allSuffixesArray = (String[]) allSuffixes.toArray(new String[allSuffixes.size()]);

		/* Create the SuffixFileFilter. */
		SuffixFileFilter sfc = null;
		// Only the array form keeps this filter's description on the result.
		if (description != null)
			sfc = new SuffixFileFilter(allSuffixesArray,this.description);
		else
			sfc = new SuffixFileFilter(allSuffixesArray);

		/* Return the result. */
		return sfc;
	}

	public String toString() {
		String s = "Suffixes: ";
		for (int i = 0; i < suffixes.length; i++)
			if (i == suffixes.length - 1)
				s += suffixes[i];
			else
				s += suffixes[i] + ", ";
		return s;
	}

	public boolean accept(File file, String name) {
		return accept(new File(file, name));
	}

	/**
	 * Directories pass so the user can browse into them, except bundles, which are treated as
	 * single files and rejected.
	 */
	public boolean accept(File file) {

		/* Directories are accepted, except for bundles. */
		if (file.isDirectory()) {
			if (MiscFile.isBundle(file))
				return false;
			return true;
		}

		/* Get the suffix for this file. */
		String s = MiscIO.getSuffix(file.getName(),true,10);

		/* Return true if the file is supported. */
		for (int i = 0; i < suffixes.length; i++)
			if (suffixes[i].equalsIgnoreCase(s))
				return true;

		/* The suffix is illegal, return false. */
		return false;
	}

	/* Determines if this SuffixFileFilter will accept the file with the given name. */
	public boolean acceptsPath(String path) {
		// Uses the one-argument getSuffix, which may extract suffixes differently from the call in
		// accept(File).
		String ext = MiscIO.getSuffix(path);
        return acceptsExtension(ext);
	}

	/* Determines if this SuffixFileFilter will accept the file extension. */
	public boolean acceptsExtension(String ext) {
		for (int i = 0; i < suffixes.length; i++)
			if (suffixes[i].equalsIgnoreCase(ext))
				return true;
		return false;
	}

}
