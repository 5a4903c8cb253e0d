/*
 * Exchanges RTCP control packets for a set of RTP channels, with one RtcpWorker per channel. In
 * socket mode, createRTCPChannels opens one connected UDP socket per channel on the odd ports and
 * starts each worker's thread. That thread receives datagrams, splits compound packets and parses
 * them. In interleaved or tunnelled mode the caller instead feeds bytes through prepareNextPacket
 * and read. Parsing a sender report records the remote SSRC and timing and passes them to the
 * channel, and SDES items are collected into a shared list of label/value pairs. Receiver reports,
 * SDES and BYE packets are built by buildPacket and sent as datagrams or as '$'-prefixed frames
 * over the TCP socket.
 */
package de.rennotro.dsj.src.rtp;

import de.rennotro.dsj.DSEnvironment;
import de.rennotro.dsj.DSJException;
import de.rennotro.dsj.DSJUtils;
import de.rennotro.dsj.util.BitstreamParser;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.Socket;
import java.util.Vector;

/**
 * RTCPHandler handles incoming RTCP packets (sender reports, SDES) and sends receiver reports,
 * SDES and BYE packets, either over UDP sockets or interleaved into a TCP connection.
 */

public class RTCPHandler {
	/**
	 * RTCP packet type 203 (BYE). buildPacket also builds 201 receiver reports and 202 SDES
	 * packets, and processPacket parses 200 sender reports and 202 SDES packets.
	 */
	public static final int RTCP_BYE = 203;
	
	/**
	 * Labels indexed by SDES item type as read from incoming packets. Index 0 stays empty because
	 * type 0 ends an item list, and types above 8 are never looked up.
	 */
	private String[] sdesItemNames = {"", "CNAME", "NAME", "EMAIL", "PHONE", "LOC", "TOOL", "NOTE", "PRIV"}; 
	
	/**
	 * All addresses resolved from the destination, of which only the first is used for sockets and
	 * send packets. Stays null if resolution fails.
	 */
	private InetAddress[] remoteAddresses;
	private long startTime;
	/**
	 * Shared by all workers: alternating label and value strings from the last parsed SDES packet,
	 * cleared at the start of every parsed packet.
	 */
	private Vector reportItems;
	private int lastSenderReport;
	private boolean channelsFailed;
	private boolean channelsReady;
	/**
	 * interleaved is set only by the socket-less constructor path. tunnelled also means no TCP
	 * socket was given, and sendRTCP then sends nothing.
	 */
	private boolean interleaved, tunnelled;
	private Socket interleavedSocket;
	/**
	 * Set whenever a packet is parsed and cleared after an interleaved send. Once the remote SSRC
	 * is known, at most one interleaved report goes out per received packet.
	 */
	private boolean interleavedPending;
	private RtcpWorker[] workers;
	private boolean running;
	/**
	 * Round-robin counter for sendRTCP with sendNext: with two workers, successive calls use
	 * workers 0, 1, 0, 1.
	 */
	private int sendIndex;
	
	private boolean closing = false;
	private boolean paused;	

	/**
	 * Constructor for RTCPChannels to be handled via RTSP / interleaving.
	 * @param channelNums interleaved channel numbers.
	 * @param rtpChannels RTPChannel array to send data to.
	 * @param tcpSocket socket of the interleaved connection, null in tunnelled mode.
	 */
	public RTCPHandler(int [] channelNums, RTPChannel [] rtpChannels, Socket tcpSocket) {
		BitstreamParser.createForType(BitstreamParser.RTP);
		
		// One worker per interleaved channel, built without a socket, so no thread is started and
		// bytes arrive through prepareNextPacket and read.
		workers = new RtcpWorker[channelNums.length];
		interleaved = true;
		tunnelled = tcpSocket == null;
		for(int i = 0; i < channelNums.length; i++)
			workers[i] = new RtcpWorker(null, channelNums[i], rtpChannels[i], i);

		if(tcpSocket != null) {
			interleavedSocket = tcpSocket;
			try { interleavedSocket.getOutputStream(); } catch (Exception e) {}
			DSJUtils.logln(4, "created RTCPHandler for interleaved mode. Local address: " +
				interleavedSocket.getLocalAddress() + ":" + interleavedSocket.getLocalPort());
		} else DSJUtils.logln(4, "created RTCPHandler for tunnelled mode");
		
	}
	
	/**
	 * Constructor for RTCPChannels to be handled as normal ports.
	 * 
 	 * @param dest String describing host address for destination socket(s).
	 */
	public RTCPHandler(String dest) { 
		int slash = dest.indexOf("/", 8);
		
		if(slash < 0 || (dest.indexOf(":", 8) != -1 && dest.indexOf(":", 8) < slash)) slash = dest.indexOf(":", 8);
		if(slash < 0) throw new DSJException("invalid hostname", DSJException.E_UNKNOWN);
		
		String address = dest.substring(7, slash);
		try { 
			// A lookup failure is only logged. remoteAddresses then stays null, and
			// createRTCPChannels fails when it reads the first entry.
			remoteAddresses = InetAddress.getAllByName(address);
		} catch (Exception e) {
			DSJUtils.logln(1, e.toString());
		}

		BitstreamParser.createForType(BitstreamParser.RTP);
		DSJUtils.logln(4, "created RTCPHandler");
	}

	
	public RTCPHandler(String dest, boolean addressOnly) {
		int slash = dest.indexOf("/", 8);		
		
		if(slash < 0 || (dest.indexOf(":", 8) != -1 && dest.indexOf(":", 8) < slash)) 
			slash = dest.indexOf(":", 8);
		if(slash < 0) throw new DSJException("invalid hostname", DSJException.E_UNKNOWN);
		
		// With addressOnly the host is taken from the start of dest. The separator search still
		// starts at index 8, so the separator must lie at or after that index.
		String address = dest.substring(addressOnly ? 0 : 7, slash);
		try { 
			remoteAddresses = InetAddress.getAllByName(address);
		} catch (Exception e) {
			e.printStackTrace();
		}

		BitstreamParser.createForType(BitstreamParser.RTP);
	}
	
	
	/**
	 * Create receiver and send-sockets and start receiver-threads.
	 * @param localPort Base local port; RTCP sockets use the odd ports above it.
	 * @param destinationPorts Array of remote ports; RTCP uses the odd entries.
	 * @param channels RTPChannel array to send data to.
	 * @return success (boolean)
	 */
	public boolean createRTCPChannels(int localPort, int[] destinationPorts, RTPChannel[] channels) {

		// Returns at once if a worker with a socket has already been built.
		if(channelsReady) return true;
		
		workers = new RtcpWorker[destinationPorts.length / 2];
		
		DatagramSocket sock = null;
		try {
			for(int i = 0; i < workers.length; i++) {
			// Worker i uses local port localPort + 2i + 1, so 5000 gives 5001 and 5003. From OS
			// version 7 the socket is bound to the local host address instead of all interfaces.
			if(DSEnvironment.getOSVersion() < 7) sock = new DatagramSocket(localPort + (i << 1) + 1);
		    else sock = new DatagramSocket(localPort + (i << 1) + 1, InetAddress.getLocalHost());
				
				// Connecting fixes the peer to the first resolved address and the odd destination
				// port, so the socket only exchanges datagrams with that port.
				sock.connect(remoteAddresses[0], destinationPorts[(i << 1) + 1]);

				DSJUtils.logln(4, "created rtcp socket: " + sock.getLocalSocketAddress() + " " + sock.getRemoteSocketAddress());
				RtcpWorker newWorker = new RtcpWorker(sock, destinationPorts[(i << 1) + 1], channels[i], i);
				workers[i] = newWorker;
				// Earlier workers are already running when a later socket fails. The catch block
				// closes their sockets and clears running so that their loops stop.
				newWorker.start();
			}
			return true;
		} catch (Exception e) {
			DSJUtils.logln(1, "failed to create RTCPChannels: " + e.toString());
			running = false;
			// sock may not yet belong to any worker, so it is closed directly. channelsFailed
			// makes receiveByte ignore all further input.
			if(sock != null) sock.close();
			for(int i = 0; i < workers.length; i++)
				if(workers[i] != null) workers[i].closeSocket();
			channelsReady = false;
			channelsFailed = true;
		}
		return false;
	}
	
	/**
	 * Assign the RTPChannels to the workers, one per index.
	 * @param channels
	 */
	public void setRTPChannels(RTPChannel[] channels) {
		try {
		// Channels are matched by index. A shorter array ends the loop with a logged exception,
		// leaving the later workers with their old channel.
		for(int i = 0; i < workers.length; i++) 
			workers[i].setChannel(channels[i]);
		} catch (Exception e) {
			DSJUtils.logln("RTCP, setRTPChannels " + e.toString());
		}
	}
	
	/**
	 * Send an RTCP message of the given type on the next channel only or on all channels.
	 * @param type RTCP type to send
	 * @param sendNext true to send on the next channel in turn only, false to send on all channels.
	 */
	public void sendRTCP(int type, boolean sendNext) {
		// Tunnelled handlers never send from here, and paused suppresses every send.
		if(tunnelled || paused) return;

		if(sendNext) {
			try {
				// Picks the next worker in turn. A failing worker's exception is swallowed, as it
				// is for each worker in the loop below, so the other channels still get their
				// report.
				workers[sendIndex++%workers.length].sendReport(type);	
			} catch (Exception e) {}
		} else {
			for(int i = 0; i < workers.length; i++) {
				try {
					workers[i].sendReport(type);	
				} catch (Exception e) {}
			}
		}
		
	}

	
	
	/**
	 * Build an RTCP message of the given type for a channel.
	 * @param channelIndex index of the channel.
	 * @param type RTCP packet type.
	 */
	public byte [] createRTCPMessage(int channelIndex, int type) {
		// In interleaved mode the result includes the three-byte channel and length prefix but not
		// the leading '$'.
		return workers[channelIndex].buildPacket(type);
	}
	

	public void pauseExecution(boolean pause) { paused = pause; }
	
	/**
	 * For interleaved and tunnelled input, this announces a packet's length, then read is called
	 * once per byte and parsing starts when the last byte arrives.
	 */
	public void prepareNextPacket(int channelIndex, int length) {
		workers[channelIndex].startPacket(length);
	}
	
	public void read(int channelIndex, byte data) {
		workers[channelIndex].receiveByte(data);
	}
	
	
	/**
	 * BYE goes out on every channel before running is cleared and the sockets are closed. Closing
	 * a socket ends its blocked receive, letting the worker loop finish.
	 */
	public void close() {
		try {
			sendRTCP(RTCP_BYE, false);
			running = false;
			for(int i = 0; i < workers.length; i++) 
				workers[i].closeSocket();
		} catch (Exception e) {}	
	}

	
	// ------------------------------------------------------------------------------------------------------
	// a worker-thread listening to a single channel 
	
	
	private final class RtcpWorker extends Thread {
		/**
		 * Null in interleaved and tunnelled mode, where bytes come from the handler instead.
		 */
		private DatagramSocket socket;
		private RTPChannel channel;
		/**
		 * remoteSsrc stays 0 until a sender report or SDES packet is parsed, and that zero decides
		 * the report shape. ssrc identifies this side.
		 */
		private int remoteSsrc, ssrc;
		/**
		 * packetLength is the expected size of the packet being received, and bufferPos is the
		 * next write position in buffer.
		 */
		private int packetLength, channelIndex, bufferPos;
		private int channelNumber;
		private byte[] buffer;
		private DatagramPacket sendPacket, receivePacket;

		/**
		 * -1 means no held-back report. Otherwise it is the type deferred by sendReport.
		 */
		private int pendingType = -1;
		/**
		 * lastSr holds the middle 32 bits of the last sender report's NTP time, and lastSrTime its
		 * arrival in milliseconds.
		 */
		private int lastSr;
		private long lastSrTime;
		
		private RtcpWorker(DatagramSocket socket, int channelNumber, RTPChannel channel, int channelIndex) {
			this.channelIndex = channelIndex;
			// Bounds byte-wise received packets, so longer ones are cut to 128 bytes.
			buffer = new byte[128];
			// A random non-negative SSRC below Integer.MAX_VALUE.
			ssrc =  (int)(Math.random() *Integer.MAX_VALUE);

			if(isInterleaved(RTCPHandler.this)) 
				this.channelNumber = channelNumber;

			if(socket != null) {
				this.socket = socket;
				try {
					receivePacket = new DatagramPacket(new byte[1500], 1500);
					channelsReady = true;

					byte[] sendBuffer = new byte[128];
					// Datagrams go to the first remote address at the given RTCP port. sendReport
					// replaces the data with a fresh packet on each send.
					sendPacket = new DatagramPacket(sendBuffer, 0, 128, 
						getRemoteAddresses(RTCPHandler.this)[0], channelNumber);  
				} catch (Exception e) {}
				setRunning(RTCPHandler.this, true);
			}
			this.channel = channel;			 
		}

		final void setChannel(RTPChannel channel) { this.channel = channel; }
		
		final void closeSocket() {
			if(socket == null) return;
			
			try {
				socket.close();
			} catch (Exception e) {
				if(e.toString().indexOf("Socket is closed") == -1)
					e.printStackTrace();
			}		
		}


		/**
		 * Send an RTCP message of the given type; deferred until the first remote report arrived.
		 * @param type RTCP packet type.
		 */
		public final void sendReport(int type) {
			// The first request made before any remote packet is stored and dropped here, and
			// processPacket sends it after the first parsed packet. Later requests made while the
			// remote SSRC is still unknown go out at once without a report block.
			if(remoteSsrc == 0 && pendingType < 0) { pendingType = type; return; }
		
			if(isInterleaved(RTCPHandler.this)) {
				try {
					// Once the remote SSRC is known, an interleaved send only happens if a packet
					// was parsed since the last send.
					if(!isInterleavedPending(RTCPHandler.this) && remoteSsrc != 0) return;
					DSJUtils.logln(7, "send RTCP interleaved,  type " + type +
						" to " + getInterleavedSocket(RTCPHandler.this).getRemoteSocketAddress());
				
					byte [] sendData = buildPacket(type);
			
					// '$' marks an interleaved frame
					getInterleavedSocket(RTCPHandler.this).getOutputStream().write(new byte[]{36});
					getInterleavedSocket(RTCPHandler.this).getOutputStream().write(sendData);
					DSJUtils.dump(7, sendData, 0, sendData.length);
					setInterleavedPending(RTCPHandler.this, false);
				} catch (Exception e) {
					DSJUtils.logln( "sendRTCP " + e.toString());
				}
			} else {
				// Without a socket, nothing is sent.
				if(socket == null) return;
				
				try {
					DSJUtils.logln(7, "send RTCP type " + type + " to " + socket.getRemoteSocketAddress());
					sendPacket.setData(buildPacket(type));	
					DSJUtils.dump(7, sendPacket.getData(), 0, sendPacket.getData().length);
					socket.send(sendPacket);
				} catch (Exception e) {
					if(e.toString().indexOf("Socket is closed") == -1)
						e.printStackTrace();			
				}
			}
		}
		

private byte [] buildPacket(int type) {
	byte[] buff, header;
	byte[] sdesPacket;
	byte [] outBuff = null;
	
	try {
	switch(type) {
		case 201:
			// Without a remote SSRC the report has no block: 8 bytes, count 0, length word 1. With
			// one it carries a single 24-byte block: 32 bytes, count 1, length word 7, since (7 +
			// 1) * 4 = 32.
			header = new byte[remoteSsrc == 0 ? 8 : 32];
			// version, reception report count
			header[0] = (byte)(remoteSsrc == 0 ? 0x80 : 0x81);
			// type 
			header[1] = (byte)0xc9;
			// length
			header[3] = (byte)(remoteSsrc == 0 ? 1 : 7);
			// addStatistics writes both SSRCs and the block from offset 4 to 31. Otherwise only
			// our SSRC goes at offset 4.
			if(remoteSsrc != 0) header = addStatistics(header, 4);
			else DSJUtils.writeInt(ssrc, header, 4);

			// append SDES
			sdesPacket = buildSdesPacket();

			// The receiver report and SDES form one compound packet, plus three prefix bytes when
			// interleaved.
			buff = new byte[header.length + sdesPacket.length + (isInterleaved(RTCPHandler.this) ? 3 : 0)]; 
			// interleaved prefix: channel number and length
			if(isInterleaved(RTCPHandler.this)) {
				buff[0] = (byte)channelNumber;
				// buff[1] is the high length byte and stays 0, so the prefix only encodes lengths
				// up to 255. The same holds for the SDES and BYE prefixes below.
				buff[2] = (byte)(buff.length - 3);
			}
			System.arraycopy(header, 0, buff, isInterleaved(RTCPHandler.this) ? 3 : 0, header.length);			
			System.arraycopy(sdesPacket, 0, buff, header.length + (isInterleaved(RTCPHandler.this) ? 3 : 0), sdesPacket.length);
			
			outBuff = buff;
			break;
			
		case 202:
			sdesPacket = buildSdesPacket();
			buff = new byte[sdesPacket.length + (isInterleaved(RTCPHandler.this) ? 3 : 0)]; 

			if(isInterleaved(RTCPHandler.this)) {
				buff[0] = (byte)channelNumber;
				buff[2] = (byte)(buff.length - 3);
			}
			System.arraycopy(sdesPacket, 0, buff, isInterleaved(RTCPHandler.this) ? 3 : 0, sdesPacket.length);
			
			outBuff = buff;
			break;

		case RTCP_BYE:
			// BYE has a source count of 1, type 203, length word 1 and our SSRC: 8 bytes, or 11
			// with the prefix.
			outBuff = new byte[isInterleaved(RTCPHandler.this) ? 11 : 8];
			
			if(isInterleaved(RTCPHandler.this)) {
				outBuff[0] = (byte)channelNumber;
				outBuff[2] = (byte)(outBuff.length - 3);
			}
			
			int offset = isInterleaved(RTCPHandler.this) ? 3 : 0;
			outBuff[offset] = (byte)0x81;
			outBuff[offset+1] = (byte)0xcb;
			outBuff[offset+3] = (byte)1;
			
			DSJUtils.writeInt(ssrc, outBuff, offset + 4);			
			break;				

	}
	} catch (Exception e) { e.printStackTrace(); }

	return outBuff;
}

private byte [] addStatistics(byte [] buff, int offset) {
	long [] stats = null;
	try {
		// A null channel throws here, and the block is then filled from seven zero statistics.
		stats = channel.getStatistics();				
	} catch (NullPointerException npe) {
		stats = new long[7];
	}
	
	byte shifted;

	// After the two SSRCs, the layout is: stats[1] as the fraction-lost byte, the low 24 bits of
	// stats[0] as cumulative loss (0 if negative), then the extended highest sequence number,
	// jitter from stats[5], LSR and DLSR.
	buff[offset+8] = (byte)stats[1];
	buff[offset+9] = stats[0] < 0 ? 0 : (byte)((stats[0] >> 16) & 0xff);
	buff[offset+10] = stats[0] < 0 ? 0 : (byte)((stats[0] >> 8) & 0xff);
	buff[offset+11] = stats[0] < 0 ? 0 : (byte)(stats[0] & 0xff);
	
	for(int i = 0, shift = 24; i < 4; i++, shift -= 8) {
		// SSRC of sender
		buff[i+offset] = (byte)(ssrc >> shift);
		
		// SSRC of source
		buff[i+offset+4] = (byte)(remoteSsrc >> shift);
		
		// stats[3] fills the low 16 bits and stats[4] the high 16 bits. For example, 0x1234 and 2
		// give 0x00021234.
		shifted = (byte)((int)((stats[3] | (stats[4] << 16)) >> shift) & 0xff);
		buff[i+offset+12] = shifted;

		// jitter
		shifted = (byte)((int)(stats[5] >> shift) & 0xff);
		buff[i+offset+16] = shifted;
		
		// last sender report
		buff[i+offset+20] = (byte)(lastSr >> shift);

		// delay since last sender report, in 1/65536 seconds
		float delay = (int)(System.currentTimeMillis() - lastSrTime) / 1000.0F;
		// For example, 1.5 s since the last sender report gives 1.5 * 65536 = 98304, written as
		// 0x00018000.
		buff[i+offset+24] = (byte)((int)(delay * 65536.0F) >> shift);
	}
	return buff;
}


private byte [] buildSdesPacket() {
	try {
		byte [] out;
		// The local host name serves as the CNAME, and its length must fit the one-byte item
		// length.
		String userName = InetAddress.getLocalHost().getHostName();
		
		// The size is 4 header bytes, 4 SSRC bytes, 2 item bytes, the name and at least one
		// terminating zero, rounded up to whole words. A 4-character name gives 15 then 16 bytes
		// and length word 3; a 5-character name gives 16 then 20, adding a full zero word.
		int outLen = 4 + 2 + 4 + userName.length() + 1;
		outLen = outLen + 4 - (outLen % 4);		
		out = new byte[outLen];
		
		// version, source count
		out[0] = (byte)0x81;
		// type
		out[1] = (byte)0xca;
		// length
		out[3] = (byte)((outLen / 4) -1);

		DSJUtils.writeInt(ssrc, out, 4);
		
		// everything else is 0..
		// CNAME item type, length
		out[8] = 1;
		out[9] = (byte)userName.length();
		for(int i = 0; i < userName.length(); i++) 
			out[i+10] = userName.getBytes()[i];

		return out;
	} catch (Exception e) {
		// A failure yields null, which makes buildPacket fail and return null as well.
		return null;
	}		
}
// ----------------------------------------------------------------------------------------------------------------------
// receiving 

public final void startPacket(int length) { packetLength = length; bufferPos = 0; }

public final void receiveByte(byte next) {
	// All input is dropped once socket setup has failed.
	if(hasChannelsFailed(RTCPHandler.this)) return;
		
	// Bytes are stored until position packetLength-1 is reached. The byte arriving at that
	// position is stored and then starts parsing. Writes past the 128-byte buffer are dropped.
	// add to packet buffer 
	try {
		buffer[bufferPos++] = next;
	} catch (Exception e) {}
	// processPacket resets bufferPos, so the next packet starts again at the beginning of the
	// buffer.
	if(bufferPos >= packetLength) processPacket(buffer, 0);
}

private void processPacket(byte [] packetData, int readPos) {
	DSJUtils.dump(7, "idx: " + channelIndex +", received RTCP: ", packetData, 0, packetLength);
		
	int packetType;
	
	setInterleavedPending(RTCPHandler.this, true);
	
	// The list is created on first use and emptied for every parsed packet, so it only holds the
	// latest packet's SDES items.
	if(getReportItems(RTCPHandler.this) == null) setReportItems(RTCPHandler.this, new Vector());
	else getReportItems(RTCPHandler.this).removeAllElements();

	// In interleaved mode packetLength can exceed the 128-byte buffer, so parsing stops at
	// whichever is shorter.
	int end = Math.min(packetLength, packetData.length);

	// Walks a compound packet. Each sub-packet's length word, in 32-bit words minus one, moves
	// readPos to the next header, and a sub-packet reaching past the end stops the loop.
	while(readPos + 4 <= end) {

		// skip version / count byte
		readPos++;
		packetType =  0xff & packetData[readPos++];
		// length in 32 bit words minus one
		int length = ((0xff & packetData[readPos++]) << 8) | (0xff & packetData[readPos++]);
		int itemPos = readPos;
		if(readPos + (length << 2) > end) break;
		// A sender report needs 24 bytes after its header: SSRC, NTP time, RTP time, packet count
		// and byte count.
		if(packetType == 200 && itemPos + 24 > end) break;
		if(packetType == 202 && itemPos + 4 > end) break;
		switch(packetType) {

			case 200:
				long [] timers = new long[3];
				int packetCount = 0, bytesSent = 0;
			
				for(int i = 0, shift = 24; i < 4; i++, shift -= 8) 
					remoteSsrc |= ((0xff & packetData[itemPos++]) << shift);
					
				for(int i = 0, shift = 24; i < 4; i++, shift -= 8) 
					timers[0] |= ((0xff & packetData[itemPos++]) << shift);

				for(int i = 0, shift = 24; i < 4; i++, shift -= 8) 
					timers[1] |= ((0xff & packetData[itemPos++]) << shift);
				
						
				// LSR is the middle 32 bits of the 64-bit NTP time. For example, MSW 0x12345678
				// and LSW 0x9ABCDEF0 give 0x56789ABC.
				lastSr = (int)(((timers[0] & 0xffff) << 16) | ((timers[1] & 0xffffffffL) >> 16)); 
				lastSrTime = System.currentTimeMillis();
				
				for(int i = 0, shift = 24; i < 4; i++, shift -= 8) 
					timers[2] |= ((0xff & packetData[itemPos++]) << shift);
				
				for(int i = 0, shift = 24; i < 4; i++, shift -= 8) 
					packetCount |= ((0xff & packetData[itemPos++]) << shift);
					
				for(int i = 0, shift = 24; i < 4; i++, shift -= 8) 
					bytesSent |= ((0xff & packetData[itemPos++]) << shift);

				DSJUtils.logln(7, "RTCP sender-report:\n" +
						"SSRC: " + remoteSsrc + "\ntimeMSW: " + (0xffffffffL & timers[0]) +
						", timeLSW: " + timers[1] + ", RTPTime: " +
						timers[2] + "\npackets: " + packetCount + " bytes: " + bytesSent);
				
				// The NTP words are passed as unsigned values.
				if(channel != null) channel.updateJitter(0xffffffffL & timers[0], 0xffffffffL & timers[1], packetCount, bytesSent);
				readPos += length << 2;
				break;
				
			case 202:
				// readPos first jumps to the end of the SDES packet, and items are then read up to
				// that point. Only the first chunk's SSRC and items are read.
				readPos += length << 2;
				
				for(int i = 0, shift = 24; i < 4; i++, shift -= 8) 
					remoteSsrc |= (0xff & packetData[itemPos++]) << shift;
					
				getReportItems(RTCPHandler.this).add("Remote SSRC");
				getReportItems(RTCPHandler.this).add(String.valueOf(remoteSsrc));
				
				try {
					int fieldLength, fieldType = 0;
					while(itemPos < readPos) {
						fieldType = (0xff & packetData[itemPos++]);
						// Type 0 ends the item list, and types above 8 have no label and stop
						// parsing. A length reaching past the array throws, ending parsing with
						// the items read so far.
						if(fieldType == 0 || fieldType > 8) break;

						fieldLength = 0xff & packetData[itemPos++];
						byte [] item = new byte[fieldLength];
						System.arraycopy(packetData, itemPos, item, 0, item.length);
						
						getReportItems(RTCPHandler.this).add(getSdesItemNames(RTCPHandler.this)[fieldType]);
						getReportItems(RTCPHandler.this).add(new String(item));
						
						itemPos += fieldLength;
					}					
				} catch (Exception e) {}
									
				if(getReportItems(RTCPHandler.this) != null && getReportItems(RTCPHandler.this).size() > 0) {
					String [] items = new String[getReportItems(RTCPHandler.this).size()];
					getReportItems(RTCPHandler.this).copyInto(items);
					// The remote SSRC pair is added before any item, so this branch runs for each
					// parsed SDES packet.
					if(channel != null) channel.updateJitter(-1, 0, 0, 0);
				}
				break;
				
			default:
				readPos += length << 2;
				break;
		}
	}
	bufferPos = 0;

	
	// Sends the request held back by sendReport, once.
	if(pendingType > 0) { sendReport(pendingType); pendingType = -1; }
}



// ----------------------------------------------------------------------------------------------
// receiver loop for socket mode

public final void run() {
	int index = 0;
	
	while(isRunning(RTCPHandler.this)) {
		try {
			// Blocks until a datagram arrives. After close, the exception ends the wait, and the
			// loop exits because running is false.
			socket.receive(receivePacket);
			
			byte [] buff = receivePacket.getData();
			int bytesRead = receivePacket.getLength();
			
			index = 0;
			while(index + 4 <= bytesRead) {
				// The sub-packet size comes from its length word: for example, length 6 gives (6 +
				// 1) * 4 = 28 bytes. A sub-packet reaching past the datagram ends the split.
				packetLength = ((((0xff & buff[index+2]) << 8) | (0xff & buff[index+3])) +1) << 2;
				if(packetLength > bytesRead - index) break;
				// Each sub-packet is copied so that processPacket sees it at offset 0, with
				// packetLength as its end.
				byte [] received = new byte[packetLength];
				System.arraycopy(buff, index, received, 0, packetLength);
				
				processPacket(received, 0);
				index += packetLength;
			} 
		} catch (Exception e) {		
			if(e.toString().indexOf("socket closed") == -1)
				e.printStackTrace();
		}
	}
}

} // eoc RtcpWorker


/**
 * Static accessors through which RtcpWorker reads and writes the enclosing handler's fields.
 */
static boolean isInterleaved(RTCPHandler handler) { return handler.interleaved; }
static boolean markChannelsReady(RTCPHandler handler, boolean value) { return handler.channelsReady = true; }
static InetAddress[] getRemoteAddresses(RTCPHandler handler) { return handler.remoteAddresses; }
static boolean setRunning(RTCPHandler handler, boolean value) { return handler.running = true; }
static boolean isInterleavedPending(RTCPHandler handler) { return handler.interleavedPending; }
static Socket getInterleavedSocket(RTCPHandler handler) { return handler.interleavedSocket; }
static boolean setInterleavedPending(RTCPHandler handler, boolean value) { return handler.interleavedPending = value; }
static int getLastSenderReport(RTCPHandler handler) { return handler.lastSenderReport; }
static long getStartTime(RTCPHandler handler) { return handler.startTime; }
static boolean hasChannelsFailed(RTCPHandler handler) { return handler.channelsFailed; }
static Vector getReportItems(RTCPHandler handler) { return handler.reportItems; }
static Vector setReportItems(RTCPHandler handler, Vector value) { return handler.reportItems = value; }
static int setLastSenderReport(RTCPHandler handler, int value) { return handler.lastSenderReport = value; }
static long setStartTime(RTCPHandler handler, long value) { return handler.startTime = value; }
static String [] getSdesItemNames(RTCPHandler handler) {return handler.sdesItemNames; }
static boolean isRunning(RTCPHandler handler) { return handler.running; }
	
} // eoc RTCPHandler
