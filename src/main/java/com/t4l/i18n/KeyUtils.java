package com.t4l.i18n;

import com.t4l.UserCancelledException;
import com.t4l.io.SuffixFilenameFilter;

import java.awt.FileDialog;
import java.awt.Frame;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Utilities for choosing properties files and reading their keys and values.
 */
public class KeyUtils {
	public static final FilenameFilter propertiesFilter = new SuffixFilenameFilter("properties");

	/**
	 * Throws UserCancelledException when the dialog is dismissed without a file, so it never
	 * returns null.
	 */
	static public File openPropertiesFile(Frame parent) {
		FileDialog fd = new FileDialog(parent);
		fd.setFilenameFilter(propertiesFilter);
		fd.setVisible(true);
		if (fd.getFile() == null)
			throw new UserCancelledException();
		return new File(fd.getDirectory() + fd.getFile());
	}

	/**
	 * Lists all keys in the file
	 * 
	 * @param f
	 *            The file to read from
	 * @param includeComments
	 *            true means comments will show up as keys.
	 * @return the list of all keys (not values), listed in the order they occur
	 *         in.
	 * @throws IOException
	 */
	static public Vector<String> getKeys(File f, boolean includeComments) throws IOException {
		Vector<String> v = new Vector<String>();
		FileInputStream in = new FileInputStream(f);
		try {
			BufferedReader br = new BufferedReader(new InputStreamReader(in, "ISO-8859-1"));

			String s = br.readLine();
			while (s != null) {
				// A key is the text before the first '='. A line without '=' counts only if it
				// starts with '#' and comments are asked for; other lines are skipped.
				int i = s.indexOf('=');
				if (i != -1) {
					v.add(s.substring(0, i));
				} else {
					i = s.indexOf('#');
					if (i == 0 && includeComments) {
						v.add(s);
					}
				}
				s = br.readLine();
			}
		} finally {
			in.close();
		}
		return v;
	}

	/**
	 * Builds a table from the given file.
	 * 
	 * @param f
	 *            The file to read from
	 * @return the hashtable
	 * @throws IOException
	 */
	static public Hashtable<String, String> getTable(File f) throws IOException {
		FileInputStream in = new FileInputStream(f);
		Hashtable<String, String> table = new Hashtable<String, String>();
		try {
			BufferedReader br = new BufferedReader(new InputStreamReader(in, "ISO-8859-1"));

			String s = br.readLine();

			String key = null;
			String value = null;

			// A line without '=' is joined to the value before it with "\n". For "a=1" then "2",
			// the value of a is "1\n2".
			while (s != null) {
				int i = s.indexOf('=');
				if (i != -1) {
					// A pair is stored only once the next key starts, or after the loop ends;
					// storing it here would cut off continuation lines.
					if (key != null && value != null) {
						table.put(key, value);
						key = null;
						value = null;
					}
					key = s.substring(0, i);
					value = s.substring(i + 1); // ignore the "=" at the i
												// index.
				} else {
					value += "\n" + s;
				}
				s = br.readLine();
				// Comment lines are skipped before the next line is checked for '=', so a comment
				// never becomes a value or a continuation line.
				while (s != null && s.startsWith("#")) { // if there's a comment
														// line, ignore it and
														// any other immediately
														// following.
					s = br.readLine();
				}
			}

			if (key != null && value != null) {
				table.put(key, value);
				key = null;
				value = null;
			}
		} finally {
			in.close();
		}
		return table;
	}
}
