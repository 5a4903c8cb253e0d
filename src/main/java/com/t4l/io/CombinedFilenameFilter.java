/*
 * Joins several FilenameFilters with OR logic and exposes the result both as a FilenameFilter and
 * as a Swing FileFilter. The filters live in an array, and addFilter swaps that array for a copy
 * that is one element longer. When SuffixFileFilter.DETAILED_DESCRIPTIONS is set, the description
 * is rebuilt on each call. It flattens nested combined filters into one suffix list without
 * duplicates, then appends the descriptions of the remaining filters.
 */
package com.t4l.io;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import javax.swing.filechooser.FileFilter;

public class CombinedFilenameFilter extends FileFilter implements FilenameFilter, Cloneable, SuffixFilter
{
	
	protected FilenameFilter[] array;
	String description = "";
	
	/**
	 * The varargs array is copied, so later writes to the caller's array do not change this
	 * filter.
	 */
	public CombinedFilenameFilter(String description, FilenameFilter... filters) {
		array = new FilenameFilter[filters.length];
		this.description = description;
		System.arraycopy(filters, 0, array, 0, array.length);
	}
	
	public void addFilter(FilenameFilter f){
		FilenameFilter[] n = new FilenameFilter[array.length+1];
		System.arraycopy(array, 0, n, 0, array.length);
		n[n.length-1] = f;
		array = n;
	}
	
	@Override
	public boolean accept(File dir, String name)
	{
		// A name passes if any non-null filter accepts it; with no filters it is rejected.
		for (int i = 0; i < array.length; i ++){
			if (array[i] != null && array[i].accept(dir, name))
				return true;
		}
		return false;
	}

	@Override
	public boolean accept(File file) {
		// Directories pass whatever the filters say; other files are tested by parent directory
		// and name.
		if (file.isDirectory())
			return true;
		return accept(file.getParentFile(), file.getName());
	}
	
	/**
	 * Nested combined filters are walked recursively; suffix filters add each suffix once, in
	 * first-seen order, and every other member is collected as is for its own description.
	 */
	private static void breakDown(CombinedFilenameFilter cff, List<String> suffixes, List<FilenameFilter> filters){
		for (int i = 0; i < cff.array.length; i ++){
			if (cff.array[i] instanceof SuffixFileFilter){
				SuffixFileFilter sff = (SuffixFileFilter) cff.array[i];
				String[] s = sff.suffixes;
				for (int j = 0; j < s.length; j ++){
					if (!suffixes.contains(s[j]))
						suffixes.add(s[j]);
				}
			}
			else if (cff.array[i] instanceof CombinedFilenameFilter){
				breakDown((CombinedFilenameFilter)cff.array[i], suffixes, filters);
			}
			else {
				filters.add(cff.array[i]);
			}
		}
	}
	
	@Override
	public String getDescription()
	{
		if (SuffixFileFilter.DETAILED_DESCRIPTIONS){
			List<String> suffixes = new Vector<String>();
			List<FilenameFilter> filters = new Vector<FilenameFilter>();
			breakDown(this, suffixes, filters);
			String text = SuffixFileFilter.formatSuffixList(suffixes.toArray(new String[suffixes.size()]));
			// A non-suffix filter adds its FileFilter description when it is a FileFilter, and
			// otherwise its toString().
			if (filters.size() > 0){
				for (int i = 0; i < filters.size(); i ++){
					FilenameFilter ff = filters.get(i);
					if (ff instanceof FileFilter){
						FileFilter ff2 = (FileFilter)ff;
						text = text + " " + ff2.getDescription();
					}
					else {
						text = text + " " + ff;
					}
				}
			}
			return text;
		}
		return description;
	}
	
	public Object clone() throws CloneNotSupportedException {
		// The clone shares the same filter objects; only the array holding them is new.
		return new CombinedFilenameFilter(description, array);
	}
	
	@Override
	public String toString()
	{
		StringBuffer b = new StringBuffer();
		b.append(this.getClass());
		b.append("\n");
		for (int i = 0; i < array.length; i ++){
			b.append("  " + i + ": ");
			if (array[i] != null)
				b.append(array[i].toString());
			b.append("\n");
		}
		return b.toString();
	}

	public String[] getSuffixes() {
		ArrayList<String> suffixes = new ArrayList<String>();
		for (FilenameFilter filter :array) {
			if (filter == null)
				continue;
			// Only direct SuffixFileFilter members count here; nested combined filters fail the
			// cast and are skipped, and repeated suffixes are kept.
			try {
				SuffixFileFilter suffixFilter = (SuffixFileFilter) filter;
				suffixes.addAll(Arrays.asList(suffixFilter.getSuffixes()));
			} catch (ClassCastException cce) {
				// ignore this filter, it's not a suffix filter
			}
		}
		return suffixes.toArray(new String[suffixes.size()]);
	}
}
