/*
 * Contract for filters that can report the suffixes they accept.
 */
package com.t4l.io;

public interface SuffixFilter {
	String[] getSuffixes();
}
