package com.t4l.audio;

/**
 * Reads and writes single PCM samples of 1 to 4 bytes. Signed samples are sign-extended;
 * unsigned ones come back as 0 to 2^bits-1.
 */
public class PCMUtils {
	private PCMUtils() {
	}

	public static int decodeSample(byte[] data, int offset, int bytesPerSample, boolean signed, boolean bigEndian) {
		int value = 0;
		for (int i = 0; i < bytesPerSample; i++) {
			// Bytes are gathered most significant first, whatever the byte order.
			int b = data[offset + (bigEndian ? i : bytesPerSample - 1 - i)] & 0xff;
			value = (value << 8) | b;
		}
		if (signed && bytesPerSample < 4) {
			int shift = 32 - 8 * bytesPerSample;
			// Example: big-endian 0xFF 0xFE reads 0xFFFE, and the 16-bit shift gives -2.
			value = (value << shift) >> shift;
		}
		return value;
	}

	/** Writes the low bytesPerSample bytes of the value, the reverse of decodeSample. */
	public static void encodeSample(int value, byte[] data, int offset, int bytesPerSample, boolean bigEndian) {
		for (int i = 0; i < bytesPerSample; i++) {
			// Bits above bytesPerSample are dropped: -2 in two little-endian bytes is 0xFE 0xFF.
			data[offset + (bigEndian ? bytesPerSample - 1 - i : i)] = (byte) (value >> (8 * i));
		}
	}
}
