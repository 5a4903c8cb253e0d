/*
 * Orders File objects case-insensitively by their parent path followed by either a localized file
 * name or the name without its suffix, and hands the joined strings to
 * CaseInsensitiveStringComparator.
 */
package com.t4l.io;

import com.t4l.util.Strings;

import java.io.File;
import java.util.Comparator;

public class CaseInsensitiveFileComparator implements Comparator
{

	boolean useLocalization = false;

	public CaseInsensitiveFileComparator()
	{
		this(false);
	}

	public CaseInsensitiveFileComparator(boolean useLocalization)
	{
		this.useLocalization = useLocalization;
	}

	CaseInsensitiveStringComparator stringComparator = new CaseInsensitiveStringComparator();

	@Override
	public int compare(Object obj1, Object obj2)
	{
		File f1 = (File) obj1;
		File f2 = (File) obj2;

		// When getParent() returns null, string concatenation produces "null" plus the separator,
		// so such files still compare; the suffix is dropped only in the non-localized branch.
		String s1 = f1.getParent() + File.separator;
		if (useLocalization)
			s1 += Strings.GetLocalizedFilename(f1);
		else
			s1 += MiscIO.getFileNameWithoutSuffix(f1);

		String s2 = f2.getParent() + File.separator;
		if (useLocalization)
			s2 += Strings.GetLocalizedFilename(f2);
		else
			s2 += MiscIO.getFileNameWithoutSuffix(f2);

		return stringComparator.compare(s1, s2);

	}

}
