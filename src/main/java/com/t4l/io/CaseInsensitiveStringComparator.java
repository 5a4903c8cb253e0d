/*
 * Compares any two objects by their toString() values lowercased with the default locale, so "ABC"
 * and "abc" compare equal.
 */
package com.t4l.io;

import java.util.Comparator;

public class CaseInsensitiveStringComparator implements Comparator
{
	@Override
	public int compare(Object obj1, Object obj2)
	{
		String s1 = obj1.toString().toLowerCase();
		String s2 = obj2.toString().toLowerCase();
		return s1.compareTo(s2);
	}
}
