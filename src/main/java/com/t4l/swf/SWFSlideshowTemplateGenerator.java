package com.t4l.swf;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

/**
 * Reads an SWF, finds the first tag with code 87 and splits the uncompressed body around it into a
 * template of bytes before and after that tag.
 */
public class SWFSlideshowTemplateGenerator {
	static class SlideshowTemplate {
		public byte[] toByteArray() {
			// Layout of what we write (little-endian, then deflated):
			//  flash_version: int;
			//  character_id: int;
			//  preembed_length: int;
			//  preembed: byte[];
			//  postembed_length: int;
			//  postembed: byte[];
			int capacity =
				4+ // flash version
				4+ // character id
				4+ // preembed_length
				preembedBytes.length+
				4+ // postembed_length
				postembedBytes.length;

			// Capacity is exact, so every put below fills the buffer with no slack; adding a field
			// means adding its size to capacity.
			ByteBuffer buffer = ByteBuffer.allocate(capacity);
			buffer.order(ByteOrder.LITTLE_ENDIAN);
			buffer.putInt(flashVersion);
			buffer.putInt(characterID);
			buffer.putInt(preembedBytes.length);
			buffer.put(preembedBytes);
			buffer.putInt(postembedBytes.length);
			buffer.put(postembedBytes);

            Deflater deflater = new Deflater();
            deflater.setInput(buffer.array());
            deflater.finish();
            // Deflate until the stream is finished: data that does not shrink needs more than one call.
            ByteArrayOutputStream deflated = new ByteArrayOutputStream();
            byte[] chunk = new byte[buffer.capacity() + 64];
            while (!deflater.finished()) {
                deflated.write(chunk, 0, deflater.deflate(chunk));
            }
            return deflated.toByteArray();
		}

		public int flashVersion;
		public int characterID;
		public byte[] preembedBytes;
		public byte[] postembedBytes;
	}

	int version;

	/**
	 * Returns null when no tag with code 87 is found before the end of the body.
	 */
	public SlideshowTemplate readBytes(byte[] swf) throws Exception {
		ByteBuffer bytes = ByteBuffer.allocate(swf.length);
		bytes.put(swf);
		bytes.position(0);
		bytes.order(ByteOrder.LITTLE_ENDIAN);

		// Signature (3-bytes): "FWS" or "CWS" + version byte
		boolean compressed = (bytes.get() == 'C');
		bytes.get(); // signature[1]
		bytes.get(); // signature[2]

		// The version byte is stored as read, so a value above 127 comes back negative.
		version = bytes.get();

		// File length from the header; used to limit the inflated output.
		int remainingByteCount = bytes.getInt();
		if (remainingByteCount < 0) {
			throw new IOException("Invalid SWF file length: " + remainingByteCount);
		}

		// Everything after the 8-byte header: four signature and version bytes plus the four-byte
		// length.
		int remaining = bytes.capacity() - bytes.position();
		byte[] remainingContents = new byte[remaining];
		bytes.get(remainingContents);

		if (compressed) {
			Inflater inf = new Inflater();
			inf.setInput(remainingContents, 0, remainingContents.length);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] chunk = new byte[8192];
			// The header length also counts the 8 header bytes, so inflating stops at that cap or
			// at stream end, whichever comes first.
			while (out.size() < remainingByteCount && !inf.finished()) {
				int n = inf.inflate(chunk, 0, Math.min(chunk.length, remainingByteCount - out.size()));
				// Leave the loop when the inflater stalls on truncated input or a dictionary
				// request, or it would spin forever.
				if (n == 0 && (inf.needsInput() || inf.needsDictionary())) {
					break;
				}
				out.write(chunk, 0, n);
			}
			inf.end();

			remainingContents = out.toByteArray();
		}

		// Work on the data following the 8-byte header
		bytes = ByteBuffer.allocate(remainingContents.length);
		bytes.order(ByteOrder.LITTLE_ENDIAN);
		bytes.put(remainingContents);
		bytes.position(0);

		// Skip the stage RECT, frame rate and frame count
		readRect(bytes);

		// Frame rate, then frame count, two bytes each.
		bytes.getShort();
		bytes.getShort();

		// Tags are walked in order and the first match wins; a bad tag length throws instead of
		// running past the end.
		while (bytes.position() < bytes.capacity()) {
			int startPos = bytes.position();
			SWFTag tag = SWFTag.readTag(bytes);
			int endPos = bytes.position();
			if (isOurTag(tag)) {
				return buildTemplate(bytes, tag, startPos, endPos);
			}
		}
		return null;
	}

	/**
	 * The RECT is a 5-bit field width followed by four fields of that width. A width of 15 uses 5
	 * + 60 = 65 bits, so nine bytes are read. The last partial byte is dropped, which lines up
	 * with the byte alignment that follows the RECT.
	 */
	private void readRect(ByteBuffer bytes) {
		BitReader bitReader = new BitReader(bytes);
		int nbits = bitReader.readBits(5);
		bitReader.readBits(nbits);
		bitReader.readBits(nbits);
		bitReader.readBits(nbits);
		bitReader.readBits(nbits);
	}

	private boolean isOurTag(SWFTag tag) {
		return (tag.tagCode == 87);
	}

	/**
	 * Offsets are taken from the uncompressed body, so the stored bytes never include the 8-byte
	 * header.
	 */
	private SlideshowTemplate buildTemplate(ByteBuffer bytes, SWFTag tag, int calculatedStartPos, int calculatedEndPos) {
		// pull in all the bytes up to this point as "preembedBytes"
		byte[] preembed = new byte[calculatedStartPos];
		bytes.position(0);
		// preembed also holds the stage RECT, frame rate and frame count, not just the earlier
		// tags.
		bytes.get(preembed, 0, calculatedStartPos);

		// pull in all the bytes afterwards as "postembedBytes"
		byte[] postembed = new byte[bytes.capacity() - calculatedEndPos];
		bytes.position(calculatedEndPos);
		bytes.get(postembed, 0, postembed.length);

		SlideshowTemplate template = new SlideshowTemplate();
		template.preembedBytes = preembed;
		template.postembedBytes = postembed;
		template.flashVersion = version;
		template.characterID = tag.characterID;
		return template;
	}

	/**
	 * args[0] is the source SWF, args[1] the output template path.
	 */
	public static void main(String[] args) throws Exception {
		File src = new File(args[0]);
		File dest = new File(args[1]);

		byte[] bytes = getBytesFromFile(src);

		SlideshowTemplate template = new SWFSlideshowTemplateGenerator().readBytes(bytes);

		// readBytes returns null when no matching tag exists, so this line then throws.
		byte[] templateBytes = template.toByteArray();
		writeBytesToFile(dest, templateBytes);
	}

	/**
	 * Allows reading bit by bit from a ByteBuffer.
	 */
	static class BitReader {
		private final ByteBuffer bytes;
		private int currentByte;
		/**
		 * -1 means a new byte must be fetched before the next bit.
		 */
		private int currentBitInByte = -1;

		public BitReader(ByteBuffer bytes) {
			this.bytes = bytes;
		}

		public int readBit() {
			if (currentBitInByte == -1) {
				// The byte is sign-extended here; the masks below keep only the bit wanted, so the
				// sign has no effect.
				int value = bytes.get();
				currentByte = value;
				currentBitInByte = 7;
			}

			int result = _getBitFromByte(currentByte, currentBitInByte);
			currentBitInByte --;
			return result;
		}

		public int readBits(int n) {
			int value = 0;
			for (int i = 0; i < n; ++i) {
				// Bits are packed most significant first, so the first bit read ends up highest in
				// the value.
				value = (value << 1) + readBit();
			}
			return value;
		}

		private int _getBitFromByte(int b, int index) {
	        switch ( index ) {
	        case 0:
	            return (b & 0x01) >>> 0;
	        case 1:
	            return (b & 0x02) >>> 1;
	        case 2:
	            return (b & 0x04) >>> 2;
	        case 3:
	            return (b & 0x08) >>> 3;
	        case 4:
	            return (b & 0x10) >>> 4;
	        case 5:
	            return (b & 0x20) >>> 5;
	        case 6:
	            return (b & 0x40) >>> 6;
	        case 7:
	            return (b & 0x80) >>> 7;
	        default:
	            throw new Error( "_getBitFromByte index out of bounds" );
	        }
	    }
	}

	/** Represents an SWF "tag" for tag-based records in the file. */
	public static class SWFTag {
		public int tagCode;
		public int length;
		public int characterID;
		public byte[] contents;

		public SWFTag(int tagCode, int length, int characterID, byte[] contents) {
			this.tagCode = tagCode;
			this.length = length;
			this.characterID = characterID;
			this.contents = contents;
		}

		public static SWFTag readTag(ByteBuffer bytes) {
			// Short header: the upper 10 bits are the tag code and the lower 6 bits the length. A
			// length of 0x3F means a 4-byte long length follows. The buffer must be little-endian
			// for this to decode correctly.
			int recordHeader = bytes.getShort();
			int tagCode = recordHeader >>> 6;
			int length = recordHeader & 0x3F;
			if (length == 0x3F) {
				length = bytes.getInt();
			}
			if (length < 0 || length > bytes.remaining()) {
				throw new BufferUnderflowException();
			}

			byte[] contents = new byte[length];
			if (length > 0) {
				bytes.get(contents, 0, length);
			}

			int characterID = -1;
			// The first two bytes of the body are read as the character id when the body is longer
			// than two bytes; otherwise it stays -1.
			if (length > 2) {
				ByteBuffer tagBytes = ByteBuffer.allocate(contents.length);
				tagBytes.order(ByteOrder.LITTLE_ENDIAN);
				tagBytes.put(contents);
				tagBytes.position(0);
				characterID = tagBytes.getShort();
			}

			return new SWFTag(tagCode, length, characterID, contents);
		}
	}

	// Returns the contents of the file in a byte array.
    public static byte[] getBytesFromFile(File file) throws IOException {
        InputStream is = new FileInputStream(file);

        // Get the size of the file
        long length = file.length();

        // Create the byte array to hold the data
        byte[] bytes = new byte[(int) length];

        // Read in the bytes
        int offset = 0;
        int numRead = 0;
        while (offset < bytes.length
               && (numRead = is.read(bytes, offset, bytes.length-offset)) >= 0) {
            offset += numRead;
        }

        // Ensure all the bytes have been read in
        if (offset < bytes.length) {
            throw new IOException("Could not completely read file " + file.getName());
        }

        // Close the input stream and return bytes
        is.close();
        return bytes;
    }

    public static File writeBytesToFile(File f, byte[] b) throws IOException {
    	FileOutputStream fos = new FileOutputStream(f);
    	fos.write(b);
    	fos.close();
    	return f;
    }
}
