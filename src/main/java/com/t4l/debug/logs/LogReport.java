/*
 * Keeps numbered logs as zip archives in a working directory; each archive holds a plain-text body
 * entry, a key=value header entry and, once comments are added, a comments entry. get(long,
 * boolean) serves reports from a bounded cache, opens an archive if it exists, or else downloads
 * an HTML page, reads its header table into values and writes the tag-stripped body plus derived
 * keys (Index, Throwable, Stack-trace, Recursion, Collaboration) into a new archive. Header values
 * load lazily, and the public setters rewrite the header entry through saveValues, which writes to
 * a temporary file when reading and writing the same archive. Static minimum and maximum indices
 * widen as indices are processed, and registered ChangeListeners are told when that range grows or
 * the directory changes.
 */
package com.t4l.debug.logs;

import com.t4l.io.MiscIO;
import com.t4l.prefs.PreferenceManager;
import com.t4l.xml.XMLUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.net.URL;
import java.nio.charset.Charset;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.StringTokenizer;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class LogReport {

	/**
	 * Thrown by the download constructor when the fetched page gives no header value besides
	 * Index; get(long, boolean) catches it, deletes the file and returns null.
	 */
	static class MissingLogException extends IOException {
		private static final long serialVersionUID = 1L;
		MissingLogException(String s) { super(s); }
	}
	
	/**
	 * Unchecked wrapper that carries the number of the log that failed to read; loadValues throws
	 * it when the header entry cannot be read.
	 */
	public static class ReadException extends RuntimeException {

		private static final long serialVersionUID = 1L;
		final long index;
		public ReadException(long index) {
			this.index = index;
		}

		public ReadException(long index, String message, Throwable e, boolean enableSuppression, boolean writableStackTrace) {
			super(message, e, enableSuppression, writableStackTrace);
			this.index = index;
		}

		public ReadException(long index, String message, Throwable e) {
			super(message, e);
			this.index = index;
		}

		public ReadException(long index, String message) {
			super(message);
			this.index = index;
		}

		public ReadException(long index, Throwable e) {
			super(e);
			this.index = index;
		}

		public long getIndex() {
			return index;
		}		
	}
	
	/**
	 * Entry names inside each archive: the header map written by writeValues, the comment map, and
	 * the log body.
	 */
	public static String HEADER_ENTRY_NAME = "header.txt",
		COMMENTS_ENTRY_NAME = "comments.txt", LOG_ENTRY_NAME = "log.txt";
	
	public static final File DEFAULT_LOG_DIR = new File(System.getProperty("user.home"), "Widgetco Logs");

	/**
	 * Directory used by getLogFileForID and both index scans; setWorkingDirectory replaces it.
	 */
	static File logDirectory = DEFAULT_LOG_DIR;

	/**
	 * A Vector, so add and remove from several threads are synchronized; fireLogIndexListeners
	 * iterates it directly.
	 */
	static List<ChangeListener> logIndexListeners = new Vector<ChangeListener>();

	/**
	 * Cache of reports by id, guarded by synchronizing on map in get(long, boolean); mapKeys holds
	 * ids in access order, least recently used at the front, and eviction takes from the front.
	 */
	static Map<Long, LogReport> map = new HashMap<Long, LogReport>();
	static List<Long> mapKeys = new LinkedList<Long>();

	/**
	 * Both stay null until processLogIndex sees its first index, then hold the smallest and
	 * largest index seen.
	 */
	private static Long maxLogIndex = null, minLogIndex = null;

	/**
	 * The cache and index range describe files in the old directory, so both are discarded before
	 * listeners are told and the path is stored under the "working directory" preference; a null
	 * directory changes nothing.
	 */
	public static void setWorkingDirectory(File directory) {
		if(directory != null) {
			logDirectory = directory;
			map.clear();
			mapKeys.clear();
			minLogIndex = null;
			maxLogIndex = null;
			fireLogIndexListeners();
			PreferenceManager.roaming.setString("working directory",
					directory.getAbsolutePath());
		}
	}

	public static void addIndexChangeListener(ChangeListener l) {
		logIndexListeners.add(l);
	}

	/**
	 * Each listener gets its own ChangeEvent whose source is the LogReport class; an exception
	 * from one listener is printed and the remaining listeners still run.
	 */
	protected static void fireLogIndexListeners() {
		for (ChangeListener l : logIndexListeners) {
			try {
				l.stateChanged(new ChangeEvent(LogReport.class));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Returns null when the file is missing or the constructor throws; the index then comes from
	 * the digits in the file name, and this path does not widen the index range.
	 */
	private static LogReport get(File file) throws IOException {
		if (!file.exists()) {
			return null; // file does not exist
		}
		try {
			return new LogReport(file, null);
		} catch (Exception e) {
			e.printStackTrace();
			return null; // corrupt file perhaps
		}
	}

	private static final int MAX_CACHE_SIZE = 500;

	/**
	 * On a hit the id moves to the end of mapKeys; on a miss Log_<id>.zip is opened, and if that
	 * gives nothing and createIfMissing is set, the log is downloaded. The result, null included,
	 * is then put in the map.
	 */
	public static LogReport get(long id, boolean createIfMissing)
			throws IOException {
		LogReport returnValue = null;
		synchronized (map) {
			returnValue = map.get(id);
			if (returnValue != null) {
				// move to the end
				Long element = new Long(id);
				// Removing and re-adding marks this id as most recently used, so it is the last to
				// be evicted.
				mapKeys.remove(element);
				mapKeys.add(element);
				return returnValue;
			}
			File file = getLogFileForID(id);
			returnValue = get(file);
			if (returnValue == null && createIfMissing) {
				try {
					returnValue = new LogReport(id);
				} catch(MissingLogException e) {
					// MissingLogException means the page held no header values; the archive that
					// the download constructor already wrote is removed so a later call does not
					// find it.
					file.delete(); // no such log: remove the file
					return null;
				}
			}

			// Eviction runs before the put, so after the put the map holds at most MAX_CACHE_SIZE
			// + 1 entries.
			while (map.size() > MAX_CACHE_SIZE) {
				Long unlovedKey = mapKeys.remove(0);
				mapKeys.remove(unlovedKey);
				map.remove(unlovedKey);
			}
			map.put(id, returnValue);
			mapKeys.add(new Long(id));

			return returnValue;
		}
	}

	/**
	 * Concatenates every digit in the text, so "Log_250001.zip" gives 250001; a name with no
	 * digits, or with more digits than an int holds, makes parseInt throw NumberFormatException,
	 * which get(File) catches.
	 */
	private static int getIndex(String text) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (Character.isDigit(c)) {
				sb.append(c);
			}
		}
		return Integer.parseInt(sb.toString());
	}

	/**
	 * Same naming that validateCachedLogIndices uses when probing, resolved against the current
	 * logDirectory.
	 */
	private static File getLogFileForID(long id) {
		return new File(logDirectory, "Log_" + id + ".zip");
	}

	public static Long getMaxLogIndex() {
		return maxLogIndex;
	}

	public static Long getMinLogIndex() {
		return minLogIndex;
	}

	/**
	 * Parses one line of a printed stack trace.
	 * 
	 * @param s the line to parse
	 * @return the stack trace element, or null if the line isn't one
	 */
	private StackTraceElement parseStackTraceElement(String s) {
		try {
			// The timestamped pattern needs a ']' before the whitespace and "at", as in a line of
			// the form "[...] at pkg.Cls.method(Cls.java:42)".
			boolean createJavaTS = stackTracePatternWithTimeStamp.matcher(s)
					.matches();
			// values may still be null while the header is being built, in which case only the
			// timestamped form is accepted.
			String app = values == null ? null : values.get("Application");
			
			if ( !createJavaTS &&
					// try another pattern for apps that don't write timestamps
					("Pixie".equals(app) || "ImageBlender".equals(app) ||
					 "Share".equals(app) || "WebBlender".equals(app) ||
					 "Twist".equals(app) || "Frames".equals(app) )
			) {
				createJavaTS = stackTracePatternNoTimeStamp.matcher(s)
					.matches();
			}
			
			if (!createJavaTS) {
				return null;
			}
			s = s.substring(s.indexOf("at ") + "at ".length()).trim();
			int i = s.indexOf('(');
			String firstHalf = s.substring(0, i);
			String secondHalf = s.substring(i + 1);
			secondHalf = secondHalf.substring(0, secondHalf.indexOf(')'));
			
			i = firstHalf.lastIndexOf('.');
			String className = firstHalf.substring(0, i);
			String methodName = firstHalf.substring(i + 1);

			if (secondHalf.contains(":")) {
				i = secondHalf.indexOf(':');
				int lineNumber = Integer.parseInt(secondHalf.substring(i + 1));
				String fileName = secondHalf.substring(0, i);
				return new StackTraceElement(className, methodName, fileName,
						lineNumber);
			} else {
				// Locations without a colon, such as "Native Method" or "Unknown Source", keep the
				// whole text as the file name with line -1.
				return new StackTraceElement(className, methodName,
						secondHalf, -1);
			}
		} catch (RuntimeException e) {
			// Any parse failure, such as a missing parenthesis, no dot in the method part or a
			// non-numeric line, is printed and the line is treated as not being a frame.
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * The first index sets both bounds; later ones fire listeners only when they widen the range,
	 * so with 250000..250010 an index of 250005 fires nothing while 250020 raises the maximum and
	 * fires.
	 */
	private static void processLogIndex(long index) {
		if (maxLogIndex == null) {
			minLogIndex = index;
			maxLogIndex = index;
			fireLogIndexListeners();
			return; // done
		}
		if (index < minLogIndex || index > maxLogIndex) {
			minLogIndex = Math.min(minLogIndex, index);
			maxLogIndex = Math.max(maxLogIndex, index);
			fireLogIndexListeners();
		}
	}

	public static void removeIndexChangeListener(ChangeListener l) {
		logIndexListeners.remove(l);
	}

	/**
	 * Probes Log_k.zip from 240000 upward; before any hit the loop ends at 500000, but after the
	 * first hit it keeps going past that bound and returns at the first missing number, so only
	 * the first unbroken run of files is recorded.
	 */
	public static void validateCachedLogIndices() {
		boolean foundSomething = false;
		for (long k = 240000; k < 500000 || foundSomething; k++) {
			File f = new File(logDirectory, "Log_" + k + ".zip");
			if (f.exists()) {
				foundSomething = true;
				processLogIndex(k);
			} else if (foundSomething) {
				return;
			}
		}
	}

	/**
	 * Takes the first run of digits in every file name in the directory, so "Log_250001.zip" gives
	 * 250001 and any other file whose name holds digits counts too; a run too long for a long is
	 * printed and skipped.
	 */
	public static void validateCachedLogIndicesForNonSequentialness() {
		Pattern p = Pattern.compile("\\d+");
		for (File f : logDirectory.listFiles()) {
			Matcher m = p.matcher(f.getName());
			if (m.find()) {
				String indexString = m.group();
				try {
					Long index = Long.parseLong(indexString);
					processLogIndex(index);
				} catch (Throwable t) {
					t.printStackTrace();
				}
			}
		}
	}

	/**
	 * Header keys; Version-Major is never stored, getValue computes it from Version.
	 */
	public static final String 
		STACKTRACE_KEY = "Stack-trace", RECURSION_KEY = "Recursion",
		COMMENT_KEY = "Comment", COMMENT_AUTHOR_KEY = "Comment-Author",
		COLLABORATION_KEY = "Collaboration", INDEX_KEY = "Index",
		DATE_KEY = "Date", APPLICATION_KEY = "Application",
		DOMAIN_KEY = "Domain", IP_KEY = "IP", JRE_KEY = "JRE",
		MESSAGE_KEY = "Message", PLATFORM_KEY = "Platform", TYPE_KEY = "Type",
		VERSION_KEY = "Version", VERSION_MAJOR_KEY = "Version-Major";
	
	public static final String WORKING_DIRECTORY = "working directory";
	
	/**
	 * Fixed at construction; every read and write of this report goes through this archive.
	 */
	public final File file; // represents the 'zip' file
	public final long index;
	/**
	 * Header map, null until loadValues reads the archive or addValue creates it.
	 */
	private Map<String, String> values;
	/**
	 * Both match a frame line: whitespace, "at", a class.method token, an optional space and the
	 * location token; the first also requires a ']' earlier on the line.
	 */
	static Pattern stackTracePatternWithTimeStamp = Pattern
			.compile(".*]\\s*\\sat\\s*\\S*(\\s)??\\S*(\n)?"), stackTracePatternNoTimeStamp = Pattern
			.compile("\\s*\\sat\\s*\\S*(\\s)??\\S*(\n)?");// java style time
															// stamps '[' +
															// something + ']' +
															// ' at '
															// class.method +
															// ' (' + file :
															// line # + ')' +
															// '\n'

	private Boolean hasComments = null;
	/**
	 * hasComments is null while unknown and FALSE once the comments entry is found missing;
	 * comments caches the parsed array after the first getComments call.
	 */
	private LogComment[] comments = null;

	/**
	 * Opens an existing archive; a supplied index is recorded in the index range, while a null one
	 * is derived from the file name without touching the range.
	 */
	protected LogReport(File file, Long index) throws IOException {
		this.file = file;
		if (index != null) {
			this.index = index;
			processLogIndex(index);
		} else {
			this.index = getIndex(file.getName());
		}
	}
	
	/**
	 * Downloads a log: any existing file is deleted, an empty one is created, the page for this id
	 * is fetched from the BugReport.serverURL preference or the built-in address, and the header
	 * table and body are read from the same stream.
	 */
	private LogReport(long index) throws IOException {
		this.index = index;
		file = getLogFileForID(index);
		if (file.exists()) {
			if (!file.delete()) {
				throw new IOException(file.getAbsolutePath());
			}
			System.err.println("Warning: Use other constructor to parse the file");
		}
		logDirectory.mkdirs();
		InputStream in = null;
		try {
			// A false result means the file reappeared between the delete and this call; the
			// download does not proceed.
			if(!file.createNewFile())
				throw new IOException("failed to create: " + file.getAbsolutePath());
			// The "BugReport.serverURL" setting points the download at another server.
			URL url = new URL((PreferenceManager.roaming == null ? "http://bugs.widgetco.example/logs/"
					: PreferenceManager.roaming.getString("BugReport.serverURL", "http://bugs.widgetco.example/logs/")) + "index.php?id=" + index);
			in = url.openStream();
			try {
				Reader reader = new InputStreamReader(in);
				// parseHeader consumes characters only up to the closing table tag, so the
				// BufferedReader wrapped afterwards starts with the text that follows the table;
				// swapping these steps would lose the header.
				parseHeader(reader);
				BufferedReader br = new BufferedReader(reader);
				writeFile(br, true);
			} finally { in.close(); }
		} catch(IOException e) {
			// Failures print the index, remove the partial archive so it is not read later as a
			// log, and rethrow.
			System.err.println("log index: " + index);
			file.delete();
			throw e;
		} catch(RuntimeException e) {
			System.err.println("log index: " + index);
			file.delete();
			throw e;
		} finally {
			// Close errors here are printed only, so they never replace the exception that ended
			// the download.
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		
		// writeFile always adds Index, so a page with no header rows leaves only that key and
		// counts as empty.
		if(isEmpty())
			throw new MissingLogException("no such log (" + index + ")");
		// Only a download that produced header values joins the index range.
		processLogIndex(index);
	}

	/**
	 * An archive that is already gone is accepted; one that exists but cannot be deleted throws.
	 */
	public void delete() {
		if (!file.exists())
			return;
		if (!file.delete()) {
			throw new RuntimeException(file.getName() + " did not delete");
		}
	}

	/**
	 * Updates metadata such as stack-trace to match the contents of the file.
	 */
	public void regenerateMetadata() throws IOException {
		// values must hold the stored header before the derived keys are dropped and rebuilt from
		// the current body.
		loadValues();
		String body = getBody();
		// These keys are set only when detected, so they are removed first to clear stale results;
		// Throwable is replaced only if Type contains a colon.
		values.remove(COLLABORATION_KEY);
		values.remove(STACKTRACE_KEY);
		values.remove(RECURSION_KEY);

		addValue(INDEX_KEY, Long.toString(index));
		identifyType();

		// keep the last lines to search them for a stack trace
		LinkedList<String> lastLines = new LinkedList<String>();
		// StringTokenizer drops empty tokens, so blank lines and "\r\n" pairs do not use up slots
		// in the 200-line window.
		StringTokenizer st = new StringTokenizer(body,"\n\r");
		boolean collaborationIdentified = false;

		while (st.hasMoreTokens()) {
			String line = st.nextToken();
			if(!collaborationIdentified) {
				if(collaborationPattern.matcher(line).matches())
					collaborationIdentified = true;
			}
			lastLines.add(line);
			while (lastLines.size() > 200)
				lastLines.removeFirst();
		}
		if(collaborationIdentified)
			addValue(COLLABORATION_KEY, "true");
		identifyStackTrace(lastLines);
		// Rewrites only the header entry; the body and any comments are copied unchanged.
		saveValues(file, file, values, HEADER_ENTRY_NAME, (String) null);
	}

	/**
	 * Matches any line containing "AH:" followed by a character other than 'L'.
	 */
	Pattern collaborationPattern = Pattern.compile(".*AH\\:[^L].*");
	
	/**
	 * Writes the body entry first and the header entry second, because the derived header keys
	 * depend on the lines seen while writing the body.
	 */
	private void writeFile(BufferedReader reader, boolean fromHTML)
			throws IOException {
		FileOutputStream fileOut = null;
		ZipOutputStream zipOut = null;
		try {
			if (!file.exists()) {
				file.createNewFile();
			}

			fileOut = new FileOutputStream(file);
			zipOut = new ZipOutputStream(fileOut);
			zipOut.putNextEntry(new ZipEntry(LOG_ENTRY_NAME));

			// Uses the platform default charset, matching the plain InputStreamReader that getBody
			// reads with.
			OutputStreamWriter writer = new OutputStreamWriter(zipOut);
			String s = reader.readLine();

			// keep the last lines to search them for a stack trace
			LinkedList<String> lastLines = new LinkedList<String>();
			boolean identifiedCollaboration = false;
			
			while (s != null) {
				// removeTags turns each br tag into "\n", so one input line can hold several body
				// lines while lastLines still stores it as one string.
				if (fromHTML)
					s = removeTags(s).replace("&nbsp;", " ");
				// Trimming before the add lets the window reach 201 lines.
				while (lastLines.size() > 200)
					lastLines.remove(0);
				lastLines.add(s);
				
				if(!identifiedCollaboration) {
					if(collaborationPattern.matcher(s).matches())
						identifiedCollaboration = true;
				}
				
				writer.write(s);

				String lastLine = s;
				s = reader.readLine();
				// A separator is written only between lines, so the body has no trailing newline,
				// and a line already ending in "\n" from a br tag gets none added.
				if (s != null) {
					if (!lastLine.endsWith("\n")) {
						writer.write("\n");
					}
				}
			}
			// Flushing pushes buffered characters into the current entry before closeEntry;
			// closing the writer instead would close zipOut and block the header entry.
			writer.flush();
			reader.close();
			zipOut.closeEntry();

			if(identifiedCollaboration)
				addValue(COLLABORATION_KEY, "true");
			addValue(INDEX_KEY, Long.toString(index));
			identifyType();
			identifyStackTrace(lastLines);
			zipOut.putNextEntry(new ZipEntry(HEADER_ENTRY_NAME));

			writer = new OutputStreamWriter(zipOut);
			// values is not null here because Index was just added.
			writeValues(values, writer);
			zipOut.closeEntry();
		} finally {
			if (zipOut != null) {
				try {
					zipOut.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (fileOut != null) {
				try {
					fileOut.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

	}

	/**
	 * Writes one key=encoded-value line per entry with "\n" only between lines and nothing for a
	 * null map; loadValues splits on the first '=' and decodes, and validateValues keeps '=' out
	 * of keys, so the format reads back.
	 */
	private static void writeValues(Map<String, String> values, Writer writer)
			throws IOException {
		Iterator<String> iter = values == null ? null : values.keySet()
				.iterator();
		while (iter != null && iter.hasNext()) {
			String key = iter.next();
			String value = values.get(key);
			writer.write(key);
			writer.write('=');
			writer.write(XMLUtils.encodeString(value));
			if (iter.hasNext()) {
				writer.write("\n");
			}
		}
		writer.flush();
	}

	/**
	 * Creates the map on first use; every key, not just the new one, is validated after the put.
	 */
	private void addValue(String key, String value) {
		if (values == null) {
			values = new HashMap<String, String>();
		}
		values.put(key, value);
		validateValues();
	}

	/**
	 * Keys may contain only letters, digits, '-' and '.', and must not be empty; each valid key is
	 * also added to LogApp.allHeaderKeys when absent.
	 */
	private void validateValues() {
		for (String key : values.keySet()) {
			for (int i = 0; i < key.length(); i++) {
				char c = key.charAt(i);
				if (!Character.isLetterOrDigit(c) && c != '-' && c != '.')
					throw new RuntimeException("Illegal character '" + c
							+ "' in key name (\"" + key + "\").");
			}
			if (key.length() == 0)
				throw new RuntimeException("Key is empty.");

			if (!LogApp.allHeaderKeys.contains(key)) {
				LogApp.allHeaderKeys.add(key);
			}

		}
	}

	/**
	 * Returns "" when the archive is missing; otherwise skips entries until the body entry and
	 * joins its lines with "\n", so "\r\n" endings come back as "\n".
	 */
	public String getBody() throws IOException {
		if (!file.exists()) {
			return "";
		}
		StringBuffer bodyBuffer = new StringBuffer();

		FileInputStream fileIn = new FileInputStream(file);
		ZipInputStream zipIn = new ZipInputStream(fileIn);

		for (ZipEntry entry = zipIn.getNextEntry(); !entry.getName().equals(
				LOG_ENTRY_NAME); entry = zipIn.getNextEntry())
			;

		Reader reader = new InputStreamReader(zipIn);
		BufferedReader br = new BufferedReader(reader);
		String s = br.readLine();
		while (s != null) {
			bodyBuffer.append(s);
			s = br.readLine();
			if (s != null) {
				bodyBuffer.append("\n");
			}
		}
		br.close();
		reader.close();
		zipIn.close();
		return bodyBuffer.toString();
	}

	/**
	 * Version-Major is derived: "3.2.1" gives "3", and a version without a dot, such as "7", is
	 * returned whole.
	 */
	public String getValue(String key) {
		loadValues();
		if (VERSION_MAJOR_KEY.equals(key)) {
			String versionValue = values.get(VERSION_KEY);
			if (versionValue == null)
				return null;
			int i = versionValue.indexOf(".");
			if (i == -1)
				return versionValue;
			return versionValue.substring(0, i);
		}
		return values.get(key);
	}

	/**
	 * Stack-trace gets one frame per line; Recursion lists each frame that appears more than once,
	 * once, separated by ", ", so frames A, B, A, B, A give "A, B". When no trace is found both
	 * keys are left as they were.
	 */
	private void identifyStackTrace(LinkedList<String> lastLines) {
		List<StackTraceElement> stackTrace = findStackTrace(lastLines);
		// construct "stack trace" field
		if (stackTrace != null) {
			Set<StackTraceElement> detectRecursion = new HashSet<StackTraceElement>();
			StringBuffer stackTraceText = new StringBuffer(), recursionText = new StringBuffer();
			for (int i = 0; i < stackTrace.size(); i++) {
				StackTraceElement element = stackTrace.get(i);
				String text = element.toString();
				stackTraceText.append(text + "\n");
				// look for recursion
				if (detectRecursion.add(element)) {
					continue; // ok
				}
				if (recursionText.indexOf(text) != -1) {
					continue; // already done
				}
				if (recursionText.length() > 0) {
					recursionText.append(", ");
				}
				recursionText.append(element.toString());
			}
			addValue(STACKTRACE_KEY, stackTraceText.toString().trim());
			addValue(RECURSION_KEY, recursionText.toString().trim());
		}
	}

	/**
	 * Returns null when the window holds fewer than two lines. It first tries the last line
	 * containing the Message value and collects every frame line from there to the end; failing
	 * that, it walks backward and returns the nearest unbroken block of frame lines.
	 */
	private List<StackTraceElement> findStackTrace(
			LinkedList<String> lastLines) {
		if (lastLines.size() <= 1)
			return null;

		String message = values == null ? null : values.get(MESSAGE_KEY);

		// check the lines containing the message first
		SortedSet<Integer> linesWithMessage = new TreeSet<Integer>();

		if (message != null) {
			Iterator<String> descendingIter = lastLines.descendingIterator();
			// lineIndex tracks the position of descendingIter so listIterator can restart forward
			// from the same line.
			int lineIndex = lastLines.size() - 1;
			while (descendingIter.hasNext()) {
				String candidate = descendingIter.next();
				if (candidate.contains(message)) {
					linesWithMessage.add(lineIndex);
					// look forward for stack trace
					List<StackTraceElement> stackTrace = new ArrayList<StackTraceElement>();
					Iterator<String> ascendingIter = lastLines
							.listIterator(lineIndex);
					while (ascendingIter.hasNext()) {
						// read remaining lines
						String entryLine = ascendingIter.next();
						StackTraceElement element = parseStackTraceElement(entryLine);
						if (element != null) {
							stackTrace.add(element);
						}
					}
					if (stackTrace.size() > 0) {
						return stackTrace;
					}
					// Only the last line containing the message is tried; linesWithMessage then
					// holds that single index.
					break; // give up on this one for now
				}
				lineIndex--;
			}
		}

		int lineToStartSearching = lastLines.size() - 1;
		if (linesWithMessage.size() > 0)
			lineToStartSearching = linesWithMessage.last() - 1;

		List<StackTraceElement> stackTrace = new LinkedList<StackTraceElement>();
		for (int line = lineToStartSearching; line >= 0; line--) {
			String entryLine = lastLines.get(line);

			StackTraceElement element = parseStackTraceElement(entryLine);
			if (element != null) {
				// Inserting at the front keeps the frames in top-to-bottom order while scanning
				// upward.
				stackTrace.add(0, element);
			} else if (stackTrace.size() > 0) {
				// reached the start of the trace
				return stackTrace;
			}
		}
		if (stackTrace.size() > 0) {
			return stackTrace;
		}
		return null;
	}

	/**
	 * A Type of "java.io.IOException: disk full" adds Throwable "java.io.IOException"; a missing
	 * Type or one without a colon adds nothing.
	 */
	private void identifyType() {
		if (values == null)
			return;
		String type = values.get(TYPE_KEY);
		if (type == null)
			return;
		int i = type.indexOf(':');
		if (i == -1) {
			return;
		}
		addValue("Throwable", type.substring(0, i));
	}

	/**
	 * The Index key is not counted, since writeFile adds it to every log whether or not the page
	 * had header rows.
	 */
	public boolean isEmpty() {
		loadValues();
		int size = values.size();
		if(values.containsKey(INDEX_KEY)) {
			size--;
		}
		return size == 0;
	}

	/**
	 * Copies every entry of sourceFile to destFile except the omitted names, replacing the entry
	 * named zipEntryName with the serialized values or appending it when absent. Callers pass
	 * (String) null, an array holding one null, which matches no name.
	 */
	protected static void saveValues(File sourceFile, File destFile,
			Map<String, String> values, String zipEntryName,
			String... omittedZipEntries) throws IOException {
		// if they are the same file we need
		// to write to a temporary file
		boolean swap = sourceFile.equals(destFile);
		// Reading and writing the same archive at once would truncate it, so when the files are
		// equal output goes to the file MiscIO.getUniqueFile returns and is renamed over destFile
		// afterwards.
		File firstOutput = swap ? MiscIO.getUniqueFile(destFile) : destFile;

		try {
			firstOutput.createNewFile();
			FileOutputStream fileOut = null;
			ZipOutputStream zipOut = null;
			FileInputStream fileIn = null;
			ZipInputStream zipIn = null;

			try {

				fileOut = new FileOutputStream(firstOutput);
				zipOut = new ZipOutputStream(fileOut);

				fileIn = new FileInputStream(sourceFile);

				zipIn = new ZipInputStream(fileIn);

				ZipEntry e = zipIn.getNextEntry();

				boolean found = false;
				while (e != null) {
					boolean write = !contains(omittedZipEntries, e.getName());
					if (write) {
						// copy zip entry, replacing the values entry
						zipOut.putNextEntry(new ZipEntry(e.getName()));

						if (e.getName().equals(zipEntryName)) {
							StringWriter writer = new StringWriter();
							writeValues(values, writer);
							// Header bytes use the default charset, the same one the readers here
							// decode with.
							zipOut.write(writer.toString().getBytes(
									Charset.defaultCharset()));
							found = true;
						} else {
							MiscIO.write(zipIn, zipOut);// write old
						}

						zipOut.closeEntry();
					}
					e = zipIn.getNextEntry();
				}
				if (!found) {
					// the entry doesn't exist yet
					zipOut.putNextEntry(new ZipEntry(zipEntryName));

					StringWriter writer = new StringWriter();
					writeValues(values, writer);

					zipOut.write(writer.toString().getBytes(
							Charset.defaultCharset()));
					zipOut.closeEntry();
				}
				// Explicit closes finish the zip before the delete and rename below; the finally
				// block closes again and only prints errors.
				zipOut.close();
				zipIn.close();
				fileOut.close();
				fileIn.close();
			} finally {
				if (zipIn != null) {
					try {
						zipIn.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				if (fileIn != null) {
					try {
						fileIn.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				if (zipOut != null) {
					try {
						zipOut.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				if (fileOut != null) {
					try {
						fileOut.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
			// The original must be deleted before the rename; if the rename then fails, the
			// temporary copy is the only one left.
			if (swap) {
				// out-of-place writing
				if (!destFile.delete())
					throw new IOException("could not delete \"" + destFile.getName() + "\"");
				if(!firstOutput.renameTo(destFile)) {
					throw new IOException("could not rename \"" +
							firstOutput.getName() + "\" to \"" + destFile.getName() + "\"");
				}
			}
		} finally {
			// Runs after a failed rename or an earlier exception; the temporary copy stays behind
			// only when the original is already gone; when the rename succeeded, the file no longer
			// exists under that name.
			if (swap && firstOutput.exists() && destFile.exists()) {
				// delete the intermediate stage of out-of-place writing
				if (!firstOutput.delete())
					throw new IOException("could not delete \"" + firstOutput.getName() + "\"");
			}
		}
	}

	/**
	 * A null array or a null name matches nothing.
	 */
	private static boolean contains(String[] array, String s) {
		if (array == null) {
			return false;
		}
		if (s == null) {
			return false;
		}
		for (String e : array) {
			if (s.equals(e))
				return true;
		}
		return false;
	}

	/**
	 * Loads at most once per instance; an IOException becomes an unchecked ReadException carrying
	 * this report's index.
	 */
	private void loadValues() {
		if (values != null)
			return;

		try {
			values = loadValues(file, HEADER_ENTRY_NAME);
			validateValues();
		} catch (IOException e) {
			System.err.println(file.getAbsolutePath());
			throw new ReadException(index, "An error occurred reading: " + file.getName(), e);
		}
	}

	/**
	 * Throws when the archive is missing and returns null when the entry is absent, since
	 * ZipFile.getInputStream gives null for an unknown name. Each line splits at its first '=', so
	 * values may contain '='; a line without '=', an empty one included, fails the whole read, and
	 * a repeated key keeps its last value.
	 */
	private static Map<String, String> loadValues(File zipArchive,
			String zipEntryName) throws IOException {
		BufferedReader br = null;
		Reader reader = null;
		ZipFile zipFile = null;
		InputStream in = null;
		Map<String, String> values = new HashMap<String, String>();
		try {
			if (!zipArchive.exists()) {
				throw new IOException();
			}

			zipFile = new ZipFile(zipArchive);
			in = zipFile.getInputStream(new ZipEntry(zipEntryName));

			// the entry isn't in the archive
			if (in == null)
				return null;

			reader = new InputStreamReader(in);
			br = new BufferedReader(reader);

			String s = br.readLine();

			while (s != null) {
				int i = s.indexOf('=');
				if (i == -1) {
					// unsupported
					throw new IOException("Unsupported text: \"" + s + "\"");
				}
				String inKey = s.substring(0, i);
				String value = s.substring(i + 1);
				value = XMLUtils.decodeString(value);

				values.put(inKey, value);

				s = br.readLine();
			}
			return values;
		} finally {
			// Close failures are ignored so they do not hide the result or the original exception.
			try {
				if (br != null)
					br.close();
			} catch (IOException e) {
			}

			try {
				if (reader != null)
					reader.close();
			} catch (IOException e) {
			}

			try {
				if (in != null)
					in.close();
			} catch (IOException e) {
			}

			try {
				if (zipFile != null)
					zipFile.close();
			} catch (IOException e) {
			}
		}
	}

	/**
	 * Scans HTML one character at a time: text between tags builds up, and each closing tag is
	 * passed with the trimmed text before it. A bold closing tag sets the key and a cell closing
	 * tag stores the value, so "<b>Version:</b></td><td>3.2</td>" stores Version=3.2, and reading
	 * stops at the end of the first table.
	 */
	private void parseHeader(Reader r) throws IOException {

		// Unchecked marker thrown from the callback to unwind read() at the table end; it is
		// caught right below and ends parsing normally.
		class Abort extends RuntimeException {
		}

		class TagReader {
			Reader reader;

			TagReader(Reader r) {
				reader = r;
			}

			public void closeTag(String tag, String text) {
			}

			public void startTag(String tag) {
			}

			public void read() throws IOException {
				StringBuffer text = new StringBuffer(), tag = new StringBuffer();
				while (true) {
					int ch = reader.read();
					if (ch == -1)
						return; // end of stream
					char c = (char) ch;
					if (c == '<') {
						// start tag
						String textBody = text.toString().trim();
						if (textBody.length() > 0) {
							text.delete(0, text.length());
						}

						// Collects the tag from its '<' to its '>'; end of stream inside a tag
						// ends reading.
						while (c != '>') {
							// read part of tag
							tag.append(c);
							ch = reader.read();
							if (ch == -1)
								return; // end of stream
							c = (char) ch;
						}
						tag.append('>');
						String tagBody = tag.toString();
						if (tagBody.startsWith("</")) {
							// close tag
							closeTag(tagBody, textBody);
						} else {
							startTag(tagBody);
							// Self-closing tags also get closeTag, with empty text.
							if (tagBody.endsWith("/>")) {
								// self closing
								closeTag(tagBody, "");
							}
						}

						tag.delete(0, tag.length());
					} else {
						text.append(c);
					}
				}
			}

		}

		TagReader tagReader = new TagReader(r) {
			String keyName;

			@Override
			public void closeTag(String tag, String text) {
				if (tag.startsWith("</table>")) {
					throw new Abort();
				}

				if (tag.startsWith("</b")) {
					// read key
					if (text.length() > 0) {
						// A trailing colon is dropped, so "Version:" becomes the key "Version".
						if (text.endsWith(":")) {
							text = text.substring(0, text.length() - 1);
						}
						keyName = text;
					}
				} else if (tag.startsWith("</td")) {
					if (text.length() > 0) {
						// The value goes under the most recent key, so several filled cells after
						// one key overwrite each other.
						addValue(keyName, text);
					}
				}
			}

			@Override
			public void startTag(String tag) {
			}

		};
		try {
			tagReader.read();
		} catch (Abort abort) {
		}
	}

	/**
	 * Removes every <...> span and turns tags starting with "<br" in any case into "\n",
	 * rescanning from the start after each cut, so "a<br/>b<i>c</i>" becomes "a\nbc"; a '<' with
	 * no later '>' stops the scan and is kept.
	 */
	private String removeTags(String s) {
		int start = s.indexOf('<');
		while (start >= 0) {
			int end = s.indexOf('>', start + 1);
			if (end == -1)
				break;

			String tag = s.substring(start, end + 1).toLowerCase();
			String replacement = "";
			if (tag.startsWith("<br")) {
				replacement = "\n";
			}
			s = s.substring(0, start) + replacement + s.substring(end + 1);

			start = s.indexOf('<');
		}
		return s;
	}

	public Map<String, String> getValues() {
		loadValues();
		// Returns a copy, so changes by the caller do not reach the cached header or the archive.
		return new HashMap<String, String>(values);
	}

	/**
	 * A null text removes the key; either way the whole header entry is rewritten at once.
	 */
	public void setValue(String keyName, String text) throws IOException {
		loadValues();
		if (text == null) {
			values.remove(keyName);
		} else {
			addValue(keyName, text);
		}
		saveValues(file, file, values, HEADER_ENTRY_NAME, (String) null);
	}

	/**
	 * Merges into the stored header: keys absent from incomingValues are kept, and one save
	 * follows all the puts.
	 */
	public void setValues(Map<String, String> incomingValues)
			throws IOException {
		loadValues();

		Iterator<String> keys = incomingValues.keySet().iterator();
		while (keys.hasNext()) {
			String key = keys.next();
			String value = incomingValues.get(key);
			addValue(key, value);
		}
		saveValues(file, file, values, HEADER_ENTRY_NAME, (String) null);
	}

	public void removeKey(String keyName) throws IOException {
		setValue(keyName, null);
	}

	/**
	 * A ParseException from the Date value is rethrown unchecked.
	 */
	public Date getDate() {
		try {
			return parseDate(getValue(DATE_KEY));
		} catch (ParseException e) {
			throw new RuntimeException(e);
		}
	}

	public int getCommentCount() {
		return getComments().length;
	}

	/**
	 * Rejects a null array or element, drops new comments equal to stored ones, and returns false
	 * when none remain. Existing A, B with new B, C stores A, B, C and rewrites only the comments
	 * entry.
	 */
	public boolean addComments(LogComment... newComments) throws IOException {
		if (newComments == null)
			throw new NullPointerException();

		for (int i = 0; i < newComments.length; i++) {
			if (newComments[i] == null) {
				throw new NullPointerException("a = " + i);
			}
		}

		// Called for its side effect of filling comments; the returned copy is not needed.
		getComments();

		// remove comments that already exist
		int removed = 0;
		for (int i = 0; i < comments.length; i++) {
			for (int j = 0; j < newComments.length; j++) {

				if (comments[i].equals(newComments[j])) {
					newComments[j] = null; // we won't add it below
					removed++;
				}
			}
		}
		if (removed > 0) {
			LogComment[] newCopy = new LogComment[newComments.length - removed];
			int ctr = 0;
			for (int i = 0; i < newComments.length; i++) {
				if (newComments[i] != null) {
					newCopy[ctr++] = newComments[i];
				}
			}
			newComments = newCopy;
		}

		if (newComments.length == 0) {
			// all new comments already existed
			return false;
		}

		LogComment[] newArray = new LogComment[comments.length
				+ newComments.length];

		System.arraycopy(comments, 0, newArray, 0, comments.length);
		System.arraycopy(newComments, 0, newArray, comments.length,
				newComments.length);

		comments = newArray;
		hasComments = Boolean.TRUE;

		// Keys are numbered from 0 in array order; TreeMap sorts them as strings, so "comment-10"
		// comes before "comment-2", which is harmless because convertMapToComments looks each
		// index up by name.
		Map<String, String> map = convertCommentsToMap(comments);
		saveValues(file, file, map, COMMENTS_ENTRY_NAME, (String) null);

		return true;
	}

	/**
	 * Stores each comment as comment-<i>.author, .content and .date, the date as epoch
	 * milliseconds.
	 */
	private static Map<String, String> convertCommentsToMap(
			LogComment[] comments) {
		Map<String, String> map = new TreeMap<String, String>();
		for (int i = 0; i < comments.length; i++) {
			map.put("comment-" + i + ".author", comments[i].getAuthor());
			map.put("comment-" + i + ".content", comments[i].getContent());
			map.put("comment-" + i + ".date", Long.toString(comments[i]
					.getDate().getTime()));
		}
		return map;
	}

	/**
	 * Reads indices from 0 until an author is missing, so a gap ends the list and later indices
	 * are ignored.
	 */
	private static LogComment[] convertMapToComments(Map<String, String> map) {
		List<LogComment> list = new LinkedList<LogComment>();
		int index = 0;
		while (true) {
			String name = map.get("comment-" + index + ".author");
			String date = map.get("comment-" + index + ".date");
			String content = map.get("comment-" + index + ".content");
			if (name == null) {
				return list.toArray(new LogComment[list.size()]);
			}
			LogComment comment = new LogComment(content, name, new Date(
					Long.parseLong(date)));
			list.add(comment);

			index++;
		}
	}

	/**
	 * Shared zero-length array, returned when no comments entry exists.
	 */
	private static LogComment[] EMPTY_ARRAY = new LogComment[0];

	/**
	 * Returns a fresh copy of the cached array, so callers cannot change it; once the entry is
	 * known to be missing the shared empty array is returned without rereading.
	 */
	public LogComment[] getComments() {
		if (Boolean.FALSE.equals(hasComments)) {
			return EMPTY_ARRAY;
		}

		if (comments == null) {
			Map<String, String> commentsMap = null;
			try {
				commentsMap = loadValues(file, COMMENTS_ENTRY_NAME);
			} catch (IOException e) {
				throw new RuntimeException(
						"Error retrieving comments from \"" + file.getName()
								+ "\".", e);
			}
			if (commentsMap == null) {
				hasComments = Boolean.FALSE;
				comments = EMPTY_ARRAY;
			} else {
				hasComments = Boolean.TRUE;
				comments = convertMapToComments(commentsMap);
			}
		}

		LogComment[] copy = new LogComment[comments.length];
		System.arraycopy(comments, 0, copy, 0, comments.length);
		return copy;
	}

	public static Date parseDate(String value) throws ParseException {

		// Splits on '-', ':' or whitespace, so a value in year-month-day hour:minute:second form
		// yields six numeric parts in that order.
		String[] parts = value.split("-|:|\\s");
		int year = Integer.parseInt(parts[0]), month = Integer
				.parseInt(parts[1]), day = Integer.parseInt(parts[2]);
		// reject two digit years
		if (year < 2000)
			throw new ParseException(value, 0);
		int hour = Integer.parseInt(parts[3]), minute = Integer
				.parseInt(parts[4]), second = Integer.parseInt(parts[5]);

		// The calendar starts at the current time in the default time zone, and set replaces only
		// the six fields given.
		GregorianCalendar calendar = new GregorianCalendar();
		// Calendar months are zero-based, so month 3 in the text becomes Calendar month 2.
		calendar.set(year, month - 1, day, hour, minute, second);

		return calendar.getTime();
	}

}
