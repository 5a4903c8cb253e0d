package de.rennotro.dsj.src;

import de.rennotro.dsj.CompressedJavaSource;
import de.rennotro.dsj.DSEnvironment;
import de.rennotro.dsj.DSFilter;
import de.rennotro.dsj.DSFilterInfo;
import de.rennotro.dsj.DSFiltergraph;
import de.rennotro.dsj.DSGraph;
import de.rennotro.dsj.DSJException;
import de.rennotro.dsj.DSJUtils;
import de.rennotro.dsj.DSMediaType;
import de.rennotro.dsj.src.rtp.RTCPHandler;
import de.rennotro.dsj.src.rtp.RTPChannel;

import java.beans.PropertyChangeListener;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Enumeration;
import java.util.TimerTask;
import java.util.Vector;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.LookAndFeel;
import javax.swing.UIManager;

/**
 * Fields such as socket, in, out, graph, filters, live, sourceFlags, numChannels, builtChannels
 * and theInterface are not declared here and come from NetworkSource; this class reads and writes
 * them directly.
 */
public class RTSPSource extends NetworkSource {
	
	/**
	 * Both are static, so every instance shares them: parseSdp can overwrite trackControlPrefix
	 * with a prefix learned from one server's SDP, and it switches lineEnd to "\n" while it parses
	 * a section without CRLF, then sets it back.
	 */
	private static String trackControlPrefix = "a=control:trackID=", lineEnd = "\r\n";
	/**
	 * One random cookie per class load, shared by all tunnelled sessions, pairs the HTTP GET and
	 * POST connections. Masking with Long.MAX_VALUE clears the sign bit, so toHexString yields at
	 * most 15 significant hex digits instead of a 16-digit two's-complement form.
	 */
	private static String sessionCookie = Long.toHexString(new SecureRandom().nextLong() & Long.MAX_VALUE);

	
	/**
	 * Milliseconds setupSession waits for the first UDP datagram before switching to TCP. A value
	 * of 0 or less also stops connect2 from opening the control socket at all.
	 */
	private static int tcpRolloverTimeout = 3000;
	/**
	 * udpReceivers holds UdpReceiver threads for unicast and the raw MulticastSocket for
	 * multicast, and closeUdpReceivers tells them apart by cast. channels keeps one RTPChannel per
	 * SDP media section, in SDP order, and that order is the index used by sessionIds, ttls and
	 * the serverPorts pairs.
	 */
	private Vector udpReceivers = new Vector(), channels = new Vector();
	/**
	 * Static, so setMinBufferTime from any instance, including the live-stream path of connect2
	 * and parseRange, changes the value for all instances.
	 */
	private static int minBufferTime = 10000;
	/**
	 * cseq starts at 1 and is post-incremented by appendCseq for every request. requestType is set
	 * by each request method (0 OPTIONS, 1 DESCRIBE, 2 SETUP, 3 PLAY, 4 TEARDOWN, 10 seek PLAY)
	 * and read by sendCommand to choose how to read and judge the reply. transportMode 1 selects
	 * interleaved TCP transport.
	 */
	private int serverType = -1, cseq = 1, elapsedTime, transportMode = 0, requestType, blockSize = 4096, lastSeqNumber;
	private int defaultBufferTime = 800;
	/** Frame rate of the video stream, 0 until known. */
	private float frameRate;
	private int maxPacketSize = 1500;
	private int rtcpRoundRobin;
	private RTCPHandler rtcpHandler;
	/**
	 * UDP receivers bind localPort + 2*i for channel i, and SETUP advertises the same pairs.
	 * handleSdp may overwrite this static value from an m= line.
	 */
	private static int localPort = 8080;
	/**
	 * serverPorts holds an RTP/RTCP port pair per channel at indices 2i and 2i+1 in the ordinary
	 * path; ttls is indexed by channel position.
	 */
	private int[] serverPorts, ttls;
	/**
	 * readBuffer is used only by transact, which takes one read of up to 1500 bytes per reply.
	 */
	private byte[] decodedConfig, readBuffer = new byte[1500];
	private String userAgent = "User-Agent: dsj_RTSPSource ("+DSEnvironment.getJarVersion()+")";
	private String[] destinationAddresses, sessionIds, controlUrls;
	private String sourceUrl, requestBuffer, lastResponse, serverAddress;
	/**
	 * username2 and password come from a constructor, the URL or the login dialog in sendCommand.
	 * realm and nonce come from the last WWW-Authenticate header, and digestUri is the URL path
	 * used in digest hashing.
	 */
	private String username2, password, authScheme, realm, nonce, digestUri, multicastSuffix;
	private String streamBaseUrl;
	private String redirectUrl = "";
	/**
	 * State flags shared by the request methods and reader threads; described and setupDone gate
	 * describe, setup and teardown, and udpDataReceived and longTimeout are set by reader threads
	 * to signal that data arrived.
	 */
	private boolean described, setupDone, playing, udpDataReceived, wmServer, multicast, live555Server, 
		realServer, redirected, retryConnect, interleavedData, timestampSourceSet, asfHeaderSeen, 
		asfStream, sdpOnly, sapStream, longTimeout, endOfStream, slowEof, authRequired, authRetried, 
		basicAuth;
	private boolean seekable = true;
	private boolean openControlSocket = true;
	private boolean interleaved, noTrackId, tunnelled, axis;
	/**
	 * In connectTunnel, tunnelOut writes to tunnelGetSocket and carries the POST and every
	 * base64-encoded RTSP request, while the replies and the media arrive on socket's input after
	 * the GET.
	 */
	private Socket tunnelGetSocket;
	private OutputStream tunnelOut;
	

	/**
	 * Create a RTSPSource for the supplied RTSP URL and connects to the stream.
	 * Local port 8080 is used.
	 * @param url RTSP source URL
	 * @param l Listener that receives property change events
	 * @throws IOException
	 */
	public RTSPSource(String url, PropertyChangeListener l) throws IOException {
		// bufferFlags 0 means not live; the control socket is opened when tcpRolloverTimeout is
		// positive.
		connect2(url, 0, l);
	}
	
	/**
	 * Creates a RTSPSource for the supplied RTSP URL and connects to the stream.
	 * @param url RTSP source URL
	 * @param bufferFlags Source flags
	 * @param l Listener that receives property change events
	 * @throws IOException
	 */
	public RTSPSource(String url, int bufferFlags, PropertyChangeListener l) throws IOException {
		connect2(url, bufferFlags, l);
}
	
	
	/**
	 * Creates a RTSPSource for the supplied RTSP URL and connects to the stream.
	 * Local port 8080 is used.
	 * @param url RTSP source URL
	 * @param username User name (if required)
	 * @param password Password (if required)
	 * @param l Listener that receives property change events
	 * @throws IOException
	 */
	public RTSPSource(String url, String username, String password, int bufferFlags, PropertyChangeListener l) throws IOException {
		// Stored before connect2, which replaces them if the URL itself carries credentials.
		this.username2 = username; this.password = password;
		connect2(url, bufferFlags, l);
	}

	
	/**
	 * Parses credentials out of the URL, picks the mode (HTTP tunnel, SAP, SDP-only or RTSP), and
	 * runs the session setup. After a redirect it closes the session without an SS_CLOSED event
	 * and calls itself with the new URL.
	 */
	private void connect2(String url, int bufferFlags, PropertyChangeListener l) throws IOException {
		sourceType = 5;
		frameRate = 0;
		
		try {		
			if(url.indexOf("?username=") != -1) {
				this.username2 = url.substring(url.indexOf("?username=")+10, url.indexOf("&password"));
				this.password= url.substring(url.indexOf("password=")+9);
				url = url.substring(0, url.indexOf("?username="));
			}
			if(url.indexOf("@") != -1) {
				this.username2 = url.substring(url.indexOf("://")+3, url.indexOf(":", url.indexOf("://")+3));
				this.password = url.substring(url.indexOf(":", url.indexOf("://")+3)+1, url.indexOf("@"));
				url =   urlPart(url, 0)+url.substring(url.indexOf("@")+1);
			}
		}catch(Exception e) { e.printStackTrace(); DSJUtils.logln("error reading credentials"); }	
		
		this.sourceUrl = url;
		this.path = url;
		this.pcl = l;
		this.sourceFlags = bufferFlags;
		// Bit 0x10 of bufferFlags, or a non-positive rollover timeout, suppresses the control
		// socket.
		openControlSocket = (((bufferFlags & 0x10) == 0) && tcpRolloverTimeout > 0);
		
		// Bit 0x80 marks the source live: the default timeout is applied, minBufferTime drops to
		// defaultBufferTime (800 ms) and seeking is disabled.
		live = (bufferFlags & 0x80) == 0 ? false : true;
		if(live) {
			applyDefaultTimeout();
			setMinBufferTime(defaultBufferTime);
			seekable = false;
		}
		// axis only feeds KeepAliveTask, which then sends OPTIONS keep-alives over the tunnel when
		// no RTCP handler exists.
		try { axis = sourceUrl.toLowerCase().indexOf("axis") != -1; } catch(Exception e) {  }
	
		DSJUtils.logln(4, "opening: "+sourceUrl);
		
		if(agentName.length() > 0) userAgent = "User-Agent: "+agentName+" (dsj_RTSP_SOURCE "+DSEnvironment.getJarVersion()+")";
		
		// Any scheme containing "http" means RTSP over HTTP; connectTunnel performs the whole
		// negotiation and starts the reader, so the constructor returns here.
		if(urlPart(url, 0).toLowerCase().indexOf("http") != -1) {
			openControlSocket = false;
			if(!connectTunnel(new URL(url))) throw(new DSJException("error setting up RTSP session: "+lastError, DSJException.E_UNKNOWN));
			return;
		}
		
		// Chosen only by substrings of the URL: sdpOnly needs ".sdp" and no "rtsp:", and sapStream
		// needs "sap" with neither "rtsp:" nor ".sdp".
		asfStream = sourceUrl.toLowerCase().indexOf(".wmv") > 0 || sourceUrl.toLowerCase().indexOf(".asf") > 0 || sourceUrl.toLowerCase().indexOf(".wma") > 0;
		sdpOnly = sourceUrl.toLowerCase().indexOf(".sdp") > 0 && sourceUrl.toLowerCase().indexOf("rtsp:") < 0;
		sapStream = sourceUrl.toLowerCase().indexOf("sap") >= 0 && sourceUrl.toLowerCase().indexOf("rtsp:") < 0 && sourceUrl.toLowerCase().indexOf(".sdp") < 0;
		// The receiver runs on its own thread while this loop polls every 500 ms, with no upper
		// limit, until a session description is available.
		if(sapStream) {
			SapListener sl = new SapListener(sourceUrl);
			try { new Thread(sl.new SapReceiver()).start(); }catch(Exception e) {};

			while(sl.getSessionDescription() == null) {	try { Thread.sleep(500); } catch(InterruptedException e) {} }
			sendEvent(SS_CONNECT);
			handleSdp(sl.getSessionDescription());
			sl.stop();
			return;
		}
		
		digestUri = urlPart(sourceUrl, 4);
		
		if(!sdpOnly) {
			sendEvent(SS_CONNECT);
			if(openControlSocket) {
				// urlPart(…, 2) yields "554" when the URL names no port.
				socket = new Socket(urlPart(sourceUrl, 1), Integer.valueOf(urlPart(sourceUrl, 2)).intValue());
				in = socket.getInputStream();
				out = socket.getOutputStream();
			}

			// A false result with retryConnect set means DESCRIBE answered with a redirect: the
			// session is closed without the SS_CLOSED event (force false), and after 200 ms the
			// connection restarts against redirectUrl with the same flags and listener.
			if(!setupSession()) {
				if(retryConnect) {
					closeSource(false); retryConnect = false;
					try { Thread.currentThread().sleep(200); }catch(InterruptedException e){}
					connect2(redirectUrl, sourceFlags, pcl);
					return;
				}else { throw(new DSJException("error setting up RTSP session: "+lastError, DSJException.E_UNKNOWN)); }
			}
		}else { 
			byte[] sdpContent = null; 
			// SDP-only source: an HTTP URL is read completely into memory, anything else is
			// treated as a file path.
			if(url.indexOf("http") != -1) {
				HttpURLConnection huc = (HttpURLConnection)(new URL(url)).openConnection();
				if(huc == null) { throw(new DSJException("URLConnection, failed to open: "+url, 1)); }
				InputStream is = null;
				try { 
					is = huc.getInputStream();
					ByteArrayOutputStream bos = new ByteArrayOutputStream();
					byte[] buf = new byte[4096]; int n;
					while((n = is.read(buf)) != -1) bos.write(buf, 0, n);
					sdpContent = bos.toByteArray();

				}catch(Exception e) { throw(new DSJException("URLConnection, cant open stream: "+e.toString(), 1)); }
				finally { if(is != null) try { is.close(); } catch(IOException e) { } }
			}else{
				InputStream is = null;
				if(url.indexOf("file://") != -1) url = url.substring(url.indexOf("file://")+7);
				is = new FileInputStream(new File(url));
				sdpContent = new byte[is.available()];
				is.read(sdpContent, 0, is.available());
				
			}
			// handleSdp builds the channels from the description and calls setupSession to open
			// the UDP receivers.
			handleSdp(new String(sdpContent));
		}
	}
	
	
	/**
	 * Static, so it changes the port base for every instance created afterwards.
	 */
	public static void setLocalPort(int p) { localPort = p; }
	public int getLocalPort() { return localPort; }
	
	public static void setMinBufferTime(int bufferTime) { minBufferTime = bufferTime; }
	public int getMinBufferTime() { return minBufferTime; }
	
	/**
	 * Runs OPTIONS, DESCRIBE, SETUP and PLAY over the control socket, opens UDP or multicast
	 * receivers, and waits for the first datagram. Without one, it tears down and repeats the
	 * negotiation over TCP with interleaved data. Returns false when DESCRIBE or SETUP fails, and
	 * connect2 then retries or throws.
	 */
	private boolean setupSession() throws IOException {
		try {
			if(openControlSocket) {
		
				if(!sdpOnly) {
					sendEvent(SS_CONNECTED);
					String optionsReply = "";
					// A DSJException with an empty message and code 0 is what sendCommand throws
					// after a 401 once credentials are available, so OPTIONS is sent a second
					// time, now carrying the Authorization header.
					try { optionsReply = options(); }catch(DSJException dsje) { 
						if(dsje.getMessage().length() == 0 && dsje.getErrorCode() == 0) { 
							try { optionsReply = options(); } catch(DSJException e) { if(dsje.getMessage().length() == 0 && dsje.getErrorCode() == 0) throw(new IOException("invalid username / password")); }
						}else throw dsje;
					}

					// Substrings of the OPTIONS reply set serverType, which later picks the SETUP
					// URL form (2 appends "/track", 6 "/streamid=", 8 "/SubstreamId").
					if(optionsReply.indexOf("WMServer") > 0) { wmServer = true; serverType = 5; }
					else if(optionsReply.indexOf("555") > 0) { live555Server = true; serverType = 2; }
					else if(optionsReply.indexOf("VStream") > 0) { serverType = 4; }
					else if(optionsReply.indexOf("RealServer") > 0) { realServer = true; serverType = 6; }

					optionsReply.indexOf("PAUSE");

					// Cleared so that parseContentBase or the Transport reply of setup() supplies
					// this session's server address.
					serverAddress = null;

					// describe returns -1 after a redirect; returning false then lets connect2
					// reconnect because retryConnect is set.
					int describeResult = describe();
					if(!described || describeResult < 0) return false;
					else setup();
				}else sendEvent(SS_CONNECTED);
				

				if(setupDone) {
					
					// With wmServer set and an .asf/.wmv/.wma URL, the RTSP session and channels
					// are discarded; createGraph later builds the graph from sourceUrl with a
					// reader filter looked up by name.
					if(wmServer && asfStream) {
						try {
							teardown(true); socket.close();
							for(int i = 0; i < channels.size(); i++) { try { ((RTPChannel)channels.get(i)).close(); } catch(Exception ec) { } }
							return true;
						}catch(Exception e) { return true; }
					}
					
					// When transportMode is already 1, media is interleaved on the control socket,
					// so only PLAY and a TcpReader are needed.
					if(transportMode == 1) { 
						play();
						new Thread(new TcpReader()).start();
						playing = true;
						return true;
					}

					// Decided from serverAddress alone.
					multicast = DSJUtils.isMulticast(serverAddress);
										
					if(multicast) {
						// Steps over even indices so each channel's RTP port is used once; i/2 is
						// the channel index into ttls and destinationAddresses.
						for(int i = 0; i < serverPorts.length; i+=2) {
							MulticastSocket msocket = new MulticastSocket(serverPorts[i]);
							Enumeration enumeration = NetworkInterface.getNetworkInterfaces();
							InetAddress theAddress = null;
							
							// theInterface persists across iterations and calls: the first pass
							// picks the first interface with an address containing the local
							// host's address, and later passes take the first address of that same
							// interface.
							if(theInterface == null) {
								boolean match = false;
								while(enumeration.hasMoreElements() && !match) {
									theInterface = (NetworkInterface)enumeration.nextElement();
									try {
										Enumeration nums =  theInterface.getInetAddresses();
										while(nums.hasMoreElements())  {
											theAddress = (InetAddress)nums.nextElement();
											if(theAddress != null && theAddress.getHostAddress().indexOf(InetAddress.getLocalHost().getHostAddress()) != -1) {
												match = true;
												DSJUtils.log(4, "RTSP multicast, using interface: "+theInterface);
												break;
											}
										}
									}catch(Exception e) { 
										
									}
								}
							}else{
								Enumeration nums =  theInterface.getInetAddresses();
								if(nums.hasMoreElements()) theAddress = (InetAddress)nums.nextElement();
							}
							if(theAddress != null) 
								msocket.setInterface(theAddress);
							// A TTL is set only when positive; failures are logged and the socket
							// is still used.
							try { if(ttls[i/2] > 0) msocket.setTimeToLive(ttls[i/2]); } catch(Exception e) { DSJUtils.logln(e.toString()); }
							this.address = InetAddress.getByName(destinationAddresses[i/2]);
							msocket.joinGroup(this.address);
							DSJUtils.logln(4, "connected to: "+this.address+", port: "+serverPorts[i]+", ttl: "+ttls[i/2]);
							// streamReader ends up as the last receiver started. For multicast,
							// udpReceivers stores the MulticastSocket itself, so closeUdpReceivers
							// closes the socket through its ClassCastException branch.
							streamReader = new UdpReceiver(msocket, i/2);
							udpReceivers.add(msocket);
							streamReader.start();
						}
					}else{ // UDP
						for(int i = 0; i < serverPorts.length; i += 2) {
							try {
								DatagramSocket dgSocket = null;
								if (!sdpOnly) {
									// i is even, so channel k binds localPort + 2k, matching the
									// client_port pair sent in SETUP; with 8080 that is 8080 for
									// channel 0 and 8082 for channel 1. connect() limits reception
									// to the server's RTP port, while the SDP-only case binds to
									// the destination address instead.
									dgSocket = new DatagramSocket(localPort + i);
									dgSocket.connect(InetAddress.getByName(destinationAddresses[i/2]), serverPorts[i]);
								} else {
									dgSocket = new DatagramSocket(localPort + i, InetAddress.getByName(destinationAddresses[i/2]));
								}
								
								streamReader = new UdpReceiver(dgSocket, i/2);
								udpReceivers.add(streamReader);
								streamReader.start();
							}catch(Exception e) { e.printStackTrace(); }
						}
					}
					// PLAY is sent only after the receivers are listening.
					if(!sdpOnly) play();

					// Polls in 100 ms steps, accumulating elapsedTime; with the default 3000 ms
					// timeout that is about 30 sleeps before the loop gives up.
					while(!udpDataReceived) {
						try {
							if((elapsedTime += 100) > tcpRolloverTimeout) break;
							Thread.currentThread(); Thread.sleep(100);
						}catch(Exception e) { }
					}
				}
			}
			
			// Reached when no datagram arrived in time, or when no UDP setup was attempted at all.
			if(!udpDataReceived) {
				if (sdpOnly) {
					// An SDP-only source has no server to renegotiate with, so it closes, sets
					// elapsedTime to TIMEOUT and fails.
					closeSource(true);
					elapsedTime = TIMEOUT;
					throw(new DSJException("sdp, no data", DSJException.E_UNKNOWN));
				}
				if(setupDone) {
					DSJUtils.logln(1, "no udp data received for "+(tcpRolloverTimeout/1000f)+" seconds, switching to tcp");
					sendEvent(SS_TCP_ROLLOVER);
				}
				
				// Without wmServer set, the UDP session is torn down and the whole negotiation
				// reruns on a fresh TCP socket with CSeq restarted at 1.
				if(!wmServer) {
					if(openControlSocket) {
						try {
							teardown(true); closeUdpReceivers(); socket.close();
						}catch(Exception e) { DSJUtils.logln(5, "error closing udp connection: "+e.toString()); } 
			
						try { 
							for(int i = 0; i < channels.size(); i++) { try { ((RTPChannel)channels.get(i)).close(); } catch(Exception ec) { } }
							channels.removeAllElements();
						}catch(Exception e) { }
					}
					
					// Reset so describe() and setup() run again instead of returning early.
					described = setupDone = false;
					
					// A 1.5 s pause precedes the new TCP connection.
					try { Thread.currentThread(); Thread.sleep(1500);}catch(InterruptedException e){}						
					this.socket = new Socket(urlPart(sourceUrl, 1), Integer.valueOf(urlPart(sourceUrl, 2)).intValue());
					in = socket.getInputStream();
					out = socket.getOutputStream();
					if(!openControlSocket) sendEvent(SS_CONNECTED);
					cseq = 1;
					// transportMode 1 makes setup() request interleaved channels 0-1, 2-3, and so
					// on, instead of client ports.
					transportMode = 1;
					
					try { options(); }catch(DSJException dsje) { 
						if(dsje.getMessage().length() == 0 && dsje.getErrorCode() == 0) { 
							try { options(); } catch(DSJException e) { if(dsje.getMessage().length() == 0 && dsje.getErrorCode() == 0) throw(new IOException("invalid username / password")); }
						}else throw dsje;
					}
					describe();
					if(!described) return false;
					else{						
						setup(); if(!setupDone) return false;
					}
				}else{
					// With wmServer set, the existing control connection is kept; only the UDP
					// receivers go, and TcpReader reads the same stream.
					closeUdpReceivers();
				}
				
				streamReader = new TcpReader();
				streamReader.start();
				if(!wmServer) play();
			}
		}catch(Exception e) {  try { socket.close(); }catch(Exception ex) { } throw(e); }

		playing = true;
		return true;
	}
	
	
	/**
	 * RTSP over HTTP: a GET on socket opens the reply and media stream, a POST on tunnelGetSocket
	 * opens the request stream, and both carry the same x-sessioncookie. DESCRIBE, one SETUP per
	 * channel with TCP transport, and PLAY for each distinct session are then written
	 * base64-encoded over tunnelOut, and a TcpReader is started. Returns false only when the SDP
	 * yields no channels.
	 */
	private boolean connectTunnel(URL u) throws IOException {
		
		openControlSocket = false;
		sendEvent(SS_CONNECT);

		tunnelGetSocket = new Socket(InetAddress.getByName(u.getHost()),  u.getPort() < 0 ? 80 : u.getPort());
	    tunnelOut = tunnelGetSocket.getOutputStream();
		
		socket = new Socket(InetAddress.getByName(u.getHost()), u.getPort() < 0 ? 80 : u.getPort());	    
		in = socket.getInputStream();
		out = socket.getOutputStream();
		tunnelled = true;
		
		// An empty path becomes "index.html"; otherwise the query string is kept.
		String path = u.getPath().length() <= 0 ? "index.html" : u.getPath()+(u.getQuery() != null ? "?"+u.getQuery() : "");
		
		StringBuffer sb = null;		
		sb = new StringBuffer("GET ");
	    
	    sb.append(path+" HTTP/1.1"+lineEnd);
	    sb.append("Accept: application/x-rtsp-tunnelled"+lineEnd);
	    sb.append("x-sessioncookie: "+sessionCookie+lineEnd);
	    sb.append(userAgent+lineEnd);
	    sb.append("Host: "+u.getHost()+lineEnd);
	    sb.append("Connection: Keep-Alive"+lineEnd);
	    sb.append("Cache-Control: no-cache"+lineEnd);
	    
	    if(username2 != null && password != null) {
	    	String auth = new String(DSJUtils.base64encode((username2+":"+password).getBytes()));
	    	sb.append("Authorization: Basic "+auth+lineEnd);
	    }
	    sb.append(lineEnd);
	    
	    DSJUtils.logln(2, ">> to server:\n"+hideCredentials(sb.toString()));
	    
	    // Sent on socket and read from in; request throws a DSJException unless the reply contains
	    // "200 OK".
	    String s = request(sb.toString(), false, true);
	    
	    sendEvent(SS_CONNECTED);
	    
	    String host =  u.getHost()+(u.getPort() > 0 ? ":"+u.getPort() : "");
	    
	    // A server-supplied address line replaces the host used in the POST Host header and the
	    // DESCRIBE URL; parsing errors keep the original host.
	    if(s.indexOf("x-server-ip-address") != -1) {
	    	try {
		    	int ind = s.indexOf("x-server-ip-address")+"x-server-ip-address".length();
		    	host = s.substring(ind, DSJUtils.getNextLineBreak(s, ind));
	    	}catch(Exception e) { }
	    }
	    
	    sb.setLength(0);
	    
	    sb.append("POST ");
	    
	    sb.append(u.getPath()+(u.getQuery() != null ? "?"+u.getQuery() : "")+" HTTP/1.0"+lineEnd);
	    sb.append("Content-Type: application/x-rtsp-tunnelled"+lineEnd);
	    sb.append("x-sessioncookie: "+sessionCookie+lineEnd);
	    // The large declared body length lets the following base64 requests be written as one
	    // continuing POST body on the same connection.
	    sb.append("Content-Length: 32767"+lineEnd);
	    sb.append(userAgent+lineEnd);
	    sb.append("Host: "+host+lineEnd);
	    sb.append("Connection: Keep-Alive"+lineEnd);
	    sb.append("Cache-Control: no-cache"+lineEnd);
	    
	    if(username2 != null && password != null) {
	    	String auth = new String(DSJUtils.base64encode((username2+":"+password).getBytes()));
	    	sb.append("Authorization: Basic "+auth+lineEnd);
	    }
	    sb.append(lineEnd);
	    
	    DSJUtils.logln(2, ">> to server:\n"+hideCredentials(sb.toString()));
	    // No reply is read for the POST itself.
	    request(sb.toString(), true, false);
	    
	    sb.setLength(0);
	    
	    // Uses a literal CSeq 0 rather than appendCseq; the reply comes back on in.
	    sb.append("DESCRIBE rtsp://"+host+u.getPath()+(u.getQuery() != null ? "?"+u.getQuery() : "")+" RTSP/1.0"+lineEnd);
	    sb.append("CSeq: 0"+lineEnd);
	    sb.append("Accept: application/sdp"+lineEnd);
	    sb.append(userAgent+lineEnd);
	    if(authRequired) sb.append(authHeader("DESCRIBE")+lineEnd);
	    sb.append(lineEnd);
	    
	    DSJUtils.logln(2, ">> to server:\n"+hideCredentials(sb.toString()));
	    
	    s = request(new String(DSJUtils.base64encode(sb.toString().getBytes())), true, true);
	    
	    // parseContentBase sets serverAddress before parseSdp builds the channels from the same
	    // reply.
	    parseContentBase(s);
		parseSdp(s);
		if(channels.size() == 0) { sendEvent(DSJException.E_NO_TRACKS); return false; }
		else
			for(int i = 0; i < channels.size(); i++) {
				DSJUtils.logln(3, channels.get(i).toString());
				// numChannels counts only channels with a media type, and createGraph waits for
				// that many filters.
				if(((RTPChannel)channels.get(i)).getMediaType() != null) numChannels++;
			}
		
		destinationAddresses = new String[channels.size()];
		ttls = new int[channels.size()];
		for(int i = 0; i < destinationAddresses.length; i++) destinationAddresses[i] = serverAddress;
		
		described = channels.size() > 0;

		streamBaseUrl = serverAddress+u.getPath();
		if(streamBaseUrl.indexOf("rtsp://") < 0) streamBaseUrl = "rtsp://"+streamBaseUrl;
		
		if(controlUrls != null)                     requestBuffer = appendCseq("SETUP "+controlUrls[0]);    
		else if(live555Server)                      requestBuffer = appendCseq("SETUP "+streamBaseUrl+"/track"+((RTPChannel)channels.elementAt(0)).getTrackID());
		else if(serverType == 6)                    requestBuffer = appendCseq("SETUP "+streamBaseUrl+"/streamid="+((RTPChannel)channels.elementAt(0)).getTrackID());
		else if(serverType == 8)                    requestBuffer = appendCseq("SETUP "+streamBaseUrl+"/SubstreamId"+((RTPChannel)channels.elementAt(0)).getTrackID());
		else if(!noTrackId)                         requestBuffer = appendCseq("SETUP "+streamBaseUrl+(streamBaseUrl.lastIndexOf("/") == (streamBaseUrl.length()-1) ? "trackID=" : "/trackID=")+((RTPChannel)channels.elementAt(0)).getTrackID());
		else									    requestBuffer = appendCseq("SETUP "+streamBaseUrl);
							
		requestBuffer += lineEnd+userAgent+lineEnd;

		requestBuffer += "Transport: RTP/AVP/TCP;unicast"+lineEnd;
		
		if(authRequired) requestBuffer += authHeader("SETUP")+lineEnd;
		requestBuffer += lineEnd;
		
		DSJUtils.logln(2, ">> to server:\n"+hideCredentials(requestBuffer));

		s = request(new String(DSJUtils.base64encode(requestBuffer.getBytes())), true, true);
		
		// setupDone is set after the first SETUP so that closing the source sends TEARDOWN.
		sendEvent(SS_STREAMS_READ); setupDone = true;
		
		// storeSessionId allocates sessionIds sized to channels on first use; parseInterleaved
		// records the interleaved channel pair for channel 0.
		storeSessionId(s, 0);
		parseTimeout(s); parseInterleaved(s, 0);
		
		// The remaining channels are set up the same way, each reply's Session value stored at the
		// channel's index.
		for(int i = 1; i < channels.size(); i++) {
			
			if(controlUrls != null)                     requestBuffer = appendCseq("SETUP "+controlUrls[i]);    
			else if(live555Server)                      requestBuffer = appendCseq("SETUP "+streamBaseUrl+"/track"+((RTPChannel)channels.elementAt(i)).getTrackID());
			else if(serverType == 6)                    requestBuffer = appendCseq("SETUP "+streamBaseUrl+"/streamid="+((RTPChannel)channels.elementAt(i)).getTrackID());
			else if(serverType == 8)                    requestBuffer = appendCseq("SETUP "+streamBaseUrl+"/SubstreamId"+((RTPChannel)channels.elementAt(i)).getTrackID());
			else if(!noTrackId)                         requestBuffer = appendCseq("SETUP "+streamBaseUrl+(streamBaseUrl.lastIndexOf("/") == (streamBaseUrl.length()-1) ? "trackID=" : "/trackID=")+((RTPChannel)channels.elementAt(i)).getTrackID());
			else									    requestBuffer = appendCseq("SETUP "+streamBaseUrl);
				
			requestBuffer += lineEnd+userAgent+lineEnd;

			requestBuffer += "Transport: RTP/AVP/TCP;unicast"+lineEnd;
			
			if(authRequired) requestBuffer += authHeader("SETUP")+lineEnd;
			requestBuffer += lineEnd;
			
			DSJUtils.logln(2, ">> to server:\n"+hideCredentials(requestBuffer));
			s = request(new String(DSJUtils.base64encode(requestBuffer.getBytes())), true, true);

			storeSessionId(s, i); parseInterleaved(s, i);
		}
		
		// PLAY carries the first channel's session.
		requestBuffer = appendCseq("PLAY "+streamBaseUrl);
		requestBuffer +=	lineEnd+userAgent+lineEnd+"Session: "+sessionIds[0]+lineEnd;

		if(authRequired) requestBuffer += authHeader("PLAY")+lineEnd;
		requestBuffer += lineEnd;
	
		DSJUtils.logln(2, ">> to server:\n"+hideCredentials(requestBuffer));
		s = request(new String(DSJUtils.base64encode(requestBuffer.getBytes())), true, true);
		
		// Channels whose session differs from the first get their own PLAY, sent without reading a
		// reply.
		for(int i = 1; i < channels.size(); i++) {
			if(!sessionIds[i].equalsIgnoreCase(sessionIds[0])) {
				requestBuffer = appendCseq("PLAY "+streamBaseUrl);
				requestBuffer +=	lineEnd+userAgent+lineEnd+"Session: "+sessionIds[i]+lineEnd;
				
				if(authRequired) requestBuffer += authHeader("PLAY")+lineEnd;
				requestBuffer += lineEnd;
			
				DSJUtils.logln(2, ">> to server:\n"+hideCredentials(requestBuffer));
				s = request(new String(DSJUtils.base64encode(requestBuffer.getBytes())), true, false);
				
			}
		}
		
		// transportMode 1 makes setupRtcp use the interleaved branch later.
		sendEvent(SS_RUNNING); transportMode = 1;
		
		streamReader = new TcpReader();
		streamReader.start();

		return true;
	}

	
	
	private String request(String req, boolean writeToSocket, boolean read) throws IOException {
	    return transact(req, writeToSocket, read, true);
    }
	
	
	 /**
	  * writeToSocket false writes to out (socket), true writes to tunnelOut. It busy-waits in 20
	  * ms steps, with no time limit, until in has data, then takes a single read of up to 1500
	  * bytes, returning null at end of stream and throwing with the reply text unless it contains
	  * "200 OK".
	  */
	 private String transact(String req, boolean writeToSocket, boolean read, boolean checkok) throws IOException {
		
	    if(!writeToSocket) {
	    	out.write(req.getBytes());
			out.flush();
	    }else{
	    	tunnelOut.write(req.getBytes());
	    	tunnelOut.flush();
	    }
		if(!read) return null;
		
		while(in.available() == 0) { 
		    try {
		        Thread.currentThread(); Thread.sleep(20);
		    } catch (InterruptedException e) {  }
		}
		
		int len = 0;
		if((len = in.read(readBuffer, 0, readBuffer.length)) < 0) {
		    return null;
		}
		
		String resp = new String(readBuffer, 0, len);

		DSJUtils.logln(2, "<< from server:\n"+resp);
		if(resp.indexOf("200 OK") == -1) { throw(new DSJException(resp, DSJException.E_BAD_RETURN)); }
		return resp;
	 } 
	
	
	public static void setTCPRolloverTimeout(int timeOutInMillis) { tcpRolloverTimeout = timeOutInMillis;  }
	
	/**
	 * Order: stop delivery, close channels and RTCP, send TEARDOWN (skipped for SDP-only), stop
	 * UDP receivers, close streams, socket, timer and tunnel. force false is used before a
	 * redirect retry and resets state without sending SS_CLOSED.
	 */
	public void closeSource(boolean force) {
		try {
			deliver = false;
			for(int i = 0; i < channels.size(); i++) { try { ((RTPChannel)channels.get(i)).close(); } catch(Exception ec) { } }
			channels.removeAllElements();
			try { rtcpHandler.close(); rtcpHandler = null;  } catch(Exception ec) {  }
			// teardown(false) makes sendCommand return without waiting for a reply.
			if(!sdpOnly) teardown(false);
			// UDP receivers are closed here.
			closeUdpReceivers(); udpDataReceived = false;
			if(!sdpOnly) {
				try { in.close(); } catch(Exception ea) {  }
				try { out.close(); } catch(Exception ea) {  }
				socket.close();
			}
			if(timer != null) timer.cancel(); 
			if(tunnelled) tunnelOut.close();
			described = false;
			setupDone = false;
			
			if(!force) return;
			
			DSJUtils.logln(2, "RTSPSource closed");
			sendEvent(SS_CLOSED);
	    }catch(Exception e2) { 
    		DSJUtils.logln(", RTSP close: "+e2.toString());
    		e2.printStackTrace();
    	}
	}
	
	
	/**
	 * The largest last-sent time over all channels, 0 when there are none.
	 */
	public int getSourceTime() {
	    sourceTime = 0;
	    for(int i = 0; i < channels.size(); i++) 
	        sourceTime = Math.max(sourceTime, ((RTPChannel)channels.get(i)).getLastSentTime());
	    return sourceTime;
    }
	
	
	/**
	 * Runs a seek on the timer thread: the graph rate is set to 0, every filter is flushed
	 * (flush() only where flushBuffers returns 0, and only the last filter gets true), and then
	 * PLAY with the new range is sent.
	 */
	private final class SeekTask extends TimerTask  {
		
		private int seekTime;
		
			
		SeekTask(int seekTime) { this.seekTime = seekTime; }
		
		public final void run() {
			try {
				
				graph.setGraphRate(0);
				for(int i = 0; i < filters.length; i++) {
					if(filters[i].flushBuffers(i == (filters.length-1)) == 0) filters[i].flush();
				}
				
				// slowEof makes KeepAliveTask tolerate 10 idle ticks instead of 4 before declaring
				// end of stream.
				slowEof = true;
				sendSeekPlay(seekTime);
				
			}catch(Exception e) { e.printStackTrace();  }
		}
	}
	
	
	/**
	 * Live sources (seekable false) ignore seeks. A pending seek is cancelled and the new one runs
	 * after 1000 ms, so only the last of several quick calls reaches the server.
	 */
	public void setSourceTime(int millis) {
		if(!seekable) return;
		if(timerTask != null) { timerTask.cancel(); timerTask = null; }
		timerTask = new SeekTask(millis);
		scheduleTask(timerTask, 1000, -1);
	}
	
	
	public void setSourceRate(float rate) {
	   if(!getBuffered()) return; 
	}
		
	
	public DSGraph createGraph(int bufferPolicy) { return createGraph(bufferPolicy, null, null); }

    /**
     * For an existing graph, this only re-collects the filters and adds the listener. For a new
     * one, it waits until builtChannels (filters created so far) reaches numChannels. It stops
     * waiting after TIMEOUT, or 2×TIMEOUT once any data has arrived.
     */
    public DSGraph createGraph(final int bufferPolicy, DSFilterInfo compression, DSFilterInfo renderer) {
		if(graph != null) {
		    int n = 0;
		
			filters = new CompressedJavaSource[channels.size()];
			RTPChannel[] actChannels = new RTPChannel[channels.size()];
		    
			for(int i = 0; i < channels.size(); i++) { 
			    if(((RTPChannel)channels.get(i)).getSourceFilter() != null) {
					filters[n] = ((RTPChannel)channels.get(i)).getSourceFilter();
					actChannels[n++] = (RTPChannel)channels.get(i);
			    }
			}
		
			if(pcl != null) graph.addPropertyChangeListener(pcl);

			// On this path the requested compression or renderer filters are not added; event -12
			// is posted instead.
			if(compression != null || renderer != null) postEvent(-12, 12);
			
			return graph;
		}
		
		graph = DSGraph.createFilterGraph(bufferPolicy | 0x200, pcl);
		if(compression != null && !compression.getName().equalsIgnoreCase("none")) { if(graph.addFilterToGraph(compression) == null) postEvent(-12, 12); }
		if(renderer != null && !renderer.getName().equalsIgnoreCase("none")) { if(graph.addFilterToGraph(renderer) == null) postEvent(-12, 12); }
		
		
		// Builds the graph from a reader filter looked up by name, given sourceUrl, and renders
		// each output pin; pin and setup errors are ignored and the graph is returned.
		if(wmServer && asfStream) {
	    	try {
	    		DSFilter wmasf = graph.addFilterToGraph(DSFilterInfo.filterInfoForName("WM ASF Reader"));
	    		wmasf.setParameter("src", sourceUrl);
	    		DSFilter.DSPin[] pins = wmasf.getOutputs();
				for(int i = 0; i < pins.length; i++) {
					try { wmasf.renderPin(pins[i]); } catch(Exception e) { }
				}

				graph.setupComplete();
				sendEvent(SS_SETUP); postEvent(18, -1);
				
	    	}catch(Exception e) { }
	    	return graph;
		}
		
		while(numChannels <= 0 || builtChannels < numChannels) {
		    try {                Thread.currentThread(); Thread.sleep(100); elapsedTime += 100;
			if(elapsedTime > (longTimeout ? 2*TIMEOUT : TIMEOUT)) { DSJUtils.logln(1, "RTSPSource: only "+builtChannels+" of "+numChannels+" ch. built!"); break; }
		    }catch(Exception e) { }
		}		

		// Without any built filter the source is closed, the graph disposed and an exception
		// thrown.
		if(channels.size() == 0 || builtChannels == 0) { closeSource(true); graph.dispose(); throw(new DSJException("RTSPSource could not resolve streams", DSJException.E_UNKNOWN)); }
		
		// filters is compacted to the channels that created a filter, in channel order.
		filters = new CompressedJavaSource[builtChannels];
		RTPChannel[] actChannels = new RTPChannel[builtChannels];
		int n = 0;
		
		for(int i = 0; i < channels.size(); i++) { 
		    if(((RTPChannel)channels.get(i)).getSourceFilter() != null) {
				filters[n] = ((RTPChannel)channels.get(i)).getSourceFilter();
				actChannels[n++] = (RTPChannel)channels.get(i);
		    }
		}

		// Non-live graphs are left stopped after setup.
		graph.setupComplete(); if(!live) graph.stop();
		sendEvent(SS_SETUP);
		
		if(live) {
			// For live sources, minTime is the smallest timestamp of each filter's newest buffered
			// sample; e.g. newest samples at 2000 and 1500 ms give minTime 1500, and every filter
			// gets flushBuffers(1200). Nothing is flushed when minTime is 300 or less.
			int minTime = Integer.MAX_VALUE;
			for(int i = 0; i < filters.length; i++) minTime = Math.min(minTime, filters[i].getSampleTimeAt(filters[i].getSamplesBuffered()-1));
			for(int i = 0; i < filters.length; i++) if(minTime > 300) filters[i].flushBuffers(minTime-300);
		}
		
		if((bufferPolicy & 0x200) != 0) graph.play();
		if(sdpOnly) return graph;
		
		// The RTCP handler is created once; later graph builds only refresh its channel list.
		if(rtcpHandler == null) setupRtcp();
		else updateRtcpChannels();
		return graph;
	}

    
    /**
     * transportMode 0 creates UDP RTCP channels from localPort and serverPorts; transportMode 1
     * uses the interleaved control channel numbers. Either way a type-201 report goes out at once
     * and KeepAliveTask is scheduled every 1000 ms, or 500 ms for serverType 8.
     */
    private void setupRtcp() {
    	switch(transportMode) {
	    	case 0:
	    	    try {
	    	    	RTPChannel[] actChannels = new RTPChannel[numChannels];
	    			
	    			int n = 0;
	    			
	    			for(int i = 0; i < channels.size(); i++) { 
	    			    if(((RTPChannel)channels.get(i)).getSourceFilter() != null) actChannels[n++] = (RTPChannel)channels.get(i);
	    			}
	    			
	    			// If createRTCPChannels fails, rtcpHandler is reset to null and no
	    			// KeepAliveTask is scheduled.
	    			rtcpHandler = new RTCPHandler(sourceUrl);
	    			if(rtcpHandler.createRTCPChannels(localPort, serverPorts, actChannels)) {
	    				sendRtcp(201, false);
	    				scheduleTask(new KeepAliveTask(), 0, serverType == 8 ? 500 : 1000);
	    			}else rtcpHandler = null;

	    	    }catch(Exception e) { DSJUtils.logln("RTSP, createRTCPHandler: "+e.toString()+" "+serverPorts); rtcpHandler = null; }
		    break;
		    
	    	case 1:
	    	    try {
	    	    	int[] rtcpChannels = null;
	    	    	
	    	    	for(int i = 0; i < channels.size(); i++) {
	    	    		int interleaved = ((RTPChannel)channels.get(i)).getInterleavedChannel(false);
	    	    		// The array is created at the first nonzero control channel, so earlier
	    	    		// entries stay 0; e.g. pairs "0-1" and "2-3" give {1, 3}. Without any
	    	    		// nonzero value, no handler is created.
	    	    		if(interleaved != 0 && rtcpChannels == null) rtcpChannels = new int[channels.size()];
	    	    		if(rtcpChannels != null) rtcpChannels[i] = ((RTPChannel)channels.get(i)).getInterleavedChannel(false);
	    	    	}
	    	    	if(rtcpChannels != null) {
	    	    		interleaved = true;
	    	    		RTPChannel[] rtpC = new RTPChannel[channels.size()];
	    	    		channels.copyInto(rtpC);
	    	    		// The socket is passed only without tunnelling; tunnelled RTCP goes out
	    	    		// through sendRtcp's tunnelOut branch.
	    	    		rtcpHandler = new RTCPHandler(rtcpChannels, rtpC, tunnelled ? null : socket);
	    	    		sendRtcp(201, false);
	    	    		scheduleTask(new KeepAliveTask(), 0, serverType == 8 ? 500 : 1000);
	    	    	}
	    	    }catch(Exception e) { e.printStackTrace(); DSJUtils.logln("error setting up RTCP interleaved: "+e.toString()); }		    
	    	    break;
	    	default:
	    		break;
    	}
    }

    
    /**
     * Collects the channels that own a source filter, in order, and hands them to the existing
     * handler.
     */
    private void updateRtcpChannels() { 
    	try {
	    	RTPChannel[] actChannels = new RTPChannel[numChannels];
			int n = 0;
			for(int i = 0; i < channels.size(); i++) { 
			    if(((RTPChannel)channels.get(i)).getSourceFilter() != null) actChannels[n++] = (RTPChannel)channels.get(i);
			}
			rtcpHandler.setRTPChannels(actChannels);
    	}catch(Exception e) { DSJUtils.logln("RTSP, setRTCPChannels: "+e.toString()); }
    }
	
	
	/**
	 * A ClassCastException means the entry is a MulticastSocket, which is closed directly.
	 */
	private void closeUdpReceivers() {
		for(int i = 0; i < udpReceivers.size(); i++) { 
			try { ((UdpReceiver)udpReceivers.get(i)).stopReceiving(); }catch(ClassCastException cce) { try { ((MulticastSocket)udpReceivers.get(i)).close(); }catch(Exception e) { }}
		}
		udpReceivers.removeAllElements();
	}
	
	
	// TCP only
	final boolean isRtpPacket(byte[] window, int offset) {
	    // window holds the last 16 bytes read from the TCP stream. A match needs the frame marker
	    // 0x24 at window[0] and the version bits 0x80 in window[4]; without tunnelling, the
	    // channel byte must also be 0 to 15.
	    boolean v = false;
	    if(!tunnelled) v = window[0] == 0x24 && (window[1] >> 4) == 0 && (window[4] & 0xF0) == 0x80;
	    else v = window[0] == 0x24 && (window[4] & 0xF0) == 0x80;
	
	    if(!v) return false;
	    // Only the high byte of the frame length is checked: 0x05DC (1500) passes because 0x0500 =
	    // 1280, while any length from 0x0600 (1536) up is rejected.
	    if(((window[2] & 0xff) << 8) > maxPacketSize) return false;
	    
	    // Payload types 72 to 76 are accepted at once and later routed to the RTCP handler; any
	    // other type must map to a known channel.
	    int payloadType = window[5] & 0x7f;
	    if(!isRtpPayloadType(payloadType)) {
	    	if(payloadType < 72 || payloadType > 76) {return false;}
	    	else return true;
	    }
	    
	    // Without interleaved mode, the payload type must belong to a channel (plus a
	    // channel-number match when tunnelled); in interleaved mode, the channel byte must match a
	    // channel's RTP or RTCP interleaved number.
	    if(!wmServer) {
		    if(!interleaved) {
		    	if(tunnelled) { if(!matchesInterleaved(0xFF & (int)window[1])) return false; }
			    if(findChannelByPayload(payloadType) != null) return true;
			    return false;
		    }else{
		    	if (!matchesInterleaved(0xFF & (int)window[1]) && findChannelByInterleaved((0xFF & window[1]), false) == null) return false;
		    	else return true;
		    }
	    }
	    
	    return true;
	}
		
	
	/**
	 * Returns false only for 72 to 76, the types the readers hand to rtcpHandler.
	 */
	private static boolean isRtpPayloadType(int payloadType) {
		if(payloadType >= 72 && payloadType <= 76) return false;
		else return true;
	}
	
	
	/**
	 * A channel with no RTP interleaved number assigned (negative) matches any value.
	 */
	private boolean matchesInterleaved(int interleavedChannel) {
    	RTPChannel rtc = null;
		for(int i = 0; i < channels.size(); i++) {
			rtc = (RTPChannel)channels.get(i); int interleaved = rtc.getInterleavedChannel(true);
			if(interleaved < 0) return true;
			if(interleaved == interleavedChannel) return true;
		}
		return false;
	}
	

    /**
     * Returns 0 when already described or after a normal DESCRIBE, and -1 after a redirect with
     * retryConnect set. On success it rebuilds channels from the SDP and sizes sessionIds, ttls
     * and destinationAddresses to the channel count.
     */
    private int describe() throws IOException {
    		if(described) return 0;
    		
			requestType = 1; numChannels = 0;
			requestBuffer = appendCseq("DESCRIBE "+sourceUrl);
			requestBuffer += lineEnd+"Accept: application/sdp\r\n"+userAgent;
			
			if(authRequired) requestBuffer += authHeader("DESCRIBE");
			try {
				lastResponse = sendCommand(requestBuffer, true);
			}catch(Exception e) {
				// Error code 0 is sendCommand's signal that credentials became available after a
				// 401, so DESCRIBE is rebuilt with a new CSeq and the Authorization header.
				if(e instanceof DSJException && ((DSJException)e).getErrorCode() == 0) {
					requestBuffer = appendCseq("DESCRIBE "+sourceUrl);
					requestBuffer += lineEnd+"Accept: application/sdp\r\n"+userAgent;
					requestBuffer += authHeader("DESCRIBE");
					try {
						lastResponse = sendCommand(requestBuffer, true);
					}catch(Exception ean) { throw(ean); }
				}else throw(e);
			}
				
			/* Process sdp */
			try {
				// decodeConfig extracts the base64 block that configureChannel checks for subtype
				// 0x95.
				if(wmServer) decodedConfig = decodeConfig(lastResponse);
				if(redirected) {
					// teardown() does nothing unless setupDone is set, so it is forced true for
					// the TEARDOWN. If no Location can be read, lastError is set and 0 is returned
					// without a retry.
					setupDone = true;
					teardown(false);
					String location  = null;
					try {
						int ind = lastResponse.toLowerCase().indexOf("location:")+"location:".length();
						int end = DSJUtils.getNextLineBreak(lastResponse, ind);
						if(ind < 0 || end < 0) throw(new DSJException("can't read redirect url", DSJException.E_UNKNOWN));
						location = lastResponse.substring(ind, end).trim();
						DSJUtils.logln(2, "Redirect, streamlocation "+location);
						redirectUrl = location;
					}catch(Exception e) {  lastError = -1105; return 0; }
					// authRequired is cleared for the new server, and retryConnect tells connect2
					// to reconnect to redirectUrl.
					redirected = authRequired = false;
					retryConnect = true;
					return -1;
				}
			}catch(Exception e) { }

			// Content-Base is read before the SDP so serverAddress is known when channels are
			// built.
			parseContentBase(lastResponse);
			parseSdp(lastResponse);

			for(int i = 0; i < channels.size(); i++) 
				if(((RTPChannel)channels.get(i)).getMediaType() != null) numChannels++;

			// Every destination starts as serverAddress; setup() fills entries still null once the
			// Transport reply names a source.
			destinationAddresses = new String[channels.size()];
			sessionIds = new String[channels.size()];
			ttls = new int[channels.size()];
			for(int i = 0; i < destinationAddresses.length; i++) destinationAddresses[i] = serverAddress;
			
			described = channels.size() > 0;
		return 0;
    }
	
	
	/**
	 * Sends one SETUP per channel. UDP requests client ports localPort + 2i and +1, e.g.
	 * "8080-8081" then "8082-8083"; TCP requests interleaved "0-1", "2-3". The first reply
	 * supplies the session, which later requests carry. It ends with setupDone true unless the
	 * first reply is missing or reports closure.
	 */
	private void setup() throws IOException {
	    if(!described) throw new IOException("Not Described!");

		requestType = 2;
		String cpath = this.sourceUrl;
	
		if(!wmServer) {
			if(controlUrls != null)                 requestBuffer = appendCseq("SETUP "+controlUrls[0]);    
			else if(live555Server)                  requestBuffer = appendCseq("SETUP "+cpath+"/track"+((RTPChannel)channels.elementAt(0)).getTrackID());
			else if(serverType == 6)                requestBuffer = appendCseq("SETUP "+cpath+"/streamid="+((RTPChannel)channels.elementAt(0)).getTrackID());
			else if(serverType == 8)                requestBuffer = appendCseq("SETUP "+cpath+"/SubstreamId"+((RTPChannel)channels.elementAt(0)).getTrackID());
			else if(!noTrackId)                     requestBuffer = appendCseq("SETUP "+cpath+(cpath.lastIndexOf("/") == (cpath.length()-1) ? "trackID=" : "/trackID=")+((RTPChannel)channels.elementAt(0)).getTrackID());
			else					                requestBuffer = appendCseq("SETUP "+cpath);
	
			if(transportMode == 0) {
				requestBuffer += lineEnd+"TRANSPORT: RTP/AVP;unicast;client_port="+(String.valueOf(localPort))+"-"+(String.valueOf(localPort+1))+lineEnd+userAgent;
				// serverType 7 gets extra transport parameters appended.
				if(serverType == 7) requestBuffer += ";mode=play;RTP/AVC/TCP;unicast;mode=play";
			}else requestBuffer += lineEnd+"TRANSPORT: RTP/AVP/TCP;unicast;interleaved="+ "0-1"+lineEnd+userAgent;
	
			if(authRequired) requestBuffer += authHeader("SETUP"); 
			
			lastResponse = sendCommand(requestBuffer, true);
			// A null reply (write failure) or one containing "closed" returns early with setupDone
			// still false.
			if(lastResponse == null || lastResponse.indexOf("closed") != -1) return;
			
			storeSessionId(lastResponse, 0);
			if(sessionIds[0] == null) throw new IOException("Could not find session info");
			if(transportMode == 0) {
				// parseServerPorts appends this reply's pair. The server address is taken from
				// "source=" in the Transport reply, else from the URL host, with "localhost" as
				// the final fallback.
				serverPorts = parseServerPorts(lastResponse);
				if(serverAddress == null) {				
					serverAddress = lastResponse.indexOf("source=") < 0 ? DSJUtils.parseURL(sourceUrl, 1, "localhost") : lastResponse.substring(lastResponse.indexOf("source=")+"source=".length(), lastResponse.indexOf(";", lastResponse.indexOf("source="))).trim();		    
	    			for(int i = 0; i < destinationAddresses.length; i++) if(destinationAddresses[i] == null) destinationAddresses[i] = serverAddress;
				}
			}else if(lastResponse.indexOf("ssrc") < 0 || transportMode == 1) {
				int intIndex = 0;
				if((intIndex = lastResponse.indexOf(";", lastResponse.indexOf("interleaved=")+12)) < 0) intIndex = DSJUtils.getNextLineBreak(lastResponse, lastResponse.indexOf("interleaved=")+12);
				try {
					String str = lastResponse.substring(lastResponse.indexOf("interleaved=")+12, intIndex).trim();
					((RTPChannel)channels.get(0)).setInterleavedChannels(Integer.parseInt(str.split("-")[0]), Integer.parseInt(str.split("-")[1]));
				}catch(Exception e) { e.printStackTrace(); }
			}
			
			for(int i = 1; i < channels.size(); i++) {
				
				if(controlUrls != null)                 requestBuffer = appendCseq("SETUP "+controlUrls[i]);    
				else if(live555Server)                  requestBuffer = appendCseq("SETUP "+cpath+"/track"+((RTPChannel)channels.elementAt(i)).getTrackID());
				else if(serverType == 6)                requestBuffer = appendCseq("SETUP "+cpath+"/streamid="+((RTPChannel)channels.elementAt(i)).getTrackID());
				else if(serverType == 8)                requestBuffer = appendCseq("SETUP "+cpath+"/SubstreamId"+((RTPChannel)channels.elementAt(i)).getTrackID());
				else if(!noTrackId)                     requestBuffer = appendCseq("SETUP "+cpath+(cpath.lastIndexOf("/") == (cpath.length()-1) ? "trackID=" : "/trackID=")+((RTPChannel)channels.elementAt(i)).getTrackID());
				else 									requestBuffer = appendCseq("SETUP "+cpath);
				
				requestBuffer += lineEnd+"Session: "+sessionIds[0]+lineEnd;
				
				if(transportMode == 0) {
					requestBuffer += "TRANSPORT: RTP/AVP;unicast;client_port="+String.valueOf(localPort+(i << 1))+"-"+String.valueOf(localPort+(i << 1)+1);
					if(serverType == 7) requestBuffer += ";mode=play;RTP/AVC/TCP;unicast;mode=play";
				}else {
					requestBuffer += "TRANSPORT: RTP/AVP/TCP;unicast;interleaved="+String.valueOf(i << 1)+"-"+String.valueOf((i << 1) + 1);
				}
				requestBuffer += lineEnd+userAgent;
				if(authRequired) requestBuffer += authHeader("SETUP");
				
				// On the code-0 credential signal, the Authorization header is appended and the
				// SETUP sent once more.
				try { lastResponse = sendCommand(requestBuffer, true); } catch(DSJException e) {
					if(e.getMessage().length() == 0 && e.getErrorCode() == 0) {
						requestBuffer += authHeader("SETUP");				
						lastResponse = sendCommand(requestBuffer, true);
					}
				}
				if(transportMode == 0) {
					serverPorts = parseServerPorts(lastResponse);
				}else if(lastResponse.indexOf("ssrc") < 0 || transportMode == 1) {
					int intIndex = 0;
					if((intIndex = lastResponse.indexOf(";", lastResponse.indexOf("interleaved=")+12)) < 0) intIndex = DSJUtils.getNextLineBreak(lastResponse, lastResponse.indexOf("interleaved=")+12);
					try {
						String str = lastResponse.substring(lastResponse.indexOf("interleaved=")+12, intIndex).trim();
						((RTPChannel)channels.get(i)).setInterleavedChannels(Integer.parseInt(str.split("-")[0]), Integer.parseInt(str.split("-")[1]));
					}catch(Exception e) {  }						
				}
			}
			
			// For serverType 8, RTCP starts immediately after SETUP instead of waiting for
			// createGraph.
			if(serverType == 8 && rtcpHandler == null) setupRtcp();
			
		}else{
			// With wmServer set, channel 0 gets no SETUP here and serverPorts holds one port per
			// remaining channel at index i-1. Tracks whose id contains "rtx" are set up under
			// "video" with interleaved TCP transport.
			serverPorts = new int[channels.size()-1];
			for(int i = 1; i < channels.size(); i++) {
				
				if(((RTPChannel)channels.elementAt(i)).getTrackID().indexOf("rtx") < 0) {
					requestBuffer = appendCseq("SETUP "+sourceUrl+"/"+((RTPChannel)channels.elementAt(i)).getTrackID());
					if(sessionIds[0] != null) requestBuffer += lineEnd+"Session: "+sessionIds[0]+lineEnd+"TRANSPORT: RTP/AVP;unicast;client_port="+lineEnd+userAgent;
					else requestBuffer += lineEnd+"TRANSPORT: RTP/AVP;unicast;client_port="+lineEnd+userAgent;
				}else{
					requestBuffer = appendCseq("SETUP "+sourceUrl+"/"+"video");
					requestBuffer += lineEnd+"Session: "+sessionIds[0]+lineEnd+"TRANSPORT: RTP/AVP/TCP;unicast;interleaved=0-1"+lineEnd+userAgent;
					
				}

				if(authRequired) requestBuffer += authHeader("SETUP");
				lastResponse = sendCommand(requestBuffer, true);
				storeSessionId(lastResponse, 0);			
				try {
					String port = lastResponse.substring(lastResponse.indexOf("server_port=")+"server_port=".length(), lastResponse.indexOf(";", lastResponse.indexOf("server_port="))).trim();
					if(port.indexOf("-") > 0) port = port.split("-")[0];
					serverPorts[i-1] = Integer.valueOf(port);
				}catch(Exception e) {  }
				// blockSize is raised to the Blocksize header value when larger; it is never
				// lowered here.
				try { blockSize = Integer.valueOf(lastResponse.substring(lastResponse.indexOf("Blocksize:")+"Blocksize:".length(), lastResponse.indexOf("\r", lastResponse.indexOf("Blocksize: "))).trim()).intValue() > blockSize ? Integer.valueOf(lastResponse.substring(lastResponse.indexOf("Blocksize:")+"Blocksize:".length(), lastResponse.indexOf("\r", lastResponse.indexOf("Blocksize: "))).trim()).intValue() : blockSize; }catch(Exception e) {e.printStackTrace(); }
			}
		}
		setupDone = true;
	}

	
	/**
	 * Requests playback from position 0. When tunnelled, the request is written base64-encoded and
	 * no reply is read.
	 */
	private void play() throws IOException {
		requestType = 3;		
		requestBuffer = appendCseq("PLAY "+sourceUrl);
		requestBuffer += lineEnd+"Session: "+sessionIds[0];
		requestBuffer += lineEnd+"Range: npt=0.000-";
		requestBuffer += lineEnd+userAgent;
		if(authRequired) requestBuffer += authHeader("PLAY");
		if(!tunnelled) sendCommand(requestBuffer, true);
		else {
			try {
				tunnelOut.write(DSJUtils.base64encode(requestBuffer.getBytes()));
				tunnelOut.flush();
			}catch(Exception e) { }
		}
	}
	
	
	/**
	 * The reply text is returned so setupSession can detect the server type.
	 */
	private String options() throws IOException {
	    requestType = 0;
		requestBuffer = appendCseq("OPTIONS "+sourceUrl);
		requestBuffer += lineEnd+userAgent;
		if(authRequired) requestBuffer += authHeader("OPTIONS");

		return sendCommand(requestBuffer, true);
	}
	
	
	/**
	 * Does nothing unless setupDone is set. After sending, it clears playing, setupDone and
	 * described, so a second call is a no-op.
	 */
	private void teardown(boolean instant) throws IOException {
	    if(!setupDone) return;
	    
	    requestType = 4;
		requestBuffer = appendCseq("TEARDOWN "+(tunnelled ? streamBaseUrl : sourceUrl));
		requestBuffer += lineEnd+"Session: "+sessionIds[0];
		requestBuffer += lineEnd+userAgent;
		if(authRequired) requestBuffer += authHeader("TEARDOWN");
		
		if(!tunnelled) sendCommand(requestBuffer, instant);
		else{
			try {
				DSJUtils.logln(2, ">> to server: \n"+hideCredentials(requestBuffer));
				tunnelOut.write(DSJUtils.base64encode(requestBuffer.getBytes()));
				tunnelOut.flush();
			}catch(Exception e) { }
			
		}
		playing = setupDone = described = false;
	}

	
	/**
	 * Without tunnelling the request goes through sendCommand; in a tunnel it is written
	 * base64-encoded with no reply read.
	 */
	final void sendRaw(String request) throws IOException {
		
		if(!tunnelled) { sendCommand(request, true); return; }
			
		DSJUtils.logln(2, ">> to server: \n"+hideCredentials(request));
		tunnelOut.write(DSJUtils.base64encode(request.getBytes()));
		tunnelOut.flush();
	}
	
	
	// keeps authorization headers out of the log
	private static String hideCredentials(String request) {
		int ind = request.indexOf("Authorization: ");
		if(ind < 0) return request;
		int eol = request.indexOf("\n", ind);
		// Only the first header is masked: "Authorization: Basic xyz\r\nCSeq: 2" becomes
		// "Authorization: ***\nCSeq: 2" because the cut resumes at the "\n".
		return request.substring(0, ind)+"Authorization: ***"+(eol < 0 ? "" : request.substring(eol));
	}
	
	
	/**
	 * Writes the request plus a blank line and, when instant is set, waits up to 5 s for a reply
	 * and reads it until complete. Non-200 replies are handled by kind: PLAY or PAUSE waits for a
	 * later 200, 3xx sets redirected, and 401 collects credentials and throws the code-0 signal.
	 * Other replies raise an IOException for requestType below 5.
	 */
	private String sendCommand(String request, boolean instant) throws IOException {
		try {
			int read = 0;
			byte[] dataBuffer = new byte[1500];
						
			DSJUtils.logln(2, ">> - to server ");
			DSJUtils.logln(2, hideCredentials(request)+lineEnd);

			// A write failure returns null instead of throwing; "socket closed" errors are not
			// logged.
			try { out.write((request+lineEnd+lineEnd).getBytes()); } 
			catch(IOException ioe) { 
				if(ioe.toString().indexOf("socket closed") == -1) DSJUtils.logln("RTSPSource execute: "+ioe.toString());
				return null; 
			}
			
			// Without instant the reply stays unread and this marker string is returned.
			if(!instant) return "connection closed";
			
			String resp = null;
			
			long time = System.currentTimeMillis();

			// Polls in 100 ms steps for at most 5000 ms.
			while(in.available() <= 0 && (System.currentTimeMillis() - time) < 5000) {
				try {
					Thread.currentThread();
					Thread.sleep(100);
				}catch(Exception ea) {}
			}

			if(in.available() <= 0) {
				throw new DSJException("dsj_RTSPSource: Error, no server response", DSJException.E_UNKNOWN);
			}
			
			// For DESCRIBE with wmServer or realServer set, reading continues until the text from
			// "v=" onward is at least Content-Length long.
			if(requestType == 1 && (wmServer || realServer)	) {
				read = in.read(dataBuffer);
				resp = new String(dataBuffer, 0, read);
				
				try {
					if(requestType == 1 && resp.toLowerCase().indexOf("content-length: ") > 0) {
						int off = resp.toLowerCase().indexOf("content-length: ")+"content-length: ".length();
						int len = Integer.valueOf(resp.substring(off, resp.indexOf("\r", off)));
						
						time =  System.currentTimeMillis();
						
						// E.g. Content-Length 800 with "v=" at index 300 of a 1200-character reply
						// gives 900, which ends the loop.
						while(resp.length()-resp.indexOf("v=") < len) {
							while(in.available() < 0 && (System.currentTimeMillis() - time) < 1000) { 
								try {
									Thread.currentThread();
									Thread.sleep(100);
								}catch(Exception ea) {}
							}
							read = in.read(dataBuffer);
							resp = resp+new String(dataBuffer, 0, read);
						}	
					}	
				}catch(Exception e) {  }
			}else{
				read = in.read(dataBuffer);
				if(read < 0) throw new DSJException("dsj_RTSPSource: Error, no server response", DSJException.E_UNKNOWN);
				resp = new String(dataBuffer, 0, read);
				
				int len = -1;
				if(requestType == 1 && resp.toLowerCase().indexOf("content-length:") != -1) len = parseContentLength(resp);

				// Reading continues while the body is shorter than Content-Length (measured over
				// the whole reply, headers included), while a read filled the 1500-byte buffer, or
				// while the last 10 characters hold no line break.
				if((len > 0 && resp.length() < len) || read == dataBuffer.length || resp.indexOf(lineEnd, resp.length()-10) < 0) {
					time = System.currentTimeMillis();
					
					while((len > 0 && resp.length() < len) || read == dataBuffer.length || resp.indexOf("\n", resp.length()-10) < 0) {
						while(in.available() < 0 && (System.currentTimeMillis() - time) < 1000) { 
							try {
								Thread.currentThread(); Thread.sleep(100);
							} catch(Exception e) { }
						}
						read = in.read(dataBuffer);
						resp = resp + new String(dataBuffer, 0, read);
					}	
				}
			}
			
			// The initial PLAY in TCP mode counts as successful whatever was read.
			if(request.indexOf("PLAY") >= 0 && (request.indexOf("Range: npt=0.000-") > 0) && transportMode == 1) return " 200 OK";

			
			if(resp.indexOf(" 200 OK") < 0) {
				// For a seek PLAY or PAUSE, chunks are read for up to 5 s until one contains " 200
				// OK". Each chunk is cut from "RTSP/" to the first blank line, since other bytes
				// can share the same stream.
				if((request.indexOf("PLAY") >= 0 && request.indexOf("Range: npt=0.000-") < 0) || request.indexOf("PAUSE") >= 0) {
					time = System.currentTimeMillis();
					int indStart = 0, indEnd = 0;
					while(resp.indexOf(" 200 OK") < 0 && (System.currentTimeMillis() - time) < 5000) {
						read = in.read(dataBuffer);
						if(read > 0) {
							resp = new String(dataBuffer, 0, read);
							indStart = resp.indexOf("RTSP/");
							indEnd = resp.indexOf(lineEnd+lineEnd, indStart);
							if(indStart != -1) resp = resp.substring(indStart, indEnd < 0 ? resp.length() : indEnd);
						}else {
							try { Thread.currentThread(); Thread.sleep(500); } catch(Exception e) { }
						}
					}
					if((System.currentTimeMillis() - time) > 5000) DSJUtils.logln(-1, "timeout");
				}else if(resp.indexOf("302 Found") != -1 || resp.indexOf("RTSP/1.0 3") != -1) {
					DSJUtils.logln(2, "<< - from server");
					DSJUtils.logln(2, resp);				
					if(resp.toLowerCase().indexOf("location") != -1) {
						redirected = true;
						if(resp.indexOf("Google RTSP") != -1) serverType = 7;
						return resp;
					}
				}else{
					// The requestType < 5 test below means a seek PLAY (10) never fails on an
					// unexpected reply.
					DSJUtils.logln(2, "<< - from server");
					DSJUtils.logln(2, resp);
					if(resp.indexOf("RTSP/1.0 401") != -1) {
				    				
					    // cseq grows by one per request, so a 401 received after the sixth request
					    // ends with an IOException.
					    if (cseq > 6) throw new IOException("authorization failed: "+resp);

						// E.g. `WWW-Authenticate: Digest realm="r", nonce="n"` yields scheme
						// "Digest", realm "r", nonce "n"; basicAuth switches authHeader to the
						// Basic form.
						String line = resp.substring(resp.indexOf("WWW-Authenticate:")+17).trim();
						
						try {
							authScheme = line.substring(0, line.indexOf(" ")).trim();
							basicAuth = authScheme.equalsIgnoreCase("basic");
							
							realm = line.substring(line.indexOf("realm=\"")+7, line.indexOf("\"", line.indexOf("realm")+8)).trim();
							nonce = line.substring(line.indexOf("nonce=\"")+7, line.indexOf("\"", line.indexOf("nonce")+8)).trim();
							
							DSJUtils.logln(1, "requires authorization: "+"scheme: "+authScheme+", realm: "+realm+", nonce: "+nonce);
						}catch(Exception e){e.printStackTrace();}
						
						// On the first 401, missing credentials are asked for in a modal dialog:
						// OK stores them and throws the code-0 signal so the caller resends,
						// Cancel throws an IOException. Existing credentials just set authRequired
						// and throw the signal.
						if(!authRequired) {
							if(password == null || username2 == null) { 
								LookAndFeel laf = null; 
								// The look and feel is swapped for the dialog and restored on both
								// outcomes.
								try { laf = UIManager.getLookAndFeel(); UIManager.setLookAndFeel(lookAndFeelClass); }catch(Exception e) { }
								JLabel l = new JLabel(passwordPrompt);
								JTextField un = new JTextField();
								JPasswordField pw = new JPasswordField();
			
								if(JOptionPane.showConfirmDialog(null, new Object[] {l, un, pw}, authRequiredMessage, 
										JOptionPane.OK_CANCEL_OPTION, 
										JOptionPane.QUESTION_MESSAGE, passwordIcon) == JOptionPane.OK_OPTION) {
									password = new String(pw.getPassword()).trim();
									username2 = un.getText().trim();
									authRequired = true;
									if(laf != null) try { UIManager.setLookAndFeel(laf); }catch(Exception e) { }
			
									throw(new DSJException("", 0));
								}else {
									if(laf != null) try { UIManager.setLookAndFeel(laf); }catch(Exception e) { }
									throw new IOException("invalid username / password");
								}		

							}else{
								authRequired = true;
								throw(new DSJException("", 0));
							}
						}else if(username2 == null || password == null || authRetried) { throw new IOException("invalid username / password"); }
						else {
							// A second 401 with credentials already sent allows one more code-0
							// signal, and only for OPTIONS; other requests fail.
							authRetried = true;
							if(requestType == 0) throw(new DSJException("", 0)); else throw new IOException("invalid username / password");
						}
					}
					
					else if(requestType < 5) throw new IOException("invalid / unexpected return from server: "+resp);
				}
			}
			
			// Only the status block of a successful reply is logged; when no blank line is found,
			// printable characters from "RTSP/" onward are taken.
			if(resp.indexOf(" 200 OK") != -1) {
				DSJUtils.logln(2, "<< - from server");
				if(!realServer) {
					try {
						int start = resp.indexOf("RTSP/");
						int end = resp.lastIndexOf(lineEnd+lineEnd, start);
						if(end < 0) {
							end = start + 1;
							while(end < resp.length() 
									&& (resp.getBytes()[end] == 10 || resp.getBytes()[end] == 13 || ((resp.getBytes()[end]&0xff) >= 32 && (resp.getBytes()[end]&0xff) < 200)) ) {
								end++;
							}
						}					
						DSJUtils.logln(2, resp.substring(start, (end < 0 ? resp.length() : end)).trim());
					}catch(Exception e) {}
					DSJUtils.logln(2, "");
				}else{
					DSJUtils.logln(2, resp);
				}
			}
			return resp;
		}catch(Exception e) {
			throw(e);
		}
	}
	

	private String appendCseq(String string) {
		string += " "+"RTSP/1.0"+lineEnd+"CSeq: "+(cseq++);
		return string;
	}
	
	
	/**
	 * Builds a Basic header from username2:password, or a Digest header with no qop: HA1 =
	 * MD5(user:realm:password), HA2 = MD5(method:digestUri), response = MD5(HA1:nonce:HA2), all as
	 * lowercase hex. Returns an empty string if hashing fails.
	 */
	private String authHeader(String forRequest) {
		if(basicAuth) return lineEnd+"Authorization: Basic "+new String(DSJUtils.base64encode((username2+":"+password).getBytes()));
		try {		
			MessageDigest md = MessageDigest.getInstance("MD5");
			MessageDigest digest = MessageDigest.getInstance("MD5");
			StringBuffer sb = new StringBuffer();
		
			byte[] ha1 = digest.digest(new String(username2+":"+realm+":"+password).getBytes());
		
			// Each byte becomes exactly two hex digits: 0x0a gives "00a", whose last two
			// characters are "0a".
			for(int i = 0; i < ha1.length; i++) { String s = "0"+Integer.toHexString(0xff & ha1[i]); sb.append(s.substring(s.length()-2)); }
			String st1 = sb.toString(); sb.setLength(0); 
		
		
			digest.reset();
			ha1 = digest.digest(new String(forRequest+":"+digestUri).getBytes());
		
			for(int i = 0; i < ha1.length; i++) { String s = "0"+Integer.toHexString(0xff & ha1[i]); sb.append(s.substring(s.length()-2)); }
			String st2 = sb.toString();


			md.update(st1.getBytes());
			md.update(new String(":"+nonce+":").getBytes());
			byte[] m = md.digest(st2.getBytes());
			
			sb.setLength(0); for(int i = 0; i < m.length; i++) { String s = "0"+Integer.toHexString(0xff & m[i]); sb.append(s.substring(s.length()-2)); }
			
			return lineEnd+"Authorization: Digest username=\""+username2+"\", realm=\""+realm+"\", nonce=\""+nonce+"\", uri=\""+digestUri+"\", response=\""+sb.toString()+"\"";
		
		}catch(Exception e) { e.printStackTrace(); } return "";
	}


	/**
	 * Discards the existing channels, detects server type and info from the text, reads the range,
	 * then splits on "m=" and builds one RTPChannel per media section with its track id and
	 * payload type.
	 */
	private void parseSdp(String s) {
		String[] streams = null;
		
		int trackCount = 0;
		
		if(channels.size() > 0) {
			for(int i = 0; i < channels.size(); i++) { try { ((RTPChannel)channels.get(i)).close(); } catch(Exception ec) {  } }
			channels.removeAllElements();
		}
		
		// The a=tool marker sets serverType 2, which selects the "track" control prefix below and
		// the "/track" SETUP form.
		if(s.indexOf("a=tool:LIVE555") > 0) {
			live555Server = true; serverType = 2; 
			serverInfo = s.substring(s.toLowerCase().indexOf("a=tool:")+"a=tool:".length(), s.toLowerCase().indexOf(lineEnd, s.toLowerCase().indexOf("a=tool:"))).trim();
		}else{
			if(s.indexOf("DSS") > 0) serverType = 0;
			else if(s.indexOf("QTSS") > 0) serverType = 1;
			else if(s.indexOf("RealServer") > 0) serverType = 6;
			else if(s.toLowerCase().indexOf("bitcontrol") > 0) serverType = 8;
			
			if(s.toLowerCase().indexOf("server:") != -1) serverInfo = s.substring(s.toLowerCase().indexOf("server:")+"server:".length(), s.toLowerCase().indexOf(lineEnd, s.toLowerCase().indexOf("server:"))).trim();
			else if(s.toLowerCase().indexOf("s=") != -1) serverInfo = s.substring(s.toLowerCase().indexOf("s=")+"s=".length(), s.toLowerCase().indexOf("\n", s.toLowerCase().indexOf("s="))).trim();
		}
		
		parseRange(s);
		
		streams = s.split("m=");
		
		for(int j = 1; j < streams.length; j++) {
			String encSp = null; int ind = 0;
			// A section without CRLF switches the static lineEnd to "\n" until the end of this
			// iteration, which also affects every other reader of lineEnd meanwhile.
			if(streams[j].indexOf(lineEnd) < 0) lineEnd = "\n";
			try {
			    // The payload type is the last token of the m= line: in "video 0 RTP/AVP 96\r\n",
			    // ind is 19, ind2 starts at 16 and walks back to the space at 15, and
			    // substring(15, 19) trims to "96". Any exception falls back to "97".
			    int minus = 3;
			    int ind2 = (ind = streams[j].indexOf("\n")) - (minus);
			    
			    while(!streams[j].substring(ind2, ind2+1).equalsIgnoreCase(" ")) ind2--;
			    if((ind-ind2) <= 5) encSp = streams[j].substring(ind2, ind).trim();
                else encSp = streams[j].substring(streams[j].indexOf("\n") -3, streams[j].indexOf("\n")).trim();
			}catch(Exception e1) { encSp = "97"; }
			
			int encoding = Integer.valueOf(encSp).intValue();
			
			String sourceFormat = null;

			// With wmServer set, the control URL is the track id; a new channel is inserted before
			// the first channel whose id contains "rtx", or appended when none exists.
			if(wmServer) {
				
				
				ind = streams[j].indexOf("a=control:")+"a=control:".length();
			    String cUrl = streams[j].substring(ind, streams[j].indexOf("\r", ind));
			    
			    boolean matchfound = false;
			    
			    for(int i = 0; i < channels.size(); i++) {
			    	if(((RTPChannel)channels.get(i)).getTrackID().indexOf("rtx") < 0) continue;
			    	channels.insertElementAt(configureChannel(new RTPChannel(this, cUrl, encoding, j), streams[j]), i);
			    	matchfound = true;
			    	break;
			    }

			    if(!matchfound) channels.addElement(configureChannel(new RTPChannel(this, cUrl, encoding, channels.size()), streams[j]));
			    
			}else{
				ind = 0;
				int idStart;
				
					// Each server type has its own control prefix, and the track id starts right
					// after it.
					if(serverType == 2) {
						ind = streams[j].indexOf("a=control:track");
						if(ind < 0) ind = streams[j].indexOf("a=control:track".toLowerCase());
						idStart = ind + "a=control:track".length();
					}else if(serverType == 6) {
						ind = streams[j].indexOf("a=control:streamid=");
						if(ind < 0) ind = streams[j].indexOf("a=control:streamid=".toLowerCase());
						idStart = ind + "a=control:streamid=".length();
					}else if(serverType == 8) {
						ind = streams[j].indexOf("a=control:SubstreamId");
						if(ind < 0) ind = streams[j].indexOf("a=control:SubstreamId".toLowerCase());
						idStart = ind + "a=control:SubstreamId".length();
					}else{
						ind = streams[j].indexOf(trackControlPrefix);
						if(ind < 0) ind = streams[j].indexOf(trackControlPrefix.toLowerCase());
						
						// No trackID= attribute: if the control line ends with the URL's host, the
						// channel gets a sequential id and noTrackId is set, so SETUP uses the
						// plain URL.
						if(ind < 0) {
							if(streams[j].indexOf(urlPart(sourceUrl, 1), streams[j].indexOf("a=control:")) != -1 
									&& streams[j].indexOf(lineEnd, streams[j].indexOf(urlPart(sourceUrl, 1), streams[j].indexOf("a=control:")))
									== streams[j].indexOf(urlPart(sourceUrl, 1), streams[j].indexOf("a=control:"))+urlPart(sourceUrl, 1).length()) {
								DSJUtils.logln(5, "no track or stream ID...");
								channels.addElement(configureChannel(new RTPChannel(this, String.valueOf(++trackCount), encoding, channels.size()), streams[j]));
								noTrackId = true;
								continue;
							}
							int cind = streams[j].indexOf("a=control:");
							int le = 0;
							if((le = DSJUtils.getNextLineBreak(streams[j], cind)) < 0) le = streams[j].length();
							if((streams[j].indexOf("?", cind) != -1 && streams[j].indexOf("?", cind) < le) || streams[j].substring(cind, le).indexOf("rtsp://") != -1) {
								if(controlUrls == null) controlUrls = new String[streams.length-1]; 
								controlUrls[j-1] = streams[j].substring(cind+10, le);
								if(streams[j].indexOf("?", cind) != -1) le = streams[j].indexOf("?", cind);
							}
							// Trailing digits are stripped to learn the prefix:
							// "a=control:stream=3" leaves "a=control:stream=" as the prefix and
							// "3" as the id.
							while(le > cind) {
								try {
									Integer.parseInt(streams[j].substring(le-1, le));
								}catch(Exception e){ break; } le--;
							}							
							if(controlUrls != null) sourceFormat = trackControlPrefix;
							trackControlPrefix = streams[j].substring(cind, le);
							ind = cind;
						}
						idStart = ind + trackControlPrefix.length();
						if(ind < 0) {
							ind = streams[j].indexOf("a=control:track");
							if(ind < 0) ind = streams[j].indexOf("a=control:track".toLowerCase());
							idStart = ind + "a=control:track".length();
						}
						
						if(ind < 0) {
							ind = streams[j].indexOf("a=control:streamid=");
							if(ind < 0) ind = streams[j].indexOf("a=control:streamid=".toLowerCase());
							idStart = ind + "a=control:streamid=".length();
						}
					}
				
			    if (sourceFormat != null) trackControlPrefix = sourceFormat;

				String sid = null;
			    // With no control attribute at all, ids are numbered 1, 2, …; otherwise the id
			    // runs to the line end or to a "?", and a failure there takes just one character.
			    if(ind < 0) {
			        sid = String.valueOf(++trackCount);
			    }else{
			        try { 
			        	int i3 = streams[j].indexOf(lineEnd, idStart);
			        	if(streams[j].indexOf("?", idStart) != -1 && streams[j].indexOf("?", idStart) < i3) i3 = streams[j].indexOf("?", idStart);
			        	sid = streams[j].substring(idStart, i3); 
			        }catch(Exception e) { sid = streams[j].substring(idStart, idStart+1); }
			    }
			    
			    channels.addElement(configureChannel(new RTPChannel(this, sid, encoding, channels.size()), streams[j]));
			}
			if(lineEnd.equalsIgnoreCase("\n")) lineEnd = "\r\n";
		}
		
		if(channels.size() == 0) sendEvent(DSJException.E_NO_TRACKS);
	}
	
	
	/**
	 * Takes the value after "Session: " up to the first ";", line break or "Date:", e.g. "Session:
	 * 12345678;timeout=60\r\n" gives "12345678". sessionIds is created on first use with one slot
	 * per channel.
	 */
	private void storeSessionId(String resp, int channelNumber) {
		
		int ind = resp.indexOf("Session: ");
		
		if(sessionIds == null) sessionIds = new String[channels.size()];
		if(!wmServer) {
			try {
				int eol = ind;
				if(serverType != 6) {
					if((eol = resp.indexOf("Date:", ind)) < 0) eol = resp.indexOf(lineEnd, ind);
					if(eol < 0) eol = resp.indexOf("\n", ind);
					if(eol < 0) eol = resp.indexOf("\r", ind);					
					if(eol < 0) eol = resp.indexOf(";", ind);
					if(eol < 0) eol = resp.indexOf("Transport");
					if(eol < 0) eol = resp.length();
										
					if(resp.indexOf(";", ind) != -1 && resp.indexOf(";", ind) < eol) eol = resp.indexOf(";", ind);
					
				}else {
					// For serverType 6 the value ends at the line break, else two characters past
					// the next "-".
					if((eol = resp.indexOf("\n", ind)) < 0) eol = resp.indexOf("\r", ind);
					if(eol < 0) eol = resp.indexOf("-", ind)+2;
				}
					
				sessionIds[channelNumber] = resp.substring(ind+"Session: ".length(), eol).trim();
				
			}catch(Exception e) { e.printStackTrace(); }
		}else{
			// With wmServer set, the value must be followed by ";" or substring throws to the
			// caller.
			sessionIds[channelNumber] = resp.substring(resp.indexOf("Session:")+"Session:".length(), resp.indexOf(";", resp.indexOf("Session:"))).trim();
		}
	}

	
	/**
	 * Returns the number after "timeout=", e.g. "timeout=60\r\n" gives 60, or -1 when it is absent
	 * or not a plain integer.
	 */
	private static int parseTimeout(String resp) {
		int ind = 0, eol;		
		if((ind = resp.toLowerCase().indexOf("timeout=")) < 0) return -1;
		ind += 8;

		if((eol = resp.indexOf(lineEnd, ind)) < 0) eol = resp.indexOf("\n", ind);
		
		if (eol < 0) { return -1; }
		try { 
			return new Integer(resp.substring(ind, eol));
		}catch(Exception e) { return -1; }
	}
	
	
	/**
	 * "server_port=6970-6971;" gives {6970, 6971}; with an existing pair the result grows to {…,
	 * 6970, 6971}. The caller's array is replaced, not modified. Any parse failure returns {554}.
	 */
	private int[] parseServerPorts(String resp) {
		try {
			int start = resp.indexOf("server_port=")+"server_port=".length();
			int eol;
			if((eol = resp.indexOf(";", start)) < 0) eol = resp.indexOf("\r", start);
			if(eol < 0) eol = resp.length(); 
			String[] ports = resp.substring(start, eol).trim().split("-");
			
			if(serverPorts == null) return new int[] {Integer.valueOf(ports[0]), Integer.valueOf(ports[1])};
			else {
			    int[] newPorts = new int[serverPorts.length+2];
			    System.arraycopy(serverPorts, 0, newPorts, 0, serverPorts.length);
			    newPorts[newPorts.length-2] = Integer.valueOf(ports[0]);
			    newPorts[newPorts.length-1] = Integer.valueOf(ports[1]);
			    return newPorts;
			}
		}catch(Exception e) {  }
		return new int[] {554};
	}
	
	
	private void parseContentBase(String resp) {
		resp = resp.toLowerCase();
		if(resp.indexOf("content-base:") != -1) {
			int ind = resp.indexOf("://", resp.indexOf("content-base:"))+3; if(ind == 2) ind = resp.indexOf("content-base:")+14;
			int eol = resp.indexOf(":", ind);
			int slash;
			if((slash = resp.indexOf("/", ind)) > 0 && (slash < eol || eol == -1)) eol = slash;
			serverAddress = resp.substring(ind, eol);
		}		
	}
	
	
	/**
	 * Stores the pair after "interleaved=" on the given channel; a missing or malformed value is
	 * ignored.
	 */
	private void parseInterleaved(String resp, int channelNumber) {
		if(resp.indexOf("interleaved=") < 0) return;
		try {
			int intIndex = resp.indexOf(";", resp.indexOf("interleaved=")+12);
			if(intIndex < 0) intIndex = resp.indexOf("\n", resp.indexOf("interleaved=")+12);
			
			String str = resp.substring(resp.indexOf("interleaved=")+12, intIndex);
			((RTPChannel)channels.get(channelNumber)).setInterleavedChannels(Integer.parseInt(str.split("-")[0]), Integer.parseInt(str.split("-")[1]));
		}catch(Exception e) {  }
	}

	
	/**
	 * An open-ended range marks the source live (shorter timeout, 800 ms buffer, no seeking); a
	 * closed one sets duration in ms, e.g. "a=range:npt=0-125.5" gives 125500.
	 */
	private void parseRange(String sdp) {
		try {
		    if(sdp.indexOf("a=range:npt=") == -1) return;
			if(sdp.indexOf("a=range:npt=now-") != -1 || sdp.indexOf("a=range:npt=0-"+lineEnd) != -1 || sdp.indexOf("a=range:npt=0-\n") != -1 
					|| (sdp.indexOf("a=range:npt=0.") != -1 && sdp.indexOf("-", sdp.indexOf("a=range:npt="))  != -1 && 
						sdp.substring(sdp.indexOf("-", sdp.indexOf("a=range:npt="))+1, DSJUtils.getNextLineBreak(sdp, sdp.indexOf("-", sdp.indexOf("a=range:npt=")))).length() == 0)) {
				DSJUtils.logln(4, "RTSP: source is live");					
				live = true;
				applyDefaultTimeout();						
				setMinBufferTime(defaultBufferTime);
				seekable = false;
			}else{
				String[] str = sdp.substring(sdp.indexOf("a=range:npt=")+12, DSJUtils.getNextLineBreak(sdp, sdp.indexOf("a=range:npt="))).split("-");
				if(str.length > 1) duration = (int)(1000*Float.valueOf(str[1].trim()).floatValue() - 1000*Float.valueOf(str[0].trim()).floatValue());
			}
		}catch(Exception e) { }		
	}
	
	
	private static String urlPart(String url, int part) {
		int start = url.indexOf("//")+2; if(start == 1) start = 0;
		switch(part) {
			case 0: return url.substring(0, start);
			case 1: 
				// Without a ":" after the host, substring throws and the catch takes the host up
				// to the first "/".
				try { return url.substring(start, url.indexOf(":", start)); } 
				catch(Exception e) { return url.substring(start, (url.indexOf("/", start) < 0) ? url.length() : url.indexOf("/", start)); }
			case 2:
				try { 
					if(url.indexOf(":", start) < 0)  return "554";
					// If the text between the first ":" and the first "/" holds another ":", only
					// what follows it is returned as the port.
					String s = url.substring(url.indexOf(":", start)+1, url.indexOf("/", start));
					if(s.indexOf(":") == -1) return s; else return s.substring(s.indexOf(":")+1);
				}catch(Exception e) { return "554"; }
			case 4: 
				try { 
					if(url.indexOf(":", start) < 0) return url.substring(url.indexOf("/", start));
					else return url.substring(url.indexOf("/", url.indexOf(":", start)));
				}catch(Exception e) { 
					break;
				}
			default:
				break;
		}
		return "?";
	}
	

	/**
	 * Sets media type, clock rate, frame size and rate, and codec info on the channel from its SDP
	 * section, choosing by the first five characters ("video"/"OTHER" or "audio"). Exceptions are
	 * printed and the channel is returned as far as it was configured.
	 */
	private RTPChannel configureChannel(RTPChannel channel, String sdp) {
	    try {
		    if(sdp.substring(0, 5).equalsIgnoreCase("video") || sdp.substring(0, 5).equalsIgnoreCase("OTHER")) {
		        int wsPos = sdp.indexOf(" ", sdp.indexOf("a=rtpmap"));
		        
				String fcc = null;
				// The four characters after the rtpmap's space, e.g. "a=rtpmap:96 H264/90000"
				// gives "H264"; without rtpmap the static payload table is used.
				if(sdp.indexOf("a=rtpmap") >= 0 && wsPos >= 0) fcc = sdp.substring(wsPos+1,wsPos+5);
				else fcc = payloadFourCc(channel.getPayloadType());
				 
				DSJUtils.logln(6, "video fcc: "+fcc);
				int subtype = 0; 
				int nclasses = 0;
				
				if(fcc.toUpperCase().indexOf("X-") < 0) {
					if(fcc.equalsIgnoreCase("H263")){ 
						subtype = DSJUtils.subTypeFromFCC("H263");
						try {
						    String fccTest = null;
							if( ((fccTest = sdp.substring(sdp.indexOf(fcc)+fcc.length(), sdp.indexOf(fcc)+fcc.length()+5)).equalsIgnoreCase("-1998")) || fccTest.equalsIgnoreCase("-2000")) {
									fcc = fcc + fccTest;
								}
						}catch(Exception e) { DSJUtils.logln(e.toString());}
					}
					else if(fcc.equalsIgnoreCase("MPV ")) { subtype = 0x0000002C; nclasses = 2; }
					else subtype = DSJUtils.subTypeFromFCC(fcc);
				}else{
					subtype = customCodecFourCc(0, sdp.substring(wsPos, sdp.indexOf("\r", wsPos)));
				}
				
				
				DSMediaType type = new DSMediaType(0, subtype, nclasses);
					
				try {
				    // E.g. "H264/90000\r" gives clock rate 90000.
				    channel.setClockRate(Integer.valueOf(sdp.substring(sdp.indexOf("/", wsPos)+1, sdp.indexOf("\r", wsPos))));
				}catch(Exception e) {  }
				
				int indx = -1;		    
				// "a=framesize:96 640-480" gives 640x480; "a=cliprect:0,0,480,640" takes fields 3
				// and 2 as width 640 and height 480.
				if(((indx = sdp.indexOf("a=framesize")) > 0)) {
					String param = sdp.substring(sdp.indexOf(" ", indx)+1, sdp.indexOf("\r", indx));
					type.configureVideoType(Integer.valueOf(param.split("-")[0]), Integer.valueOf(param.split("-")[1]), -1, -1f);
				}else if((indx = sdp.indexOf("a=cliprect")) > 0) {
					String param = sdp.substring(sdp.indexOf(":", indx)+1, sdp.indexOf("\r", indx));
					type.configureVideoType(Integer.valueOf(param.split(",")[3]), Integer.valueOf(param.split(",")[2]), -1, -1f);
				}
				
				if((indx = sdp.indexOf("a=framerate:")) > 0) {
					try { type.setFrameRate(new Float(sdp.substring(indx+12, sdp.indexOf("\n", indx)))); }catch(Exception e) { }
				}
				
				// The fmtp line becomes the codec info for all video except subtype 0x95 and H263.
				if(sdp.indexOf("a=fmtp:") != -1 && subtype != 0x95 && subtype != DSJUtils.subTypeFromFCC("H263")) {
					channel.setMediaType(type);
					int eol = sdp.indexOf("\r", sdp.indexOf("a=fmtp:"));
					if(eol < 0) eol = sdp.indexOf("\n", sdp.indexOf("a=fmtp:"));
					channel.setSDPCodecInfo(sdp.substring(sdp.indexOf("a=fmtp:"), eol).trim());
				} else if(subtype == 0x95 && decodedConfig != null) {
					if(asfHeaderSeen) return channel;
					
					new DSMediaType(2, 0x14, -1);
					asfHeaderSeen = true;
				}else {
					try { channel.setMediaType(type); }
					catch(Exception e) { lastError = -1100; closeSource(true); throw(e); }
				}
				
				if(fcc.toLowerCase().indexOf("h263-") != -1) channel.setSDPCodecInfo(fcc);
		        		    		        
			}else if(sdp.substring(0, 5).equalsIgnoreCase("audio")) {
			        
			        int wsPos = sdp.indexOf(" ", sdp.indexOf("a=rtpmap"));	        			    		        

				    String fcc = null;
					// Only dynamic payload types (18 and up) read the name up to "/", e.g.
					// "a=rtpmap:97 mpeg4-generic/44100/2" gives "mpeg4-generic".
					if(sdp.indexOf("a=rtpmap") >= 0 && wsPos >= 0 && channel.getPayloadType() >= 18) fcc = sdp.substring(wsPos+1,sdp.indexOf("/", wsPos)); 
					else fcc = payloadFourCc(channel.getPayloadType());
					
					DSJUtils.logln(6, "audio fcc: "+fcc);
					
					int subType = -1;
										
					if(fcc.toUpperCase().indexOf("X-") < 0) {
						// mpeg4-generic needs an fmtp line and the text "AAC"; mp4a-latm and AMR
						// need an fmtp line; otherwise subType stays -1.
						if(fcc.trim().equalsIgnoreCase("MPA")) subType = 85;
						else if(fcc.equalsIgnoreCase("mpeg4-generic")) {
							if(sdp.indexOf("a=fmtp:", wsPos) > 0 && sdp.indexOf("AAC", wsPos) > 0) 
								subType = 0x000000FF;
						}else if(fcc.equalsIgnoreCase("mp4a-latm")) {
							if(sdp.indexOf("a=fmtp:", wsPos) > 0) 
								subType = 0x100;
						} else if(fcc.equalsIgnoreCase("AMR")){
							if(sdp.indexOf("a=fmtp:", wsPos) > 0) 
								subType = 1919770995;
						} else subType = DSJUtils.subTypeFromFCC(fcc);
					}else{
						subType = customCodecFourCc(1, sdp.substring(wsPos, sdp.indexOf("\r", wsPos)));
					}
					
					int nclasses = 0;
					DSMediaType type = new DSMediaType(1, subType, nclasses);
					

				    try {
					    if(sdp.indexOf("a=rtpmap:") != -1) {
					        // "44100/2" gives rate 44100 and 2 channels. A rate of 90000 is passed
					        // as -1 and does not set the clock rate.
					        String rate = sdp.substring(sdp.indexOf("/", wsPos)+1, sdp.indexOf("\r", wsPos));
					        if(rate.split("/").length > 0) {
								int r = Integer.valueOf(rate.split("/")[0]).intValue();
								if(r == 90000) r = -1;
								type.configureAudioType(r, -1, rate.split("/").length > 1 ? Integer.valueOf(rate.split("/")[1]).intValue() : 1, -1);
								if(r > 0) channel.setClockRate(r);
							}
				        }
				    }catch(Exception e) { DSJUtils.logln(1, "sdpRate - "+e.toString()); }
				    
				    // E.g. "G726-32" gives bit depth 32/8 = 4.
				    if(fcc.indexOf("G726") != -1 && fcc.indexOf("-") != -1) {
				        try {
				            type.setBitDepth(new Integer(fcc.substring(fcc.indexOf("-")+1).trim()).intValue()/8);
				        }catch(Exception e) {  }
				    }
				    				    
					if(sdp.indexOf("a=fmtp:") != -1 && subType != 0x95) {
						channel.setMediaType(type);
						channel.setSDPCodecInfo(sdp.substring(sdp.indexOf("a=fmtp:"), sdp.indexOf("\r", sdp.indexOf("a=fmtp:"))));
					} else if(subType == 0x95 && decodedConfig != null) {
						if(asfHeaderSeen) return channel;
						new DSMediaType(2, 0x14, -1);
						asfHeaderSeen = true;
					}else channel.setMediaType(type);
					
					// Without fmtp the codec info is the payload type number as text.
					if(sdp.indexOf("a=fmtp:") < 0) channel.setSDPCodecInfo(String.valueOf(channel.getPayloadType()));
			}
	    } catch(Exception e) { e.printStackTrace(); }
	    
	    return channel;
	}
	
	/**
	 * Static payload type numbers of the RTP audio/video profile mapped to four-character codes.
	 * Unlisted numbers return null, and configureChannel's outer catch then returns the channel
	 * without a media type.
	 */
	private static String payloadFourCc(int payLoadCode) {
	    switch(payLoadCode) {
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
			case 26: return "JPEG";
			case 28: return "nv  ";
			case 31: return "H261";
			case 32: return "MPV ";
			case 33: return "MP2T";
			case 34: return "H263";
			case 36: return "H263";
			
			default: return null;
	    }
	}
	
	private static int customCodecFourCc(int mediaType, String sdp) {
	    try {
	    	// The codec name lies between "X-" and the first "/".
	    	String codec = sdp.substring(sdp.indexOf("X-")+2, sdp.indexOf("/"));
		    if(codec.toUpperCase().indexOf("SORENSONVIDEO") != -1 || (codec.toUpperCase().indexOf("SORENSON-VIDEO")) != -1) 
				return DSJUtils.subTypeFromFCC("SVQ3");
			else if(codec.toUpperCase().indexOf("ASF") != -1 || codec.toUpperCase().indexOf("WMV") != -1) return mediaType == 0 ? 0x95 : 0x95;
			else if(codec.toUpperCase().indexOf("QT") != -1 || codec.toUpperCase().indexOf("QDM") != -1) return mediaType == 0 ? -2 : -2;
			else if(codec.toLowerCase().indexOf("realaudio") != -1) return 0x10E;
			else return 0;
	    }catch(Exception e) { return 0;	}
	}
	
	/**
	 * Decodes the base64 text between "base64," and the next "m=", or returns null.
	 */
	private static byte[] decodeConfig(String lastResponse) {
		int ind = 0; if((ind = lastResponse.indexOf("base64,")) < 0) return null;
		try {
			ind += 7;
			String s64 = lastResponse.substring(ind, lastResponse.indexOf("m=", ind));
			return DSJUtils.base64decode(s64.getBytes());
		}catch(Exception e) { return null; }
	}
	
	
	/**
	 * The first channel with that payload type wins.
	 */
	private RTPChannel findChannelByPayload(int payloadTypeCode) {
	    RTPChannel ret = null;
		for(int i = 0; i < channels.size(); i++) {
			ret = (RTPChannel)channels.get(i);
			if(ret.getPayloadType() == payloadTypeCode) return ret;
		}
		return null;
	}


	/**
	 * forRtcp selects which of the channel's two interleaved numbers is compared; the first match
	 * wins.
	 */
	private RTPChannel findChannelByInterleaved(int channelNr, boolean forRtcp) {
		RTPChannel ret = null;
		for(int i = 0; i < channels.size(); i++) {
			ret = (RTPChannel)channels.get(i);
			if(ret.getInterleavedChannel(forRtcp) == (channelNr)) return ret;
		}
		return null;
	}
	
	
	/**
	 * Without tunnelling the handler sends directly. In a tunnel, a direct call sends one message
	 * per channel, while a KeepAliveTask call sends one message cycling through channels; with two
	 * channels the counter 0, 1, 2 picks channels 0, 1, 0.
	 */
	private void sendRtcp(int type, boolean fromTask) {
		if(!tunnelled) { try { rtcpHandler.sendRTCP(type, fromTask); }catch(Exception e) {} }
		else{
	    	if(!fromTask) {
	    		byte[] rr = null;
	    		for(int i = 0; i < channels.size(); i++) {
	    			rr = rtcpHandler.createRTCPMessage(i, type);
	    			try {
	    				tunnelOut.write(DSJUtils.base64encode(rr));
	    				tunnelOut.flush();
	    			}catch(Exception e) { e.printStackTrace(); }
	    		}
	    		return;
	    	}
	    	
			byte[] rr = rtcpHandler.createRTCPMessage(rtcpRoundRobin++%channels.size(), type);
			try {
				tunnelOut.write(DSJUtils.base64encode(rr));
				tunnelOut.flush();
			}catch(Exception e) { e.printStackTrace(); }
		}
	}
	
	

    /**
     * Creates a source filter for one stream of this source. Only called internally,
     * while the graph is built.
     * @param streamType Stream type (channel).
     * @param mediaType The supplied/used DSMediaType.
     * @return The CompressedJavaSource filter.
     */
    public CompressedJavaSource createSourceFilter(int streamType, DSMediaType mediaType) {
    	// Waits up to 2 s for createGraph to make the graph, else makes its own. builtChannels
    	// counts filters created, which createGraph waits on.
    	if(lastEventCode != SS_STREAMS_READ) postEvent(SS_STREAMS_READ, -DSFiltergraph.SOURCE_STATE_CHANGED);
    	long t = System.currentTimeMillis();
        while(graph == null && (System.currentTimeMillis()-t < 2000)) try { Thread.currentThread(); Thread.sleep(100); }catch(Exception e) { }
        // Without a graph after 2 s, a graph with policy 0 and no listener is created here.
        if(graph == null) graph = DSGraph.createFilterGraph(0, null);
        
        DSJUtils.logln(3, "creating source filter for: "+mediaType.toString());

        // Live sources with bit 1 of sourceFlags get flags 130; all others get 2 combined with
        // bits 8 to 15 of sourceFlags.
        CompressedJavaSource csf = graph.insertCompressedSourceFilter(live && (sourceFlags & 1) != 0 ? 130 : (2 | (sourceFlags & 0xff00)), mediaType, this);
        // createGraph's wait loop reads this counter from another thread.
        synchronized(this){ builtChannels++; }
        return csf;
    }
    
    
    public CompressedJavaSource[] getSourceFilters() { return filters; }

    
    /**
     * Called internally when a channel fails to build its part of the graph.
     * @param channel The failing channel.
     * @param clockRate Clock rate or -1.
     * @param evt The event message. 
     */
    public void notifyChannelFailure(int channel, int clockRate, String evt) {
    		dispatchEvent((Object)evt, 12);
    		// Lowering numChannels also lets createGraph's wait end once builtChannels reaches the
    		// reduced count; at 0 the source is closed and the graph disposed.
    		numChannels--;
	    	if(numChannels == 0) {
	    			closeSource(true); try { graph.dispose(); }catch(Exception e) { }
	    			DSJUtils.logln(-1, evt);
	    	}
    }
    
    
    /**
     * Builds channels straight from an SDP text, taking addresses, TTLs, ports and payload types
     * from the connection and media lines. It then marks the session described and set up and
     * calls setupSession to open the receivers. Failures are printed, not thrown.
     */
    private void handleSdp(String sdp) {
    	String[] streams = null;
		try {
			sdpOnly = true;
			int ind = sdp.indexOf("c=IN IP4 ")+"c=IN IP4 ".length(), eol;
			serverAddress = sdp.substring(ind, eol = sdp.indexOf("\n", ind)).trim();
			if(serverAddress.indexOf("/") != -1) {
				multicastSuffix = serverAddress.substring(serverAddress.indexOf("/"));
				serverAddress = serverAddress.substring(0, serverAddress.indexOf("/"));
			}
			
			String media = sdp.substring(sdp.indexOf("m=")+2);
			streams = media.split("m=");
			
			// Two port slots per media section, RTP at index 2i.
			serverPorts = new int[streams.length << 1];
			
			if(serverAddress != null && serverAddress.split("/").length == 3) {
				int addressCount = Integer.parseInt(serverAddress.split("/")[2]);
				InetAddress addr = InetAddress.getByName(serverAddress.split("/")[0]);
				byte[] bTmp = addr.getAddress();
				if(addressCount < 0 || addressCount > 255 - (bTmp[bTmp.length-1] & 0xff)) throw(new DSJException("invalid sdp address count: "+addressCount, DSJException.E_UNKNOWN));
				destinationAddresses = new String[addressCount];
				ttls = new int[destinationAddresses.length];
				for(int i = 0; i < destinationAddresses.length; i++) {
					bTmp[3]++;
					InetAddress ia = InetAddress.getByAddress(bTmp);
					destinationAddresses[i] = ia.getHostAddress();
					ttls[i] = Integer.parseInt(serverAddress.split("/")[1]);
				}
			}else{
				destinationAddresses = new String[streams.length]; ttls = new int[streams.length];
				for(int i = 0; i < destinationAddresses.length; i++) destinationAddresses[i] = serverAddress;
			}
			
			try {serverInfo = sdp.substring(sdp.toLowerCase().indexOf("s=")+2, sdp.toLowerCase().indexOf("\r", sdp.toLowerCase().indexOf("s="))); }catch(Exception e) {  }	
			
			parseRange(sdp);
			
			for(int i = 0; i < streams.length; i++) {
				// Sections naming neither audio nor video are skipped, leaving their destination
				// slot as set above and creating no channel.
				if(streams[i].indexOf("audio") < 0 && streams[i].indexOf("video ") < 0) continue;
				
				numChannels++;
				if(streams[i].indexOf("c=IN IP4 ")  != -1) {
					ind = streams[i].indexOf("c=IN IP4 ")+"c=IN IP4 ".length();
					destinationAddresses[i] = streams[i].substring(ind, eol = streams[i].indexOf("\n", ind)).trim();
					if(destinationAddresses[i].indexOf("/") != -1) {
						multicastSuffix = destinationAddresses[i].substring(destinationAddresses[i].indexOf("/"));
						try { ttls[i] = Integer.parseInt(multicastSuffix.split("/")[1]); }catch(Exception e) { }
						destinationAddresses[i] = destinationAddresses[i].substring(0, destinationAddresses[i].indexOf("/"));
					}
				}

				// The port follows the media keyword, e.g. "audio 5004 RTP/AVP 0" gives 5004; it
				// replaces localPort when that is 8080, negative or the address is multicast, and
				// a multicast address also stores it as the channel's server port.
				ind = streams[i].indexOf("audio") >= 0 ? streams[i].indexOf("audio ")+"audio ".length() : streams[i].indexOf("video ")+"video ".length();
				
				if(localPort < 0 || localPort == 8080 || DSJUtils.isMulticast(serverAddress)) {
					localPort = Integer.valueOf(streams[i].substring(ind, eol = streams[i].indexOf(" ", ind))).intValue();
					if(DSJUtils.isMulticast(serverAddress)) serverPorts[i << 1] = localPort;
				}
				
				int encoding = 0;
				// The payload type comes from the number after "a=fmtp:", else from the last token
				// of the section's first line.
				if(streams[i].indexOf("a=fmtp:") != -1) { 
					ind = streams[i].indexOf("a=fmtp:")+"a=fmtp:".length();
					encoding = new Integer(streams[i].substring(ind, eol = streams[i].indexOf(" ", ind))).intValue();
				}else encoding = Integer.parseInt(streams[i].split(lineEnd)[0].substring(streams[i].split(lineEnd)[0].lastIndexOf(" ")+1).trim());
				
				
				RTPChannel channel = new RTPChannel(this, String.valueOf(i), encoding, channels.size());
				channels.addElement(configureChannel(channel, streams[i]));
			}

			setupDone = described = true;
			
			setupSession();
			
		}catch(Exception e) { e.printStackTrace(); }
    }


	/**
	 * Reads the whole file or URL and searches atoms "rdrf" and "dref" for a "url " or "data"
	 * record containing "rtsp". A reference ending in "ref.mov" is followed recursively. Returns
	 * null when nothing matches or on error.
	 */
	public static String parseReferenceMovie(String url) {
		try {
			int ind = 0, start = 0, length = 0, atom;
			byte[] data = null;
			InputStream in = null;
			try {
				in = new URL(url).openStream();
			}catch(MalformedURLException me) {	
				in = new FileInputStream(new File(url).getAbsoluteFile());
			}
			data = new byte[in.available()];
			in.read(data, 0, data.length);
			
			String str = new String(data);
			
			while(ind >= 0 && ind < data.length && ((atom = DSJUtils.findFCC(data, ind, "rdrf", true)) >= 0 || ((atom = DSJUtils.findFCC(data, ind, "dref", true)) >= 0))) {
				ind = DSJUtils.findFCC(data, atom, "url ", true);
				start = ind+8;

				if(ind < 0) { 
					ind = DSJUtils.findFCC(data, atom, "data", true);
					start = ind+4;
					// For "data" the length comes from the four bytes before the type, minus 8.
					length =  DSJUtils.readInt(data, ind-4, 4)-8; 
				}
				else length = DSJUtils.readInt(data, ind+4, 4);
				if(str.substring(start, start+length).indexOf("rtsp") != -1) return str.substring(start, start+length);
			}
			if((str = str.substring(start, start+length)).toLowerCase().indexOf("rtsp") != -1) return str;
			else if(str.toLowerCase().indexOf("ref.mov") != -1) return parseReferenceMovie(str);
			return null;
		}catch(Exception e) { e.printStackTrace(); }
		return null;
	}
    
	/**
	 * Receives datagrams on one socket per channel. The 1 s receive timeout lets the loop recheck
	 * running, and each RTP header is parsed before its payload is fed byte by byte to the
	 * RTPChannel found by payload type.
	 */
	final class UdpReceiver extends SourceHandle {
		
		private int skipBytes, packetCount, channelNr;
		private DatagramPacket packet;
		private DatagramSocket socket;
		private RTPChannel currentChannel;
		private boolean running, dataIsInterleaved;
		
		
		UdpReceiver(DatagramSocket socket, int index) {
			channelNr = index; this.socket = socket;
			byte[] data = new byte[1500];
			packet = new DatagramPacket(data, data.length);
			running = true;
			try { this.socket.setSoTimeout(1000); }catch(SocketException e) {  }
			DSJUtils.logln(5, "UDP receiver created, port: "+this.socket.getLocalPort()+(this.socket.getRemoteSocketAddress() != null ? " host: "+this.socket.getRemoteSocketAddress() : ""));
		}
		
		final void stopReceiving() { running = false;  socket.close();  }

		public final void run() {
			while(running) {
				try {
					// While the source is paused and the graph active, the thread waits on this
					// receiver's monitor.
					synchronized(this) { while(sourcePaused && graph.getActive()) { System.out.println("WAIT"); wait(); } }
					try { socket.receive(packet); }catch(SocketTimeoutException ste) { continue; }
					// Any datagram ends setupSession's wait for UDP data and counts as activity
					// for KeepAliveTask.
					udpDataReceived = true; longTimeout = true;
					int len = packet.getLength(); byte[] data = packet.getData();
					// Datagrams shorter than the 12-byte fixed RTP header are dropped.
					if(len < 12) continue;
					for(int i = 0; i < len; i++) {
						if(i == 0 && (data[i] & 0x80) != 0) {
							 
							int tstamp = ((data[i+4] & 0xff) << 24 )
										| ((data[i+5] & 0xff) << 16)
										| ((data[i+6] & 0xff) << 8)
										| (data[i+7] &0xff );
							
							boolean mrk = (data[i+1] & 0x80) != 0;
							int pType = (data[i+1]&0xff)&0x7F;
						
							// Types 72 to 76 go to the RTCP handler: i += 11 plus the loop step
							// starts reading at byte 12.
							if(!isRtpPayloadType(pType)) {
								dataIsInterleaved = true;
								if(rtcpHandler != null) {
									rtcpHandler.prepareNextPacket(channelNr, len-12);
									i += 11;
								}
							}else{
								dataIsInterleaved = false;
							
								int csrc = data[i] & 0xf;
								
								int seqN = ((data[2]&0xff)<< 8) | (data[3]&0xff);
								currentChannel = findChannelByPayload(pType);
								if(currentChannel == null) break;
								
								if(currentChannel.getSSRC() == -1) {
									int ssrc  = ((data[8] & 0xff) << 24 )
											| ((data[9] & 0xff) << 16)
											| ((data[10] & 0xff) << 8)
											| (data[11] &0xff );
									if(ssrc != -1) currentChannel.setSSRC(ssrc);
								}
									
								currentChannel.prepareNextPacket(tstamp, len-12, seqN, mrk);	
								// E.g. a CSRC count of 2 gives 11 + 8 = 19, and with the loop step
								// the payload starts at byte 20.
								skipBytes = 11+(csrc << 2);
								i += skipBytes;
								packetCount = 0;
								// With bit 0x100 of sourceFlags set, everything from byte 12 is
								// passed as one block and the per-byte loop ends.
								if((sourceFlags & 0x100) != 0) { currentChannel.blockRead(data, 12, len); break; }
							}
						}else if(!dataIsInterleaved) {
							if(currentChannel != null) { packetCount++; currentChannel.read(data[i]); }
						}else{
							if(rtcpHandler != null) rtcpHandler.read(channelNr, data[i]);
						}
					}
				}catch(Exception e) { 
					if(e.toString().indexOf("socket closed") != -1) running = false;  
				}
			}
		}
	}
	

	// TCP only
	final class TcpReader extends SourceHandle {
		
		/**
		 * Slides a 16-byte window over the TCP stream one byte at a time. When isRtpPacket
		 * matches, the frame header is window[0..3] and the RTP or control header follows. Payload
		 * bytes are then fed from window[0], which trails the newest byte by 15 positions.
		 */
		private int skipCount, channelNr,  payloadType, packetCount;
		private boolean running = true;
		private RTPChannel currentChannel, lastChannel;
		private byte[] window = new byte[16]; // longest required header size
	
		public final void run() {
			// Without wmServer set, blockSize is fixed at 1504.
			if(!wmServer) blockSize = 1504;
			while(running) {
				try {	
					synchronized(this) { while(sourcePaused && graph.getActive()) wait(); }
					for(int i = 0; i < 15; i++) window[i] = window[i+1];
					int r = in.read();
					// At end of stream, live sources or an inactive graph keep looping; otherwise
					// end of stream is signalled once and the thread returns on the next end of
					// input.
					if(r == -1) {
						if(live || graph == null || !graph.getActive()) continue;
						DSJUtils.logln(2, "RTSPSource - EOS");
						if(endOfStream) return;
						signalEndOfStream();
					}

					window[15] = (byte)r;
					longTimeout = true;
					if(isRtpPacket(window, 0)) {
						payloadType = window[5] & 0x7F;
						
						if(isRtpPayloadType(payloadType)) {
							interleavedData = false;
							lastSeqNumber = ((window[2] & 0xff) << 8 | (window[3] & 0xff));
							
							int tstamp = ((window[8] & 0xff ) << 24)
								|((window[9] & 0xff) << 16)
								|((window[10] & 0xff) << 8)
								| (window[11] &0xff );
							
							boolean mrk = (window[5]&0x80) == 0 ? false : true;
							
							boolean padd = (window[4]&0x20) != 0;
							if(padd) { DSJUtils.logln(5, "padded packet!"); }
							
							int csrc = window[4]&0xf;
							int seqN = ((window[6]&0xff)<< 8) | (window[7]&0xff);
							
							// Channel lookup is by payload type, or by interleaved number in
							// interleaved mode; with wmServer set, all media goes to the first
							// channel.
							if(!wmServer) { 
								if(!interleaved) currentChannel = findChannelByPayload(payloadType); 
								else currentChannel = findChannelByInterleaved(window[1] & 0xff, true);
							}
							else currentChannel = (RTPChannel)channels.get(0);
							if(currentChannel != null) {
								int ssrc  = -1;
								if(currentChannel.getSSRC() == -1) {
									ssrc  = ((window[12] & 0xff) << 24 )
									| ((window[13] & 0xff) << 16)
									| ((window[14] & 0xff) << 8)
									| (window[15] &0xff );
									currentChannel.setSSRC(ssrc);
								}

								// lastSeqNumber holds the frame length from window[2..3], so a
								// frame of 1012 bytes announces 1000 bytes after the 12-byte RTP
								// header.
								currentChannel.prepareNextPacket(tstamp, lastSeqNumber-12, seqN, mrk);	
								// After the match window[0] is the frame marker; the next 15
								// shifts skip bytes 1 to 15, and byte 16, the first payload byte
								// without CSRCs, is read first.
								skipCount = 15+(csrc << 2);
								lastChannel = currentChannel;
							}else{					
								DSJUtils.dump(2, "error, channel is null "+payloadType, window, 0, 16);
								// An unknown channel keeps feeding the previous packet's channel.
								currentChannel = lastChannel;
							}					
							packetCount = 0;
						}else{
							// A control packet is matched to its channel by the SSRC in
							// window[8..11], falling back to the interleaved number. skipCount 3
							// makes the handler read from byte 4, the start of the control packet.
							interleavedData = true;
							lastSeqNumber = ((window[2]&0xff)<< 8) | (window[3]&0xff);
							
							int ssrc  = ((window[8] & 0xff) << 24 )
							| ((window[9] & 0xff) << 16)
							| ((window[10] & 0xff) << 8)
							| (window[11] &0xff );
														
							channelNr = findChannelNrBySsrc(ssrc & 0xFFFFFFFFL);
							if(channelNr < 0 && interleaved) {
								RTPChannel rc = findChannelByInterleaved(0xFF & window[1], false);
								if(rc != null) channelNr = rc.getChannelNr(); 
							}
							
							skipCount = 3;
							try { Thread.currentThread(); Thread.sleep(2); }catch(Exception e) { }
							if(channelNr >= 0 && rtcpHandler != null) rtcpHandler.prepareNextPacket(channelNr, lastSeqNumber);
						}
						
						try {
						    int msec = 0;
						    // If the average buffered time per channel exceeds 10000 ms, each
						    // packet header costs a 1 ms sleep; e.g. 12000 and 9000 ms over two
						    // channels average 10500.
						    for(int z = 0; z < filters.length; z++) msec += filters[z].getBufferedTime();
						    if(channels.size() > 0 && ((msec/channels.size()) > 10000)) try { Thread.sleep(1); }catch(Exception e) { }
						}catch(Exception e) { }
					}else{
						if(!interleavedData) {
							if(currentChannel == null || skipCount-- > 0) continue;
							currentChannel.read(window[0]);
						}else{
							if(channelNr < 0 || skipCount-- > 0) continue;
							if(channelNr >= 0 && rtcpHandler != null) rtcpHandler.read(channelNr, window[0]);
						}
						packetCount++;
					}
					// Runs once playback is on with more than one channel, repeating until a
					// master channel is found.
					if(playing && !timestampSourceSet && channels.size() > 1) syncTimestamps();
				}catch(Exception e) { 
					if(e.toString().indexOf("socket closed") != -1) { running = false; }
					else DSJUtils.logln(-1, "RTSPSource, TCP run: "+e.toString());
				}
			}
		}
	}
	
	
	/**
	 * Marks each channel's end with a -1 packet, sends a type-203 report and TEARDOWN, then raises
	 * SS_EOS; endOfStream stops TcpReader from repeating this.
	 */
	private void signalEndOfStream() {
		for(int i = 0; i < channels.size(); i++) ((RTPChannel)channels.get(i)).prepareNextPacket(-1, -1, -1, false);
		sendRtcp(203, false);
		try { teardown(false); }catch(Exception e) { }
		sendEvent(SS_EOS);
		endOfStream = true;
	}
	
	
	private int findChannelNrBySsrc(long ssrc) {
		for(int i = 0; i < channels.size(); i++) {
			if(((RTPChannel)channels.get(i)).getSSRC() == ssrc) return ((RTPChannel)channels.get(i)).getChannelNr();
		}
		return -1;
	}
	
	
	// the channel with the shortest frame time provides the timestamps for all others
	private void syncTimestamps() {
		// Channels without a media type are skipped; on a tie the first channel in order becomes
		// master.
		int minFrameTime = Integer.MAX_VALUE;
		RTPChannel master = null;
		for(int i = 0; i < channels.size(); i++) {
			RTPChannel rc = (RTPChannel)channels.get(i);
			if(rc.getMediaType() != null && rc.getMediaType().getFrameTime() < minFrameTime) {
				minFrameTime = rc.getMediaType().getFrameTime();
				master = rc;
			}
		}
		if(master != null) {
			for(int i = 0; i < channels.size(); i++) {
				RTPChannel rc = (RTPChannel)channels.get(i);
				if(rc != master) rc.setTimeStampSource(master);
			}
			timestampSourceSet = true;
		}
	}
		
	private void sendSeekPlay(int seekTime) {
					
		requestType = 10;
		// RTCP sending is paused for the duration of the seek request.
		if(rtcpHandler != null) rtcpHandler.pauseExecution(true);
		requestBuffer = appendCseq("PLAY "+sourceUrl);
		requestBuffer += lineEnd+"Session: "+sessionIds[0];
		
		// The range always gets three decimals: 12500 ms gives "12.5" then "12.500", and 1230
		// gives "1.23" then "1.230".
		String strT = String.valueOf(seekTime/1000f);
		if (strT.substring(strT.indexOf(".")+1).length() == 1) strT += "00";
		else if(strT.substring(strT.indexOf(".")+1).length() == 2) strT += "0";
		
		requestBuffer += lineEnd+"Range: npt="+strT+"-";
		requestBuffer += lineEnd+userAgent;
		if(authRequired) requestBuffer += authHeader("PLAY");
		if(!tunnelled) {
			try { sendCommand(requestBuffer, true); }catch(Exception e) { e.printStackTrace(); }
		}else{
			try {
				tunnelOut.write(DSJUtils.base64encode(requestBuffer.getBytes()));
				tunnelOut.flush();
			}catch(Exception e) {}
		}
		// Every channel is told the seek position after the request is sent.
		for(int i = 0; i < channels.size(); i++) {
			RTPChannel channel = (RTPChannel)channels.get(i);
			channel.seekTo(seekTime);
		}
		if(rtcpHandler != null) rtcpHandler.pauseExecution(false);	     
	}
	
	
	/**
	 * Runs every 1000 ms (500 for serverType 8): sends a tunnel keep-alive when needed, checks for
	 * idle input and sends periodic RTCP reports.
	 */
	private final class KeepAliveTask extends TimerTask {
		
		private int missedCount, idleCount;

		public final void run() {
			try {						
				// A tunnelled session with axis set and no RTCP handler gets an OPTIONS request
				// per tick to keep it open.
				if(tunnelled && axis && rtcpHandler == null) {
					String request = appendCseq("OPTIONS "+streamBaseUrl);
					if(sessionIds[0] != null) request += lineEnd+"Session: "+sessionIds[0];
					request +=	lineEnd+userAgent;
					if(authRequired) request += authHeader("OPTIONS");
					request += lineEnd+lineEnd;
					sendRaw(request);
				}
				
				missedCount++;

				
				// longTimeout is set by the readers and cleared each tick, so false here means no
				// data since the last tick.
				if(!longTimeout && !sourcePaused && !live) {
					DSJUtils.logln(4, "no more data?");
					// The fifth consecutive idle tick (the eleventh after a seek) signals end of
					// stream and stops the task.
					if(++idleCount > (slowEof ? 10 : 4)) { DSJUtils.logln(4, "sending eof"); signalEndOfStream(); cancel(); return; }					
				}else{
					idleCount = 0;
				}
				// Every tenth tick sends a report, i.e. every 10 s at the 1000 ms period.
				if(missedCount%10 == 0) sendRtcp(201, true);
				longTimeout = false;
				
			} catch(Exception e) { }
		}
	}
	
}
