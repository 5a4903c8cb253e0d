/*
 * Orders files for display by a natural comparison of their parent path plus their name without
 * its suffix, ignoring case. For example, "/d/file2.txt" comes before "/d/file10.txt" because
 * "/d/file2" and "/d/file10" compare 2 against 10. On Windows, directories sort before everything
 * else. With localization on, the localized file name is used instead of the bare name.
 */
package com.t4l.io;

import com.t4l.OSTricks;
import com.t4l.util.Strings;

import java.io.File;
import java.util.Comparator;

public class NaturalFileComparator implements Comparator<File>
{
	boolean useLocalization = false;

	public NaturalFileComparator()
	{
		this(false);
	}

	public NaturalFileComparator(boolean useLocalization)
	{
		nc.setCaseSensitive(false);
		this.useLocalization = useLocalization;
	}

	NaturalStringComparator nc = new NaturalStringComparator();

	public int compare(File f1, File f2)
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

		// Because the parent path comes first in the key, files are grouped by folder before names
		// are compared.
		String s1 = f1.getParent() + File.separator;
		if (useLocalization)
		{
			s1 = s1 + Strings.GetLocalizedFilename(f1);
		}
		else
		{
			s1 = s1 + MiscIO.getFileNameWithoutSuffix(f1);
		}

		String s2 = f2.getParent() + File.separator;
		if (useLocalization)
		{
			s2 = s2 + Strings.GetLocalizedFilename(f2);
		}
		else
		{
			s2 = s2 + MiscIO.getFileNameWithoutSuffix(f2);
		}
		return nc.compare(s1, s2);
	}
}
