/*
 * Splits a string into tokens at spaces, tabs and newlines, keeping double-quoted text as one
 * token. All tokens are stored at construction and read in order through a cursor. A static helper
 * groups command-line arguments into Properties keyed by option name.
 */
package com.t4l.util;

import java.util.Properties;
import java.util.Vector;

public class StringTokenizer {
	Vector vector = new Vector();

	public StringTokenizer(String str) {
		// The added newline flushes a final unquoted token. Text after an unmatched quote stays in
		// the buffer and is lost.
		str += '\n';
		Vector v = new Vector();
		StringBuffer sb = new StringBuffer();
		boolean quoted = false;

		for (int i = 0; i < str.length(); i++) {
			char c = str.charAt(i);

			// Each quote flushes the buffer. Empty results are dropped later, so a "b c"d gives a,
			// b c, d.
			if (c == '"') {
				quoted = !quoted;
				v.add(new String(sb));
				sb = new StringBuffer();
			} else if (quoted) {
				sb.append(c);
			} else if ((c == ' ') || (c == '\t') || (c == '\n')) {
				if (sb.length() > 0) {
					v.add(new String(sb));
					sb = new StringBuffer();
				}
			} else {
				sb.append(c);
			}
		}
		for (int i = 0; i < v.size(); i++) {
			String s = v.elementAt(i).toString();
			if (s.length() > 0) vector.add(s);
		}
	}

	public int countTokens() {
		return vector.size();
	}

	public boolean hasMoreTokens() {
		return vector.size() > iter;
	}

	private int iter = 0;

	/**
	 * Past the end, elementAt throws and null is returned without moving the cursor.
	 */
	public String nextToken() {
		try {
			String s = vector.elementAt(iter).toString();
			iter++;
			return s;
		} catch (Exception e) {
			return null;
		}
	}

	public static java.util.Properties parseArguments(String args[]) {
		// Values before any option go under the key unlabeled, which is always written, even as an
		// empty string.
		StringBuffer optionType = new StringBuffer("unlabeled");
		StringBuffer optionStart = new StringBuffer();

		java.util.Properties props = new java.util.Properties();

		for (int i = 0; i < args.length; i++) {
			if ((args[i].length() > 0) && (args[i].charAt(0) == '-')) {
				int number = 1;
				try {
					number = Integer.parseInt(args[i]);
				} catch (NumberFormatException e) {
				}

				double dnumber = 1.0;
				try {
					dnumber = Double.parseDouble(args[i]);
				} catch (NumberFormatException e) {
				}

				// if we had a number, write that instead of making a new
				// option
				if (((number < 0) || (dnumber < 0)) && (optionType.length() > 0)) {
					if (optionStart.length() > 0) optionStart.append(' ');
					optionStart.append(args[i]);
				} else {

					if (optionType.length() > 0) {
						// The previous option is saved when a new one starts, so a repeated option
						// keeps only its last values.
						props.setProperty(optionType.toString(), optionStart.toString());
					}

					optionType = new StringBuffer(args[i].substring(1));
					optionStart = new StringBuffer();
				}
			} else {
				if (optionStart.length() > 0) {
					optionStart.append(' ');
				}
				optionStart.append(args[i]);
			}
		}

		// Write the last option:
		props.setProperty(optionType.toString(), optionStart.toString());

		return props;
	}

}
