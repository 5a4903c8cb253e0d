package de.rennotro.dsj;

import java.beans.PropertyChangeEvent;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.URLDecoder;
import java.util.Base64;

/**
 * Helpers of dsj: logging at the debug level that DSEnvironment.setDebugLevel sets, hex dumps, reading and writing
 * numbers in byte arrays (big-endian unless the name ends in _LE), bit fields, four character
 * codes, URLs and file types.
 */
public class DSJUtils {

	/**
	 * setPrintStream(null) sets this back to System.out.
	 */
	private static PrintStream out = System.out;

	/** Messages up to this level are logged; DSEnvironment.setDebugLevel keeps it. */
	private static int debugLevel = 0;

	private DSJUtils() {
	}

	// ------------------------------------------------------------
	// logging
	// ------------------------------------------------------------

	static void setDebugLevel(int level) {
		debugLevel = level;
	}

	public static PrintStream getPrintStream() {
		return out;
	}

	public static void setPrintStream(PrintStream stream) {
		out = stream == null ? System.out : stream;
	}

	static void setLogStream(PrintStream stream) {
		setPrintStream(stream);
	}

	/** Sends the log to the file; a file that can't be opened leaves the log where it was. */
	static void setLogFile(File file) {
		try {
			// The file is opened for appending with auto flush, so earlier log text stays and each
			// println is written at once.
			setPrintStream(new PrintStream(new FileOutputStream(file, true), true));
		} catch (FileNotFoundException e) {
			// The failure is reported to the stream still in use.
			out.println("dsj: can not open log file " + file + ": " + e.getMessage());
		}
	}

	/** Logs the text when the debug level is above 0. */
	public static void log(String s) {
		log(1, s);
	}

	/** Logs the text when the debug level is at least the given level. */
	public static void log(int level, String s) {
		if (debugLevel >= level) {
			out.print(s);
		}
	}

	public static void logln(String s) {
		logln(1, s);
	}

	public static void logln(int level, String s) {
		if (debugLevel >= level) {
			out.println(s);
		}
	}

	public static void loglnDecHex(int level, String name, int value) {
		logln(level, name + ": " + decHex(value));
	}

	public static void dump(byte[] data) {
		dump(1, null, data, 0, data.length);
	}

	public static void dump(byte[] data, int from, int to) {
		dump(1, null, data, from, to);
	}

	public static void dump(int level, byte[] data) {
		dump(level, null, data, 0, data.length);
	}

	public static void dump(int level, byte[] data, int from, int to) {
		dump(level, null, data, from, to);
	}

	public static void dump(String title, byte[] data) {
		dump(1, title, data, 0, data.length);
	}

	public static void dump(String title, byte[] data, int from, int to) {
		dump(1, title, data, from, to);
	}

	public static void dump(int level, String title, byte[] data) {
		dump(level, title, data, 0, data.length);
	}

	/** Logs the bytes from index from up to (not including) to in hex, 16 a line. */
	public static void dump(int level, String title, byte[] data, int from, int to) {
		if (debugLevel < level || data == null) {
			return;
		}
		if (title != null) {
			out.println(title);
		}
		// Bounds past the array are clipped, from to 0 and to to the length, so a bad range
		// shortens the dump instead of throwing.
		to = Math.min(to, data.length);
		StringBuilder line = new StringBuilder();
		for (int i = Math.max(0, from); i < to; i++) {
			line.append(hex(data[i])).append(' ');
			// A line ends after every 16th byte counted from from, and after the last byte: from 0
			// to 20 gives a line of 16 bytes, then one of 4.
			if ((i - from) % 16 == 15 || i == to - 1) {
				out.println(line.toString().trim());
				line.setLength(0);
			}
		}
	}

	// ------------------------------------------------------------
	// numbers as text
	// ------------------------------------------------------------

	public static String hex(byte b) {
		// Masking with 0xff keeps negative bytes to two digits: -1 prints "FF".
		return String.format("%02X", b & 0xff);
	}

	public static String hex(int i) {
		// Negative values print as eight digits of two's complement: -1 gives "FFFFFFFF".
		return Integer.toHexString(i).toUpperCase();
	}

	/** The number in decimal and in hex, e.g. "256 (0x100)". */
	public static String decHex(int i) {
		return i + " (0x" + hex(i) + ")";
	}

	public static String byteArrayToHexString(byte[] b) {
		StringBuilder s = new StringBuilder(b.length * 2);
		for (byte x : b) {
			s.append(hex(x));
		}
		return s.toString();
	}

	public static byte[] byteArrayFromHexString(String s) {
		// An odd final character is ignored, and a pair that is not hex throws
		// NumberFormatException.
		byte[] b = new byte[s.length() / 2];
		for (int i = 0; i < b.length; i++) {
			b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
		}
		return b;
	}

	/**
	 * A time in milliseconds as hours:minutes:seconds:frames at the frame rate, or with
	 * milliseconds in place of frames when the rate is not positive. With dropFrame the frame
	 * separator is ';'.
	 */
	public static String msecToSMPTE(int msec, float frameRate, boolean dropFrame) {
		int s = msec / 1000;
		// Frames are the millisecond remainder times the rate, truncated. 1500 ms at 25 fps gives
		// "00:00:01:12", and without a rate it gives "00:00:01:500". dropFrame changes only the
		// separator, not the count.
		String last = frameRate > 0 ? pad((int) ((msec % 1000) * frameRate / 1000f), 2) : pad(msec % 1000, 3);
		// Hours are not wrapped and may take more than two digits.
		return pad(s / 3600, 2) + ":" + pad(s / 60 % 60, 2) + ":" + pad(s % 60, 2) + (dropFrame ? ";" : ":") + last;
	}

	private static String pad(int value, int digits) {
		String s = String.valueOf(value);
		while (s.length() < digits) {
			s = "0" + s;
		}
		return s;
	}

	/** A 16.16 fixed point number as a float. */
	public static float fromFix(int fix) {
		// 0x00018000 gives 1.5.
		return fix / 65536f;
	}

	// ------------------------------------------------------------
	// numbers in byte arrays
	// ------------------------------------------------------------

	public static int readInt(byte[] b, int off) {
		return readInt(b, off, 4);
	}

	/** n bytes (1 to 4), big-endian. */
	public static int readInt(byte[] b, int off, int n) {
		// With n below 4 there is no sign extension: one byte 0xFF reads as 255.
		return (int) readLong(b, off, n);
	}

	public static int readInt_LE(byte[] b, int off) {
		return readInt_LE(b, off, 4);
	}

	/** n bytes (1 to 4), little-endian. */
	public static int readInt_LE(byte[] b, int off, int n) {
		int v = 0;
		for (int i = n - 1; i >= 0; i--) {
			// The byte at off + n - 1 is the most significant: bytes 01 02 read as 0x0201, which
			// is 513.
			v = (v << 8) | (b[off + i] & 0xff);
		}
		return v;
	}

	public static short readShort(byte[] b, int off) {
		// The mask keeps the low byte's sign bits from spilling into the high byte.
		return (short) (((b[off] & 0xff) << 8) | (b[off + 1] & 0xff));
	}

	public static short readShort_LE(byte[] b, int off) {
		return (short) (((b[off + 1] & 0xff) << 8) | (b[off] & 0xff));
	}

	/** n bytes (1 to 8), big-endian. */
	public static long readLong(byte[] b, int off, int n) {
		long v = 0;
		for (int i = 0; i < n; i++) {
			// n above 8 shifts the first bytes out of the result.
			v = (v << 8) | (b[off + i] & 0xff);
		}
		return v;
	}

	public static long readLong_LE(byte[] b, int off) {
		long v = 0;
		for (int i = 7; i >= 0; i--) {
			v = (v << 8) | (b[off + i] & 0xff);
		}
		return v;
	}

	public static double readDouble_LE(byte[] b, int off) {
		return Double.longBitsToDouble(readLong_LE(b, off));
	}

	/** Binary coded decimal: two digits a byte, high nibble first, n bytes. */
	public static int[] readBCD(byte[] b, int off, int n) {
		int[] digits = new int[2 * n];
		for (int i = 0; i < n; i++) {
			// The mask after the shift drops the sign extension of bytes above 0x7F: 0x95 gives 9
			// and 5.
			digits[2 * i] = (b[off + i] >> 4) & 0x0f;
			digits[2 * i + 1] = b[off + i] & 0x0f;
		}
		return digits;
	}

	public static void writeInt(int v, byte[] b, int off) {
		b[off] = (byte) (v >> 24);
		b[off + 1] = (byte) (v >> 16);
		b[off + 2] = (byte) (v >> 8);
		b[off + 3] = (byte) v;
	}

	public static void writeShort(short v, byte[] b, int off) {
		b[off] = (byte) (v >> 8);
		b[off + 1] = (byte) v;
	}

	public static void writeShort_LE(short v, byte[] b, int off) {
		b[off] = (byte) v;
		b[off + 1] = (byte) (v >> 8);
	}

	public static int endianFlip16(int v) {
		// Bits above the low 16 are dropped: 0x1234 gives 0x3412.
		return ((v & 0xff) << 8) | ((v >> 8) & 0xff);
	}

	public static int endianFlip32(int v) {
		return Integer.reverseBytes(v);
	}

	/** numBits (up to 32) bits from bit offset on, the most significant bit of each byte first. */
	public static int getBits(byte[] b, int bitOffset, int numBits) {
		long v = 0;
		for (int i = 0; i < numBits; i++) {
			int bit = bitOffset + i;
			// bit >> 3 picks the byte and 7 - (bit & 7) the bit from the top. At bit offset 4,
			// four bits of 0xA5 give 5.
			v = (v << 1) | ((b[bit >> 3] >> (7 - (bit & 7))) & 1);
		}
		return (int) v;
	}

	/** numBits (up to 32) bits from bit offset on, in little-endian order: the first bit is the lowest. */
	public static int getBits_LE(byte[] b, int bitOffset, int numBits) {
		return (int) getBits64_LE(b, bitOffset, numBits);
	}

	/** numBits (up to 64) bits from bit offset on, in little-endian order. */
	public static long getBits64_LE(byte[] b, int bitOffset, int numBits) {
		long v = 0;
		for (int i = 0; i < numBits; i++) {
			int bit = bitOffset + i;
			// The cast to long comes before the shift, because an int shift by 32 or more would
			// wrap modulo 32.
			v |= (long) ((b[bit >> 3] >> (bit & 7)) & 1) << i;
		}
		return v;
	}

	/** True when an MPEG start code prefix (0x00 0x00 0x01) begins at the offset. */
	public static boolean MPEGStart(byte[] b, int off) {
		// The length check keeps the three reads from running past the end of the array.
		return off + 2 < b.length && b[off] == 0 && b[off + 1] == 0 && b[off + 2] == 1;
	}

	/** True when a start code prefix followed by the given code begins at the offset. */
	public static boolean MPEGStart(byte[] b, int off, int code) {
		// The fourth byte is compared unsigned, so codes from 0x80 to 0xFF match.
		return MPEGStart(b, off) && off + 3 < b.length && (b[off + 3] & 0xff) == code;
	}

	// ------------------------------------------------------------
	// four character codes
	// ------------------------------------------------------------

	/** The code's characters from the lowest byte up, as in a little-endian FOURCC. */
	public static String toFCC(int fcc) {
		char[] c = new char[4];
		for (int i = 0; i < 4; i++) {
			// Byte 0 becomes the first character: 0x44434241 gives "ABCD".
			c[i] = (char) ((fcc >> (8 * i)) & 0xff);
		}
		return new String(c);
	}

	/** The code's characters from the highest byte down. */
	public static String toFCC_BigEndian(int fcc) {
		return toFCC(Integer.reverseBytes(fcc));
	}

	/** The FOURCC as DirectShow uses it for a media subtype: the first character in the lowest byte. */
	public static int subTypeFromFCC(String fcc) {
		int v = 0;
		for (int i = 3; i >= 0; i--) {
			// Codes shorter than four characters are padded with spaces, and characters above 0xFF
			// keep only their low byte. "ABCD" gives 0x44434241.
			v = (v << 8) | (i < fcc.length() ? fcc.charAt(i) & 0xff : ' ');
		}
		return v;
	}

	/**
	 * The index of the code in the array from the offset on, or -1. With ignoreCase upper and
	 * lower case letters match each other.
	 */
	public static int findFCC(byte[] b, int off, String fcc, boolean ignoreCase) {
		int n = fcc.length();
		// A match must fit wholly in the array, and an empty code matches at the start index.
		outer: for (int i = Math.max(0, off); i + n <= b.length; i++) {
			for (int j = 0; j < n; j++) {
				// Each byte is read as the character with the same value, 0 to 255.
				char c = (char) (b[i + j] & 0xff);
				char f = fcc.charAt(j);
				if (c != f && !(ignoreCase && Character.toLowerCase(c) == Character.toLowerCase(f))) {
					continue outer;
				}
			}
			return i;
		}
		return -1;
	}

	/** The index of the code (exact case) in the whole array, or -1. */
	public static int findFCC_BE(byte[] b, String fcc) {
		return findFCC(b, 0, fcc, false);
	}

	// ------------------------------------------------------------
	// text, URLs and events
	// ------------------------------------------------------------

	/** The text without control characters and surrounding blanks; null stays null. */
	public static String cleanString(String s) {
		if (s == null) {
			return null;
		}
		StringBuilder b = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			// Characters below a space are dropped; DEL (0x7F) and everything above it stay.
			if (c >= ' ') {
				b.append(c);
			}
		}
		return b.toString().trim();
	}

	/** The text with the characters that break an XML attribute escaped. */
	public static String sanitize(String s) {
		// & is replaced first so the & of the later entities is not escaped again.
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	/** The text in lower case with runs of blanks made one space, for comparing names. */
	public static String normalize(String s) {
		// \s+ also matches tabs and line breaks.
		return s.trim().replaceAll("\\s+", " ").toLowerCase();
	}

	public static String urlDecode(String s) {
		try {
			return URLDecoder.decode(s, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			// Every Java platform supports UTF-8, so this branch is not reached.
			return s;
		}
	}

	/** The index of the next line break ('\r' or '\n') from the index on, or the length of the text. */
	public static int getNextLineBreak(String s, int from) {
		for (int i = Math.max(0, from); i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '\r' || c == '\n') {
				return i;
			}
		}
		return s.length();
	}

	/**
	 * A part of a URL like "scheme://user@host:port/path": 0 the scheme, 1 the host, 2 the port,
	 * 3 the path. A part that is not there gives the default.
	 */
	public static String parseURL(String url, int part, String def) {
		if (url == null) {
			return def;
		}
		String rest = url;
		String scheme = null;
		// The scheme is cut first so its "//" is not taken as the start of the path. The path is
		// cut before '@' and ':' are searched, so those characters in the path are ignored.
		int i = rest.indexOf("://");
		if (i >= 0) {
			scheme = rest.substring(0, i);
			rest = rest.substring(i + 3);
		}
		String path = null;
		i = rest.indexOf('/');
		if (i >= 0) {
			path = rest.substring(i);
			rest = rest.substring(0, i);
		}
		// The last '@' ends the user part.
		i = rest.lastIndexOf('@');
		if (i >= 0) {
			rest = rest.substring(i + 1);
		}
		String host = rest;
		String port = null;
		i = rest.lastIndexOf(':');
		if (i >= 0) {
			host = rest.substring(0, i);
			port = rest.substring(i + 1);
		}
		String value;
		switch (part) {
		case 0:
			value = scheme;
			break;
		case 1:
			value = host;
			break;
		case 2:
			value = port;
			break;
		case 3:
			value = path;
			break;
		default:
			value = null;
			break;
		}
		return value == null || value.length() == 0 ? def : value;
	}

	/** True for an IPv4 multicast address (224.0.0.0 to 239.255.255.255) or an IPv6 one. */
	public static boolean isMulticast(String address) {
		try {
			// A host name may be resolved through DNS here, and any failure gives false.
			return InetAddress.getByName(address).isMulticastAddress();
		} catch (Exception e) {
			return false;
		}
	}

	public static byte[] base64encode(byte[] b) {
		return Base64.getEncoder().encode(b);
	}

	public static byte[] base64decode(byte[] b) {
		// The MIME decoder ignores line breaks and other characters outside the Base64 alphabet.
		return Base64.getMimeDecoder().decode(b);
	}

	/** The type of a graph event: graphs send it as the new value of the PropertyChangeEvent. */
	public static int getEventType(PropertyChangeEvent e) {
		return ((Integer) e.getNewValue()).intValue();
	}

	/** The value of a graph event: graphs send it as the old value of the PropertyChangeEvent. */
	public static int getEventValue_int(PropertyChangeEvent e) {
		return ((Integer) e.getOldValue()).intValue();
	}

	// ------------------------------------------------------------
	// file types
	// ------------------------------------------------------------

	private static String suffix(String file) {
		int i = file.lastIndexOf('.');
		// The suffix is lower-cased, so "CLIP.AVI" counts as avi. A name without a dot gives "",
		// which matches no type.
		return i < 0 ? "" : file.substring(i + 1).toLowerCase();
	}

	public static boolean isASFFile(String file) {
		return suffix(file).equals("asf");
	}

	public static boolean isWindowsMediaFile(String file) {
		String s = suffix(file);
		return s.equals("wmv") || s.equals("wma") || s.equals("asf");
	}

	/** Files whose streams are put together by a multiplexer filter (AVI and MPEG). */
	public static boolean isMuxFile(String file) {
		String s = suffix(file);
		return s.equals("avi") || s.equals("mpg") || s.equals("mpeg");
	}

	/** Captures to files other than Windows Media files go through a multiplexer. */
	public static boolean needsMuxer(String file) {
		// Unknown suffixes, and names without one, count as needing a muxer.
		return !isWindowsMediaFile(file);
	}

	/** Targets written as they are, uncompressed: AVI. */
	public static boolean isDirectTargetFormat(String file) {
		return suffix(file).equals("avi");
	}

	/** Targets that are encoded on the way: Windows Media, MPEG and MP4. */
	public static boolean isEncodedTargetFormat(String file) {
		String s = suffix(file);
		return isWindowsMediaFile(file) || s.equals("mpg") || s.equals("mpeg") || s.equals("mp4");
	}

	/**
	 * Basic facts about a media file from the native DirectShow part: the duration in
	 * milliseconds first.
	 */
	public static native int[] getBasicFileStats(String path);
}
