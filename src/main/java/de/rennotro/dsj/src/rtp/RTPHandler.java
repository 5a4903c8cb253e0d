package de.rennotro.dsj.src.rtp;

import de.rennotro.dsj.DSJUtils;
import de.rennotro.dsj.DSMediaType;
import de.rennotro.dsj.SampleBuffer;
import de.rennotro.dsj.util.BitstreamParser;

/**
 * Base of the payload handlers of an RTPChannel: one handler per payload format unpacks the
 * received packets into samples (and packs samples into packets when sending).
 */
abstract class RTPHandler {
	/** Channel the unpacked samples are sent to. */
	RTPChannel channel;
	/** Media type the handler fills in while prescanning. */
	DSMediaType mediaType;
	/** Set once the media type is complete. */
	boolean configured;
	/** Set when the channel closes; handlers then drop further packets. */
	boolean headerSeen;
	/** Length of the payload header in front of each packet's data. */
	int headerSize;
	/** Fill index of the channel's buffer where the current packet starts, -1 when handled. */
	int packetLength = -1;
	/** Payload length (or bit rate) given by the SDP parameters. */
	int payloadLength;
	/** Payload offset given by the SDP parameters. */
	int payloadOffset;
	/** Number of prescanned packets. */
	int sequenceCount;
	BitstreamParser bitstreamParser;

	/**
	 * Creates the handler for the media type's subtype, or returns null when no handler fits.
	 */
	static RTPHandler forMediaType(DSMediaType mediaType, RTPChannel channel) {
		int subType = mediaType.getSubType();
		// Each spelling of the FourCC is compared on its own.
		if(subType == DSJUtils.subTypeFromFCC("H264") || subType == DSJUtils.subTypeFromFCC("h264") ||
		   subType == DSJUtils.subTypeFromFCC("AVC1") || subType == DSJUtils.subTypeFromFCC("avc1"))
			return new H264Handler(mediaType, channel);
		if(subType == DSJUtils.subTypeFromFCC("MP4V") || subType == DSJUtils.subTypeFromFCC("mp4v"))
			return new Mp4vRtpHandler(mediaType, channel);
		if(subType == DSJUtils.subTypeFromFCC("H263"))
			return new JpegVideoHandler(mediaType, channel);
		if(subType == 0x2C || subType == DSJUtils.subTypeFromFCC("MPV "))
			return new H263Handler(mediaType, channel);
		if(subType == 0xFF)
			return new AacRtpHandler(mediaType, channel);
		if(subType == 0x100)
			return new AudioPayloadHandlerE(mediaType, channel);
		if(subType == DSJUtils.subTypeFromFCC("GSM "))
			return new AudioPayloadHandlerL(mediaType, channel);
		if(subType == DSJUtils.subTypeFromFCC("DVI4") || subType == DSJUtils.subTypeFromFCC("PCMA") ||
		   subType == DSJUtils.subTypeFromFCC("ALAW") || subType == DSJUtils.subTypeFromFCC("PCMU") ||
		   subType == DSJUtils.subTypeFromFCC("ULAW"))
			return new AudioPayloadHandlerH(mediaType, channel);
		// Callers have to handle null for subtypes with no handler.
		return null;
	}

	/** Reads the payload format's parameters of the SDP fmtp line. */
	public void setSDPCodecInfo(String fmtp) {
		// The base class only logs. Handlers that use fmtp parameters override this.
		DSJUtils.logln(5, getClass().getName() + ": no codec parameters read from " + fmtp);
	}

	/** Checks a received packet and fills in the media type; true once the type is complete. */
	public abstract boolean prescan(byte[] data, int length);

	/** Unpacks one buffered packet and hands the result to the channel. */
	public abstract boolean handlePacket(byte[] data, int offset, int length, int seq, int timestamp, int flags);

	/** Called for every byte read; returns the buffer's fill index, after removing a header. */
	public int checkForHeader(byte[] data, int fill) {
		// The base class has no header to remove, so the fill index is returned unchanged.
		return fill;
	}

	/** Offset in a block of received data where the payload starts. */
	int headerOffset(int offset) {
		return offset;
	}

	/** Marks where the next packet starts in the channel's buffer. */
	void newPacket(int fill) {
		packetLength = fill;
	}

	/** Stream events (10: seek) for handlers that keep timing state. */
	void notifyStreamEvent(int type, int value) {
		// A seek forgets where the current packet starts.
		if(type == 10) packetLength = -1;
	}

	/**
	 * Splits a sample into packets of at most 1436 bytes, each with offset bytes left free in
	 * front for the RTP header.
	 */
	public byte[][] handleSample(SampleBuffer sample, int offset) {
		// Example: 3000 bytes give 3 packets, carrying 1436, 1436 and 128 bytes.
		byte[][] packets = new byte[sample.getSampleLength()/1436+1][];
		int p = 0;
		for(int i = 0; i < packets.length; i++) {
			int l = Math.min(sample.getSampleLength()-p, 1436);
			// The first offset bytes are left zero for the caller to fill.
			packets[i] = new byte[l+offset];
			System.arraycopy(sample.getSample(), p, packets[i], offset, l);
			p += l;
		}
		return packets;
	}

	/** Integer value of a fmtp parameter ("sizelength=13"), or -1 when it is missing. */
	static int parseIntParam(String fmtp, String name) {
		String lower = fmtp.toLowerCase();
		// The name is matched ignoring case. The index found in lower is used in fmtp, whose
		// letters are at the same positions.
		int i = lower.indexOf(name.toLowerCase() + "=");
		if(i < 0) return -1;
		i += name.length() + 1;
		int end = i;
		while(end < fmtp.length() && Character.isLetterOrDigit(fmtp.charAt(end))) end++;
		try {
			String value = fmtp.substring(i, end);
			// A 6 char profile-level-id is read as hex: "42e01f" gives 4382751. An empty or
			// malformed value gives -1.
			return name.equalsIgnoreCase("profile-level-id") && value.length() == 6 ?
				Integer.parseInt(value, 16) : Integer.parseInt(value);
		} catch(NumberFormatException e) {
			return -1;
		}
	}

	/** Bytes of a hex string ("1210"), up to the first character that is no hex digit. */
	static byte[] hexToBytes(String hex) {
		int n = 0;
		while(n < hex.length() && Character.digit(hex.charAt(n), 16) >= 0) n++;
		// An odd digit count drops the last digit: "121" gives the single byte 0x12.
		byte[] b = new byte[n/2];
		for(int i = 0; i < b.length; i++)
			b[i] = (byte)((Character.digit(hex.charAt(2*i), 16) << 4) | Character.digit(hex.charAt(2*i+1), 16));
		return b;
	}
}
