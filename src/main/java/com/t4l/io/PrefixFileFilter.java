/*
 * Filters files by the start of their name, ignoring case, and serves both Swing file choosers and
 * the java.io filter interfaces. Directories pass so that they can be browsed, except macOS
 * bundles. A static helper gathers the prefixes from a filter, or from a CombinedFilenameFilter
 * tree of filters.
 */
package com.t4l.io;

import java.io.File;
import java.io.FilenameFilter;
import java.util.Vector;

import javax.swing.filechooser.FileFilter;

public class PrefixFileFilter extends FileFilter implements java.io.FileFilter, FilenameFilter
{
	String prefixes[];

	/**
	 * Collects every prefix reachable from filter, with no duplicates, in the order first seen.
	 */
	public static String[] getPrefixes(Object filter)
	{
		Vector v = new Vector();
		getPrefixes(filter, v);
		return (String[]) v.toArray(new String[v.size()]);
	}

	/**
	 * Nested combined filters are walked depth first.
	 */
	private static void getPrefixes(Object filter, Vector dest)
	{
		if (filter instanceof PrefixFileFilter)
		{
			PrefixFileFilter s = (PrefixFileFilter) filter;

			for (int i = 0; i < s.prefixes.length; i++)
			{
				if (!dest.contains(s.prefixes[i]))
				{
					dest.add(s.prefixes[i]);
				}
			}
		}
		else if (filter instanceof CombinedFilenameFilter)
		{
			CombinedFilenameFilter c = (CombinedFilenameFilter) filter;
			for (int i = 0; i < c.array.length; i++)
			{
				getPrefixes(c.array[i], dest);
			}
		}
		else
		{
			// Any other kind of filter adds nothing and only prints a message.
			System.out.println("Missing filter: " + filter.getClass().getName());
		}
	}

	String description = null;

	public PrefixFileFilter(String prefix)
	{
		this(new String[]{prefix});
	}

	public PrefixFileFilter(String[] acceptedPrefixes, String description)
	{
		this(acceptedPrefixes);
		this.description = description;
	}

	public PrefixFileFilter(String[] acceptedPrefixes)
	{
		prefixes = acceptedPrefixes;
	}

	/**
	 * An explicit description wins. Otherwise the prefixes are joined, so {"IMG", "DSC"} gives
	 * "IMG, DSC Files", and an empty or null array gives "".
	 */
	public String getDescription()
	{
		if (description != null) return description;
		String d = "";
		if (prefixes == null || prefixes.length == 0)
		{
			return d;
		}
		else if (prefixes.length == 1)
		{
			return prefixes[0] + " Files";
		}
		d = prefixes[0];
		for (int i = 1; i < prefixes.length; i++)
		{
			d = d + ", " + prefixes[i];
		}
		d = d + " Files";
		return d;
	}

	public String toString()
	{
		String s = "Prefixes: ";
		for (int i = 0; i < prefixes.length; i++)
		{
			if (i == prefixes.length - 1) s = s + prefixes[i];
			else s = s + prefixes[i] + ", ";
		}
		return s;
	}

	public boolean accept(File file, String name)
	{
		return accept(new File(file, name));
	}

	/**
	 * Bundles are rejected here, so a chooser treats them as files that fail the prefix test
	 * rather than as folders to enter.
	 */
	public boolean accept(File file)
	{
		if (file.isDirectory())
		{
			if (MiscFile.isBundle(file))
				return false;
			return true;
		}

		// Both the name and each prefix are lowercased, so "img" accepts "IMG_01.jpg".
		String name = file.getName().toLowerCase();
		for (int i = 0; i < prefixes.length; i++)
		{
			if (name.startsWith(prefixes[i].toLowerCase()))
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * Applies the same prefix test to a bare name, without the directory check.
	 */
	public boolean acceptsPrefix(String name)
	{
		name = name.toLowerCase();
		for (int i = 0; i < prefixes.length; i++)
		{
			if (name.startsWith(prefixes[i].toLowerCase()))
			{
				return true;
			}
		}
		return false;
	}
}
