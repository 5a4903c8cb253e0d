package de.rennotro.dsj.src;

import de.rennotro.dsj.DSFiltergraph;
import de.rennotro.dsj.DSJUtils;
import de.rennotro.dsj.src.rtmp.AMF;
import de.rennotro.dsj.src.rtmp.AMFType;
import de.rennotro.dsj.src.rtmp.RTMPMessage;

import java.beans.PropertyChangeListener;
import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.HashMap;
import java.util.Vector;

/**
 * RTMP connection to a server (rtmp://host[:port]/app): does the handshake, sends the connect
 * command and keeps the connection's control traffic going (chunk size, window acknowledgements,
 * pings). Commands and data messages of the server are handed to the listener as event 160,
 * their AMF values flattened into alternating key/value strings.
 */
public class RTMPSource extends NetworkSource {
	/**
	 * Size of C1, S1 and S2 each. C0 and S0 are the single version byte in front of C1 and S1.
	 */
	private static final int HANDSHAKE_SIZE = 1536;
	/** Chunk stream of the protocol control messages. */
	private static final int CONTROL_CHUNK_STREAM = 2;

	private String host, app, pageUrl;
	private int port = 1935;
	private int inChunkSize = 128, outChunkSize = 128, windowAckSize = 2500000;
	private long bytesRead, bytesAcknowledged;
	private volatile boolean running = true;
	/** Header fields and message being assembled, per chunk stream id of the server. */
	private final HashMap chunkStreams = new HashMap();

	/**
	 * Connects to the server of url and sends the connect command for its application.
	 * @param url      rtmp://host[:port]/app
	 * @param pageUrl  page the connection is made for, sent with connect when not empty
	 * @param flags    source flags
	 * @param pcl      listener of the connection's events
	 */
	public RTMPSource(String url, String pageUrl, int flags, PropertyChangeListener pcl) throws IOException {
		// The whole url is kept in path because connect sends it as tcUrl.
		this.path = url;
		this.pageUrl = pageUrl;
		this.pcl = pcl;
		sourceType = RTMP;
		sourceFlags = flags;
		parseUrl(url);

		sendEvent(SS_CONNECT);
		socket = new Socket();
		// The connect waits at most TIMEOUT. SS_CONNECT has already been sent when it fails.
		socket.connect(new InetSocketAddress(host, port), TIMEOUT);
		in = new BufferedInputStream(socket.getInputStream());
		out = socket.getOutputStream();
		handshake();
		sendEvent(SS_CONNECTED);

		// The reader starts before connect is sent, so the server's answer is read as it arrives.
		streamReader = new MessageReader();
		streamReader.start();
		sendRTMP(connectMessage());
	}

	private void parseUrl(String url) throws IOException {
		int hostStart = url.indexOf("://");
		if (hostStart < 0) throw new IOException("RTMPSource, not an rtmp url: "+url);
		hostStart += 3;
		int pathStart = url.indexOf('/', hostStart);
		String hostPort = pathStart < 0 ? url.substring(hostStart) : url.substring(hostStart, pathStart);
		// Without a path the app is empty; without a colon the port stays 1935.
		app = pathStart < 0 ? "" : url.substring(pathStart+1);
		int colon = hostPort.indexOf(':');
		if (colon < 0) host = hostPort;
		else {
			host = hostPort.substring(0, colon);
			port = Integer.parseInt(hostPort.substring(colon+1));
		}
	}

	/** C0 and C1 out, S0 and S1 in, S1 echoed as C2, S2 in. */
	private void handshake() throws IOException {
		// C0 (version 3) and C1 go out in one write.
		byte[] c1 = new byte[1+HANDSHAKE_SIZE];
		c1[0] = 3;
		int time = (int)System.currentTimeMillis();
		// The time fills bytes 1 to 4, high byte first. Bytes 5 to 8 stay zero, and the rest is
		// random.
		for (int i = 0; i < 4; i++) c1[1+i] = (byte)(time >> 8*(3-i));
		for (int i = 9; i < c1.length; i++) c1[i] = (byte)(Math.random()*256);
		sendRTMP(c1, 0, c1.length);

		byte[] s0s1 = readFully(1+HANDSHAKE_SIZE);
		// Only version 3 is accepted.
		if (s0s1[0] != 3) throw new IOException("RTMPSource, unsupported RTMP version: "+s0s1[0]);
		// Offset 1 skips S0, so S1 goes back unchanged as C2.
		sendRTMP(s0s1, 1, HANDSHAKE_SIZE);
		// S2 is read and dropped; its content is not checked.
		readFully(HANDSHAKE_SIZE);
	}

	private RTMPMessage connectMessage() {
		Vector props = new Vector();
		addProperty(props, "app", new AMFType(AMF.STRING, app));
		addProperty(props, "type", new AMFType(AMF.STRING, "nonprivate"));
		addProperty(props, "flashVer", new AMFType(AMF.STRING, "FMLE/3.0 (compatible; dsj)"));
		addProperty(props, "tcUrl", new AMFType(AMF.STRING, path));
		if (pageUrl != null && pageUrl.length() > 0) addProperty(props, "pageUrl", new AMFType(AMF.STRING, pageUrl));
		AMFType[] object = new AMFType[props.size()];
		props.copyInto(object);
		// The connect command has transaction number 1. The END value follows the object.
		return new RTMPMessage(20, new AMFType[]{new AMFType(AMF.STRING, "connect"), new AMFType(AMF.NUM, new Double(1)),
				new AMFType(AMF.OBJECT, object), new AMFType(AMF.END, null)});
	}

	private static void addProperty(Vector props, String key, AMFType value) {
		props.add(new AMFType(AMF.STRING, key, false));
		props.add(value);
	}

	/** Sends an AMF coded message, split into chunks of the outgoing chunk size. */
	public void sendRTMP(RTMPMessage message) throws IOException {
		byte[] b = message.toChunks(outChunkSize);
		sendRTMP(b, 0, b.length);
	}

	/** Sends bytes that are already chunked. */
	public void sendRTMP(byte[] data, int offset, int length) throws IOException {
		// The reader thread sends acknowledgements and ping responses while callers send commands.
		// The lock keeps each chunked message together on the wire.
		synchronized (out) {
			out.write(data, offset, length);
			out.flush();
		}
	}

	private void sendControl(int type, byte[] body) throws IOException {
		// A control message goes on chunk stream 2 and message stream 0 as a single chunk, so its
		// body has to fit the outgoing chunk size. The bodies used here are 4 or 6 bytes.
		byte[] b = AMF.createAMFHeader(12, CONTROL_CHUNK_STREAM, null, body.length, type, 0, body);
		sendRTMP(b, 0, b.length);
	}

	public void closeSource(boolean waitForThreads) {
		// Close runs once. The reader calls it from its finally block as well.
		if (!running) return;
		running = false;
		// Closing the socket unblocks the reader's read, which then throws. Because running is
		// already false, that exception is not reported.
		try { socket.close(); } catch (Exception e) { }
		// The reader must not join itself when it closes the source.
		if (waitForThreads && streamReader != null && streamReader != Thread.currentThread()) {
			try { streamReader.join(1000); } catch (InterruptedException e) { }
		}
		sendEvent(SS_CLOSED);
	}

	private byte[] readFully(int length) throws IOException {
		byte[] b = new byte[length];
		readFully(b, 0, length);
		return b;
	}

	private void readFully(byte[] b, int offset, int length) throws IOException {
		InputStream is = in;
		// read may return fewer bytes than asked for. bytesRead counts every byte, the handshake
		// included.
		while (length > 0) {
			int n = is.read(b, offset, length);
			if (n < 0) throw new IOException("RTMPSource, connection closed by server");
			offset += n;
			length -= n;
			bytesRead += n;
		}
	}

	private int readUInt(int bytes) throws IOException {
		byte[] b = readFully(bytes);
		int v = 0;
		// The bytes are read big endian. Up to 3 bytes the result is never negative; 4 bytes can
		// give a negative int.
		for (int i = 0; i < bytes; i++) v = (v << 8) | (b[i] & 0xff);
		return v;
	}

	private static int readInt(byte[] b, int offset) {
		return ((b[offset] & 0xff) << 24) | ((b[offset+1] & 0xff) << 16) | ((b[offset+2] & 0xff) << 8) | (b[offset+3] & 0xff);
	}

	private static byte[] intBytes(int v) {
		return new byte[]{(byte)(v >> 24), (byte)(v >> 16), (byte)(v >> 8), (byte)v};
	}

	/** Header fields of the last chunk of one chunk stream, and the message being assembled. */
	private static final class ChunkStream {
		int timestamp, length, type, messageStreamId, filled;
		byte[] data;
	}

	/** Reads one chunk; hands on the message it completes. */
	private void readChunk() throws IOException {
		int b0 = readUInt(1);
		// fmt 0 carries the full header, 1 has no message stream id, 2 has only the timestamp
		// delta, and 3 has no header fields.
		int fmt = b0 >> 6;
		int csid = b0 & 0x3f;
		// Chunk stream id 0 means one more byte plus 64. Id 1 means two more bytes, low byte
		// first, plus 64. Example: 0x10 0x01 gives 64+16+256 = 336.
		if (csid == 0) csid = 64+readUInt(1);
		else if (csid == 1) { int lo = readUInt(1); csid = 64+lo+(readUInt(1) << 8); }

		// State is kept per chunk stream, so that fmt 1 to 3 reuse the last length, type and
		// timestamp.
		ChunkStream cs = (ChunkStream)chunkStreams.get(Integer.valueOf(csid));
		if (cs == null) chunkStreams.put(Integer.valueOf(csid), cs = new ChunkStream());
		int ts = 0;
		if (fmt <= 2) ts = readUInt(3);
		if (fmt <= 1) {
			cs.length = readUInt(3);
			cs.type = readUInt(1);
		}
		if (fmt == 0) {
			byte[] id = readFully(4);
			// The message stream id is little endian, unlike the other header fields.
			cs.messageStreamId = (id[0] & 0xff) | ((id[1] & 0xff) << 8) | ((id[2] & 0xff) << 16) | ((id[3] & 0xff) << 24);
		}
		// 0xffffff marks an extended timestamp of 4 more bytes. With fmt 3, ts stays 0, so no
		// extended timestamp is read.
		if (ts == 0xffffff) ts = readUInt(4);
		// fmt 0 sets an absolute timestamp; fmt 1 and 2 add a delta; fmt 3 leaves it unchanged.
		if (fmt == 0) cs.timestamp = ts;
		else if (fmt <= 2) cs.timestamp += ts;

		// A new message starts only when none is pending. Its length is taken from the latest
		// header.
		if (cs.data == null) {
			cs.data = new byte[cs.length];
			cs.filled = 0;
		}
		// Each chunk carries at most inChunkSize bytes. Example: a 300 byte message with chunk
		// size 128 arrives as 128, 128 and 44 bytes.
		int n = Math.min(inChunkSize, cs.length-cs.filled);
		readFully(cs.data, cs.filled, n);
		cs.filled += n;
		// A zero length message completes at once, with an empty body.
		if (cs.filled >= cs.length) {
			byte[] message = cs.data;
			cs.data = null;
			handleMessage(cs.type, message);
		}

		// The acknowledgement counts all bytes read, headers included, and sends the total cut to
		// an int.
		if (bytesRead-bytesAcknowledged >= windowAckSize) {
			bytesAcknowledged = bytesRead;
			sendControl(3, intBytes((int)bytesRead));
		}
	}

	private void handleMessage(int type, byte[] body) throws IOException {
		switch (type) {
			case 1:	// set chunk size
				// The top bit is cleared, so the chunk size is never negative.
				inChunkSize = readInt(body, 0) & 0x7fffffff;
				break;
			case 3:	// acknowledgement: bytes the server has received
				// The mask reads the count as unsigned.
				dispatchEvent(new String[]{"Bytes read", String.valueOf(0xffffffffL & readInt(body, 0))}, DSFiltergraph.RTMP_EVENT);
				break;
			case 4:	// user control; a ping request (6) is answered with a ping response (7)
				// The event type is in the first two bytes, big endian. The 4 bytes after it are
				// echoed back unchanged.
				if (body.length >= 6 && body[0] == 0 && body[1] == 6) {
					byte[] pong = new byte[6];
					pong[1] = 7;
					System.arraycopy(body, 2, pong, 2, 4);
					sendControl(4, pong);
				}
				break;
			case 5:	// window acknowledgement size
				windowAckSize = readInt(body, 0);
				break;
			case 6:	// set peer bandwidth: our window is set to the same size
				// Only the size is used; a limit type byte after it is ignored.
				sendControl(5, intBytes(readInt(body, 0)));
				break;
			case 15:	// AMF3 data and command messages start with a format byte
			case 17:
				dispatchEvent(decodeAMF(body, 1), DSFiltergraph.RTMP_EVENT);
				break;
			case 18:
			case 20:
				dispatchEvent(decodeAMF(body, 0), DSFiltergraph.RTMP_EVENT);
				break;
			default:
				DSJUtils.logln(6, "RTMPSource, message type "+type+" of "+body.length+" bytes not used");
		}
	}

	/**
	 * Flattens the AMF0 values of a command or data message into key/value strings: the first
	 * value under "command", a following number under "transaction", object members under their
	 * own names and other values under "arg" and their index.
	 */
	static String[] decodeAMF(byte[] body, int offset) {
		Vector pairs = new Vector();
		int p = offset;
		for (int i = 0; p < body.length; i++) {
			// The second value is named "transaction" only when it is a number. Example:
			// "connect", 1, {app:"x"} gives command, connect, transaction, 1.0, app, x.
			String key = i == 0 ? "command" : (i == 1 && body[p] == AMF.NUM) ? "transaction" : "arg"+i;
			p = decodeValue(body, p, key, pairs);
		}
		String[] ev = new String[pairs.size()];
		pairs.copyInto(ev);
		return ev;
	}

	private static int decodeValue(byte[] b, int p, String key, Vector pairs) {
		// The marker is a signed byte, so markers above 127 fall to default.
		int marker = b[p++];
		switch (marker) {
			case AMF.NUM:
				pairs.add(key);
				// The value is an 8 byte IEEE double, big endian. It is written as Java prints a
				// double, e.g. "1.0".
				pairs.add(String.valueOf(Double.longBitsToDouble(((long)readInt(b, p) << 32) | (0xffffffffL & readInt(b, p+4)))));
				return p+8;
			case AMF.BOOL:
				pairs.add(key);
				pairs.add(b[p] != 0 ? AMF.STR_TRUE : AMF.STR_FALSE);
				return p+1;
			case AMF.STRING: {
				String s = AMF.readString(b, p);
				pairs.add(key);
				pairs.add(s);
				// The value is skipped by its 2 byte byte length, not by the string's char count.
				return p+2+(((b[p] & 0xff) << 8) | (b[p+1] & 0xff));
			}
			case 12: {	// long string
				int l = readInt(b, p);
				pairs.add(key);
				// The bytes are decoded with the platform's default charset.
				pairs.add(new String(b, p+4, l));
				return p+4+l;
			}
			case AMF.ECMA_ARRAY:
				// The 4 byte count is skipped. Then the members are read as in an object, up to an
				// empty name followed by END. The fall through into OBJECT is needed for this.
				p += 4;
			case AMF.OBJECT:
				// Members are added under their own names, and the object's own key is dropped.
				// Nested objects are flattened into the same list.
				while (p+2 < b.length) {
					int l = ((b[p] & 0xff) << 8) | (b[p+1] & 0xff);
					if (l == 0 && b[p+2] == AMF.END) return p+3;
					String name = AMF.readString(b, p);
					p = decodeValue(b, p+2+l, name, pairs);
				}
				// Without an end marker the object takes the rest of the message.
				return b.length;
			case AMF.STRICT_ARRAY: {
				int count = readInt(b, p);
				p += 4;
				// All elements go under the array's key, so that key repeats.
				for (int i = 0; i < count && p < b.length; i++) p = decodeValue(b, p, key, pairs);
				return p;
			}
			case AMF.NULL:
			case AMF.UNDEFINED:
				pairs.add(key);
				pairs.add(marker == AMF.NULL ? "null" : AMF.STR_UNDEFINED);
				return p;
			case 11:	// date: 8 bytes of time, 2 of time zone
				// A date is skipped and adds no pair.
				return p+10;
			default:	// not decodable: the rest of the message is skipped
				// An unknown marker ends decoding, because its length cannot be told.
				return b.length;
		}
	}

	/** Reads the server's chunks until the connection closes. */
	final class MessageReader extends SourceHandle {
		public final void run() {
			try {
				while (running) readChunk();
			} catch (IOException e) {
				// Errors after close are expected and not reported.
				if (running) {
					DSJUtils.logln(1, "RTMPSource: "+e.toString());
					dispatchEvent(new String[]{"Error", e.toString()}, DSFiltergraph.RTMP_EVENT);
				}
			} finally {
				// false, because this thread cannot wait for itself.
				closeSource(false);
			}
		}
	}
}
