/*
 * Receives an MPEG program or transport stream over an HTTP/1.0 TCP connection, finds its video
 * and audio stream IDs and codec headers, and feeds the stream into a DSGraph through a compressed
 * source filter. The constructor sends the request, starts a StreamReader thread that hands
 * 1316-byte chunks to parsePacket, and then blocks in waitForStreamInfo. That method polls the
 * flags parsePacket sets in a fixed order: stream IDs first, then either the extension, audio and
 * sequence headers or an object layer header. pidTable, the header arrays, the flags, waitedMillis
 * and buffer are shared between the two threads. createGraph later packs pidTable and the found
 * header into the filter's format block.
 */
package de.rennotro.dsj.src;

import de.rennotro.dsj.CompressedJavaSource;
import de.rennotro.dsj.DSEnvironment;
import de.rennotro.dsj.DSFilterInfo;
import de.rennotro.dsj.DSGraph;
import de.rennotro.dsj.DSJException;
import de.rennotro.dsj.DSJUtils;
import de.rennotro.dsj.DSMediaType;
import de.rennotro.dsj.JSampleBuffer;
import de.rennotro.dsj.util.BitstreamParser;
import de.rennotro.dsj.util.MPEGProgram;
import de.rennotro.dsj.util.MPEGSource;

import java.beans.PropertyChangeListener;
import java.io.BufferedInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URL;

/**
 * <p>Title: PSNetworkSource</p>
 * <p>Description: Class PSNetworkSource receives an Mpeg2 transport/program stream
 * from a network source and delivers it to a DSGraph compressed media stream.</p>
 */
public class PSNetworkSource extends NetworkSource implements MPEGSource {
	/**
	 * Filled by the reader thread and parsed there, and also passed to getHeader(32, ...) from the
	 * constructing thread while the stream type is being resolved.
	 */
	private byte[] buffer = new byte[1316];
	
	/**
	 * Keeps the reader loop alive; cleared when detection fails and after the format is read with
	 * transport 2.
	 */
	private boolean running;
	private boolean pal = true;
	
	private boolean pidsFound;
	private boolean mpeg2;
	private boolean nonMpeg2Stream;
	private boolean sequenceHeaderFound;
	private boolean extensionHeaderFound;
	private boolean audioHeaderFound;
	private boolean objectLayerFound;
	private boolean useDatagrams = true;
	private boolean typeResolved = true;
	
	private int packetSize = 1316;
	/**
	 * Stays -1 until a sequence or object layer header is found; it sets the format block size in
	 * createGraph.
	 */
	private int formatHeaderLength = -1;
	private int retryCount;
	private int sequenceNumber;
	/**
	 * Write position in readBuffer while datagrams are gathered into it.
	 */
	private int fillOffset;
	
	/**
	 * Static, so setBufferSizes only affects buffers allocated after it is called.
	 */
	private static int socketBufferSize = 1316;
	static int bufferSize = 1316;
	
	/**
	 * One counter shared by every wait loop in waitForStreamInfo, reset to 0 between phases.
	 */
	private long waitedMillis;
	
	/**
	 * Slot 0 is returned as the PMT PID, 2/3 hold video ID and type, 4/5 audio ID and type, 6/7
	 * two 16-bit words from the audio header.
	 */
	private int[] pidTable;
	
	private byte[] sequenceHeader;
	private byte[] extensionHeader;
	private byte[] objectLayerHeader;
	private byte[] readBuffer;
	/** Set by option flag 0x800: the audio stream is not read. */
	private boolean skipAudio;
	
	/**
	 * Constructor.
	 * 
	 * @param r URL of MPEG2 Program or MPEG Transportstream.
	 * @param smode option flags, 0x800 skips the audio stream.
	 * @param pcl PropertyChangeListener (superior) to DSNetworkSource.
	 * 
	 * @throws IOException thrown if connection fails.
	 */
	public PSNetworkSource(URL r, int smode, PropertyChangeListener pcl) throws IOException {
		sourceType = 2;
		this.path = r.toString();
		this.pcl = pcl;
		this.useDatagrams = false;
		this.transport = 2;
		this.skipAudio = ((smode & 0x800) != 0);
		
		pidTable = new int[8];
		readBuffer = new byte[bufferSize];
		
		// -1 marks an unknown entry; createGraph writes it into the format block as 0xFFFF.
		for (int i = 0; i < pidTable.length; i++) {
			pidTable[i] = -1;
		}
		streamParser = BitstreamParser.createForType(BitstreamParser.MPEG2);
		
		sendEvent(SS_CONNECT);
		socket = new Socket(InetAddress.getByName(r.getHost()), (r.getPort() >= 0) ? r.getPort() : 80);
		socket.setReceiveBufferSize(socketBufferSize);
		sendEvent(SS_CONNECTED);
			
		in = socket.getInputStream();
		bufIn = new BufferedInputStream(in);
		out = socket.getOutputStream();
		
		StringBuffer message = new StringBuffer();
		// getFile keeps any query string; an empty path requests "/".
		if (r.getPath()!= null && r.getPath().length() != 0) message.append("GET "+r.getFile()+" HTTP/1.0\r\n");
		else message.append("GET / HTTP/1.0\r\n");
		message.append("Host: "+r.getHost()+":"+(r.getPort() >= 0 ? r.getPort() : 80)+"\r\n");
		// The request goes out in two writes; the second one ends with the blank line that closes
		// the header block.
		out.write(message.toString().getBytes());
		message.setLength(0);
		message.append("User-Agent: ");
		if (agentName.length() > 0) message.append(agentName+"(dsj_PSNetworkSource)\r\n");
		else  message.append("dsj_PSNetworkSource\r\n");
		message.append("Range: bytes=0-\r\n");
		message.append("Connection:Close\r\n\r\n");
		out.write(message.toString().getBytes());
		// The reader must be running before waitForStreamInfo, which only polls flags that thread
		// sets; a DSJException from it makes the constructor fail.
		new Thread(new StreamReader(r)).start();
		waitForStreamInfo();
	}
	
	public static void setBufferSizes(int sockBuf, int readBuf) {
		if (sockBuf != -1) socketBufferSize = sockBuf;
		if (readBuf != -1) {
			bufferSize = readBuf;
			// Rounds down to a multiple of 1316, e.g. 5000 - 1052 = 3948, so datagram gathering in
			// read() fills the buffer exactly.
			if (bufferSize % 1316 != 0) bufferSize -= (bufferSize % 1316);
		}
	}
	
	/**
	 * Create DSGraph with source filter.
	 * 
	 * @param mode renderer graph configuration mode (i.e. <code>DSGraph.VIDEO_NONE</code>).
	 * 
	 * @return DSGraph instance.
	 *  
	 * @see DSGraph for graph configuration mode flags.
	 */
	public DSGraph createGraph(int mode) {
		return createGraph(mode, null, null);
	}
	
	/**
	 * Create DSGraph with user filters on source output and prerenderer stage. 
	 * 
	 * @param mode renderer graph configuration mode (i.e. <code>DSGraph.VIDEO_NONE</code>).
	 * @param di custom filter to be added to the graph.
	 * @param di2 second custom filter to be added to the graph.
	 * 
	 * @return DSGraph instance.
	 */
	public DSGraph createGraph(int mode, DSFilterInfo di, DSFilterInfo di2) {
		graph = DSGraph.createFilterGraph(mode, pcl);
		// A filter named "none" is skipped; a filter that cannot be added only posts an event and
		// graph building continues.
		if (di != null && !di.getName().equalsIgnoreCase("none") && graph.addFilterToGraph(di) == null) {
			postEvent(-12, 12);
		}
		if (di2 != null && !di2.getName().equalsIgnoreCase("none") && graph.addFilterToGraph(di2) == null) {
			postEvent(-12, 12);
		}
		DSMediaType inType = new DSMediaType(2, 124, 3);
		inType.configureVideoType(720, pal ? 576 : 480, 24, pal ? 25.0f : 29.97f);
		inType.setDataSize(bufferSize);
		
		// 16 bytes of IDs plus the header, or 22 bytes when no header was found.
		byte[] formatBlock = new byte[formatHeaderLength < 0 ? 22 : 16 + formatHeaderLength];
		// Each pidTable entry becomes a big-endian 16-bit pair, e.g. 0x1E0 gives bytes 0x01, 0xE0
		// at offset 2*i.
		for (int i = 0, j = 0; i < pidTable.length; i++, j += 2) {
			// The loop update still advances j, so with audio skipped bytes 8 to 11 stay zero.
			if (skipAudio && (i == 4 || i == 5)) continue;
			formatBlock[j] = (byte)(pidTable[i] >> 8);
			formatBlock[j + 1] = (byte)(pidTable[i]);
		}
		if (sequenceHeader != null) System.arraycopy(sequenceHeader, 0, formatBlock, 16, formatHeaderLength);
		else if (objectLayerHeader != null) System.arraycopy(objectLayerHeader, 0, formatBlock, 16, formatHeaderLength);
		inType.setFormatBlock(formatBlock);
		
		// Replaces the bufferSize set above.
		inType.setDataSize(packetSize);
		// Passes this object as the source the filter pulls data from.
		cjs = graph.insertCompressedSourceFilter(transport, inType, this);
		graph.addPropertyChangeListener(cjs);
		if (pcl != null) {
			graph.addPropertyChangeListener(pcl);
		}
		
		this.filters = new CompressedJavaSource[]{cjs};
		graph.setupComplete();
		sendEvent(SS_RUNNING);
		return graph;
	}
	
	/**
	 * Shut down the source filter. If <code>sourceOnly</code> is set, the network
	 * connection is closed as well.
	 * 
	 * @param sourceOnly set <code>true</code> to also close the network connection.
	 */
	public void closeSource(boolean sourceOnly) {
		try {
			// Errors are ignored so the connection is still closed afterwards.
			cjs.shutDown(sourceOnly);
		} catch (Exception re) {}
		if (sourceOnly) {
			closed = true;
			try {
				if (out != null) out.close();
				in.close();
				socket.close();
			} catch (Exception ce) {}
			sendEvent(SS_CLOSED);
		}
		try {
			Thread.currentThread().sleep(50);
		} catch (Exception e) {}
	}
	
	
	private void waitForStreamInfo() {
		// Phase one ends once parsePacket reports stream IDs or TIMEOUT elapses in 100 ms steps.
		while (!pidsFound && waitedMillis < TIMEOUT) {
			try {
				waitedMillis += 100;
				Thread.currentThread().sleep(100);
			} catch (InterruptedException e) {}
		}
		// Recomputed so that a found audio ID alone is enough; an ID of 0 counts as not found.
		pidsFound = pidTable[2] > 0 || pidTable[4] > 0;
		if (!pidsFound) {
			running = false;
			throw new DSJException("PSNetworkSource: timeout! Could not determine PES PIDs", DSJException.E_MPG_NO_PID);
		}
		if (!typeResolved) {
			// Only entered for stream type 0xe0; retryCount++ > 50 gives up after 52 calls, and
			// the stream is then treated as MPEG2.
			while (!typeResolved && waitedMillis < TIMEOUT) {
				byte[] pi = streamParser.getHeader(32, buffer);
				typeResolved = (pi != null || retryCount++ > 50);
				if (typeResolved) {
					nonMpeg2Stream = (pi != null);
					// A header found here makes the stream non-MPEG2, recorded with video type
					// 0x10.
					if (nonMpeg2Stream) pidTable[3] = 0x10;
					else mpeg2 = true;
					retryCount = 0;
					break;
				}
				try {
					waitedMillis += 100;
					Thread.currentThread().sleep(100);
				} catch (InterruptedException e) {}
			}
		}
		sendEvent(SS_STREAMS_READ);
		waitedMillis = 0;
		if (mpeg2) {
			DSJUtils.logln(2, "PSNetworkSource: found MPEG2 stream, waiting for extension header");
			while (!extensionHeaderFound && waitedMillis < TIMEOUT) {
				try {
					waitedMillis += 100;
					Thread.currentThread().sleep(100);
				} catch (InterruptedException e) {}
			}
			waitedMillis = 0;
			DSJUtils.logln(2, "PSNetworkSource: waiting for mpa header");
			// The audio header gets only half the timeout; when it is missing, fixed words fill
			// slots 6 and 7.
			if (!skipAudio) {
				audioParser = BitstreamParser.createForType(BitstreamParser.MPA);
				while (!audioHeaderFound && waitedMillis < TIMEOUT / 2) {		
					try {
						waitedMillis += 100;
						Thread.currentThread().sleep(100);
					} catch (InterruptedException e) {}
				}
				if (!audioHeaderFound) {
					DSJUtils.logln(2, "PSNetworkSource: no mpa header");
					pidTable[6] = 0xfffa;
					pidTable[7] = 0x1445;
					audioHeaderFound = true;
				}
			}
			waitedMillis = 0;
			DSJUtils.logln(2, "PSNetworkSource: waiting for sequence header");
			while (!sequenceHeaderFound && waitedMillis < TIMEOUT) {
				try {
					waitedMillis += 100;
					Thread.currentThread().sleep(100);
				} catch (InterruptedException e) {}
			}
			
			// A missing sequence header is only logged, so createGraph falls back to the 22-byte
			// block.
			if (!sequenceHeaderFound) DSJUtils.logln("no sequenceHeader found!!");
		} else if (nonMpeg2Stream) {
			DSJUtils.logln(2, "PSNetworkSource: found non MPEG2 stream types, reading bitstream");
			while (!objectLayerFound && waitedMillis < TIMEOUT) {
				try {
					waitedMillis += 100;
					Thread.currentThread().sleep(100);
				} catch (InterruptedException e) {}
			}
			// Unlike the MPEG2 path, a missing object layer header aborts construction.
			if (waitedMillis >= TIMEOUT && !objectLayerFound) {
				running = false;
				logStreamInfo();
				throw new DSJException("PSNetworkSource: timeout! video_object_layer info not found", DSJException.E_MP4_NO_VOL);
			}
		} else {
			// Reached when type resolution did not finish; one more header attempt is made.
			if (!typeResolved) {
				byte[] pi = streamParser.getHeader(32, buffer);
				typeResolved = (pi != null || retryCount++ > 50);
				if (typeResolved) {
					nonMpeg2Stream = (pi != null);
					if (nonMpeg2Stream) pidTable[3] = 0x10;
					else mpeg2 = true;
					retryCount = 0;
				}
			}
		}
		
		if (DSEnvironment.getDebugLevel() > 1) logStreamInfo();
		
		sendEvent(SS_FORMAT_READ);
		
		// the reader thread stops here when running in source mode 2
		if (transport == 2) running = false;
	}
	
	
	private void logStreamInfo() {
		if (pidsFound) {
			DSJUtils.logln("basic PS params: ");
			DSJUtils.logln("video PID: "+DSJUtils.decHex(pidTable[2])+", streamtype: "+DSJUtils.decHex(pidTable[3]));
			DSJUtils.logln("audio PID: "+DSJUtils.decHex(pidTable[4])+", streamtype: "+DSJUtils.decHex(pidTable[5]));
		}
	}
	
	/**
	 * Get Program Map Table PID.
	 * 
	 * @return PID.
	 */
	public int getPMT_PID() {
		return pidTable[0];
	}
	/**
	 * Get PES PIDs.
	 * 
	 * @return PIDs.
	 */
	public int[] getProgramPIDs() {
		return new int[]{ pidTable[2], pidTable[4] };
	}
	/**
	 * Get stream types of available streams.
	 * 
	 * @return stream types.
	 */
	public int[] getStreamTypes() {
		return new int[]{ pidTable[3], pidTable[5] };
	}
	/**
	 * Get information about available programs/streams. 
	 * 
	 * @return List of programs.
	 */
	public MPEGProgram[] getPrograms() {
		MPEGProgram mp = new MPEGProgram(0, pidTable[0]);
		mp.setStreams(getProgramPIDs(), getStreamTypes());
		return new MPEGProgram[]{mp};
	}
	
	public String getServerInfo() {
		return path;
	}
	
	/**
	 * Runs on the reader thread and advances one detection step per chunk, returning early until
	 * every needed header is stored.
	 */
	final void parsePacket(byte[] rawBuffer) {
		try {
			if (!pidsFound) {
				byte[] ph = streamParser.getHeader(62, rawBuffer);
				if (ph != null) {
					if (DSEnvironment.getDebugLevel() > 3) streamParser.parseInt(62, ph, -1);
					// Stream types and IDs come as parallel arrays, indexed together below.
					int[] types = streamParser.getIntValues(62, ph, 627);
					int[] ids = streamParser.getIntValues(62, ph, 626);
					if (ids != null) for (int i = 0; i < ids.length; i++) {
						// If several streams match, the last one wins.
						if (isVideoStreamType(types[i])) {
							pidTable[2] = ids[i];
							pidTable[3] = types[i];
						} else if (!skipAudio && isAudioStreamType(types[i])) {
							pidTable[4] = ids[i];
							pidTable[5] = types[i];
						}
					}
					// Only a video ID sets pidsFound here.
					pidsFound = (pidTable[2] >= 0);
					// The video stream type chooses the path: 0x1 or 0x2 means MPEG2, 0x10 or 0x1b
					// switches to the MPEG4 parser, 0xe0 defers the decision, and any other value
					// is handled as MPEG2.
					if (pidTable[3] == 0x1 || pidTable[3] == 0x2) {
						mpeg2 = true;
					} else if (pidTable[3] == 0x10 || pidTable[3] == 0x1b) {
						nonMpeg2Stream = true;
						streamParser = BitstreamParser.createForType(BitstreamParser.MPEG4);
						waitedMillis = -TIMEOUT;
					} else if (pidTable[3] >= 0xe0 && pidTable[3] <= 0xef) {
						if (pidTable[3] == 0xe0) {
							typeResolved = false;
							streamParser = BitstreamParser.createForType(BitstreamParser.MPEG4);
						}
					} else {
						mpeg2 = true;
					}
				}
				return;
			} else if (mpeg2){
				if (!extensionHeaderFound)  {
					extensionHeader = streamParser.getHeader(4, rawBuffer);
					// After 51 chunks without an extension header, a fixed default header is used.
					if (++retryCount > 50) {
						DSJUtils.logln(2, "this is likely mpeg1, using default extension header");
						extensionHeader = new byte[]{0, 0, 1, -75, 20, -126, 0, 1, 0, 0, 0, 0, 0, 0};
					}
					extensionHeaderFound = (extensionHeader != null);
					return;
				} else if (!skipAudio && pidTable[4] > 0 && !audioHeaderFound) {
					for (int i = 0; i < rawBuffer.length; i++) {
						// Looks for a start code whose fourth byte equals the audio stream ID.
						if (DSJUtils.MPEGStart(rawBuffer, i) && (rawBuffer[i + 3] & 0xff) == pidTable[4]) {
							byte[] ah = audioParser.getHeader(30, rawBuffer, i);
							if (ah != null) {
								// The first four header bytes are stored as two big-endian 16-bit
								// words.
								pidTable[6] = ((ah[0] & 0xff) << 8) | (ah[1] & 0xff);
								pidTable[7] = ((ah[2] & 0xff) << 8) | (ah[3] & 0xff);
								audioHeaderFound = true;
							}
						}
					}
					return;
				} else if (!sequenceHeaderFound) {
					sequenceHeader = streamParser.getHeader(2, rawBuffer);
					sequenceHeaderFound = (sequenceHeader != null);
					if (sequenceHeaderFound) formatHeaderLength = sequenceHeader.length;
					return;
				}
			} else if (nonMpeg2Stream && !objectLayerFound) {
				objectLayerHeader = streamParser.getHeader(16, rawBuffer);
				objectLayerFound = (objectLayerHeader != null);
				if (objectLayerFound) {
					// Uses the parsed length, or the whole header when parsing returns a negative
					// value.
					formatHeaderLength = streamParser.parseInt(16, objectLayerHeader, 4323);
					if (formatHeaderLength < 0) formatHeaderLength = objectLayerHeader.length;
					// The header's first byte is overwritten with that length.
					objectLayerHeader[0] = (byte)formatHeaderLength;
				}
				return;
			}
			
			// Reached only after detection is complete; each sample gets the next sequence number,
			// and none are sent in transport mode 2.
			if (transport != 2) cjs.putSample(new JSampleBuffer(rawBuffer, 0, rawBuffer.length, -1, sequenceNumber++,-1, 0));
		} catch (Exception e) {}
	}
	
	public byte[] read() {
		try {
			if (useDatagrams) {
				// Gathers several datagrams into one buffer, e.g. 3948 / 1316 = 3 receives.
				if (packetSize < readBuffer.length) {
					while (fillOffset < readBuffer.length) {
						ds.receive(packet);
						System.arraycopy(packet.getData(), 0, readBuffer, fillOffset, packetSize);
						fillOffset += packetSize;
					}
					fillOffset = 0;
					try {
						Thread.currentThread().sleep(1);
					} catch (Exception e) {}
					return readBuffer;
				} else {
					ds.receive(packet);
					try {
						Thread.currentThread().sleep(1);
					} catch (Exception e) {}
					// A single datagram is returned directly as the packet's data array.
					return packet.getData();
				}
			} else {
				int i = 0;
				int j = 0;
				// Reads until the buffer is full. Returns null when the stream ends.
				while (i < readBuffer.length) {
					// Blocks until readBuffer is full, since one read may return fewer bytes.
					if ((j = bufIn.read(readBuffer, i, readBuffer.length - i)) < 0) return null;
					i += j;
				}
				try {
					Thread.currentThread().sleep(1);
				} catch (Exception e) {}
			}
			// The same array is returned on every call, so callers must consume it before calling
			// again.
			return readBuffer;
		} catch (Exception e) {}
		return null;
	}
	
	/**
	 * Reader thread that feeds raw chunks from the connection to parsePacket while running is
	 * true.
	 */
	final class StreamReader extends SourceHandle {
	
		StreamReader(URL sUrl) {
			running = true;
			// Reallocates readBuffer with the current static bufferSize.
			readBuffer = new byte[bufferSize];
		}
		/**
		 * @see Runnable#run()
		 */
		public final void run() {
			while (running) {
				try {
					synchronized (this) {
						while (sourcePaused && graph.getActive()) wait();
					}
          
					// Reads up to 1316 bytes into the shared buffer and passes that array to
					// parsePacket.
					bufIn.read(buffer, 0, 1316);
					parsePacket(buffer);
				} catch (Exception e) {
					// The error is printed and the loop continues while running stays true.
					e.printStackTrace();
				}
			}
		}
	}
}
