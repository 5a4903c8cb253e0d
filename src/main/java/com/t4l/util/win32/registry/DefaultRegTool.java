/*
 * Reads, lists and writes registry data by running the Windows "reg" command-line tool and parsing
 * its text output. The constructor runs one probe query and stores the outcome; get, getSubkeys
 * and put return early when that probe failed. get keeps the output lines that start with the
 * value name, and trimResult cuts out the data after the type token. keyExists skips the
 * availability check and judges the result only by error lines in the merged output.
 */
package com.t4l.util.win32.registry;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.Vector;

/**
 * Registry access through the command line "reg" tool.
 * 
 * @see com.t4l.util.win32.registry.RegTool
 */
public class DefaultRegTool implements RegTool {

	/**
	 * Set once by the constructor from test() and never changed afterwards.
	 */
	boolean isAvailable = false;

	/**
	 * trimResult searches for this token before REG_DWORD_TOKEN; the data follows it on the same
	 * output line.
	 */
	private final String REGSTR_TOKEN = "REG_SZ";

	private final String REGDWORD_TOKEN = "REG_DWORD";

	public DefaultRegTool() {
		// Constructing the object starts an external process and blocks until its output has been
		// read.
		isAvailable = test();
	}

	/**
	 * Checks whether the "reg" command can be run and lists HKLM\Software.
	 */
	private boolean test() {
		// Stays false if exec throws, for example when "reg" is not on the path, or if no output
		// line contains the match.
		boolean tested = false;
		try {
			String[] cmd = new String[] { "reg", "query", "HKLM\\Software" };
			Process process = Runtime.getRuntime().exec(cmd);

			String line;
			BufferedReader input = new BufferedReader(new InputStreamReader(process.getInputStream()));
			while ((line = input.readLine()) != null) {
				String l = line.trim().toLowerCase();
				// The match is case-insensitive because the line is lower-cased first, so
				// "Software\Windows" and "SOFTWARE\WINDOWS" both count.
				if (l.indexOf("software\\windows") != -1)
					tested = true;
			}
			input.close();
		} catch (Exception err) {
			// the tool is reported as unavailable
		}
		return tested;
	}

	public String get(String root, String path, String value) throws Exception {
		if (!isAvailable())
			return null;

		String[] cmd = new String[] { "reg", "query", "\"" + root + "\\" + path + "\"", "/v", value };
		Process process = Runtime.getRuntime().exec(cmd);
		String line;

		BufferedReader input = new BufferedReader(new InputStreamReader(process.getInputStream()));
		StringBuffer sb = new StringBuffer();
		// The prefix match is case-insensitive, so for value "Install_Loc" a line "    INSTALL_LOC
		// REG_SZ    C:\App" is kept. A longer name that shares the prefix is kept as well.
		String lv = value.toLowerCase();
		while ((line = input.readLine()) != null) {
			String l = line.trim().toLowerCase();
			if (l.startsWith(lv))
				sb.append(line + "\n");
		}
		input.close();
		// Yields null when no kept line carries a REG_SZ or REG_DWORD token, for example when
		// nothing matched.
		return trimResult(sb.toString());
	}

	public String[] getSubkeys(String root, String path) {
		if (!isAvailable())
			return null;
		try {
			String[] cmd = new String[] { "reg", "query", "\"" + root + "\\" + path + "\"" };
			Process process = Runtime.getRuntime().exec(cmd);
			String line;

			BufferedReader input = new BufferedReader(new InputStreamReader(process.getInputStream()));
			Vector result = new Vector();
			while ((line = input.readLine()) != null) {
				// Only key heading lines start with "HKEY". With path "SOFTWARE\X", the line
				// "HKEY_LOCAL_MACHINE\SOFTWARE\X\Sub" gives i = 19 + 10 + 1 = 30, so the result is
				// "Sub". The heading for the key itself has length 29, so it fails i < length and
				// is skipped.
				if (line.startsWith("HKEY")) {
					int i = line.indexOf(path) + path.length() + 1;
					if (i < line.length()) {
						String subKey = line.substring(i);
						result.add(subKey);
					}
				}
			}
			input.close();
			return (String[]) result.toArray(new String[result.size()]);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	public void put(String root, String path, String value, String string_value) throws Exception {
		if (!isAvailable())
			return;
		// The type is always REG_SZ, and /f overwrites an existing value without prompting. The
		// call returns as soon as the process starts, and its output and exit code are not read.
		String[] cmd = new String[] { "reg", "add", "\"" + root + "\\" + path + "\"", "/v", "\"" + value + "\"", "/t", REGSTR_TOKEN, "/d", "\"" + string_value + "\"",
				"/f" };
		Runtime.getRuntime().exec(cmd);
	}

	public boolean isAvailable() {
		return isAvailable;
	}

	private String trimResult(String result) {
		// The first REG_SZ token wins; REG_DWORD is searched for only when there is none. For
		// "VERSION    REG_DWORD    0x1f\n" the text after the token is cut at the newline and
		// trimmed, giving "0x1f". DWORD data therefore stays as hex text.
		int p = result.indexOf(REGSTR_TOKEN);
		if (p > -1) {
			p = p + REGSTR_TOKEN.length();
		} else {
			p = result.indexOf(REGDWORD_TOKEN);
			if (p > -1) {
				p = p + REGDWORD_TOKEN.length();
			}
		}

		if (p > -1) {
			result = result.substring(p);
			int lf = result.indexOf("\n");
			if (lf > -1) {
				result = result.substring(0, lf);
			}
			return result.trim();
		} else {
			return null;
		}
	}

	public boolean keyExists(String root, String path) throws Exception {
		boolean result = true;
		String[] cmd = new String[] { "reg", "query", "\"" + root + "\\" + path + "\"" };
		// Error output is merged into standard output so that the tool's error message can be read
		// on the same stream.
		Process process = new ProcessBuilder(cmd).redirectErrorStream(true).start();
		String line;

		BufferedReader input = new BufferedReader(new InputStreamReader(process.getInputStream()));
		while ((line = input.readLine()) != null) {
			String l = line.trim().toLowerCase();
			// Any line starting with "error" makes the result false; otherwise the result is true,
			// even when there is no output at all.
			if (l.startsWith("error"))
				result = false;
		}
		input.close();
		return result;
	}
}
