/*
 * Receives one or two RTP streams over UDP and exposes each RTP payload type as a channel that
 * feeds a compressed source filter in a DSGraph. The constructor starts a background thread that
 * opens a unicast or multicast socket per stream URL, starts a ChannelReceiver thread on it, and
 * polls until every stream has delivered a packet or the timeout passes. Receivers parse each
 * datagram's RTP header, create channels on demand and pass payload bytes to them, or hand
 * RTCP-typed packets to the RTCPHandler. createGraph waits for the channels' filters to be built,
 * trims their buffers and starts RTCP. A timer watchdog then clears the shared dataReceived flag
 * on each tick and ends the stream once no data has arrived for five ticks in a row.
 */
package de.rennotro.dsj.src;

import de.rennotro.dsj.CompressedJavaSource;
import de.rennotro.dsj.DSEnvironment;
import de.rennotro.dsj.DSFilterInfo;
import de.rennotro.dsj.DSFiltergraph;
import de.rennotro.dsj.DSGraph;
import de.rennotro.dsj.DSJException;
import de.rennotro.dsj.DSJUtils;
import de.rennotro.dsj.DSMediaType;
import de.rennotro.dsj.src.rtp.RTCPHandler;
import de.rennotro.dsj.src.rtp.RTPChannel;

import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.Socket;
import java.util.Enumeration;
import java.util.NoSuchElementException;
import java.util.TimerTask;
import java.util.Vector;

public class RTPSource extends NetworkSource {
	/** Watches the channels for incoming data; cancelled on close. */
	private DataWatchdogTask watchdogTask;
	
	// receiver threads
	private Vector receivers;
	/**
	 * Null until startRtcp succeeds; createGraph calls startRtcp again while it is still null.
	 */
	private RTCPHandler rtcp;
	/**
	 * RTPChannel objects, one per payload type seen, appended by receiver threads through
	 * getOrCreateChannel.
	 */
	private Vector channels;
	private int port;
	private String[] streamUrls;
	private String host;
	private boolean multicast;
	private boolean allResolved;
	/**
	 * Remote port of each stream URL, filled by openStreams; startRtcp sets entries past the
	 * channel count to -1.
	 */
	private int[] streamPorts;
	/**
	 * Local UDP ports bound for unicast streams, indexed like streamUrls; without client ports
	 * 8080 and 8082 are used.
	 */
	private int[] localPorts;
	/**
	 * Set by a receiver when its stream delivers its first packet; openStreams polls it to decide
	 * when all streams are resolved.
	 */
	private boolean[] streamResolved;
	/**
	 * Set by every received packet and cleared by the watchdog on each tick, so it means "data
	 * since the last tick".
	 */
	private boolean dataReceived;
	private int rtcpPort = 8080;  //TODO: configurable and base it on RTP-port
	/**
	 * Static, so a change through setMinBufferTime or FlushTask affects every RTPSource.
	 */
	private static int	minBufferTime = 500;
	private String firstUrl;
	
	private Socket[] socket;
	/**
	 * Shared by the countdown in openStreams and the wait in createGraph, so the build wait
	 * continues from the time already spent resolving streams.
	 */
	private int waitedMillis;
	
	public RTPSource(String[] streamURLs, PropertyChangeListener pcl) { 
		receivers = new Vector(); 
		channels = new Vector();
		new StringBuffer("User-Agent: dsj_RTPSource (").append(DSEnvironment.getJarVersion()).append(")").toString();
		initialize(streamURLs, null, 0, pcl);
	}
	
	public RTPSource(String[] streamURLs, int[] clientPorts, PropertyChangeListener pcl) {
		receivers = new Vector();
		channels = new Vector();
		new StringBuffer("User-Agent: dsj_RTPSource (").append(DSEnvironment.getJarVersion()).append(")").toString();
		initialize(streamURLs, clientPorts, 0, pcl);
	}
	
	public RTPSource(String[] streamURLs, int[] clientPorts, int flags, PropertyChangeListener pcl) {
		receivers = new Vector();
		channels = new Vector();
		new StringBuffer("User-Agent: dsj_RTPSource (").append(DSEnvironment.getJarVersion()).append(")").toString();
		initialize(streamURLs, clientPorts, flags, pcl);
	}

	/**
	 * A third URL is rejected here with an exception; numChannels starts at the URL count and
	 * openStreams may lower it.
	 */
	private void initialize(String[] streamURLs, int[] clientPorts, int flags, PropertyChangeListener pcl) {
		this.streamUrls = streamURLs;
		if(streamUrls.length>2) { throw new DSJException("RTPSource, no more than 2 streams per session", DSJException.E_UNKNOWN); }
		sourceType = 8;
		transport = 0; //TODO: use real RTSP format values
		path = streamUrls[0];
		firstUrl = streamUrls[0];
		this.sourceFlags = flags;

		active = true;
		
		if(clientPorts!=null)		{ localPorts = clientPorts; }
		else						{ localPorts = new int[]{8080, 8082};  }
		
		this.pcl = pcl;
		if(agentName.length()>0) 	{ new StringBuffer("User-Agent: ").append(agentName).append(" (dsj_RTP_SOURCE - ").append(DSEnvironment.getJarVersion()).append(")").toString(); }
		
		numChannels = streamUrls.length; // might change later
		socket = new Socket[numChannels];
		this.streamResolved = new boolean[numChannels];
		streamPorts = new int[numChannels];

		// Socket work runs on a separate thread so the constructor returns at once; any exception
		// from resolveStreams, including the timeout, ends that thread without reaching the
		// caller.
		sendEvent(SS_CONNECT);
		
		// start connection process
		final Runnable init = new Runnable() { 
			public final void run() { 
				try { 
					resolveStreams(RTPSource.this); 
				} catch(Exception e) { 
				} 
			} 
		}; 
		new Thread(init).start();
	}
	
	public static void setMinBufferTime(int ms) {
		// Values below 80 are raised, so setMinBufferTime(50) stores 80.
		minBufferTime = Math.max(80, ms);
	}
	
	public int getMinBufferTime() {
		return minBufferTime;
	}
	
	/**
	 * Opens every stream first, then waits in 100 ms steps for the receivers to mark the streams
	 * resolved. Returns true if all or some streams delivered data before TIMEOUT; with none it
	 * closes the source and throws.
	 */
	private boolean openStreams() throws IOException {
		InetAddress localAddress;
		DatagramSocket dsocket = null;
		for (int i=0; i< streamUrls.length; i++)	{
			host = getUrlPart(streamUrls[i], 1);
			port = Integer.parseInt(getUrlPart(streamUrls[i], 2));
			streamPorts[i] = port;
			multicast = DSJUtils.isMulticast(host);

			if(multicast)
			{ 
				// use MulticastSocket
				MulticastSocket msocket = new MulticastSocket(port) ;

				// try setting the interface (only if not user-defined) ...first search
				// for "localhost" ips among all ips of all neworkinterfaces
				Enumeration nis = NetworkInterface.getNetworkInterfaces();
				boolean found = false;
				localAddress = null;
				// The interface search runs only when no interface is set; it looks for an
				// interface address equal to the local host address, and if none matches the last
				// interface and address examined stay in use.
				if (theInterface==null) {
					while (nis.hasMoreElements() && !found) {
						try{
							try {
								theInterface = (NetworkInterface) nis.nextElement();
							} catch(NoSuchElementException nse) {
								continue;
							}
							for (Enumeration e = theInterface.getInetAddresses(); e.hasMoreElements(); )
							{
								try {
									localAddress = (InetAddress)e.nextElement();
								} catch(NoSuchElementException nse) {
									break;
								}
								if (localAddress == null) break;
								if (localAddress.getHostAddress().equalsIgnoreCase(InetAddress.getLocalHost().getHostAddress())) {
									found = true;
									break;
								}
							}
						}catch(Exception e)
						{ DSJUtils.logln(4, e.toString());}
					}
				}
				else
				{
					// A preset interface uses its first address.
					localAddress = theInterface.getInetAddresses().nextElement();
				}
				DSJUtils.logln(4, "RTP multicast, using interface: "+theInterface);
				msocket.setInterface(localAddress);
				this.address = InetAddress.getByName(host);
				msocket.joinGroup(this.address);

				ChannelReceiver mcr = new ChannelReceiver(msocket, i);
				receivers.add(mcr);
				mcr.start();
			}
			else		{ 
				// unicast ...use receiver
				dsocket = new DatagramSocket(localPorts[i]);
				// Binding to the local client port and connecting to the sender limits this socket
				// to datagrams from that host and port.
				dsocket.connect(InetAddress.getByName(host), port);
				handle = new ChannelReceiver(dsocket, i);
				receivers.add(handle);
				handle.start();
			}
			
			// Sent once per opened stream.
			sendEvent(SS_CONNECTED);
		}
		
		// start 'countdown'
		while(!allResolved)
		{
			int sum = 0;
			for (int i=0; i< streamUrls.length; i++)	{
				if(streamResolved[i]) sum++;
			}
			allResolved = sum == streamUrls.length;
			try
			{
				waitedMillis += 100;
				// Each pass adds 100 ms, so the loop gives up once waitedMillis exceeds TIMEOUT.
				if(waitedMillis<=TIMEOUT)	Thread.currentThread().sleep(100);
				else if(sum>0){
					// Example: two URLs where only the first sent packets give sum 1 after the
					// timeout, so numChannels becomes 1 and setup continues with one channel.
					numChannels = sum; //still play with this
					dispatchEvent("not all streams could be resolved", 12);
					return true;
				}
				else break;
			}
			catch(Exception e) { }
		}
		// Reached only through the break, when no stream delivered anything.
		if(!allResolved){
			closeSource(true);
			throw new DSJException("no data received for "+(((float)TIMEOUT)/1000)+" seconds", DSJException.E_TIMEOUT);
		}
		return true;
	}

	/**
	 * Stops delivery, then closes channels, RTCP, receivers and sockets, and cancels the watchdog;
	 * closing a receiver's socket also ends its blocked receive call. An exception skips the
	 * remaining steps without being reported.
	 */
	public void closeSource(boolean forceRelease)  {
		try
		{
			deliver = false;

			for(int zz = 0; zz < channels.size(); zz++)
			{
				((RTPChannel)channels.get(zz)).close();
			}

			if (rtcp != null)
				rtcp.close();

			if(receivers != null)
			{
				for(int i = 0; i < receivers.size(); i++)
				{
					((ChannelReceiver)receivers.get(i)).shutdown();
				}
				receivers.removeAllElements();
			}
			for(int i = 0; i < socket.length; i++)
			{
				if(socket[i] != null) socket[i].close();
			}
			if(watchdogTask!=null) watchdogTask.cancel();
			DSJUtils.logln(2, "RTPSource closed");
		}
		catch(Exception ioe)
		{
		}
	}

	/**
	 * Reports the largest last-sent time of all channels, or 0 when no channel exists yet.
	 */
	public int getSourceTime()	{
		sourceTime = 0;
		for(int i = 0; i < channels.size(); i++)
		{
			sourceTime = Math.max(sourceTime, ((RTPChannel)channels.get(i)).getLastSentTime());
		}
		return sourceTime;
	}

	/**
	 * Replaces any pending flush task with a new FlushTask, scheduled with 1000 and -1 as timing
	 * arguments.
	 */
	public void setSourceTime(int millis)	{
		if(timerTask!=null){
			timerTask.cancel();
			timerTask = null;
		}
		timerTask = new FlushTask(millis);
		scheduleTask(timerTask, 1000, -1);
	}
	
	public void setSourceRate(float rate)	{
		if(!getBuffered()) return;
	}

	public DSGraph createGraph(int flags) {
		return createGraph(flags, null, null);
	}

	/**
	 * With an existing graph this returns it after collecting the filters of channels that have
	 * one, completing setup if the graph is not active, and starting RTCP once. Otherwise it
	 * builds the graph, adds optional filters, waits for the channels' filters, and trims their
	 * buffers.
	 */
	public DSGraph createGraph(int flags, DSFilterInfo vc, DSFilterInfo ac) {
		if (graph != null)
		{
			// Waits up to TIMEOUT only when no filter has been built yet.
			if(builtChannels == 0)  { 
				int waited = 0;
				while(builtChannels < channels.size() && waited <= TIMEOUT){
					try { Thread.currentThread().sleep(100); } catch(Exception e) {}
					waited += 100;
				} 
			}
			
			filters = new CompressedJavaSource[channels.size()];
			RTPChannel[] chans = new RTPChannel[channels.size()];
			for (int i = 0, c = 0; i < channels.size(); i++)
			{
				if(((RTPChannel)channels.get(i)).getSourceFilter() != null)
				{
					filters[c] = ((RTPChannel)channels.get(i)).getSourceFilter();
					chans[c++] = (RTPChannel)channels.get(i);
				}
			}

			if(pcl != null)	graph.addPropertyChangeListener(pcl);
			
			if (!graph.getActive())
			{
				graph.setupComplete();
				graph.stop();
				sendEvent(SS_SETUP);				
			}

			if (rtcp == null)
			{
				startRtcp();
			}

			if(vc!=null || ac!=null)
			{
				postEvent(-12, 12);
			}

			return graph;
		}
		// 0x200 equals the 512 that createSourceFilter passes when it has to create the graph
		// itself.
		graph = DSGraph.createFilterGraph(flags | 0x200, pcl);
		//add custom filters / encoders - can be null
		
		if(vc!=null && !vc.getName().equalsIgnoreCase("none")) {
			if (graph.addFilterToGraph(vc)==null)
			{
				postEvent(-12, 12);
			}
		}
		if(ac!=null && !ac.getName().equalsIgnoreCase("none")) {
			if (graph.addFilterToGraph(ac)==null)
			{
				postEvent(-12, 12);
			}
		}
		
		// Waits in 100 ms steps until createSourceFilter has counted a filter for each channel;
		// once any data has arrived the limit doubles to 2*TIMEOUT, after which it logs and
		// continues with the filters built so far.
		while(numChannels<=0 || builtChannels < numChannels){
			try {
				Thread.currentThread().sleep(100);
				waitedMillis += 100;
				if(waitedMillis<=(dataReceived ? 2*TIMEOUT : TIMEOUT)) continue;
				DSJUtils.logln(1, "RTPSource: only "+builtChannels+" of "+numChannels+" ch. built!");
				break;
			} catch(Exception e) {	}
		}
		
		//fill in created filters for playing/transform graph(s) & recording paths
		if(channels.size() != 0 && builtChannels != 0){
			filters = new CompressedJavaSource[builtChannels];
			RTPChannel[] chans = new RTPChannel[builtChannels];
			for (int i = 0, fc = 0; i < channels.size(); i++)
			{
				if(((RTPChannel)channels.get(i)).getSourceFilter() != null)
				{
					filters[fc] = ((RTPChannel)channels.get(i)).getSourceFilter();
					chans[fc] = (RTPChannel)channels.get(i);
					fc++;
				}
			}
		}
		else
		{
			// Without any built filter the source and graph are released before the exception is
			// thrown.
			closeSource(true);
			graph.dispose();
			throw new DSJException("RTSPSource could not resolve streams", DSJException.E_UNKNOWN);
		}

		graph.setupComplete();
		graph.stop();
		
		if (rtcp == null)
			startRtcp();
		
		// Aligns the channels: each filter drops what it has buffered beyond the smallest buffer
		// minus minBufferTime. Example: buffers of 1200 and 900 ms with minBufferTime 500 give
		// 900, and each filter gets flushBuffers(400); if the smallest buffer is 500 or less
		// nothing is flushed.
		int minBufferedChannel = Integer.MAX_VALUE;
		for (int i = 0; i < filters.length; i++)
		{
			minBufferedChannel = Math.min(minBufferedChannel, filters[i].getBufferedTime());
		}
		for (int i = 0; i < filters.length; i++)
		{
			if(minBufferedChannel>getMinBufferTime()) filters[i].flushBuffers(minBufferedChannel-getMinBufferTime());
		}
		
		sendEvent(SS_SETUP);				

		return graph;
	}

	/**
	 * The watchdog is scheduled only when the RTCP channels were created; on failure rtcp is set
	 * back to null so a later createGraph call retries.
	 */
	private void startRtcp() {
	try{
		// Sized to numChannels and filled only with channels that have a source filter, so
		// trailing entries may stay null.
		RTPChannel[] chans = new RTPChannel[numChannels];
		for (int i = 0, fc = 0; i < channels.size(); i++)
		{
			if(((RTPChannel)channels.get(i)).getSourceFilter() != null)
			{
				chans[fc++] = (RTPChannel)channels.get(i);
			}
		}
		
		rtcp = new RTCPHandler(firstUrl, true);

		// prepare with -1 port where needed (in case, some channel(s) not connected)
		if(channels.size()<streamPorts.length)
		{
			for(int i = channels.size(); i < streamPorts.length; i++) 
			{ 
				streamPorts[i] = -1; 
			}
		}
		
		if (rtcp.createRTCPChannels(rtcpPort, streamPorts, chans))	{
			rtcp.sendRTCP(202, false);
			scheduleTask(watchdogTask = new DataWatchdogTask(), 0, 1000);
		}
		else
		{
			// TODO: if fails, let close source, unblock createGraph & report error
			rtcp = null;
		}
	} catch(Exception e) { e.printStackTrace(); }
	}

	private static String getUrlPart(String url, int part) {
		String result;
		int startIdx = url.indexOf("//") + 2;

		if (startIdx == 1) //couldn't find
			startIdx = 0;

		switch (part) {
			case 0  :
				result = url.substring(0, startIdx);
				break;
			case 1  :
				try {
					result = url.substring(startIdx, url.indexOf(":", startIdx));
				}
				catch(Exception e) {
					result = url.substring(startIdx, url.indexOf("/", startIdx));
				}
				break;
			case 2 :
				try {
					if(url.indexOf(":", startIdx) < 0 ) { result="554"; } //default rtsp
					else result = url.substring(url.indexOf(":", startIdx) + 1, url.length());
				}
				catch(Exception e) {
					result = "554";
				}
				break;
			default:
				result = "?";
				break;
		}

		return result;
	}

	/**
	 * Maps static RTP payload types to four-character codes, padded with spaces to four characters
	 * for subTypeFromFCC; any type not listed returns null.
	 */
	private static String getPayloadName(int plt) {
		switch(plt)
		{
		case 0: return "PCMU";
		case 1: return "1016";
		case 2: return "G721";
		case 3: return "GSM ";
		case 4: return "G723";

		case 5: return "DVI4";
		case 6: return "DVI4";
		case 7: return "LPC ";
		case 8: return "PCMA";
		case 9: return "G722";

		case 10: return "L16 ";
		case 11: return "L16 ";
		case 12: return "QCEL";
		case 13: return "CN  ";
		case 14: return "MPA ";
		case 15: return "G728";

		case 16: return "DVI4";
		case 17: return "DVI4";
		case 18: return "G729";

		case 26:  return "JPEG";
		case 28:  return "nv  ";
		case 31:  return "H261";
		case 32:  return "MPV ";
		case 33:  return "MP2T";
		case 34:  return "H263";
		}
		return null;
	}
	
	/**
	 * Returns the existing channel for this payload type or appends a new one named by its 1-based
	 * position; on any exception it prints the trace and returns null.
	 */
	private RTPChannel getOrCreateChannel(int plt) {
		try
		{
			RTPChannel chan;

			for (int i = 0; i < channels.size(); i++)
			{
				chan = (RTPChannel)channels.get(i);
				if (chan.getPayloadType() == plt)
					return chan;
			}
			
// TODO: all this depends on net stream type		
			chan = new RTPChannel(this, String.valueOf(channels.size()+1), plt, channels.size());
			DSMediaType md = null;
			// Payload types up to 18, the audio encodings in getPayloadName, get major type 1;
			// higher types get 0.
			if(plt<=18) { md = new DSMediaType(1, DSJUtils.subTypeFromFCC(getPayloadName(plt)), 0); }
			else		{ md = new DSMediaType(0, DSJUtils.subTypeFromFCC(getPayloadName(plt)), 0); }
			chan.setMediaType(md);
			chan.setSDPCodecInfo(String.valueOf(plt));
		
// end TODO			

			channels.addElement(chan);
			DSJUtils.logln(new StringBuffer("RTPSource, created channel: ").append(chan).toString());

			return chan;
		} catch(Exception e){ e.printStackTrace(); }
		return null;		
	}
	
	/**
	 * Posts SS_STREAMS_READ only if it was not the last event, then waits up to 4 seconds for
	 * createGraph to make the graph and creates one itself if none appears.
	 */
	public CompressedJavaSource createSourceFilter(int index, DSMediaType mt)  {
		if(lastEventCode!=SS_STREAMS_READ) postEvent(SS_STREAMS_READ, -DSFiltergraph.SOURCE_STATE_CHANGED);
		
		long start = System.currentTimeMillis();
		while(graph==null && System.currentTimeMillis()-start<4*1000l) 
		{		try { Thread.currentThread().sleep(100);
			}catch(Exception e) {}
		}		
		if(graph == null) { graph = DSGraph.createFilterGraph(512, null); }

		DSJUtils.logln(3, "creating source filter for: "+mt.toString());
		int filterFlags = 0;

		filterFlags |= sourceFlags;
		filterFlags |= 2;

		CompressedJavaSource mjs = graph.insertCompressedSourceFilter(filterFlags, mt, this);
		// Incremented under the source's lock; the wait loops in createGraph poll this count.
		synchronized(this){ builtChannels++; }
		
		return mjs;
	}

	public CompressedJavaSource[] getSourceFilters() {
		return filters;
	}

	/**
	 * Reports the failure as an event, then releases the sockets and the graph.
	 */
	public void notifyChannelFailure(int index, int stat, String message)
	{
		dispatchEvent(message, 12);
		closeSource(true);
		graph.dispose();
	}
	
	static boolean resolveStreams(RTPSource rtps) throws IOException { return rtps.openStreams(); }
	static boolean[] getStreamResolved(RTPSource rtps) { return rtps.streamResolved; }
	static boolean setDataReceived(RTPSource rtps, boolean b) { rtps.dataReceived = b; return b; }
	/**
	 * RTCP packet types 200 to 204 sit in the second header byte; the receiver takes its top bit
	 * as the marker, so 200 becomes 72 and 204 becomes 76.
	 */
	static boolean isRtpPayloadType(RTPSource rtps, int type) {
		// payload types 72..76 are RTCP packets
		if ((type >= 72 && type <= 76))
			return false;
		else
			return true;
	}
	static RTPChannel getChannel(RTPSource rtps, int pt) { return rtps.getOrCreateChannel(pt); }

	static RTCPHandler getRtcpHandler(RTPSource rtps) { return rtps.rtcp; }
	/**
	 * Tells every channel the stream has ended through prepareNextPacket with -1 values, sends an
	 * RTCP packet of type 203 (ignoring any failure, including a missing handler), then raises
	 * SS_EOS.
	 */
	static void sendEndOfStream(RTPSource rtps){
		for(int i = 0; i < rtps.channels.size(); i++){
				((RTPChannel)rtps.channels.elementAt(i)).prepareNextPacket(-1, -1, -1, false);
			}
			try {
				rtps.rtcp.sendRTCP(203, false);
			} catch(Exception e) {}
			rtps.sendEvent(SS_EOS);
	}
	static boolean hasDataReceived(RTPSource rtps) { return rtps.dataReceived; }
	
	//**************************************************************************************************
	// Class used as data consumer (using receiver-threads) for filters with push pins 
	//**************************************************************************************************

	final class ChannelReceiver extends SourceHandle {

		private DatagramSocket socket;
		/**
		 * One 1500-byte buffer is reused for every datagram; a longer datagram is cut to the
		 * buffer length.
		 */
		private DatagramPacket packet;
		private RTPChannel channel;
		private int streamIndex;
		private int packetCount, readLength;
		private boolean skipping, running;
		/**
		 * First 8 bytes of the previous packet: flags, payload type, sequence number and
		 * timestamp.
		 */
		private byte[] lastHeader;
		private int headerLength;

		ChannelReceiver(DatagramSocket ds, int idx) {
			lastHeader = new byte[8];
			streamIndex = idx;
			this.socket = ds;
			byte[] ba = new byte[1500];
			packet = new DatagramPacket(ba, ba.length);
			running = true;
		}

		/**
		 * Closing the socket makes the blocked receive call throw, which ends run through the
		 * "socket closed" check.
		 */
		final void shutdown() {
			running = false;
			socket.close();
		}

		// Receiver run method
		public final void run()	{
			// absolute length of a packet
			int packetLength;

			// payload type and sequence number of a packet
			int payloadType, sequenceNumber;

			// RTP timestamp
			int timestamp;

			// CSRC count
			int cc;

			// marker bit
			boolean markerBit;


			while(running)	{
				try {
					synchronized(this) {
						// Blocks while the source is paused and the graph active, until notify is
						// called on this receiver.
						while(RTPSource.this.sourcePaused && RTPSource.this.graph.getActive()) { wait(); }
					}
					socket.receive(packet);
					// The first packet marks this stream resolved for the countdown in
					// openStreams.
					streamResolved[streamIndex] = true;
					setDataReceived(RTPSource.this, true);

					packetLength = packet.getLength();
					byte[] someData = packet.getData();

					// skip packets whose first 8 header bytes repeat those of the previous packet
					boolean theSame = true;
					for(int i = 0; i < lastHeader.length; i++)
					{
						if(someData[i] != lastHeader[i])
						{
							theSame = false;
							break;
						}
					}
					// Copied after the comparison, so the next packet is compared with this one.
					System.arraycopy(someData, 0, lastHeader, 0, lastHeader.length);
					if(theSame)
					{
						continue;
					}

					for(int i = 0; i < packetLength; i++)	{

						// Only byte 0 is treated as a header; when its top bit is clear, every
						// byte of the packet follows the path chosen by the previous packet.
						if (i == 0 && (someData[i] & (1 << 7)) != 0) {
							// starting new packet	

							timestamp = ((someData[i + 4] & 0xff) << 24
									| (someData[i + 5] & 0xff) << 16
									| (someData[i + 6] & 0xff) << 8
									| (someData[i + 7] & 0xff));

							markerBit = (someData[i + 1] & (1 << 7)) != 0;

							payloadType = (someData[i + 1] & 0xff) & 0x7f;

							if (RTPSource.isRtpPayloadType(RTPSource.this, payloadType)) {

								this.skipping = false;				

								cc = someData[i] & 0xf;

								sequenceNumber = (((someData[2] & 0xff) << 8)
										| (someData[3] & 0xff));

								try {
									channel = getChannel(RTPSource.this, payloadType);
									if (channel != null)
									{
										// take the packet's ssrc if the channel has none yet
										if(channel.getSSRC() == -1)
										{
											// The SSRC in bytes 8 to 11 is taken only from the
											// first packet a channel sees.
											int ssrc = (someData[8]&0xff)<<24 | (someData[9]&0xff)<<16 | (someData[10]&0xff)<<8 | (someData[11]&0xff);
											channel.setSSRC(ssrc);
										}
										// The length passed is the packet length minus the 12-byte
										// fixed header.
										channel.prepareNextPacket(timestamp, packetLength - 12, sequenceNumber, markerBit);
									}
									else
										DSJUtils.logln(2, "ERROR channel for plt:"+payloadType+"is null ");
								} catch (DSJException dsje) {
									// Any DSJException stops this receiver; only no-handler and
									// timeout errors raise an event first.
									if (dsje.getErrorCode() == DSJException.E_NO_HANDLER) {
										dispatchEvent("ERROR no handler for rtp payload type: "+payloadType, 12);
									} else if (dsje.getErrorCode() == DSJException.E_TIMEOUT) {
										dispatchEvent(dsje.toString(), 12);
									}
									shutdown();
									return;
								}

								// header is 12 (minimum) + cc
								headerLength = 11 + (cc << 2);
								i+=headerLength;
								readLength = 0;
							}
							else
							{
								// Bytes of an RTCP-typed packet are passed to the RTCPHandler
								// instead of a channel, but only once it exists.
								this.skipping = true;
								
								// payloadType is RTCP packet! do RTCP
								// hook up with RTCPHandler ...it updates by self
								if(getRtcpHandler(RTPSource.this) != null)
								{
									getRtcpHandler(RTPSource.this).prepareNextPacket(streamIndex, packetLength-12);
								}
							}
						}				
						else if(!this.skipping)
						{
							if(channel != null)
							{
								readLength++;
								channel.read(someData[i]);
							}
						}
						else
						{
							// hook up with RTCPHandler ...it updates by self
							if(getRtcpHandler(RTPSource.this) != null)
							{
								getRtcpHandler(RTPSource.this).read(streamIndex, someData[i]);
							}
						}
					}
					packetCount++;
				} catch (Exception e)	{
					// Other exceptions keep the loop running; only a message containing "socket
					// closed" stops it.
					if(e.toString().indexOf("socket closed")!=-1) running = false;
				}
			}
		}
	}

	/**
	 * Runs on the timer started by startRtcp; idleTicks counts consecutive ticks without data.
	 */
	private final class DataWatchdogTask extends TimerTask {
		private final RTPSource source;
		private int ticks, idleTicks;
		private DataWatchdogTask() { 
			source = RTPSource.this; 
		}

		public final void run() {
			try {
				ticks++;
				// Any packet since the last tick, or a paused source, resets the idle count.
				if(hasDataReceived(source) || source.sourcePaused){
					idleTicks = 0;
				}else{
					DSJUtils.logln(2, "no more data?");
					idleTicks++;
					// The fifth idle tick in a row ends the stream and stops this task.
					if(idleTicks>4){
						DSJUtils.logln(2, "sending eof");
						sendEndOfStream(source);
						cancel();
						return;
					}
				}
				//TODO: octets since last	
				if(ticks%10==0){
					try {
						getRtcpHandler(source).sendRTCP(201, true); 
					} catch(Exception e) {}
				}
				// Cleared on every tick so the next tick only sees packets received after this
				// one.
				setDataReceived(source, false);
			} catch(Exception e){
			
			}

		}
	}
			
	/**
	 * Flushes every filter's buffers, calling flush where flushBuffers returns 0 and passing true
	 * only for the last filter, then raises the shared minimum buffer time to 5000 ms.
	 */
	private final class FlushTask extends TimerTask {
		
		private final RTPSource source;
		
		private FlushTask(int ticks) { 
			source = RTPSource.this; 
		}
		
		public final void run() {
			try {
				for(int i = 0; i < source.filters.length; i++) { 
					int res;
					if((res = source.filters[i].flushBuffers(i==source.filters.length-1))==0)
					   source.filters[i].flush();
				}
				setMinBufferTime(5000);
			} catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}
}
