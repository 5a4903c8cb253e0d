/*
 * Works like the File comparator but on IOLocation objects, building a key from the parent plus
 * the name without suffix, or the localized name, and comparing it case-insensitively with
 * NaturalStringComparator.
 */
package com.t4l.io;

import com.t4l.OSTricks;
import com.t4l.io.location.IOLocation;
import com.t4l.util.Strings;

import java.io.File;
import java.util.Comparator;

/**
 * Orders locations naturally by parent path and name (see NaturalStringComparator). On Windows, a directory/folder
 * is less than a location that is not one.
 */
public class NaturalIOLocationComparator implements Comparator<IOLocation>
{
	boolean useLocalization = false;

	public NaturalIOLocationComparator()
	{
		this(false);
	}

	public NaturalIOLocationComparator(boolean useLocalization)
	{
		nc.setCaseSensitive(false);
		this.useLocalization = useLocalization;
	}

	NaturalStringComparator nc = new NaturalStringComparator();

	public int compare(IOLocation f1, IOLocation f2)
	{
		if (OSTricks.usingWindows)
		{
			if (f1.isDirectory() && !f2.isDirectory())
			{
				return -1;
			}
			if (f2.isDirectory() && !f1.isDirectory())
			{
				return 1;
			}
		}

		// Comparing the whole path keeps items of the same parent together. For example,
		// "a/img9.png" sorts before "a/img10.png", since "a/img9" and "a/img10" differ at 9
		// against 10.
		String s1 = f1.getParent() + File.separator;
		if (useLocalization)
		{
			// The localized form is built from the name string alone, unlike the File comparator,
			// which passes the file.
			s1 = s1 + Strings.GetLocalizedName(f1.getName());
		}
		else
		{
			s1 = s1 + MiscIO.getFileNameWithoutSuffix(f1.getName());
		}

		String s2 = f2.getParent() + File.separator;
		if (useLocalization)
		{
			s2 = s2 + Strings.GetLocalizedName(f2.getName());
		}
		else
		{
			s2 = s2 + MiscIO.getFileNameWithoutSuffix(f2.getName());
		}
		return nc.compare(s1, s2);
	}
}
