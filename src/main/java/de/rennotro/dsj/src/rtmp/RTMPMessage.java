package de.rennotro.dsj.src.rtmp;

/**
 * An RTMP message whose body is a list of AMF values: commands (type 20), data (18) and
 * control messages (4). It is written as chunks of a full (12 byte) header followed by the body,
 * split at the chunk size with one byte continuation headers.
 */
public class RTMPMessage {
	/** Chunk stream of commands sent on the connection. */
	public static final int COMMAND_CHUNK_STREAM = 3;

	private int chunkStreamId, messageStreamId, type;
	private AMFType[] body;

	/** A message on the command chunk stream and message stream 0. */
	public RTMPMessage(int type, AMFType[] body) {
		this(COMMAND_CHUNK_STREAM, 0, type, body);
		}

	public RTMPMessage(int chunkStreamId, int messageStreamId, int type, AMFType[] body) {
		this.chunkStreamId = chunkStreamId;
		this.messageStreamId = messageStreamId;
		this.type = type;
		this.body = body;
		}

	/** The encoded AMF values one after another. */
	public byte[] getBody() {
		byte[][] parts = new byte[body.length][];
		int length = 0;
		for (int i = 0; i < body.length; i++) {
			parts[i] = body[i].encode();
			// A value that encodes to null adds no bytes to the body.
			if (parts[i] == null) parts[i] = new byte[0];
			length += parts[i].length;
			}
		byte[] b = new byte[length];
		int offset = 0;
		for (int i = 0; i < parts.length; i++) {
			System.arraycopy(parts[i], 0, b, offset, parts[i].length);
			offset += parts[i].length;
			}
		return b;
		}

	/** The message as it goes on the wire with the given chunk size. */
	public byte[] toChunks(int chunkSize) {
		byte[] b = getBody();
		// One 1 byte header goes in front of every chunk after the first. Example: 300 bytes with
		// chunk size 128 give 2 continuations, so 12+300+2 = 314 bytes.
		int continuations = b.length > 0 ? (b.length-1)/chunkSize : 0;
		// An empty body yields the 12 byte header alone.
		byte[] out = new byte[12+b.length+continuations];
		System.arraycopy(AMF.createAMFHeader(12, chunkStreamId, null, b.length, type, messageStreamId, null), 0, out, 0, 12);
		int pos = 12;
		for (int offset = 0; offset < b.length; offset += chunkSize) {
			// Only the first byte of a 1 byte header is used; it names the chunk stream again.
			if (offset > 0) out[pos++] = AMF.createAMFHeader(1, chunkStreamId, null, 0, 0, 0, null)[0];
			int l = Math.min(chunkSize, b.length-offset);
			System.arraycopy(b, offset, out, pos, l);
			pos += l;
			}
		return out;
		}
}
