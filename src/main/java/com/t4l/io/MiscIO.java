package com.t4l.io;

import com.t4l.OSTricks;
import com.t4l.SystemConfiguration;
import com.t4l.net.AuthenticatingURL;
import com.t4l.swing.TaskDescription;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.RandomAccessFile;
import java.lang.ref.SoftReference;
import java.net.URI;
import java.net.URL;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.Normalizer;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;

/**
 * Static helpers for files, streams, downloads and file names.
 */
public class MiscIO {

	private static final int BUFFER_SIZE = 8192;

	/** Characters that are not allowed in a file name on any of the supported platforms. */
	private static final String ILLEGAL_FILENAME_CHARS = "/\\:*?\"<>|";

	private static boolean initialized = false;

	/**
	 * Prepares the temp folder. Safe to call more than once.
	 */
	public static synchronized void initialize() {
		if (initialized) return;
		// Set before the folder is made, so a failed mkdirs is not tried again.
		initialized = true;
		File temp = new File(SystemConfiguration.getTempDirectoryPath());
		if (!temp.exists()) temp.mkdirs();
	}

	// ---------------------------------------------------------------- names and suffixes

	public static String getSuffix(File file) {
		return getSuffix(file.getName());
	}

	public static String getSuffix(String name) {
		return getSuffix(name, false);
	}

	/**
	 * @return the text after the last dot of the last path element, or "" when there is none.
	 */
	public static String getSuffix(String name, boolean toLowerCase) {
		return getSuffix(name, toLowerCase, Integer.MAX_VALUE);
	}

	/**
	 * @param maxLength a longer tail is not taken as a suffix and "" is returned.
	 */
	public static String getSuffix(String name, boolean toLowerCase, int maxLength) {
		if (name == null) return "";
		// Only a dot in the last path element counts: "a.b/file" has no suffix, nor has "file.";
		// ".profile" has "profile".
		int cut = Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\'));
		int i = name.lastIndexOf('.');
		if (i <= cut || i == name.length() - 1) return "";
		String suffix = name.substring(i + 1);
		if (suffix.length() > maxLength) return "";
		return toLowerCase ? suffix.toLowerCase() : suffix;
	}

	public static String getFileNameWithoutSuffix(File file) {
		return getFileNameWithoutSuffix(file.getName());
	}

	/**
	 * @return the last path element of name without its suffix.
	 */
	public static String getFileNameWithoutSuffix(String name) {
		if (name == null) return null;
		int cut = Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\'));
		name = name.substring(cut + 1);
		int i = name.lastIndexOf('.');
		// A leading dot stays part of the name: ".profile" stays ".profile".
		if (i <= 0) return name;
		return name.substring(0, i);
	}

	/**
	 * @return the decoded last path element of the URL.
	 */
	public static String getFileName(URL url) {
		String path = url.getPath();
		try {
			// The URI form decodes escapes such as %20; a URL that is not a valid URI keeps its
			// raw path.
			path = new URI(url.toString()).getPath();
		} catch (Exception e) {
			// the raw path is used
		}
		if (path == null) return "";
		// A trailing slash is dropped, so ".../docs/" gives "docs".
		if (path.endsWith("/")) path = path.substring(0, path.length() - 1);
		return path.substring(path.lastIndexOf('/') + 1);
	}

	/**
	 * The file type is the lower or original case suffix of the file.
	 */
	public static String getFileType(File file, boolean toLowerCase) {
		return getSuffix(file.getName(), toLowerCase);
	}

	public static String getFileType(URL url, boolean toLowerCase) {
		return getSuffix(getFileName(url), toLowerCase);
	}

	public static String getFileType(AuthenticatingURL url, boolean toLowerCase) {
		String path = url.getURI().getPath();
		// An opaque URI has no path; the file part of the URL is used then.
		if (path == null) path = url.getFile();
		return getSuffix(path, toLowerCase);
	}

	/**
	 * The name shown to a user: the name from the folder's index or the system, else the name
	 * without its suffix.
	 */
	public static String getHumanReadableFileName(File file) {
		return com.t4l.util.Strings.GetLocalizedFilename(file);
	}

	/**
	 * @return the localized name of the file, or its plain name when it has none.
	 */
	public static String getLocalizedFilename(File file) {
		String localized = getLocalizedName(file.getName());
		return localized == null ? file.getName() : localized;
	}

	/**
	 * The system's display name for a folder that carries a ".localized" suffix (as the Mac's
	 * special folders do).
	 * 
	 * @return the display name, or null when the name has no localized form.
	 */
	public static String getLocalizedName(String name) {
		if (name == null) return null;
		String suffix = ".localized";
		// "Photos.localized" gives "Photos"; the check ignores case, and ".localized" alone has no
		// localized form.
		if (name.length() > suffix.length() && name.toLowerCase().endsWith(suffix)) {
			return name.substring(0, name.length() - suffix.length());
		}
		return null;
	}

	/**
	 * Strips accents and, when asciiOnly, replaces every character that is not a letter, digit,
	 * dot, dash or underscore with an underscore.
	 */
	public static String normalize(String s, boolean asciiOnly) {
		if (s == null) return null;
		// NFD splits a letter such as "é" into "e" and a combining mark, which is then removed:
		// "Café" becomes "Cafe".
		String n = Normalizer.normalize(s, Normalizer.Form.NFD).replaceAll("\\p{InCombiningDiacriticalMarks}+", "");
		if (!asciiOnly) return n;
		StringBuilder sb = new StringBuilder(n.length());
		for (int i = 0; i < n.length(); i++) {
			char c = n.charAt(i);
			// c < 128 keeps out letters and digits of other scripts; with asciiOnly, "a b" becomes
			// "a_b".
			if ((c < 128 && Character.isLetterOrDigit(c)) || c == '.' || c == '-' || c == '_') sb.append(c);
			else sb.append('_');
		}
		return sb.toString();
	}

	public static boolean isValidFileName(File file) {
		return isValidFileName(file.getName());
	}

	public static boolean isValidFileName(String name) {
		// Blank names, control characters and the characters of ILLEGAL_FILENAME_CHARS are refused
		// on every platform.
		if (name == null || name.trim().length() == 0) return false;
		if (name.equals(".") || name.equals("..")) return false;
		for (int i = 0; i < name.length(); i++) {
			char c = name.charAt(i);
			if (c < 32 || ILLEGAL_FILENAME_CHARS.indexOf(c) != -1) return false;
		}
		// A trailing dot is refused only on Windows.
		return !name.endsWith(".") || !OSTricks.usingWindows;
	}

	/**
	 * Replaces every character that may not stand in a file name with an underscore.
	 */
	public static String makeValidFileName(String name) {
		// name must not be null.
		StringBuilder sb = new StringBuilder(name.length());
		for (int i = 0; i < name.length(); i++) {
			char c = name.charAt(i);
			sb.append(c < 32 || ILLEGAL_FILENAME_CHARS.indexOf(c) != -1 ? '_' : c);
		}
		// Trailing dots go after trimming, and a name left empty becomes "_": "a?b. " gives "a_b".
		String s = sb.toString().trim();
		while (s.endsWith(".")) s = s.substring(0, s.length() - 1);
		if (s.length() == 0) s = "_";
		return s;
	}

	// ---------------------------------------------------------------- text

	public static String replaceText(String text, String find, String replace) {
		return replaceText(text, find, replace, false);
	}

	/**
	 * Replaces every occurrence of find.
	 */
	public static String replaceText(String text, String find, String replace, boolean ignoreCase) {
		return replace(text, find, replace, ignoreCase, true);
	}

	public static String replaceFirstText(String text, String find, String replace) {
		return replace(text, find, replace, false, false);
	}

	private static String replace(String text, String find, String replace, boolean ignoreCase, boolean all) {
		// An empty find returns text as it is; otherwise indexOf would match at the same place
		// forever.
		if (text == null || find == null || find.length() == 0) return text;
		String searched = ignoreCase ? text.toLowerCase() : text;
		String sought = ignoreCase ? find.toLowerCase() : find;
		StringBuilder sb = new StringBuilder();
		int start = 0;
		int i;
		while ((i = searched.indexOf(sought, start)) != -1) {
			// Text is copied from the original, so with ignoreCase the parts not replaced keep
			// their case.
			sb.append(text, start, i).append(replace);
			start = i + find.length();
			// replaceText("aaa", "a", "b") gives "bbb"; replaceFirstText gives "baa".
			if (!all) break;
		}
		sb.append(text.substring(start));
		return sb.toString();
	}

	/**
	 * Reads "key=value key2=value2" into a table; pairs are separated by white space, commas or
	 * semicolons.
	 */
	public static Hashtable<String, String> readTable(String s) {
		Hashtable<String, String> table = new Hashtable<String, String>();
		// A value in double quotes may hold spaces and separators; it keeps its quotes, which the
		// callers strip.
		Matcher m = TABLE_ENTRY.matcher(s);
		while (m.find()) table.put(m.group(1), m.group(2));
		return table;
	}

	/**
	 * A key holds no white space, separator, '=' or quote; "a=1, b=" gives a to "1" and b to "".
	 */
	private static final Pattern TABLE_ENTRY = Pattern.compile("([^\\s,;=\"]+)=(\"[^\"]*\"|[^\\s,;]*)");

	/**
	 * Group 1 holds a %NAME% name, group 2 a ${NAME} name.
	 */
	private static final Pattern ENV_VARIABLE = Pattern.compile("%([^%]+)%|\\$\\{([^}]+)\\}");

	/**
	 * Expands %NAME% and ${NAME} references from the environment or the system properties.
	 */
	public static String resolvePath(String path) {
		Matcher m = ENV_VARIABLE.matcher(path);
		StringBuffer sb = new StringBuffer();
		while (m.find()) {
			String name = m.group(1) != null ? m.group(1) : m.group(2);
			String value = System.getenv(name);
			if (value == null) value = System.getProperty(name);
			// An unknown name is left as written.
			if (value == null) value = m.group();
			// quoteReplacement keeps a '$' or backslash in the value, as in a Windows path, from
			// being read as a group reference.
			m.appendReplacement(sb, Matcher.quoteReplacement(value));
		}
		m.appendTail(sb);
		return sb.toString();
	}

	// ---------------------------------------------------------------- files and folders

	public static String getCurrentDirectory() {
		return MiscFile.getCurrentDirectory();
	}

	public static File getFile(URL url) {
		return MiscFile.getFile(url);
	}

	public static File findFile(String name, PrintStream out, boolean useJavaPath, boolean useMedia, boolean searchRecursivelyInside) {
		return MiscFile.findFile(name, out, useJavaPath, useMedia, searchRecursivelyInside);
	}

	/**
	 * @return the folder of that name in the shared media folder, or null when there is none.
	 */
	public static File getMediaDirectory(String name) {
		String media = SystemConfiguration.mediaDirectory;
		if (media == null) media = SystemConfiguration.getT4LMediaFolder();
		if (media == null) return null;
		File dir = new BetterFile(new File(media), name);
		// The exact name is tried first, then a folder whose name differs only in case.
		if (dir.isDirectory()) return dir;
		File[] children = new File(media).listFiles();
		if (children != null) {
			for (File child : children) {
				if (child.isDirectory() && child.getName().equalsIgnoreCase(name)) return child;
			}
		}
		return null;
	}

	public static File getParentFile(File file) {
		File parent = file.getParentFile();
		// A relative name such as "a.txt" has no parent of its own; its absolute form does.
		if (parent == null) parent = file.getAbsoluteFile().getParentFile();
		return parent;
	}

	/**
	 * @param resolveLinks whether a link to a folder counts as a folder.
	 */
	public static boolean isDirectory(File file, boolean resolveLinks) {
		if (file == null) return false;
		// Without resolveLinks a symbolic link never counts as a folder, even when it points to
		// one.
		if (!resolveLinks && Files.isSymbolicLink(file.toPath())) return false;
		// With resolveLinks a ".lnk" shortcut to a folder counts as one too.
		if (resolveLinks && isLink(file)) {
			File target = resolveLink(file);
			return target != null && target.isDirectory();
		}
		return file.isDirectory();
	}

	/**
	 * A symbolic link, or a Windows shortcut (".lnk") file.
	 */
	public static boolean isLink(File file) {
		if (Files.isSymbolicLink(file.toPath())) return true;
		return file.isFile() && getSuffix(file.getName(), true).equals("lnk");
	}

	/**
	 * @return the target of a symbolic link or of a Windows shortcut, or the file itself.
	 */
	public static BetterFile resolveLink(File file) {
		Path p = file.toPath();
		if (Files.isSymbolicLink(p)) {
			try {
				return BetterFile.getBetterFile(p.toRealPath().toFile());
			} catch (IOException e) {
				return BetterFile.getBetterFile(file);
			}
		}
		if (file.isFile() && getSuffix(file.getName(), true).equals("lnk")) {
			File target = readShortcutTarget(file);
			if (target != null) return BetterFile.getBetterFile(target);
		}
		return BetterFile.getBetterFile(file);
	}

	/**
	 * Reads the local base path of a shell link file.
	 */
	private static File readShortcutTarget(File file) {
		try {
			byte[] b = getBytesFromFile(file);
			// An offset past the end of the array throws, which the catch turns into null, as it
			// does for a file that can't be read.
			if (b.length < 0x4c || b[0] != 0x4c) return null;
			int flags = readInt(b, 0x14);
			int offset = 0x4c;
			if ((flags & 0x1) != 0) offset += 2 + readShort(b, offset);
			if ((flags & 0x2) == 0) return null;
			int basePathOffset = readInt(b, offset + 0x10);
			int start = offset + basePathOffset;
			int end = start;
			while (end < b.length && b[end] != 0) end++;
			// ISO-8859-1 maps each byte to one character; the path ends at the first zero byte or
			// at the end of the file.
			return new File(new String(b, start, end - start, "ISO-8859-1"));
		} catch (Exception e) {
			return null;
		}
	}

	private static int readInt(byte[] b, int i) {
		// Little-endian: bytes 01 02 00 00 give 0x0201, that is 513.
		return (b[i] & 0xff) | ((b[i + 1] & 0xff) << 8) | ((b[i + 2] & 0xff) << 16) | ((b[i + 3] & 0xff) << 24);
	}

	private static int readShort(byte[] b, int i) {
		return (b[i] & 0xff) | ((b[i + 1] & 0xff) << 8);
	}

	/**
	 * For a folder: whether a file can be created in it. For a file: whether it can be written,
	 * or created when it doesn't exist yet.
	 */
	public static boolean canWrite(File file) {
		if (file.isDirectory()) {
			try {
				// The folder is tested by creating a file in it and deleting it again.
				File probe = File.createTempFile("write", ".tmp", file);
				probe.delete();
				return true;
			} catch (Exception e) {
				return false;
			}
		}
		if (file.exists()) return file.canWrite();
		File parent = getParentFile(file);
		// A missing file can be written when its parent is an existing folder that can be written.
		return parent != null && parent.isDirectory() && canWrite(parent);
	}

	/** Folders whose read-only flag setSpecialFoldersWritable cleared. */
	private static final Set<File> specialFoldersMadeWritable = new HashSet<File>();

	/**
	 * Lets the user's special folders be written while a file dialog is open.
	 */
	public static synchronized void setSpecialFoldersWritable() {
		String[] paths = new String[] { SystemConfiguration.desktop, SystemConfiguration.mydocuments, SystemConfiguration.mymusic,
				SystemConfiguration.mypictures, SystemConfiguration.myvideos, SystemConfiguration.myactivities };
		for (String path : paths) {
			if (path == null) continue;
			File f = new File(path);
			// Only folders whose flag this call changed are kept, so the reset never makes
			// read-only a folder that was writable before.
			if (f.isDirectory() && !f.canWrite() && f.setWritable(true)) specialFoldersMadeWritable.add(f);
		}
	}

	/**
	 * Undoes setSpecialFoldersWritable.
	 */
	public static synchronized void resetSpecialFolderWritability() {
		for (File f : specialFoldersMadeWritable) {
			f.setWritable(false);
		}
		specialFoldersMadeWritable.clear();
	}

	/**
	 * @param forWriting whether an exclusive lock is needed; otherwise a shared one is tried.
	 * @return true when another process holds a lock on the file.
	 */
	public static boolean isFileLocked(File file, boolean forWriting) {
		if (file == null || !file.isFile()) return false;
		// A file that can't be written counts as locked for writing.
		if (forWriting && !file.canWrite()) return true;
		// A shared lock needs a channel open for reading and an exclusive one a channel open for
		// writing, hence the mode.
		try (RandomAccessFile raf = new RandomAccessFile(file, forWriting ? "rw" : "r")) {
			FileChannel channel = raf.getChannel();
			// tryLock gives null when another process holds a conflicting lock.
			FileLock lock = channel.tryLock(0, Long.MAX_VALUE, !forWriting);
			if (lock == null) return true;
			lock.release();
			return false;
		} catch (OverlappingFileLockException e) {
			return true;
		} catch (IOException e) {
			// A file that can't be opened or locked is taken as locked.
			return true;
		}
	}

	/**
	 * Whether both files lie on the same file store, so a rename between them can work.
	 */
	public static boolean isCommonVolume(File a, File b) {
		try {
			// getFileStore needs an existing path and the destination often doesn't exist yet, so
			// the nearest existing ancestor is used; having none ends in false.
			return Files.getFileStore(existingAncestor(a).toPath()).equals(Files.getFileStore(existingAncestor(b).toPath()));
		} catch (Exception e) {
			return false;
		}
	}

	private static File existingAncestor(File f) {
		f = f.getAbsoluteFile();
		while (f != null && !f.exists()) f = f.getParentFile();
		return f;
	}

	/**
	 * @return file itself when it doesn't exist, else the first free "name 2.suffix", "name 3.suffix"...
	 */
	public static File getUniqueFile(File file) {
		if (!file.exists()) return file;
		File parent = file.getParentFile();
		String base = getFileNameWithoutSuffix(file);
		String suffix = getSuffix(file);
		String dotSuffix = suffix.length() > 0 ? "." + suffix : "";
		// "photo.jpg" gives "photo 2.jpg", then "photo 3.jpg"; "notes" gives "notes 2".
		int i = 2;
		File candidate;
		do {
			candidate = new File(parent, base + " " + i + dotSuffix);
			i++;
		} while (candidate.exists());
		return candidate;
	}

	/**
	 * @return location itself when it doesn't exist, else the first free "name 2.suffix", "name 3.suffix"...
	 *         beside it.
	 */
	public static com.t4l.io.location.IOLocation getUniqueFile(com.t4l.io.location.IOLocation location) throws IOException {
		if (!location.exists()) return location;
		com.t4l.io.location.IOLocation parent = location.getParent();
		String base = getFileNameWithoutSuffix(location.getName());
		String suffix = getSuffix(location.getName());
		String dotSuffix = suffix.length() > 0 ? "." + suffix : "";
		int i = 2;
		com.t4l.io.location.IOLocation candidate;
		do {
			candidate = parent.getChild(base + " " + i + dotSuffix);
			i++;
		} while (candidate.exists());
		return candidate;
	}

	/**
	 * Deletes a file or a whole folder.
	 */
	public static boolean deleteFile(File file) {
		// A link to a folder is deleted as a link; what it points to is left.
		if (file.isDirectory() && !Files.isSymbolicLink(file.toPath())) {
			File[] children = file.listFiles();
			if (children != null) {
				for (File child : children) deleteFile(child);
			}
		}
		// The result tells only whether file itself was deleted; a folder with a child that
		// couldn't be deleted stays.
		return file.delete();
	}

	/**
	 * Compares the files' length and their first maxBytes bytes.
	 */
	public static boolean equals(File a, File b, long maxBytes) {
		if (a == null || b == null) return a == b;
		if (a.equals(b)) return true;
		// Files of different length are never equal, whatever maxBytes is; with maxBytes 0 any two
		// of the same length are.
		if (a.length() != b.length()) return false;
		try (InputStream in1 = new BufferedInputStream(new FileInputStream(a));
				InputStream in2 = new BufferedInputStream(new FileInputStream(b))) {
			for (long i = 0; i < maxBytes; i++) {
				int c1 = in1.read();
				int c2 = in2.read();
				if (c1 != c2) return false;
				// The lengths are equal, so both streams end together.
				if (c1 == -1) return true;
			}
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	// ---------------------------------------------------------------- copying

	public static boolean copyFile(File src, File dst) {
		try {
			copyFile(src, dst, null, null);
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Copies src to dst, reporting progress through td with the note given.
	 */
	public static void copyFile(File src, File dst, TaskDescription td, String note) throws IOException {
		if (td != null && note != null) td.setNote(note);
		// Missing folders above dst are created first.
		File parent = dst.getAbsoluteFile().getParentFile();
		if (parent != null && !parent.exists()) parent.mkdirs();
		try (OutputStream out = new FileOutputStream(dst)) {
			readInputStream(out, new FileInputStream(src), td, src.length());
		}
		// Set after the stream is closed, as writing would change the time again.
		dst.setLastModified(src.lastModified());
	}

	/**
	 * Moves the file to the location: a file on the same volume is renamed, anything else is
	 * copied (with progress through td, which may be null) and the file is then deleted.
	 * 
	 * @param comp the component the export runs for; moving the file doesn't need it.
	 */
	public static void copyAndDelete(File src, com.t4l.io.location.IOLocation dest, TaskDescription td, java.awt.Component comp) throws IOException {
		if (dest instanceof com.t4l.io.location.FileLocation) {
			File destFile = ((com.t4l.io.location.FileLocation) dest).getFile();
			// A rename works only within one file store; across stores, or when the rename fails,
			// the bytes are copied.
			if (isCommonVolume(src, destFile)) {
				// The existing destination is deleted first, as renameTo may fail when the target
				// exists.
				if (destFile.exists()) destFile.delete();
				if (src.renameTo(destFile)) return;
			}
		}
		try (InputStream in = new FileInputStream(src); OutputStream out = dest.createOutputStream()) {
			readInputStream(out, in, td, src.length());
		}
		// Reached only when the copy ended without an exception.
		src.delete();
	}

	// ---------------------------------------------------------------- reading

	public static byte[] getBytesFromFile(File file) throws IOException {
		// The file's length sizes the buffer; readInputStream closes the file.
		return readInputStream(new FileInputStream(file), null, file.length());
	}

	/**
	 * @return the text of the file, read as UTF-8.
	 */
	public static StringBuffer readFile(File file) throws IOException {
		return new StringBuffer(new String(getBytesFromFile(file), "UTF-8"));
	}

	public static StringBuffer readFile(URL url) throws IOException {
		return new StringBuffer(new String(readInputStream(url.openStream(), null, -1), "UTF-8"));
	}

	public static StringBuffer readFile(AuthenticatingURL url) throws IOException {
		return new StringBuffer(new String(readInputStream(url.openStream(), null, -1), "UTF-8"));
	}

	/**
	 * Reads until the array is full or the stream ends.
	 * 
	 * @return the number of bytes read: less than the array's length only at the end of the
	 *         stream, 0 when it had already ended.
	 */
	public static int readFully(InputStream in, byte[] dest) throws IOException {
		int total = 0;
		while (total < dest.length) {
			// A read may return fewer bytes than asked for, so it is repeated.
			int k = in.read(dest, total, dest.length - total);
			if (k == -1) break;
			total += k;
		}
		return total;
	}

	public static int read(InputStream in, byte[] dest) throws IOException {
		return readFully(in, dest);
	}

	public static byte[] readInputStream(InputStream in, TaskDescription td, int sizeHint) throws IOException {
		return readInputStream(in, td, (long) sizeHint);
	}

	/**
	 * Reads the whole stream and closes it.
	 * 
	 * @param sizeHint the expected size, used for progress and the first buffer, or -1.
	 */
	public static byte[] readInputStream(InputStream in, TaskDescription td, long sizeHint) throws IOException {
		// A hint that is unknown, zero or beyond int falls back to BUFFER_SIZE; a wrong hint only
		// costs regrowing the buffer.
		ByteArrayOutputStream out = new ByteArrayOutputStream(sizeHint > 0 && sizeHint < Integer.MAX_VALUE ? (int) sizeHint : BUFFER_SIZE);
		readInputStream(out, in, td, sizeHint);
		return out.toByteArray();
	}

	public static void readInputStream(OutputStream out, InputStream in, TaskDescription td, int size) throws IOException {
		readInputStream(out, in, td, (long) size);
	}

	/**
	 * Copies in to out and closes in; out stays open.
	 * 
	 * @param size the expected length for the progress of td, or -1.
	 */
	public static void readInputStream(OutputStream out, InputStream in, TaskDescription td, long size) throws IOException {
		try {
			// Progress is in thousandths: 4096 of 8192 bytes read gives 500; without a known size
			// none is reported.
			if (td != null && size > 0) td.setProgress(0, 1000);
			byte[] buffer = new byte[BUFFER_SIZE];
			long read = 0;
			int k;
			while ((k = in.read(buffer)) != -1) {
				// td is asked about cancellation before each block is written.
				if (td != null) td.checkCancellation();
				out.write(buffer, 0, k);
				read += k;
				// Math.min caps the progress at 1000 when the stream is longer than size.
				if (td != null && size > 0) td.setProgress((int) Math.min(1000, read * 1000 / size));
			}
		} finally {
			// in is closed even when a read or a write fails.
			in.close();
		}
	}

	/**
	 * Writes the stream into a file.
	 * 
	 * @param dest the file to write, or null for a new temp file.
	 * @param suffix the suffix of a new temp file, with or without its dot.
	 * @return the file written.
	 */
	public static File readFileFromInputStream(File dest, InputStream in, long size, String suffix) throws IOException {
		if (dest == null) {
			// createTempFile takes the suffix with its dot, so "txt" becomes ".txt".
			String s = suffix == null ? ".tmp" : (suffix.startsWith(".") ? suffix : "." + suffix);
			dest = File.createTempFile("t4l", s, FileManager.getTempDirectory());
			dest.deleteOnExit();
		}
		try (OutputStream out = new BufferedOutputStream(new FileOutputStream(dest))) {
			byte[] buffer = new byte[BUFFER_SIZE];
			// A negative size reads to the end; otherwise at most size bytes are taken, and in
			// stays open, so a zip stream can go on to its next entry.
			long remaining = size < 0 ? Long.MAX_VALUE : size;
			while (remaining > 0) {
				int k = in.read(buffer, 0, (int) Math.min(buffer.length, remaining));
				if (k == -1) break;
				out.write(buffer, 0, k);
				remaining -= k;
			}
		}
		return dest;
	}

	public static Object readObjectFromFile(File file) throws IOException {
		try (ObjectInputStream in = new ObjectInputStream(new BufferedInputStream(new FileInputStream(file)))) {
			return in.readObject();
		} catch (ClassNotFoundException e) {
			throw new IOException("The class of the object in " + file + " is missing.", e);
		}
	}

	// ---------------------------------------------------------------- writing

	public static void writeBytesToFile(File file, byte[] bytes) throws IOException {
		try (OutputStream out = new FileOutputStream(file)) {
			out.write(bytes);
		}
	}

	/**
	 * Writes the text as UTF-8.
	 */
	public static void writeFile(File file, String text) throws IOException {
		writeBytesToFile(file, text.getBytes("UTF-8"));
	}

	/**
	 * Writes the object to a new temp file that is deleted on exit.
	 */
	public static File writeObjectToTempFile(Object obj) throws IOException {
		File file = File.createTempFile("t4l", ".ser", FileManager.getTempDirectory());
		file.deleteOnExit();
		try (ObjectOutputStream out = new ObjectOutputStream(new BufferedOutputStream(new FileOutputStream(file)))) {
			out.writeObject(obj);
		}
		return file;
	}

	/**
	 * @param closeStream whether out is closed afterwards.
	 */
	public static void writeFileToOutputStream(File file, OutputStream out, boolean closeStream, TaskDescription td) throws IOException {
		try {
			// The file's stream is always closed by readInputStream; out only when closeStream is
			// set.
			readInputStream(out, new FileInputStream(file), td, file.length());
		} finally {
			if (closeStream) out.close();
		}
	}

	public static void writeURLToOutputStream(URL url, OutputStream out) throws IOException {
		readInputStream(out, url.openStream(), null, -1);
	}

	/**
	 * Copies in to out; neither is closed.
	 */
	public static void write(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[BUFFER_SIZE];
		int k;
		while ((k = in.read(buffer)) != -1) out.write(buffer, 0, k);
	}

	/**
	 * Copies the file into out (such as the entry of a zip stream that the caller has opened);
	 * out stays open.
	 */
	public static void write(File file, OutputStream out) throws IOException {
		try (InputStream in = new FileInputStream(file)) {
			write(in, out);
		}
	}

	/**
	 * Writes what is left of in (such as the current entry of a zip stream) into the file; in
	 * stays open.
	 */
	public static void write(InputStream in, File file) throws IOException {
		try (OutputStream out = new BufferedOutputStream(new FileOutputStream(file))) {
			write(in, out);
		}
	}

	// ---------------------------------------------------------------- checksums

	/**
	 * @return the CRC-32 of the file, or -1 when it can't be read.
	 */
	public static long getCRC(File file) {
		try {
			return getCRC(new FileInputStream(file));
		} catch (IOException e) {
			e.printStackTrace();
			// A CRC-32 lies between 0 and 2^32-1, so -1 can't be taken for a checksum.
			return -1;
		}
	}

	/**
	 * Reads the stream to its end and closes it.
	 * 
	 * @return the CRC-32 of the stream, or -1 when it can't be read.
	 */
	public static long getCRC(InputStream in) {
		CRC32 crc = new CRC32();
		try {
			byte[] buffer = new byte[BUFFER_SIZE];
			int k;
			while ((k = in.read(buffer)) != -1) crc.update(buffer, 0, k);
		} catch (IOException e) {
			e.printStackTrace();
			return -1;
		} finally {
			try {
				in.close();
			} catch (IOException e) {
				// the checksum is already known
			}
		}
		return crc.getValue();
	}

	// ---------------------------------------------------------------- downloads

	/**
	 * @return the text at the address, or null when it can't be read.
	 */
	public static String download(URL url) {
		byte[] bytes = download(url, null);
		return bytes == null ? null : new String(bytes, java.nio.charset.StandardCharsets.UTF_8);
	}

	/**
	 * @return the bytes at the address, or null when they can't be read.
	 */
	public static byte[] download(URL url, TaskDescription td) {
		try {
			java.net.URLConnection c = url.openConnection();
			// getContentLengthLong gives -1 when the length is unknown, and no progress is shown
			// then.
			return readInputStream(c.getInputStream(), td, c.getContentLengthLong());
		} catch (IOException e) {
			// an address that can't be reached (no network) is expected: logged, not shown
			System.err.println("MiscIO: could not download " + url + ": " + e);
			return null;
		}
	}

	public static byte[] download(AuthenticatingURL url, TaskDescription td) {
		return download(url, td, false);
	}

	private static final Map<URI, SoftReference<byte[]>> downloadCache = new HashMap<URI, SoftReference<byte[]>>();

	/**
	 * @param useCache whether bytes already downloaded from this address in this session are
	 *            used again.
	 * @return the bytes at the address, or null when they can't be read.
	 */
	public static byte[] download(AuthenticatingURL url, TaskDescription td, boolean useCache) {
		if (useCache) {
			synchronized (downloadCache) {
				SoftReference<byte[]> ref = downloadCache.get(url.getURI());
				byte[] cached = ref == null ? null : ref.get();
				// A copy is returned, so a caller changing its array can't change the cache.
				if (cached != null) return cached.clone();
			}
		}
		byte[] data;
		try {
			data = readInputStream(url.openStream(), td, -1);
		} catch (IOException e) {
			e.printStackTrace();
			// A failure is not cached, so the next call tries again.
			return null;
		}
		synchronized (downloadCache) {
			// Stored even when useCache is false, so a later call with the cache can use it; the
			// soft reference lets the bytes go when memory runs low.
			downloadCache.put(url.getURI(), new SoftReference<byte[]>(data.clone()));
		}
		return data;
	}

	/**
	 * Downloads into dest, or into a new temp file named like the URL when dest is null.
	 */
	public static File downloadURL(URL url, File dest, TaskDescription td) throws IOException {
		if (dest == null) dest = createDownloadFile(getFileName(url));
		java.net.URLConnection c = url.openConnection();
		try (OutputStream out = new BufferedOutputStream(new FileOutputStream(dest))) {
			readInputStream(out, c.getInputStream(), td, c.getContentLengthLong());
		}
		return dest;
	}

	public static File downloadURL(AuthenticatingURL url, File dest, TaskDescription td) throws IOException {
		if (dest == null) {
			String path = url.getURI().getPath();
			dest = createDownloadFile(path == null ? "" : path.substring(path.lastIndexOf('/') + 1));
		}
		try (OutputStream out = new BufferedOutputStream(new FileOutputStream(dest))) {
			readInputStream(out, url.openStream(), td, -1);
		}
		return dest;
	}

	public static File downloadURLToTempFile(URL url, TaskDescription td) throws IOException {
		return downloadURL(url, null, td);
	}

	public static File downloadURLToTempFile(AuthenticatingURL url, TaskDescription td) throws IOException {
		return downloadURL(url, null, td);
	}

	private static File createDownloadFile(String name) throws IOException {
		String suffix = getSuffix(name);
		String base = getFileNameWithoutSuffix(name);
		// File.createTempFile refuses a prefix shorter than three characters.
		if (base == null || base.length() < 3) base = "download";
		// A name without a suffix gets ".tmp".
		File f = File.createTempFile(makeValidFileName(base), suffix.length() > 0 ? "." + suffix : ".tmp", FileManager.getTempDirectory());
		f.deleteOnExit();
		return f;
	}
}
