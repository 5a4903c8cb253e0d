package com.t4l.util;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Percent-encoding as JavaScript's encodeURIComponent and decodeURIComponent do it: UTF-8 bytes,
 * a space as %20 (never '+'), and a '+' left as it is when decoding.
 */
public class EncodingUtils {

	/**
	 * What decodeURIComponent decodes besides %XX escapes.
	 */
	public enum DecodeOption {
		/** "&amp;amp;" becomes "&amp;". */
		AMPERSAND
	}

	/** Characters that encodeURIComponent leaves as they are, besides letters and digits. */
	private static final String UNRESERVED = "-_.!~*'()";

	public static String encodeURIComponent(String s) {
		StringBuilder sb = new StringBuilder();
		for (byte b : s.getBytes(StandardCharsets.UTF_8)) {
			// Bytes are signed; the mask turns 0xC3 into 195 rather than -61.
			int c = b & 0xff;
			if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || UNRESERVED.indexOf(c) != -1) {
				sb.append((char) c);
			} else {
				// Two upper-case hex digits per byte, e.g. 'é' is UTF-8 C3 A9 and becomes
				// "%C3%A9"; a space becomes "%20".
				sb.append('%').append(Character.toUpperCase(Character.forDigit(c >> 4, 16))).append(Character.toUpperCase(Character.forDigit(c & 0xf, 16)));
			}
		}
		return sb.toString();
	}

	/**
	 * Decodes %XX escapes as UTF-8; a '%' that starts no valid escape is kept.
	 */
	public static String decodeURIComponent(String s, DecodeOption... options) {
		StringBuilder out = new StringBuilder();
		// Consecutive escapes are gathered here and decoded together, so a multi-byte UTF-8
		// character split over several %XX escapes comes out as one character.
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '%' && i + 2 < s.length() && Character.digit(s.charAt(i + 1), 16) >= 0 && Character.digit(s.charAt(i + 2), 16) >= 0) {
				bytes.write(Character.digit(s.charAt(i + 1), 16) * 16 + Character.digit(s.charAt(i + 2), 16));
				i += 2;
			} else {
				// Pending escaped bytes are decoded before the literal character, so the order
				// stays as written.
				out.append(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
				bytes.reset();
				out.append(c);
			}
		}
		out.append(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
		String decoded = out.toString();
		for (DecodeOption option : options) {
			// Applied after percent-decoding, so "%26amp;" also ends up as "&".
			if (option == DecodeOption.AMPERSAND) decoded = decoded.replace("&amp;", "&");
		}
		return decoded;
	}
}
