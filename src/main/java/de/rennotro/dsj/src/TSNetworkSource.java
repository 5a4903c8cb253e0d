/*
 * Receives an MPEG transport stream over UDP unicast or multicast, over HTTP, or from an
 * InputStream. It learns the PIDs, stream types and codec headers of one program and serves the
 * stream to a filter graph as a compressed source. Each constructor starts a background reader
 * (DatagramReceiver, HttpReader or StreamFeeder) that hands buffers to parsePacket. Meanwhile the
 * constructing thread blocks in detectStreams, polling the flags parsePacket sets in 100 ms steps
 * against TIMEOUT. createGraph then packs the pids array and header bytes into the format block,
 * and read() supplies the data, optionally recording it, forwarding it to a sink and watching the
 * PAT.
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
import de.rennotro.dsj.sink.TSNetworkSink;
import de.rennotro.dsj.util.BitstreamParser;
import de.rennotro.dsj.util.MPEGProgram;
import de.rennotro.dsj.util.MPEGSource;

import java.beans.PropertyChangeListener;
import java.io.BufferedInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.Socket;
import java.net.URL;
import java.util.Enumeration;
import java.util.Vector;

public class TSNetworkSource extends NetworkSource implements MPEGSource {	
	/** Indicates recording mode */
	public static final int RECORD = 32;
	/** Indicates monitoring program change mode*/
	public static final int MONITOR_PAT = 8;

	private boolean multicast, datagram = true, streamInput;
	/**
	 * Progress flags written by the reader thread in parsePacket and polled by detectStreams on
	 * the constructing thread; reading also keeps the HttpReader and DatagramReceiver loops alive.
	 */
	private boolean reading, pidsFound, streamsFound, streamTypesKnown, receiving;
	private boolean recording, mpeg2 = true, nonMpeg2, pal = true, aacAudio, audioReady = true, sequenceHeaderFound, extensionHeaderFound, mpaHeaderFound, videoHeaderFound, aacHeaderFound;
	private boolean programsParsed, programChanged, monitorPat = false, rescanAudio, graphReady, stopRequested, resolvePrograms;
	
	/**
	 * retryCount counts the buffers spent in the current parse stage and is reset when a stage
	 * completes. skipCount starts at -1, so parsePacket ignores the first eleven buffers.
	 * packetSize stays 0 until it is measured, and a negative value makes detectStreams reject the
	 * input.
	 */
	private int headerLength = -1, sampleCount, skipCount = -1, retryCount, packetLength = 1316, readOffset, packetSize = 0;
	private BitstreamParser videoParser;
	private long elapsedMs;
	private byte[] sequenceHeader, extensionHeader, formatHeader, packetBuffer, readBuffer, pesBuffer;
	
	/**
	 * Shared stream description. Slot 0 holds the PMT PID, slots 2 and 3 the video PID and stream
	 * type, slots 4 and 5 the audio PID and stream type, and slots 6 and 7 two 16-bit audio header
	 * words; -1 means not yet known. createGraph and updateFormat write all eight slots big-endian
	 * into the first 16 bytes of the format block.
	 */
	private int[] pids;
	
	/**
	 * MPEGProgram entries collected from every PAT seen, one per PMT PID; parsePmt and the resolve
	 * step in parsePacket fill in their streams and count them in programsResolved.
	 */
	private Vector programs = new Vector();
	private DSMediaType outputType, sinkType = new DSMediaType(2, 125, 0);
	private TSNetworkSink sink;
	private StreamFeeder feeder;
	private float frameRate = -1f;
	private int pmtPid = -1, programsResolved = 0, debugLevel = DSEnvironment.getDebugLevel();
	
	private int[] programNumbers, programPids, videoSize;
	
	/**
	 * Number of buffers parsePacket waits for a PMT before taking PIDs from those seen; HttpReader
	 * divides this shared static value by 7.
	 */
	static int pmtTimeout = 2000;
	
	/**
	 * udpBufferSize and tcpBufferSize go to the socket receive buffers and bufferSize sizes
	 * readBuffer; the constructors read them, so setBufferSizes affects sources created
	 * afterwards.
	 */
	private static int udpBufferSize = 32678, tcpBufferSize = 10528, bufferSize = 1316;


	/** Creates a new <code>TSNetworkSource</code> for the specified host name and port.<br>
	 * @param providerURL host name or IP number, e.g. "localhost"
	 * @param providerPort port number
	 * @param props bit pattern for enabling PAT change, recording and flagging undecodable audio
	 * @param pcl PropertyChangeListener
	 */
	public TSNetworkSource(String providerURL, int providerPort, int props, PropertyChangeListener pcl) throws IOException {
		// Opens a datagram socket or joins a multicast group, then blocks in detectStreams until
		// the stream is described or a DSJException reports a timeout.
		sourceType = 1;
		path = providerURL+":"+String.valueOf(providerPort);
		transport = 2;
		
		this.pcl = pcl;
		// All eight pid slots start at -1, the "unknown" marker tested throughout detection.
		pids = new int[8];
		for(int i = 0; i < pids.length; i++) pids[i] = -1;
		readBuffer = new byte[bufferSize];
		packetBuffer = new byte[1316];
		
		// MONITOR_PAT makes read() re-parse the PAT, 0x800 sets failed so audio is neither waited
		// for nor written into the format block, 0x10 resolves the streams of the other programs,
		// and RECORD writes the raw stream to a .ts file.
		monitorPat = ((props & MONITOR_PAT) != 0);
		failed = ((props & 0x800) != 0);
		resolvePrograms = ((props & 0x10) != 0);
		recording = ((props & RECORD) != 0);
		
		streamParser = BitstreamParser.createForType(BitstreamParser.MPEG2);

		openSocket(providerPort, providerURL);
	}
	
	/** Creates a new <code>TSNetworkSource</code> for the specified host name and port and PMT PID.<br>
	 * @param providerURL host name or IP number, e.g. "localhost"
	 * @param providerPort port number
	 * @param program an MPEGProgram object, to specify a selected program.
	 * @param props bit pattern for enabling recording and reading from streams marked as undecodable
	 * @param pcl PropertyChangeListener
	 */
	public TSNetworkSource(String providerURL, int providerPort, MPEGProgram program, int props, PropertyChangeListener pcl) throws IOException {
		path = providerURL+":"+String.valueOf(providerPort);
		sourceType = 1;
		this.pcl = pcl;
		transport = 2;
		pids = new int[8];
		for(int i = 0; i < pids.length; i++) pids[i] = -1;
		readBuffer = new byte[bufferSize];
		packetBuffer = new byte[1316];

		monitorPat = ((props & MONITOR_PAT) != 0);
		failed = ((props & 0x800) != 0);
		resolvePrograms = ((props & 0x10) != 0);
		recording = ((props & RECORD) != 0);
		
		// A given program fixes pmtPid, so parsePmt looks only for that PMT instead of trying each
		// PMT PID from the PAT.
		if(program != null) {
			pmtPid = program.getPMT_PID();
			pids[0] = pmtPid;
		}
	
		streamParser = BitstreamParser.createForType(BitstreamParser.MPEG2);

		openSocket(providerPort, providerURL);
	}

	/**
	 * Creates a new <code>TSNetworkSource</code> for the specified URL.<br>
	 * @param url URL to a transport stream
	 * @param props bit pattern for enabling recording and reading from streams marked as undecodable
	 * @param pcl PropertyChangeListener
	 */
	public TSNetworkSource(URL url, int props, PropertyChangeListener pcl) throws IOException {
		sourceType = 1;
		path = url.toString();
		this.pcl = pcl;
		// HTTP mode: with datagram false, read() and closeSource use the TCP socket instead of a
		// datagram socket.
		datagram = false;
		transport = 2;
		pids = new int[8];
		readBuffer = new byte[bufferSize];
		packetBuffer = new byte[1316];
		for(int i = 0; i < pids.length; i++) pids[i] = -1;
	
		monitorPat = ((props & MONITOR_PAT) != 0);
		failed = ((props & 0x800) != 0);
		resolvePrograms = ((props & 0x10) != 0);
		recording = ((props & RECORD) != 0);
		
		streamParser = BitstreamParser.createForType(BitstreamParser.MPEG2);

		sendEvent(SS_CONNECT);
		int port;
		// URL.getPort returns -1 when the URL has no port, which falls back to 80.
		if((port = Integer.valueOf(url.getPort())) < 0) port = 80;
		socket = new Socket(InetAddress.getByName(url.getHost()), port);
		socket.setReceiveBufferSize(tcpBufferSize);
		in = socket.getInputStream();
		bufIn = new BufferedInputStream(in);
		out = socket.getOutputStream();

		StringBuffer buffer = new StringBuffer();
		// Builds a plain HTTP/1.0 GET for the URL's file part, or for / when the path is empty;
		// the empty line written after the Connection header ends the request.
		if(url.getPath() != null &&  url.getPath().length() != 0) buffer.append("GET "+url.getFile()+" HTTP/1.0\r\n");
		else buffer.append("GET / HTTP/1.0\r\n");
		
		buffer.append("Host: "+url.getHost()+":"+port+"\r\n");
		out.write(buffer.toString().getBytes());
		buffer.setLength(0);

		buffer.append("User-Agent: ");
		if(agentName.length() > 0) buffer.append(agentName+" (dsj_TSNetworkSource)\r\n");
		else buffer.append("dsj_TSNetworkSource\r\n");
		out.write(buffer.toString().getBytes());
		buffer.setLength(0);
		buffer.append("Range: bytes=0-\r\n");
		buffer.append("Connection:Close\r\n\r\n");
		out.write(buffer.toString().getBytes());
		// Reads fail after 500 ms instead of blocking, and HttpReader catches the exception and
		// loops again, so it can notice when reading is cleared.
		socket.setSoTimeout(500);
		
		// Recording goes to a file named after the URL path with .ts appended; errors opening it
		// are ignored.
		if(recording) try { dumpFile = new FileOutputStream(url.getPath()+".ts"); } catch(Exception e) { }
		
		// HttpReader feeds parsePacket on its own thread while this thread waits in detectStreams.
		new Thread(new HttpReader(url)).start();
		detectStreams();
	}
	
	/**
	 * Creates a new <code>TSNetworkSource</code> for the specified InputStream.<br>
	 * @param in InputStream delivering a transport stream
	 * @param props bit pattern for enabling recording and reading from streams marked as undecodable
	 * @param pcl PropertyChangeListener
	 */
	TSNetworkSource(InputStream in, int props, PropertyChangeListener pcl) {
		sourceType = 1;
		this.pcl = pcl;
		datagram = false;
		// streamInput makes read() take samples queued by StreamFeeder rather than reading the
		// stream itself.
		streamInput = true;
		transport = 2;
		pids = new int[8];
		readBuffer = new byte[bufferSize];
		packetBuffer = new byte[1316];
		for(int i = 0; i < pids.length; i++) pids[i] = -1;
	
		monitorPat = ((props & MONITOR_PAT) != 0);
		failed = ((props & 0x800) != 0);
		resolvePrograms = ((props & 0x10) != 0);
		recording = ((props & RECORD) != 0);
		
		streamParser = BitstreamParser.createForType(BitstreamParser.MPEG2);

		if(in instanceof BufferedInputStream) bufIn = (BufferedInputStream)in;
		else bufIn = new BufferedInputStream(in);
		// StreamFeeder sets skipCount to 10, so parsePacket uses every buffer from this source
		// starting with the first.
		feeder = new StreamFeeder();
		new Thread(feeder).start();
		detectStreams();
	}
	
	/** Buffer sizes for receiving transport streams
	 * @param s1 socket receive buffer size (UDP and TCP)
	 * @param s2 buffer size for reading packets internally
	 */
	public static void setBufferSizes(int s1, int s2) {
		// Both values are ignored when -1 or smaller than one 1316-byte block (seven 188-byte TS
		// packets), and s2 is rounded down to whole blocks, e.g. 5000 becomes 3948.
		if(s1 != -1 && s1 >= 1316) {
			udpBufferSize = s1;
			tcpBufferSize = s1;
		}
		if(s2 != -1 && s2 >= 1316) {
			bufferSize = s2;
			if(bufferSize % 1316 != 0)  bufferSize -= bufferSize % 1316;
		}		
		return;	
	}
		
	/**
	 * Creates a filter graph without additional decoders.
	 * 
	 * @param mode graph mode
	 * @return the <code>DSGraph</code> object
	 */
	public DSGraph createGraph(int mode) {
		return createGraph(mode, null, null);
	}

	/**
	 * Builds the graph. MPEG and AC3 decoders are added unless null or named "none", and an event
	 * is posted if adding one fails. A compressed source filter is then inserted with a media type
	 * whose format block carries the detected pids and header, so this must run after a
	 * constructor has finished detection.
	 */
	public DSGraph createGraph(int graphMode, DSFilterInfo mpgDec, DSFilterInfo ac3Dec) {
		graph = DSGraph.createFilterGraph(graphMode, pcl);
		if(mpgDec != null && !mpgDec.getName().equalsIgnoreCase("none")) {
			if(graph.addFilterToGraph(mpgDec) == null) {	
				postEvent(-12, 12);
			}
		}
		if(ac3Dec != null && !ac3Dec.getName().equalsIgnoreCase("none")) {
			if(graph.addFilterToGraph(ac3Dec) == null) {
				postEvent(-12, 12);
			}
		}

		// Non-MPEG-2 video with a parsed size uses that size and the parsed frame rate; otherwise
		// 720x576 at 25 fps is used for PAL, or 720x480 at 29.97 fps.
		outputType = new DSMediaType(2, 125, 3); 
		if(!mpeg2 && videoSize != null) outputType.configureVideoType(videoSize[0], videoSize[1], 24, frameRate > 0 ? frameRate : pal ? 25 : 29.97f);
		else outputType.configureVideoType(720, pal ? 576 : 480, 24, pal ? 25 : 29.97f);
		outputType.setDataSize(bufferSize);
		
		// Format block: 16 bytes for the eight pids, two big-endian bytes each, then the codec
		// header, or 6 zero bytes when there is none. For example, pids[2] = 0x100 gives bytes 4
		// and 5 = 0x01, 0x00.
		byte[] fmtBlk = new byte[headerLength < 0 ? 16 + 6 : 16 + headerLength];
		for(int i = 0, idx = 0; i < pids.length; i++, idx += 2) {
			// With failed set, the audio PID and type bytes 8 to 11 stay zero.
			if(failed && (i == 4 || i == 5)) continue;
			else {
				fmtBlk[idx] = (byte)(pids[i] >> 8);
				fmtBlk[idx+1] = (byte)pids[i];
			}
		}
		// The MPEG-2 sequence header takes precedence over the MPEG-4/AVC format header;
		// headerLength was set by whichever stage found its header and gives the byte count
		// copied.
		if(sequenceHeader != null) System.arraycopy(sequenceHeader, 0, fmtBlk, 16, headerLength);
		else if(formatHeader != null) System.arraycopy(formatHeader, 0, fmtBlk, 16, headerLength);
		outputType.setFormatBlock(fmtBlk);
		
		cjs = graph.insertCompressedSourceFilter(transport, outputType, this);
		graph.addPropertyChangeListener(cjs);
		filters = new CompressedJavaSource[] { cjs };

		graph.setupComplete();
		graphReady = true;
		// A fresh MPEG-2 parser replaces whatever parser detection ended with, because parsePat,
		// used by PAT monitoring in read(), returns at once for any other parser type.
		streamParser = BitstreamParser.createForType(BitstreamParser.MPEG2);
		sendEvent(SS_RUNNING);
		return graph;
	}
	
	/**
	 * Closes the source filter and stops the data flow through the graph.<br>
	 * When passing in <code>true</code> on this or subclasses of this object,
	 * any input sources opened by them are closed as well.
	 *
	 * @param forReal actually shuts down the running filer graph and closes the
	 * sources if <code>true</code>.
	 **/
	public void closeSource(boolean forReal) {
		DSJUtils.logln(3, "TSNetworkSource close");
		try { cjs.shutDown(forReal); } catch(Exception e) { }
		
		if(forReal) {
			closed = true;
			reading = false;
			// Setting elapsedMs to TIMEOUT ends any wait loop still running in detectStreams, and
			// clearing reading stops HttpReader and DatagramReceiver; the 50 ms sleep gives them
			// time to leave their loops before the sockets close.
			elapsedMs = TIMEOUT ;
			try {
				Thread.currentThread();
				Thread.sleep(50);
			} catch(Exception e) { }
			
			try {
				// Only the socket type this source opened is closed; a source built on an
				// InputStream does not close that stream here.
				if(datagram) {
					if(multicast)  mcsocket.close();
					else ds.close();
				}
				else if(!streamInput) socket.close();
			} catch(Exception e) { e.printStackTrace(); }
			sendEvent(SS_CLOSED);
			if(recording) try { dumpFile.close(); } catch(Exception e){ }
		}
		try {
			Thread.currentThread();
			Thread.sleep(50);
		} catch(Exception e) { }		
	}
	
	/**
	 * When a network interface is configured, joins the multicast group on its first address;
	 * otherwise it binds a plain datagram socket to the given address and port. It then starts
	 * DatagramReceiver and waits in detectStreams.
	 */
	private void openSocket(int streamPort, String ip) throws IOException {	
		sendEvent(SS_CONNECT);
		if(DSJUtils.isMulticast(ip)) {
			multicast = true;
			mcsocket = new MulticastSocket(streamPort);
			if(theInterface != null) {
				Enumeration ips = theInterface.getInetAddresses();
				InetAddress addresse = (InetAddress)ips.nextElement();
				mcsocket.setInterface(addresse);
				DSJUtils.logln(2, "TS multicast, using interface: "+theInterface);
			}
			address = InetAddress.getByName(ip);
			mcsocket.setReuseAddress(true);
			mcsocket.setSoTimeout(500);
			mcsocket.joinGroup(address);
			mcsocket.setReceiveBufferSize(udpBufferSize);
		}
		else {
			ds = new DatagramSocket(streamPort, InetAddress.getByName(ip));
			ds.setReuseAddress(true);
			ds.setSoTimeout(500);
			ds.setReceiveBufferSize(udpBufferSize);
		}

		if(recording) try { dumpFile = new FileOutputStream(ip+".ts"); } catch(Exception e) { }
		// Initial datagram buffer of two 1316-byte blocks; DatagramReceiver replaces it with one
		// sized to the first datagram received.
		byte[] content = new byte[2632];
		packet = new DatagramPacket(content, content.length);
		DatagramReceiver dgr = new DatagramReceiver();
		new Thread(dgr).start();
		detectStreams();
	}
	
	/**
	 * Blocks through the detection stages in order: PIDs, stream types, then MPEG-2 extension,
	 * audio and sequence headers or the MPEG-4/AVC video header, then the AAC header and other
	 * programs. Each stage sleeps in 100 ms steps until parsePacket sets its flag or elapsedMs
	 * reaches TIMEOUT. parsePacket sets elapsedMs to -TIMEOUT to double the budget on the MPEG-4
	 * paths. When reading is cleared, it returns early without throwing.
	 */
	private void detectStreams() {
		sendEvent(SS_CONNECTED);

		while(!streamsFound && elapsedMs < TIMEOUT) {
			// A negative measured packet size ends detection with an exception at once.
			if(packetSize < 0) throw new DSJException("Not a transport stream", DSJException.E_MPG_NO_TS);
			try {
				elapsedMs += 100;
				Thread.currentThread();
				Thread.sleep(100);
			  } catch(InterruptedException e) { }
			if(!reading) return;
		}
		
		// Detection can continue with a parsed PMT, with a video or audio PID taken from seen
		// PIDs, or with failed set.
		streamsFound = pidsFound || pids[2] > 0 || pids[4] > 0 || failed;
		if(!streamsFound) {
			reading = false;
			if(!closed) throw new DSJException("TSNetworkSource: Timeout! Could not determine PES PIDs", DSJException.E_MPG_NO_PID);
			else return;
		}
		// Only the video PID is known, so the audio PID is guessed as video + 1 and parsePacket
		// scans for it, later also for video - 1; e.g. video 0x100 tries 0x101 first.
		if(!pidsFound && pids[2] > 0 && pids[4] == -1 && !failed) {
			pids[4] = pids[2] + 1;
			rescanAudio = true;
			DSJUtils.logln("no audio pid found, rescanning with video pid+/-1");
			while(rescanAudio && elapsedMs < TIMEOUT) {
				try {
					elapsedMs += 100;
					Thread.currentThread();
					Thread.sleep(100);
				} catch(InterruptedException e) { }
				if(!reading) return;
			}
		}
		elapsedMs = 0;
		if(!streamTypesKnown) DSJUtils.logln(1, "TSNetworkSource: got PES PIDs, reading streamTypes");
		while(!streamTypesKnown && elapsedMs < TIMEOUT) {
			try {
				elapsedMs += 100;
				Thread.currentThread();
				Thread.sleep(100);
			} catch(InterruptedException e) { }
		}
		// checkTimeout reports failure only when elapsedMs has reached TIMEOUT and its argument is
		// false; failure here throws unless the source was closed meanwhile.
		if(!checkTimeout(pids[3] <= 0 && !failed && pids[5] <= 0)) {
			if(!closed) throw new DSJException("TSNetworkSource: TIMEOUT! Could not determine streamtypes", DSJException.E_MP4_NO_VOL);
			else return;
		}
		
		streamsFound = true;
 		// audioReady is set false only for a 0xe0 video value, while parsePacket probes the stream
 		// with the MPEG-4 parser.
 		if(!audioReady) {
			while(!audioReady && elapsedMs < TIMEOUT) {
				try {
					elapsedMs += 100;
					Thread.currentThread();
					Thread.sleep(100);
				} catch(InterruptedException e) { }
			}
		}
		elapsedMs = 0;			
		logStreamParams();
		sendEvent(SS_STREAMS_READ);

		// An audio PID with a known type gets an MPA parser, which parsePacket uses to read the
		// audio header.
		if(pids[4] > 0 && pids[5] > 0) audioParser = BitstreamParser.createForType(BitstreamParser.MPA);
		
		if(mpeg2) {
			DSJUtils.logln(1, "TSNetworkSource: found MPEG2 stream, waiting for extension header");
			while(!extensionHeaderFound && elapsedMs < TIMEOUT) {
				try {
					elapsedMs += 100;
					Thread.currentThread();
					Thread.sleep(100);
				} catch(InterruptedException e) { }
			}
			elapsedMs = 0;
			
			if(pids[4] > 0 && !failed) {
				DSJUtils.logln(1, "TSNetworkSource: waiting for mpa header");
				// The audio header wait is capped at a quarter of TIMEOUT; when it runs out, fixed
				// default header words are used so the graph can still be built.
				while(!mpaHeaderFound && elapsedMs < TIMEOUT/4) {
					try {
						elapsedMs += 100;
						Thread.currentThread();
						Thread.sleep(100);
					} catch(InterruptedException e) { }
				}
				if(!mpaHeaderFound) {
					DSJUtils.logln(1, "TSNetworkSource: no mpa header, using defaults");
					pids[6] = 0xFFFA; pids[7] = 0x1445;
					mpaHeaderFound = true;
				}
			}
			elapsedMs = 0;
			DSJUtils.logln(1, "TSNetworkSource: waiting for sequence header");
			while(!sequenceHeaderFound && elapsedMs < TIMEOUT) {
				try {
					elapsedMs += 100;
					Thread.currentThread();
					Thread.sleep(100);
				} catch(InterruptedException e) { }
			}
			if(!sequenceHeaderFound) DSJUtils.logln(1, "no sequenceHeader found!!");
			
		}
		
		// nonMpeg2 video needs the MPEG-4 parser, and the AVC parser for type 0x1b, before
		// parsePacket can read the video header; a missing header throws.
		if(nonMpeg2) {
			if(streamParser.getType() != BitstreamParser.MPEG4) streamParser = BitstreamParser.createForType(BitstreamParser.MPEG4);
			if(pids[3] == 27 && videoParser == null) videoParser = BitstreamParser.createForType(BitstreamParser.AVC);
			if(!videoHeaderFound) DSJUtils.logln(1, "TSNetworkSource: found non MPEG2 stream types, reading bitstream");
			while(!videoHeaderFound && elapsedMs < TIMEOUT) {
				try {
					elapsedMs += 100;
					Thread.currentThread();
					Thread.sleep(100);
				} catch(InterruptedException e) { }
			}
			if(!checkTimeout(videoHeaderFound)) throw new DSJException("TSNetworkSource: TIMEOUT! video_object_layer / SPS info not found", DSJException.E_MP4_NO_VOL);
			elapsedMs = 0;

			if(pids[4] > 0 && !aacAudio) {
				DSJUtils.logln(1, "TSNetworkSource: waiting for mpa header");
				while(!mpaHeaderFound && elapsedMs < TIMEOUT/4) {
					try {
						elapsedMs += 100;
						Thread.currentThread();
						Thread.sleep(100);
					} catch(InterruptedException e) { }
				}
				if(!mpaHeaderFound) {
					DSJUtils.logln(1, "TSNetworkSource: no mpa header, using defaults");
					pids[6] = 0xFFFA; pids[7] = 0x1445;
					mpaHeaderFound = true;
				}
			}
		}
		
		// For AAC audio, parsePacket must pack the audio config into pids[6]; if it does not do so
		// before TIMEOUT, this throws.
		if(aacAudio && !failed) {
			audioParser = BitstreamParser.createForType(BitstreamParser.AAC);
			while(!aacHeaderFound && elapsedMs < TIMEOUT) {
				try {
					elapsedMs += 100;
					Thread.currentThread();
					Thread.sleep(100);
				} catch(InterruptedException e) { }
			} 
			if(!checkTimeout(aacHeaderFound)) throw new DSJException("TSFileSource: TIMEOUT! AAC headers not found", DSJException.E_MP4_NO_VOL);
			elapsedMs = 0;
		}
		
		// Waits until each program seen in the PAT has its streams or TIMEOUT passes, then stops
		// resolving so parsePacket skips that step.
		if(resolvePrograms) {
			DSJUtils.logln(1, "TSNetworkSource: resolving additional programs");
			while(programsResolved < programs.size() && elapsedMs < TIMEOUT) {
				try {
					elapsedMs += 100;
					Thread.currentThread();
					Thread.sleep(100);
				} catch(InterruptedException e) { }		
			}
			resolvePrograms = false;
		}
	
		sendEvent(SS_FORMAT_READ);
		
		// Clearing reading ends the HttpReader and DatagramReceiver loops, so after detection
		// read() is the only consumer of the socket; StreamFeeder keeps running because its loop
		// checks closed.
		if(transport == 2) reading = false;
	}
	
	/**
	 * Returns false only when the timeout has passed and streamFound is false; before that it
	 * stops reading and logs what was found.
	 */
	private boolean checkTimeout(boolean streamFound) {
		if(elapsedMs >= TIMEOUT && !streamFound) {
			reading = false;
			logStreamParams();
			return false;
		}
		return true;
	}
	
	private void logStreamParams() {
		if(streamsFound || streamTypesKnown) {
			DSJUtils.logln(2, "basic TS params: ");
			DSJUtils.logln(2, "PMT: "+DSJUtils.decHex(pids[0]));
			DSJUtils.logln(2, "video PID: "+DSJUtils.decHex(pids[2])+", streamtype: "+DSJUtils.decHex(pids[3]));
			DSJUtils.logln(2, "audio PID: "+DSJUtils.decHex(pids[4])+", streamtype: "+DSJUtils.decHex(pids[5]));
		}
	}
		
	/** 
	 * Returns the relevant program ID (PMT_PID) for multi-program streams. <br>
	 * @return -1  if no PMT PID was found
	 */
	public int getPMT_PID() {
		return pids[0];
	}

	/**
	 * Returns the video and audio PIDs
	 * @return int array congaing video and audio substream pids 
	 */
	public int[] getProgramPIDs() {
		return new int[] {pids[2], pids[4]};
	}
	
	/**
	 * Returns the video and audio stream types (as in PMT table)
	 * @return int array congaing video and audio stream types
	 */
	public int[] getStreamTypes() {
		return new int[] {pids[3], pids[5]};
	}
	
	/**
	 * Returns an array containing <code>MPEGProgram</code> objects for all programs found in the multiplex.<br>
	 * Streams of programs other than the one in use are only resolved when the resolve-programs flag (0x10) was set on construction.
	 */
	public MPEGProgram[] getPrograms() {
		MPEGProgram[] programs_ = new MPEGProgram[programs.size()];
		programs.copyInto(programs_);
		return programs_;
	}

	public void broadcast(String host, MPEGProgram[] programs, int mode) {		
		if(graph != null && graph.getActive()) {
			try {
				if(sink == null) sink = new TSNetworkSink(graph, host, programs, mode);
			} catch(Exception e) { e.printStackTrace(); }
		}
		else throw new DSJException("Graph null or imactive", DSJException.E_NOT_ACTIVE);
	}
	
	public String getServerInfo() {
		return path;
	}
		
	/**
	 * Number of samples StreamFeeder has queued; 0 for socket sources.
	 */
	final int bufferedSampleCount() {
		if(!streamInput) return 0;
		try { return feeder.queuedCount(); } catch(Exception e) { return 0; }
	}
	
	/**
	 * State machine run on each received buffer during detection: skip the first buffers, measure
	 * the packet size, parse the PAT and then the PMT (or fall back to seen PIDs), rescan for
	 * audio, settle stream types, then read codec headers. Each stage handles one buffer and
	 * returns, so the next stage starts on a later buffer. Exceptions are printed and the buffer
	 * is dropped.
	 */
	final void parsePacket(byte[] buffer, int length) {
		// From the default -1, a buffer is ignored while the count before incrementing is below
		// 10, i.e. the first 11 buffers.
		if(skipCount++ < 10) return;
		else if(skipCount == 10) retryCount = 0;
		 
		try {
			if(!streamsFound) {
				// determine the packet size from the first buffers starting with a sync byte
				if(packetSize == 0 && buffer[0] == 0x47) {
					// The parser is asked again for each buffer that starts with a sync byte, and
					// the result from the 12th such buffer is kept as packetSize.
					int ps = streamParser.parseInt(50, buffer, 0, length, 500);
					if(retryCount++ > 10) {
						packetSize = ps;
						retryCount = 0;
					}
					return;
				}	
				// With no PMT PID yet, the PAT is read, which sets pids[0]; later buffers then go
				// to parsePmt.
				if(pids[0] < 0) {
					parsePat(buffer); 
					retryCount = 0;
				}
				else streamsFound = parsePmt(buffer);

				// After pmtTimeout buffers without a PMT, PIDs are filled from those seen in the
				// buffer; success requires a PMT, a video and an audio PID.
				if(retryCount++ > pmtTimeout && !streamsFound) {
					if(retryCount == pmtTimeout+2) DSJUtils.logln(1, "no PMT table found, trying to read from seen PIDs");
					pids = streamParser.fillValues(50, buffer, 0, length, 502, pids);
					streamsFound = (pids[0] >= 0 && pids[2] >= 0 && pids[4] >= 0);
					if(streamsFound) updateStreamFlags();
				}
				if(streamsFound) retryCount = 0;
				return;
			}
			else if(rescanAudio) {
				// After 70 buffers without the guessed PID the search stops, and pids[4] = -2
				// marks the audio as absent.
				if(retryCount++ > 70) {
					rescanAudio = false;
					retryCount = 0;
					
					// suppress rescanning...
					pids[4] = -2; 
					updateStreamFlags();
				}
				else {
					// skewedVideo is true when video - 1 is not the PMT PID; then, after 35
					// buffers, the search switches to video - 1. E.g. PMT 0x100 and video 0x101:
					// video - 1 is the PMT, so only 0x102 is searched.
					boolean skewedVideo = pids[2]-1 != pids[0];
					int searchPid = pids[4];
					if(skewedVideo && retryCount > 35) searchPid = pids[2] - 1;
					// Only the PID of the first TS packet in the buffer is compared; a match sets
					// the audio type slot to 0xC0.
					if((((buffer[1] & 0x1f) << 8) | buffer[2] & 0xff) == searchPid) {
						rescanAudio = false;
						pids[5] = 0xC0;
						retryCount = 0;
						updateStreamFlags();
					}
				}
			}
			else if(streamTypesKnown) {
				// Pending probe after a 0xe0 value: an MPEG-4 header in the buffer marks the video
				// as type 0x10 and resizes readBuffer to one datagram; after 50 buffers without
				// one, the video is treated as MPEG-2.
				if(!audioReady) {
					byte[] hdr = streamParser.getHeader(32, buffer);
					audioReady = hdr != null || retryCount++ > 50;
					if(audioReady) {
						nonMpeg2 = hdr != null;
						if(nonMpeg2) {
							pids[3] = 0x10;
							if(bufferSize != packetLength) {
								bufferSize = packetLength;
								readBuffer = new byte[bufferSize];
							}
						}
						else mpeg2 = true;
						retryCount = 0;
					}
					return;
				}
			}
			else {
				// PIDs are known but their types are not, so the PMT is read directly from this
				// buffer; if types are still missing, findAdaptationByte supplies the byte after
				// the PES start code from a packet of each PID.
				byte[] ptm = streamParser.getHeader(52, buffer);
				if(ptm == null) return;
				
				streamIds = streamParser.getIntValues(52, ptm, 0, ptm.length, 502);
				trackIds = streamParser.getIntValues(52, ptm, 0, ptm.length, 503);
				pids = streamParser.fillValues(52, ptm, 0, ptm.length, 503, pids);
				streamTypesKnown = (pids[2] < 0 || pids[3] >= 0) && (pids[4] < 0 || pids[5] >= 0);
				
				if(!streamTypesKnown) {
					pids[3] = findAdaptationByte(buffer, pids[2]);
					pids[5] = findAdaptationByte(buffer, pids[4]);
					streamTypesKnown = (pids[2] < 0 || pids[3] >= 0) && (pids[4] < 0 || pids[5] >= 0);
				}
				
				// Classifies the video: 0x01 and 0x02 keep the MPEG-2 path; 0x10 and 0x1b switch
				// to the MPEG-4 parser and set elapsedMs to -TIMEOUT so detectStreams waits twice
				// as long; a 0xe0 value starts the audioReady probe.
				if(pids[3] == 0x01 || pids[3] == 0x02) mpeg2 = true;
				else if(pids[3] == 0x10 || pids[3] == 0x1b) {
					nonMpeg2 = true;
					mpeg2 = false;
					streamParser = BitstreamParser.createForType(BitstreamParser.MPEG4);
					elapsedMs = -TIMEOUT;
				}
				else if(pids[3] >= 0xe0 && pids[3] <= 0xef) {
					if(pids[3] == 0xe0) {
						audioReady = false;
						streamParser = BitstreamParser.createForType(BitstreamParser.MPEG4);
						elapsedMs = -TIMEOUT;
					}
				 	else mpeg2 = true;
				}
				return;
			}
			
			// MPEG-2 header stages, in order: extension header, audio header when an audio PID is
			// set, then sequence header.
			if(mpeg2) {
				if(!extensionHeaderFound) {
					extensionHeader = streamParser.getHeader(4, buffer);
					retryCount++;
					// After 50 buffers without an extension header, a fixed default is used.
					if(retryCount > 50) {
						DSJUtils.logln(2, "this is likely mpeg1, using default extension header");
						extensionHeader = new byte[] { 0, 0, 1, (byte)0xb5, 0x14, (byte)0x82, 0, 1, 0, 0, 0, 0, 0, 0 };
					}
					extensionHeaderFound = (extensionHeader != null);
					return;
				}
				else if(pids[4] > 0 && !failed && !mpaHeaderFound) {
					byte[] mpa;
					if(packetSize <= 0) return;
					// Steps through the buffer by packetSize, and for each sync byte on the audio
					// PID searches a 188-byte window from the packet start for the header.
					for(int pos = 0; pos < buffer.length; pos += packetSize) {
						if((buffer[pos] & 0xff) == 0x47) {
							// The PID is the low 5 bits of byte 1 followed by all of byte 2: bytes
							// 0x41, 0x00 give 0x100.
							int pid = (buffer[pos+1] & 0x1f) << 8 | buffer[pos+2] & 0xff;
							if(pid == pids[4]) {
								mpa = audioParser.getHeader(30, buffer, pos, pos+188);
								// A header whose second byte is 0xff is skipped; otherwise bytes
								// 0-3 are split into pids[6] and pids[7].
								if(mpa != null && (mpa[1] & 0xff) != 0xff) {
									// mpa header, bytes 0-1
									pids[6] = ((mpa[0] & 0xff) << 8 | (mpa[1] & 0xff));
									// mpa header, bytes 2-3
									pids[7] = (mpa[2] & 0xff) << 8 | (mpa[3] & 0xff);
									if(debugLevel > 4) audioParser.parseInt(30, mpa, 0, 4, -1); // run in verbose mode for debugging
									mpaHeaderFound = true;
									break;
								}
							}
						}
					}
					return;
				}
				else if(!sequenceHeaderFound) {
					// headerLength is taken from the sequence header, and createGraph copies that
					// many bytes into the format block.
					sequenceHeader = streamParser.getHeader(2, buffer);
					sequenceHeaderFound = (sequenceHeader != null);
					if(sequenceHeaderFound) headerLength = sequenceHeader.length;
					return;
				}
			}
			else if(nonMpeg2 && !videoHeaderFound) {
				// For type 0x10, the header is searched first in pesBuffer and then in this
				// buffer; headerLength is read by the parser or defaults to the header's length,
				// and byte 0 of the header is overwritten with that length.
				if(pids[3] == 0x10) {
					// try the first buffered packet before the current one
					formatHeader = streamParser.getHeader(16, pesBuffer);
					if(formatHeader == null) {
						formatHeader = streamParser.getHeader(16, buffer);
					}
					
					videoHeaderFound = formatHeader != null;
					if(videoHeaderFound) {
						headerLength = streamParser.parseInt(16, formatHeader, 4323);
						if(headerLength < 0) headerLength = formatHeader.length;
						formatHeader[0] = (byte)headerLength;
					}					
					return;
				}
				else if(pids[3] == 0x1b) {
					// For type 0x1b, SPS and PPS are tried first in pesBuffer; otherwise this
					// buffer's video packets are scanned for start codes and an SPS unit.
					byte[] sps_pps = null; //sps+pps buffer
					
					if (pesBuffer != null) {
						byte[] sps = videoParser.getHeader(7, pesBuffer,0);
						byte[] pps = videoParser.getHeader(8, pesBuffer,0);
			
						if(sps != null && pps != null) {
							// Layout: byte 0 is spare (later the aspect code), the SPS starts at
							// byte 1, one gap byte follows, then the PPS. A 10-byte SPS and 4-byte
							// PPS give 16 bytes, with the SPS at 1-10 and the PPS at 12-15.
							sps_pps = new byte[sps.length + pps.length + 2];
							
							System.arraycopy(sps, 0, sps_pps, 1, sps.length);
							System.arraycopy(pps, 0, sps_pps, sps.length + 2, pps.length);

							DSJUtils.dump(5, "fs sps_pps ",sps_pps, 0, sps_pps.length);
							int picWidth = videoParser.parseInt(104, sps_pps, 5,sps_pps.length, 8035);
							int picHeight = videoParser.parseInt(104, sps_pps, 5,sps_pps.length, 8036);
							int fMFlag = videoParser.parseInt(104, sps_pps, 5,sps_pps.length, 8037);
			
							// Width and height are parsed as counts of 16-pixel units minus one:
							// 44 gives (44+1)*16 = 720. The height is doubled when fMFlag is 0,
							// e.g. 17 gives 288 * 2 = 576.
							videoSize = new int[] { (picWidth + 1) << 4,(picHeight + 1) << 4} ;
							videoSize[1] *= 2 - fMFlag;
			
							int aspect = videoParser.parseInt(104, sps_pps, 5, sps_pps.length, 8060);
							if(aspect > 0 && aspect <16) sps_pps[0] = (byte)aspect;
							int rate = videoParser.parseInt(104, sps_pps, 5, sps_pps.length, 8045);
							formatHeader = sps_pps;
							// The parsed rate is in hundredths, so 2500 gives 25.0 fps; a value of
							// 0 or less leaves -1, and createGraph then uses the PAL or NTSC rate.
							frameRate = rate > 0 ? rate/100f : -1f;
							
							headerLength = formatHeader.length;
							videoHeaderFound = true;
							
							return;
						}	
					}
					
					if(packetSize <= 0) return;
					for(int pos = 0; pos < buffer.length; pos += packetSize) {
						int pid = (buffer[pos+1] & 0x1f) << 8 | buffer[pos+2] & 0xff;
						if(pid == pids[2]) {
							
							// Every byte position in a matching packet is tested for a start code;
							// an SPS unit that passes the fBit test supplies the header, parsed
							// the same way as above.
							for (int d = pos;d<pos+packetSize-3;d++) {
								if (DSJUtils.MPEGStart(buffer,d)) {
									// extract NALUs
									byte[] nalu = videoParser.getHeader(102,buffer,d);
			
									// for the first frame of the video, look for the parameter sets: SPS and PPS
									if (formatHeader == null && nalu != null && nalu[0] !=0x47) {
										int fBit = videoParser.parseInt(102,nalu,0,1,8000);
										int unitType = videoParser.parseInt(102,nalu,0, 1, 8001);
										int unitPos = videoParser.parseInt(102,nalu,0, 1, 8002);
			
										if (unitType == 7 && fBit != 0) {
										int tmp[] = null;
			
											byte[] buf = videoParser.getHeader(105,buffer,unitPos+1);
											DSJUtils.dump(5, "sps_pps ",buf, 0, buf.length);
											int picWidth = videoParser.parseInt(104, buf, 5,buf.length, 8035);
											int picHeight = videoParser.parseInt(104, buf, 5,buf.length, 8036);
											int fMFlag = videoParser.parseInt(104, buf, 5,buf.length, 8037);
											videoSize = new int[] { (picWidth + 1) << 4,(picHeight + 1) << 4};
											videoSize[1] *= 2 - fMFlag;
			
											int aspect = videoParser.parseInt(104, buf, 5, buf.length, 8060);
											if(aspect > 0 && aspect <16) buf[0] = (byte)aspect;
											int rate = videoParser.parseInt(104, buf, 5, buf.length, 8045);
											formatHeader = buf;
											frameRate = rate > 0 ? rate/100f : -1f;
											
											headerLength = formatHeader.length;
											videoHeaderFound = true;
										}
									}
								}
							}							
						}
					}
				}
				return;
			}
			else if(aacAudio && !aacHeaderFound) {
				byte[] aac;
				if(packetSize <= 0) return;
				// For each packet on the audio PID, the AAC header is read; object type, frequency
				// index and channel count are packed into a two-byte config in pids[6].
				for(int pos = 0; pos < buffer.length; pos += packetSize) {
					int pid = (buffer[pos+1] & 0x1f) << 8 | buffer[pos+2] & 0xff;
					if(pid == pids[4]) {
						if(audioParser == null) audioParser = BitstreamParser.createForType(BitstreamParser.AAC);
						aac = audioParser.getHeader(3, buffer, pos, pos+packetSize);
						if(aac != null) {
							// The parsed field plus 1 gives objectType.
							int objectType = audioParser.parseInt(3, aac, 0, aac.length, 5214) + 1;
							int frequencyIndex = audioParser.parseInt(3, aac, 0, aac.length, 5215);
							int channels = audioParser.parseInt(3, aac, 0, aac.length, 5217);
							if(objectType > 0 && frequencyIndex >= 0 && channels >= 0) {
								// Packs 5 bits of object type, 4 bits of frequency index and 4
								// bits of channels: objectType 2, index 3 and channels 2 give
								// bytes 0x11, 0x90, so pids[6] = 0x1190.
								pids[6] = (objectType << 3 | frequencyIndex >> 1) << 8 | (((frequencyIndex & 1) << 7) | (channels << 3));
								pids[7] = 0;
								aacHeaderFound = true;
								if(debugLevel > 4) {
									DSJUtils.dump("aac header", aac);
									audioParser.parseInt(3, aac, 0, aac.length, -1);
									byte[] ascSmall = new byte[4];
									ascSmall[0] = (byte)(objectType << 3 | frequencyIndex >> 1);
									ascSmall[1] =  (byte)(((frequencyIndex & 1) << 7) | (channels << 3));
									audioParser.parseInt(2, ascSmall, 0, ascSmall.length, -1);
								}
								break;
							}
						}
					}
				}
				return;
			}
			
			// The parser is pointed at each unresolved program's PMT PID in turn, then reset to
			// the active PMT PID so later parsing reads the right table.
			if(resolvePrograms && programsResolved < programs.size()) {
				byte[] pmt = buffer;
				try { 
					pmt = null;
					for(int i = 0; i < programs.size(); i++) {
						MPEGProgram current = (MPEGProgram)programs.get(i);
						if(current.getStreams() != null) continue;
						streamParser.setParserParameter(52, current.getPMT_PID());
						pmt = streamParser.getHeader(52, buffer);
						if(pmt != null) {
							current.setStreams(
								streamParser.getIntValues(52, pmt, 0, pmt.length, 502),
								streamParser.getIntValues(52, pmt, 0, pmt.length, 503)
							);
							programsResolved++;
						}
					}
				} catch(Exception e) { }
				streamParser.setParserParameter(52, pids[0]);
			}
			
			// Samples are pushed here only when transport is not 2; the constructors here all set
			// 2.
			if(transport != 2) cjs.putSample(new JSampleBuffer(buffer, 0, buffer.length, -1, sampleCount++, -1, 0));
		} catch(Exception e) { e.printStackTrace(); }
		return;
	}
	
	/**
	 * Supplies one buffer of stream data. UDP fills readBuffer with whole datagrams, or returns
	 * one datagram when it is not smaller than readBuffer. HTTP fills readBuffer from the socket,
	 * and an InputStream source returns the next StreamFeeder sample. On any exception it returns
	 * null, first closing the source if the socket was closed.
	 */
	public byte[] read() {
		try {
			if(datagram) {
				// DatagramReceiver sized readBuffer to a multiple of packetLength, so the fill
				// ends exactly at its end: 188-byte datagrams fill 1316 bytes in seven receives.
				if(packetLength < readBuffer.length) {
					// readOffset is a field, so a receive timeout during a fill resumes at the
					// same offset on the next call.
					while(readOffset < readBuffer.length) {
						if(multicast) mcsocket.receive(packet);
						else ds.receive(packet);
						System.arraycopy(packet.getData(), 0, readBuffer, readOffset, packetLength);
						readOffset += packetLength;
					}
					readOffset = 0;
					if(monitorPat) updateFormat(readBuffer);
					if(recording) { 
						try { 
							dumpFile.write(readBuffer);
							dumpFile.flush();
						} 
						catch(Exception e) { }
					}
					if(sink != null) sink.sampleReceived(new JSampleBuffer(sinkType, readBuffer));
					return readBuffer;
				}
				else {
					if(multicast) mcsocket.receive(packet);
					else ds.receive(packet);
					if(monitorPat) updateFormat(packet.getData());
					if(sink != null) sink.sampleReceived(new JSampleBuffer(sinkType, packet.getData()));
					return packet.getData();
				}
			}
			else if(!streamInput) {
				int cnt = 0, off = 0, len = 0;
				// When no more than a buffer's worth is available, bytes are read one at a time,
				// blocking until the buffer is full; otherwise a single bulk read is made.
				if((len = bufIn.available()) <= readBuffer.length){
					int i = 0;
					do {
						if(i >= readBuffer.length) break;
						readBuffer[i++] = (byte)bufIn.read();
					} while(i < readBuffer.length);
				}
				else bufIn.read(readBuffer, 0, readBuffer.length);
			
				if(monitorPat) updateFormat(readBuffer);
				if(recording) { 
					try { 
						dumpFile.write(readBuffer);
						dumpFile.flush();
					} 
					catch(Exception e) { }
				}
				if(sink != null) sink.sampleReceived(new JSampleBuffer(sinkType, readBuffer));
				return readBuffer;				
			}
			else {
				JSampleBuffer jtmp;
				if((jtmp = feeder.nextSample()) == null) {
					DSJUtils.logln(4, "TSNet: rawRead returned null, closing");
					closeSource(true);
				}
				return jtmp.getSample();
			}
		} catch(Exception e) { 
			// Only an exception mentioning a closed socket closes the source; other errors just
			// return null.
			if(e.toString().toLowerCase().indexOf("socket closed") != -1) closeSource(true);
			return null;
		} 
	}
	
	/**
	 * Re-derives the codec flags from pids[3] after PIDs were set outside parsePmt; MPEG-4 video
	 * or a 0xe0 value switches to the MPEG-4 parser and extends the detection budget via elapsedMs
	 * = -TIMEOUT.
	 */
	private void updateStreamFlags() {
		mpeg2 = pids[3] == 0x01 || pids[3] == 0x02;
		nonMpeg2 =  pids[3] == 0x10 || pids[3] == 0x1b;
		audioReady = pids[3] != 0xe0;
		if(nonMpeg2 || !audioReady) {
			streamParser = BitstreamParser.createForType(BitstreamParser.MPEG4);
			elapsedMs = -TIMEOUT;
		}
	}
	
	/**
	 * Once parsePat flags a program change, each buffer is tried as a PMT until one is found. A
	 * new format block with all eight slots, without the failed exception, then goes to the demux,
	 * and the PAT is watched again.
	 */
	private void updateFormat(byte[] bytes) {
		if(!programChanged) parsePat(bytes);
		if(programChanged) {
			streamsFound = parsePmt(bytes);
			if(streamsFound) {
				logStreamParams();
			
				byte[] fmtBlk = new byte[(headerLength < 0) ? 16 + 6 : 16 + headerLength];
				for(int i = 0, idx = 0; i < pids.length; i++, idx += 2) {
					fmtBlk[idx] = (byte)(pids[i] >> 8);
					fmtBlk[idx+1] = (byte)pids[i];
				}
				if(sequenceHeader != null) System.arraycopy(sequenceHeader, 0, fmtBlk, 16, headerLength);
				else if(formatHeader != null) System.arraycopy(formatHeader, 0, fmtBlk, 16, headerLength);
				outputType.setFormatBlock(fmtBlk);
				configureDemux(graph.getID(), outputType);
				programChanged = false;
			}
		}
	}
	
	/**
	 * Works only while the MPEG-2 parser is active. Unseen entries are added to programs, and the
	 * first programNumbers entry becomes pids[0]. With monitorPat, a first entry different from
	 * the current one marks a program change and zeroes slots 2-5.
	 */
	private void parsePat(byte[] bytes) {
		if(streamParser.getType() != BitstreamParser.MPEG2) return;
		byte[] pat;
		if((pat = streamParser.getHeader(51, bytes)) != null) {
			if(debugLevel > 4) streamParser.parseInt(51, pat, 0, pat.length, -1);
			programNumbers = streamParser.getIntValues(51, pat, 0, pat.length, 511);
			if(programNumbers != null && programNumbers[0] < 5000) {
				programPids = streamParser.getIntValues(51,pat,0,pat.length,512);
				for(int i = 0; i < programNumbers.length; i++) if(!hasProgram(programNumbers[i])) programs.add(new MPEGProgram(programPids[i], programNumbers[i]));
				if(monitorPat && pids[0] > 0 && pids[0] != programNumbers[0]) {
					DSJUtils.logln("TSNetworkSource: Program changed!");
					programChanged = true;
					programsParsed = false;
					streamsFound = false;
					for(int i = 2; i < 6; i++) pids[i] = 0;
				}
				if(!programsParsed && debugLevel > 3) {
					streamParser.getIntValues(51, pat, 0, pat.length, -1);
				}
				programsParsed = true;
				pids[0] = programNumbers[0];
			}
		}
	}
	
	/**
	 * Finds the PMT in this buffer: with no fixed pmtPid, each PMT PID from the last PAT is tried
	 * in order and the first found becomes pids[0]. It copies the stream lists to the matching
	 * program, fills the video and audio slots and sets the codec flags. It leaves the parser
	 * keyed to pids[0] and returns false when the buffer holds no PMT.
	 */
	private boolean parsePmt(byte[] bytes) {
		byte[] ptm = null;
		if(pmtPid < 0) {
			for(int i = 0; i < programNumbers.length; i++) {
				streamParser.setParserParameter(52, programNumbers[i]);
				if((ptm = streamParser.getHeader(52, bytes)) != null) {
					pids[0] = programNumbers[i];
					DSJUtils.logln(3, "Using program: "+i+", PMT PID: "+programNumbers[i]);
					break;
				}
			}
		}
		else {
			streamParser.setParserParameter(52, pmtPid);
			if((ptm = streamParser.getHeader(52, bytes)) != null) pids[0] = pmtPid;
		}
		if(ptm == null) return false;
		if(debugLevel > 3) streamParser.getIntValues(52, ptm, 0, ptm.length, -1);
		streamIds = streamParser.getIntValues(52, ptm, 0, ptm.length, 502);
		trackIds = streamParser.getIntValues(52, ptm, 0, ptm.length, 503);

		for(int i = 0; i < programs.size(); i++) {
			MPEGProgram current = (MPEGProgram)programs.get(i);
			if(current.getPMT_PID() == pids[0]) {
				current.setStreams(streamIds, trackIds);
				programsResolved++;			
				break;
			}
		}

		// Each video or audio entry overwrites its slots, so with several the last one wins; the
		// try keeps a shorter trackIds array from aborting the loop.
		for(int i = 0; i < streamIds.length; i++) {
			try {
			if(isVideoStreamType(trackIds[i])) {
				pids[2] = streamIds[i];
				pids[3] = trackIds[i];
			}
			else if(isAudioStreamType(trackIds[i])) {
			pids[4] = streamIds[i];
			pids[5] = trackIds[i];
			}
			} catch(Exception e) { }
		}
		pidsFound = true;
		// Types count as known when each present PID has a type; failed drops the audio condition.
		streamTypesKnown = (pids[2] < 0 || pids[3] >= 0) && (failed || pids[4] < 0 || pids[5] >= 0);

		if(pids[3] == 0x01 || pids[3] == 0x02) mpeg2 = true;
		else if(pids[3] == 0x10 || pids[3] == 0x1b) {
			nonMpeg2 = true;
			mpeg2 = false;
			streamParser = BitstreamParser.createForType(BitstreamParser.MPEG4);
			if(pids[3] == 0x1b && videoParser == null) videoParser = BitstreamParser.createForType(BitstreamParser.AVC);
			retryCount = 0;
		}
		else if(pids[3] >= 0xe0 && pids[3] <= 0xef) {
			if(pids[3] == 0xe0) {
				audioReady = false;
				streamParser = BitstreamParser.createForType(BitstreamParser.MPEG4);
				retryCount = 0;					
			}
			else mpeg2 = true;
		}
		
		// Stream type 0x0f sets aacAudio, which makes detectStreams wait for the AAC header.
		if(pids[5] == 0x0f) aacAudio = true;

		streamParser.setParserParameter(52, pids[0]);	
		return true;
	}
		
	private boolean hasProgram(int pid) {
		for(int i = 0; i < programs.size(); i++) {
			if(((MPEGProgram)programs.get(i)).getPMT_PID() == pid) return true;
		}
		return false;
	}

	/**
	 * Euclid's algorithm, used to grow readBuffer to a common multiple of the datagram size:
	 * gcd(1316, 1000) runs through remainders 316, 52 and 4 and returns 4.
	 */
	private static int gcd(int a, int b) {
		while(b != 0) {
			int t = a % b;
			a = b;
			b = t;
		}
		return a;
	}

	/**
	 * Returns byte 7 of the first 188-aligned packet on pid whose payload-unit-start bit (0x40 of
	 * byte 1) is set, or -1 if none. With a 4-byte TS header and no adaptation field, that is the
	 * PES stream id right after the 3-byte start code.
	 */
	private static int findAdaptationByte(byte[] buffer, int pid) {
		for(int pos = 0; pos < buffer.length-10; pos++) {
			int pp = -1;
			if((buffer[pos] & 0xff) == 0x47 && (pos % 188 == 0) && (pp = ((buffer[pos+1] & 0x1f) << 8 | buffer[pos+2] & 0xff)) == pid) {
				if(((buffer[pos+1]&0x40)>>6) != 0) return buffer[pos+7]&0xff;
			}
		}
		return -1;
	}

/**
 * Reads an InputStream on its own thread in 1316-byte blocks, queues each for read() and, until
 * the graph is set up, passes each block to parsePacket.
 */
final class StreamFeeder extends SourceHandle {
	private Vector samples = new Vector();
	
	StreamFeeder() {
		super();
		reading = true;
		skipCount = 10;
	}
	
	public final void run() {
		// Discards bytes up to the first 0x47 and the remaining 187 bytes of that packet, so
		// reading continues at a packet boundary; end of stream here stops the feeder.
		try { int b; while((b = bufIn.read()) != 0x47) if(b < 0) { stopRequested = true; return; } bufIn.read(packetBuffer, 0, 187); } catch(Exception e) { }
		
		while(!closed) {
			try {
			    synchronized(this) {
					// Blocks while the source is paused and the graph is active.
					while(sourcePaused && graph.getActive()) {
					    wait();
					}
				}
			    
			    int off = 0;
			    // Loops until a full 1316-byte block is read, since one read may return less; -1
			    // stops the feeder, and nextSample then returns null once the queue is empty.
			    while(off < 1316) {
			    	int n = bufIn.read(packetBuffer, off, 1316 - off);
			    	if(n < 0) { stopRequested = true; return; }
			    	off += n;
			    }
			    if(!graphReady) parsePacket(packetBuffer, 1316);
			    
			    samples.add(new JSampleBuffer(packetBuffer, 0, 1316, 0, 0, 0, 0));
			    
			    
			    if(recording) {
			    	try {
			    		dumpFile.write(packetBuffer, 0, 1316);
			    	} catch(Exception e) { }
			    }

			    // The first block is copied into pesBuffer, which the MPEG-4 and AVC stages search
			    // for headers.
			    if(pesBuffer == null) {
			    	pesBuffer = new byte[1316];
					System.arraycopy(packetBuffer, 0, pesBuffer, 0, 1316);
			    }
			} catch(Exception e) { 
				// An exception mentioning "Write end dead" stops the feeder; other exceptions just
				// start the next block.
				if(e.toString().indexOf("Write end dead") != -1) {
					stopRequested = true;
					break;
				}
			}
		}
	}
	
	/**
	 * Polls every 5 ms until a sample is queued; returns null only when the queue is empty and the
	 * feeder has stopped.
	 */
	final JSampleBuffer nextSample() {
		try {
			while(samples.size() == 0) { 
				if(stopRequested) return null;
				Thread.currentThread();
				Thread.sleep(5);
			}
		} catch(Exception e) { e.printStackTrace(); }
		return (JSampleBuffer)samples.remove(0);
	}
	
	final int queuedCount() {
		return samples.size();
	}
}
	
	/**
	 * Reads the HTTP socket in 1316-byte blocks and feeds them to parsePacket and the recording
	 * file until detectStreams clears reading or the stream ends.
	 */
	final class HttpReader extends SourceHandle {
		HttpReader(URL url) {
			super();
			reading = true;
			// Shrinks the shared static PMT wait, e.g. from 2000 to 285 buffers.
			pmtTimeout /=7;
		}
		
		public final void run() {
			while(reading) {
				try { 
					synchronized(this) {
					    while(sourcePaused && graph.getActive()) {
							wait();
						}
					}
					// Reads until 1316 bytes are in or the stream ends.
					int off = 0, n = 0;
					while(off < 1316 && (n = bufIn.read(packetBuffer, off, 1316 - off)) >= 0) off += n;
					// At end of stream the loop stops without parsing the partial block.
					if(n < 0) break;
				    parsePacket(packetBuffer, 1316);

			    	if(recording) {
			    		try {
			    			dumpFile.write(packetBuffer, 0, 1316);
			    		} catch(Exception e) { }
			    	}
				} catch(Exception e) { e.printStackTrace(); } 
			}
		}
	}
	
	/**
	 * Receives datagrams during detection. The first sets packetLength and resizes the packet
	 * buffer and readBuffer; later ones go to parsePacket and the recording file. The loop runs
	 * until reading is cleared.
	 */
	private final class DatagramReceiver extends Thread {
		private DatagramReceiver() {
			super();
			reading = true;
		}

		public final void run() {
			while(reading) {
				// Receive timeouts and other exceptions are ignored so the loop re-checks reading.
				try {
					if(multicast) mcsocket.receive(packet);
					else ds.receive(packet);
					if(!receiving) {
						// the first packet determines the datagram size
						if(packet.getLength() <= 0) continue;
						packetLength = packet.getLength();
						byte[] content = new byte[packetLength];
						packet = new DatagramPacket(content, content.length);
						receiving = true;
						// readBuffer grows to the least common multiple of its length and
						// packetLength so read() can fill it with whole datagrams: 1316 and 1000
						// give 1316 / 4 * 1000 = 329000 bytes. The long arithmetic and the limit
						// check keep an overflowing size from being used.
						if(readBuffer.length % packetLength != 0) {
							long len = (long)readBuffer.length / gcd(readBuffer.length, packetLength) * packetLength;
							if(len <= Integer.MAX_VALUE) {
								DSJUtils.logln(5, "resized outData to "+len);
								readBuffer = new byte[(int)len];
							}
						}
					}
					else {
						byte[] res = packet.getData();
						parsePacket(res, packet.getLength());
						if(recording) {
							try { 
								dumpFile.write(res, 0, packet.getLength());
							} catch(Exception e) { }
						}
					}
				} catch(Exception e) { }
			}
		}
	}
}
