package com.t4l.awt;

import java.io.IOException;

import org.apache.commons.codec.binary.Base64;

/**
 * This class is used to encode and decode passwords, so that they are not
 * stored in plaintext.
 * 
 * We base64 encode a shifted version of the password array's bytes. Both these
 * operations are trivially invertible by anyone with access to this source
 * code. Proceed with caution.
 * 
 */

public class Encrypt {

	/**
	 * Test harness
	 */
	public static void main(String[] args) {
		String test = "This is a test";
		System.out.println("Testing Encrypt with string: " + test);
		try {
			String enc = encodeString(test);
			System.out.println("Encoded: " + enc);
			System.out.println("Decoded: " + decodeString(enc));
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Encodes a string
	 * 
	 * @param string
	 *            the string to encode
	 * @return the encoded string
	 */
	public static String encodeString(String string) throws IOException {
		return encodePassword(string.toCharArray());
	}

	/**
	 * Decodes a string
	 * 
	 * @param string
	 *            the encoded string
	 * @return the decoded string
	 */
	public static String decodeString(String string) throws IOException {
		char[] chars = decodePassword(string);
		return new String(chars);
	}

	/**
	 * Encodes a password
	 * 
	 * @param chars
	 *            the password to encode
	 * @return the encoded password
	 */
	public static String encodePassword(char[] chars) throws IOException {
		// The steps are char to byte, then scramble, then Base64. decodePassword undoes them in
		// reverse order.
		byte[] bytes = scrambleBytes(charsToBytes(chars));
		return base64Encode(bytes);
	}

	/**
	 * Decodes a password
	 * 
	 * @param pass
	 *            the encoded password
	 * @return the decoded password
	 */
	public static char[] decodePassword(String pass) throws IOException {
		byte[] raw = unscrambleBytes(base64Decode(pass));
		return bytesToChars(raw);
	}

	/**
	 * Converts a char array to a byte array
	 * 
	 * @param chars
	 *            the char array
	 * @return the byte array
	 */
	public static byte[] charsToBytes(char[] chars) {
		// Each char becomes two bytes, high byte first. For example, 'A' (0x0041) gives 0x00,
		// 0x41, and the output is always twice the input length.
		byte[] bytes = new byte[chars.length * 2];
		int charIndex = 0;
		int byteIndex = 0;
		while (charIndex < chars.length) {
			bytes[byteIndex] = (byte) ((chars[charIndex] >> 8) & 0xFF);
			bytes[byteIndex + 1] = (byte) (chars[charIndex] & 0xFF);
			charIndex++;
			byteIndex += 2;
		}
		return bytes;
	}

	/**
	 * Converts a byte array to a char array
	 * 
	 * @param bytes
	 *            an array converted by charsToBytes()
	 * @return the char array
	 */
	public static char[] bytesToChars(byte[] bytes) {
		// Expects an even length, as charsToBytes produces. An odd length reads past the end and
		// throws ArrayIndexOutOfBoundsException.
		char[] chars = new char[bytes.length / 2];
		int byteIndex = 0;
		int charIndex = 0;
		while (byteIndex < bytes.length) {
			// Masking with 0xFF removes the sign extension of Java's signed byte.
			int b1 = bytes[byteIndex] & 0xFF;
			int b2 = bytes[byteIndex + 1] & 0xFF;
			chars[charIndex] = (char) ((b1 << 8) + b2);
			byteIndex += 2;
			charIndex++;
		}
		return chars;
	}

	/**
	 * Encodes a byte array into Base64 format.
	 * 
	 * @param bytes
	 *            a byte array
	 * @return A String containing the resulting Base64 encoded characters
	 */
	public static String base64Encode(byte[] bytes) throws IOException {
		return Base64.encodeBase64String(bytes);
	}

	/**
	 * Decodes a byte array from Base64 format.
	 * 
	 * @param str
	 *            A Base64 String to be decoded.
	 * @return An array containing the decoded data bytes.
	 */
	public static byte[] base64Decode(String str) throws IOException {
		return Base64.decodeBase64(str);
	}

	/**
	 * Performs a trivial scrambling of the bytes in an array.
	 * 
	 * @return the scrambled bytes
	 */
	public static byte[] scrambleBytes(byte[] bytes) {
		for (int i = 0; i < bytes.length; i++) {
			// Changes the array in place and returns the same array. The cast wraps modulo 256: at
			// index 0, byte 250 becomes 261, which is stored as 5.
			bytes[i] = (byte) (bytes[i] + i + 11);
		}
		return bytes;
	}

	/**
	 * Reverses the trivial scrambling performed by scrambleBytes
	 * 
	 * @return the unscrambled bytes
	 */
	public static byte[] unscrambleBytes(byte[] bytes) {
		for (int i = 0; i < bytes.length; i++) {
			// Subtracts the same i + 11, also modulo 256, so any wraparound from scrambling
			// cancels out.
			bytes[i] = (byte) (bytes[i] - i - 11);
		}
		return bytes;
	}

}
