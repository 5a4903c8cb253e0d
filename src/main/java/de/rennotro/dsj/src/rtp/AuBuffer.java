package de.rennotro.dsj.src.rtp;

/**
 * Holds a copy of a chunk of an RTP payload, growing the buffer as needed.
 */

final class AuBuffer {
		private int length;
		private byte[] data;
		
		AuBuffer(int length) {
			// The buffer starts at 500 bytes regardless of the argument and only grows.
			this.data = new byte[500];	// use small size first
		}
		
		final void copyFrom(byte[] b, int offset, int maxOffset) {
			length = maxOffset-offset;
			try {
				System.arraycopy(b, offset, data, 0, maxOffset-offset);
			} catch (Exception e){		// buffer too small
				// Grows to the larger of the needed length and double the current size: 500
				// becomes 1000 for a 700-byte chunk, or 1500 for 1500. Only the first getLength()
				// bytes of getData() are valid.
				data = new byte[length > (data.length << 1) ? length : (data.length << 1)];
				System.arraycopy(b, offset, data, 0, length);
			}
		}
	
		final byte[] getData() {
			return data;
		}
		
		final int getLength() {
			return length;
		}
	}
