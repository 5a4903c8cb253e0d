/*
 * Streams compressed video and audio from a DirectShow filtergraph as RTP packets and builds the
 * matching SDP session description. The constructor creates one RTPChannel per present media
 * stream, appends a media description for each to sdpBuffer, and opens UDP sockets, or a single
 * TCP connection when the announcement type is 2 or more. It then starts the graph and, when an
 * announcement is given, waits until configured and headersReady are both true before handing the
 * SDP text to it. sampleReceived routes each sample by filter ID. Video samples first finish any
 * deferred codec configuration and are then passed to the synchronized dispatchSample.
 * dispatchSample turns a sample into packets and sends each one, until close or an abort sets
 * active.
 */
package de.rennotro.dsj.sink;

import de.rennotro.dsj.DSFilterInfo;
import de.rennotro.dsj.DSFiltergraph;
import de.rennotro.dsj.DSJException;
import de.rennotro.dsj.DSJUtils;
import de.rennotro.dsj.DSMediaType;
import de.rennotro.dsj.DSSampleBuffer;
import de.rennotro.dsj.SampleBuffer;
import de.rennotro.dsj.sink.announce.StreamAnnouncement;
import de.rennotro.dsj.src.rtp.RTPChannel;
import de.rennotro.dsj.util.BitstreamParser;

import java.beans.PropertyChangeEvent;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.Socket;
import java.util.Vector;

public class RTPSink extends JSink {
    /**
     * Used both as a bit tested in the constructor's flags and as the sub type written into the
     * copied audio media type for LATM output.
     */
    public final static int LATM = 256;
	private String sessionId;
	/**
	 * configured turns false when a video format block is 22 bytes or shorter and cannot hold the
	 * codec headers; sampleReceived sets it back to true once it has read them from the stream,
	 * and the constructor waits for that.
	 */
	private boolean running, configured = true, headersReady = true;
	private StringBuffer sdpBuffer = new StringBuffer();
	private SdpBuilder sdpBuilder;
	private Vector channels = new Vector();
	private BitstreamParser parser;
	private Packetizer packetizer;
	private RTPChannel videoChannel, audioChannel;
	private Socket socket;
	private OutputStream outputStream;
	private DatagramSocket videoSocket, audioSocket;
	private DatagramPacket videoPacket, audioPacket;
	private StreamAnnouncement announcement;
	/**
	 * interleaved is 0 for UDP and 1 once the TCP socket is open; channelIndex counts the channels
	 * created and gives their ids and dynamic payload types.
	 */
	private int interleaved, videoPort, audioPort, channelIndex;
	
	public RTPSink(DSFiltergraph graph, String[] mediaDestination, DSFilterInfo videoCompressor, DSFilterInfo audioCompressor, StreamAnnouncement sa, int flags) throws Exception {
		super(5, graph, videoCompressor, audioCompressor, DSFilterInfo.doNotRender(), flags);
		
		this.announcement = sa;
		// Math.random() is below 1, so the id is a non-negative int below Integer.MAX_VALUE.
		sessionId = String.valueOf((int)(Math.random() * Integer.MAX_VALUE));
		sdpBuilder = new SdpBuilder(mediaDestination, sessionId, sourceStreamCount);
		int type = sa == null ? -1 : sa.getType();
		
		// type is -1 without an announcement, so UDP is used then; type 2 or more sends everything
		// over one TCP connection to port 554 of the first destination's host.
		if(type >= 2) {
			socket = new Socket(InetAddress.getByName(DSJUtils.parseURL(mediaDestination[0], 1, "127.0.0.1")).getHostAddress(), 554);
			socket.getInputStream();
			outputStream = socket.getOutputStream();
			sa.setSocket(socket);
			// A value of 1 stops the datagram sockets below from being created, and dispatchSample
			// then writes to outputStream.
			interleaved = 1;
		}
		
		sdpBuffer.append(sdpBuilder.sessionHeader(graph.getDuration(), type));
		
		if(videoMediaType != null && videoBufferId > 0) {
			// The first channel created gets id "1", payload type 96 and index 1; a following
			// audio channel gets "2" and, by default, 97.
			videoChannel = new RTPChannel(this, String.valueOf(++channelIndex), 96 + (channelIndex - 1), channelIndex);
			videoChannel.setMediaType(videoMediaType);

			switch(videoMediaType.getSubType()) {
			case -1926401589:
			case 826496577:
			case 828601953:
			case 875967048:
			case 875967080:
				videoChannel.setClockRate(90000);
				parser = BitstreamParser.createForType(BitstreamParser.AVC);
			
				// A block longer than 22 bytes is expected to carry the parameter sets after
				// offset 16; otherwise configuration waits for the first samples.
				if(videoMediaType.getFormatBlockSize() > 22) {
					byte[][] h264Params = new byte[2][];
					int start = 16, c = 0;
					
					// Collects up to two type-102 headers; bytes 1 and 2 of each header hold a
					// big-endian offset into the block, e.g. 0x00 0x20 gives 32, and the search
					// for the next header starts there.
					while(start != -1 && start < videoMediaType.getFormatBlock().length && c < h264Params.length) {
						h264Params[c] = parser.getHeader(102, videoMediaType.getFormatBlock(), start);
						
						if(h264Params[c] == null) 
							break;
						
						start = ((h264Params[c][1] & 0xFF)<<8)|(h264Params[c][2] & 0xFF);
						c++;
					}

					StringBuffer strBuf = new StringBuffer();
					byte profile, compat, level;
					
					if(h264Params[0] != null) {
						int a = ((h264Params[0][1] & 0xFF)<<8)|(h264Params[0][2] & 0xFF);
						// The second header's offset minus 3 is taken as the end of the first set,
						// and trailing zero bytes are then dropped.
						int b = (((h264Params[1][1] & 0xFF)<<8)|(h264Params[1][2] & 0xFF)) - 3;
						
						// trim trailing zeros
						while(b > 0 && videoMediaType.getFormatBlock()[b-1] == 0) b--;
						
						h264Params[0] = new byte[b-a];
						System.arraycopy(videoMediaType.getFormatBlock(), a, h264Params[0], 0, h264Params[0].length);
						// Bytes 1 to 3 of the first set feed the profile, compatibility and level
						// values of the media description.
						profile = h264Params[0][1];
						compat = h264Params[0][2];
						level = h264Params[0][3];
						strBuf.append(new String(DSJUtils.base64encode(h264Params[0])));
						strBuf.append(",");
						a = ((h264Params[1][1] & 0xFF)<<8)|(h264Params[1][2] & 0xFF);
						// The second set runs from its offset to the end of the format block.
						h264Params[1] = new byte[videoMediaType.getFormatBlock().length - a];
						System.arraycopy(videoMediaType.getFormatBlock(), a, h264Params[1], 0, h264Params[1].length);
						strBuf.append(new String(DSJUtils.base64encode(h264Params[1])));
					} else {
						// With no headers found, the sets are read as length-prefixed entries
						// starting at offset 16, or 10 bytes after an "avcC" tag.
						int a = 16;
						if(DSJUtils.findFCC_BE(videoMediaType.getFormatBlock(), "avcC") != -1)
							a = DSJUtils.findFCC_BE(videoMediaType.getFormatBlock(), "avcC") + 10;
						
						h264Params[0] = new byte[videoMediaType.getFormatBlock()[a] << 8 | videoMediaType.getFormatBlock()[a+1]];
						System.arraycopy(videoMediaType.getFormatBlock(), a+2, h264Params[0], 0, h264Params[0].length);						
						profile = h264Params[0][1];
						compat = h264Params[0][2];
						level = h264Params[0][3]; 
							
						// Example: with a = 16 and length bytes 0x00 0x0A, the first set is bytes
						// 18 to 27; if byte 28 is 1 it is skipped (a = 17), the second length is
						// read from bytes 29 and 30, and its data starts at 31.
						if(videoMediaType.getFormatBlock()[a+2+h264Params[0].length] == 1)
							a++;
							
						h264Params[1] = new byte[videoMediaType.getFormatBlock()[a+2+h264Params[0].length] << 8 | videoMediaType.getFormatBlock()[a+1+2+h264Params[0].length]];
						System.arraycopy(videoMediaType.getFormatBlock(), a+4+h264Params[0].length, h264Params[1], 0, h264Params[1].length);
						
						strBuf.append(new String(DSJUtils.base64encode(h264Params[0])));
						strBuf.append(",");
						strBuf.append(new String(DSJUtils.base64encode(h264Params[1])));
					}
					
					// The parameter string is the two sets in base64, separated by a comma.
					sdpBuffer.append(sdpBuilder.mediaDescription(videoMediaType, new byte[] { profile, compat, level }, strBuf.toString(), 0, 96 + (channelIndex - 1)));
				} else configured = false;
				break;
			case 266:
			case 1145656920:
			case 1446269005:
			case 1482049843:
			case 1482049860:
			case 1684633208:
			case 1983148141:
			case 2021026099:
			case 2021026148:
				videoChannel.setClockRate(90000);
				parser = BitstreamParser.createForType(BitstreamParser.MPEG4);
			
				if(videoMediaType.getFormatBlockSize() > 22) {
					DSJUtils.dump(4, "mp4 formatblock in: ", videoMediaType.getFormatBlock(), 16, videoMediaType.getFormatBlockSize());
					int start = 16, end;
					// The configuration ends at the next type-4 header after offset 16, e.g. a
					// header at 40 gives 24 bytes; without one it runs to the end of the block.
					if((end = parser.getNextHeaderStart(4, videoMediaType.getFormatBlock(), start+1, videoMediaType.getFormatBlockSize())) > 0)
						end -= start;
					else end = videoMediaType.getFormatBlockSize() - start;
			
					byte[] formatBlock = new byte[end];
					System.arraycopy(videoMediaType.getFormatBlock(), start, formatBlock, 0, formatBlock.length);
					sdpBuffer.append(sdpBuilder.mediaDescription(videoMediaType, formatBlock, null, 0, 96 + (channelIndex -1)));
				} else configured = false;
				break;

			default:
				throw new DSJException("RTPSink, unsupported video type", DSJException.E_UNSUPPORTED);
			}
			
			channels.add(videoChannel);
			
			videoPort = Integer.parseInt(DSJUtils.parseURL(mediaDestination[0], 2, "5032"));
			// This 1516-byte buffer only seeds the DatagramPacket; dispatchSample replaces its
			// data for each packet.
			videoFormat = new byte[1516];
			
			if(interleaved == 0) {
				videoPacket = new DatagramPacket(videoFormat, videoFormat.length, InetAddress.getByName(DSJUtils.parseURL(mediaDestination[0], 1, "235.0.0.1")), videoPort);
				videoSocket = new DatagramSocket();
				videoSocket.setReuseAddress(true);
			}
		}
		
		if(audioMediaType != null && audioBufferId > 0) {
			String channelId = String.valueOf(++channelIndex);
			// Sub type 85 gets payload type 14; every other audio type gets the next dynamic type,
			// 96 when there is no video channel.
			int pt = 0;
			switch(audioMediaType.getSubType()) {
				case 85:
					pt = 14;
					break;
				default:
					pt = 96 + (channelIndex - 1);
			}
			
			audioChannel = new RTPChannel(this, channelId, pt, channelIndex);
			// Only the channel sees the LATM sub type; audioMediaType keeps 255, so the switch
			// below still takes the 255 case.
			if (audioMediaType.getSubType() == 255 && ((flags & LATM) != 0)) {
				DSMediaType mt = audioMediaType.copy();
				mt.setSubType(LATM);
				audioChannel.setMediaType(mt);
			} else {
				audioChannel.setMediaType(audioMediaType);
			}
			
			audioChannel.setClockRate(audioMediaType.getSampleRate());
			
			switch(audioMediaType.getSubType()) {
			case 80:
			case 85:
			case 102:
			case 103:
			case 104:
				// Samples of these sub types go to packetizer.process in sampleReceived instead of
				// straight to dispatchSample.
				packetizer = Packetizer.create(3, audioMediaType, this);
				sdpBuffer.append(sdpBuilder.mediaDescription(audioMediaType, audioMediaType.getFormatBlock(), null, 0, 96 + (channelIndex - 1)));
				break;
			case 255:
			case 256:
			case 16716:
				BitstreamParser.createForType(BitstreamParser.AAC);
				byte[] formatBlock = null;
				if ((flags & LATM) != 0) {
					// The LATM configuration is 0x40, then the top bit of config byte 0, then
					// config bytes 0 to 4 shifted left one bit, e.g. 0x12 0x10 gives byte 2 =
					// 0x24. The audio format block must hold at least 5 bytes.
					formatBlock = new byte[6];
					formatBlock[0] = 0x40;
					formatBlock[1] |= (audioMediaType.getFormatBlock()[0] & 0xFF) >> 7;
					
					// shift the decoder config left by one bit into the LATM config
					for (int i = 2, j = 0; i < formatBlock.length; j++) {
						formatBlock[i] = (byte)(
							((audioMediaType.getFormatBlock()[j] & 0x7F) << 1) | 
							((audioMediaType.getFormatBlock()[j+1] & 0xFF) >> 7)
						);
						i++;
					}
					
					sdpBuffer.append(sdpBuilder.mediaDescription(audioMediaType, formatBlock, null, LATM, 96 + (channelIndex - 1)));
				} else { 
					formatBlock = audioMediaType.getFormatBlock();
					sdpBuffer.append(sdpBuilder.mediaDescription(audioMediaType, formatBlock, null, 0, 96 + (channelIndex - 1)));
				}
				break;
			case 21068:
			case 1919770995:
				sdpBuffer.append(sdpBuilder.mediaDescription(audioMediaType, audioMediaType.getFormatBlock(), null, 0, 96 + (channelIndex - 1)));
				break;
			default:
				throw new DSJException("RTPSink, unsupported audio type", DSJException.E_UNSUPPORTED);
			}
		
			// Without a second destination, audio uses the first destination's port plus 2 when
			// there is more than one source stream, e.g. 5032 becomes 5034, so it does not share
			// the video port.
			if(mediaDestination.length > 1)
				audioPort = Integer.parseInt(DSJUtils.parseURL(mediaDestination[1], 2, "5034"));
			else audioPort = Integer.parseInt(DSJUtils.parseURL(mediaDestination[0], 2, "5032")) + (sourceStreamCount > 1 ? 2 : 0);
			
			audioFormat = new byte[1516];
			
			if(interleaved == 0) {
				if(mediaDestination.length > 1)
					audioPacket = new DatagramPacket(audioFormat, audioFormat.length, InetAddress.getByName(DSJUtils.parseURL(mediaDestination[1], 1, "235.0.0.1")), audioPort);
				else audioPacket = new DatagramPacket(audioFormat, audioFormat.length, InetAddress.getByName(DSJUtils.parseURL(mediaDestination[0], 1, "235.0.0.1")), audioPort);
				audioSocket = new DatagramSocket();
				audioSocket.setReuseAddress(true);
			}
			
			channels.add(audioChannel);
		}
		running = true;
		// The listener is added before play, so a CLOSING event from the graph closes the sockets.
		this.graph.addPropertyChangeListener(this);
		graph.play();
		fireState(1);
		
		if(sa != null) {	
			// wait until the stream headers have been read from the samples
			while(!(configured && headersReady)) {
				try {
					Thread.currentThread().sleep(100);
				} catch(Exception e) {}
			}
			
			try {
				// If the announcement fails, the graph is shut down on another thread and the
				// exception reaches the caller.
				sa.createAnnouncement(sdpBuffer.toString());
			} catch(Exception e) {
				shutdownAsync();
				throw e;
			}
		}
	}

	/**
	 * Any exception is printed and the sample is dropped.
	 */
	public void sampleReceived(SampleBuffer sample) {
		try {
		DSSampleBuffer buffer = (DSSampleBuffer)sample;
		if(buffer.getFilterID() == videoBufferId) {
			bufferCount++;
		
			switch(videoMediaType.getSubType()) {
			case -1926401589:
			case 826496577:
			case 828601953:
			case 875967048:
			case 875967080:
				if(!configured) {
					byte[] buf = null;
					int off = 0;
					// When the "x264" tag appears within the first 48 bytes, the header search
					// starts at offset 5.
					if(DSJUtils.findFCC(buffer.getSample(), 0, "x264", true) != -1 
						&& DSJUtils.findFCC(buffer.getSample(), 0, "x264", true) < 48) off = 5;
					if(buffer.getSample() == null) return;
					if(parser == null) parser = BitstreamParser.createForType(BitstreamParser.AVC);
						if((buf = parser.getHeader(102, buffer.getSample(), off, buffer.getSampleLength())) != null) {
							try {
							byte[] buf2 = parser.getHeader(102, buffer.getSample(),((buf[1] & 0xFF)<<8)|(buf[2] & 0xFF));
							byte[] buf3 = parser.getHeader(102, buffer.getSample(),((buf2[1] & 0xFF)<<8)|(buf2[2] & 0xFF));
							// Three consecutive headers bound the sets: the first runs from the
							// first offset to the second offset minus 4, e.g. offsets 10 and 30
							// give 16 bytes.
							byte[] sps = new byte[(((buf2[1] & 0xFF)<<8)|(buf2[2] & 0xFF))-(((buf[1] & 0xFF)<<8)|(buf[2] & 0xFF))-4];
							
							System.arraycopy(buffer.getSample(), ((buf[1] & 0xFF)<<8)|(buf[2] & 0xFF), sps, 0, sps.length);
							
							int ofs2 = (((buf2[1] & 0xFF)<<8)|(buf2[2] & 0xFF));
							int ofs3 = (((buf3[1] & 0xFF)<<8)|(buf3[2] & 0xFF));
							// strip the start code bytes before the next header
							while((buffer.getSample()[(ofs3-1)] & 0xFF) <= 1) ofs3--;
							byte[] pps = new byte[ofs3-ofs2];

							System.arraycopy(buffer.getSample(), ofs2, pps, 0, pps.length);
						
							StringBuffer strBuf = new StringBuffer();
							strBuf.append(new String(DSJUtils.base64encode(sps)));
							strBuf.append(",");
							strBuf.append(new String(DSJUtils.base64encode(pps)));
							
							DSJUtils.dump(5, "sps: ", sps, 0, sps.length);
							DSJUtils.dump(5, "pps: ", pps, 0, pps.length);

							sdpBuffer.append(sdpBuilder.mediaDescription(videoMediaType, new byte[] { sps[1], sps[2], sps[3] }, strBuf.toString(), 0, videoChannel.getPayloadType()));
							configured = true;
							} catch(Exception e) {
								// incomplete headers, retried with the next sample
							}
						}
						// A sample used for configuration, or one that fails to configure, is not
						// sent.
						return;
					}
					break;
				case 266:
				case 1145656920:
				case 1446269005:
				case 1482049843:
				case 1482049860:
				case 1684633208:
				case 1983148141:
				case 2021026099:
				case 2021026148:
					if(!configured) {
						byte[] vos, visu, vol;

						vos = parser.getHeader(1, buffer.getSample(), 0, buffer.getSampleLength());
						visu = parser.getHeader(64, buffer.getSample(), 0, buffer.getSampleLength());
						
						if((vol = parser.getHeader(16, buffer.getSample(), 0, buffer.getSampleLength())) != null) {
							// volLen is parsed from the VOL header and reduced by 4.
							int volLen = parser.parseInt(16, vol, 0, vol.length, 4323);
							volLen -= 4;

							// Layout: the optional vos and visu headers, a four-byte prefix whose
							// third byte is 1 and whose other bytes are zero, then the first
							// volLen bytes of vol.
							byte[] tmpBuf = new byte[(vos != null ? vos.length : 0) + (visu != null ? visu.length : 0) + 4 + volLen];
							int c = 0;
							if(vos != null) {
								System.arraycopy(vos, 0, tmpBuf, 0, vos.length);
								c += vos.length;
							}
							if(visu != null) {
								System.arraycopy(visu, 0, tmpBuf, c, visu.length);
								c += visu.length;
							}
							tmpBuf[c+2] = 0x01;
							c += 4;
							System.arraycopy(vol, 0, tmpBuf, c, volLen);
							sdpBuffer.append(sdpBuilder.mediaDescription(videoMediaType, tmpBuf, null, 0, videoChannel.getPayloadType()));
							
							configured = true;
						} 
						
						return;
					}
					break;
				default:
					break;
				}

				// Video samples of 16 bytes or fewer are dropped.
				if(buffer.getSampleLength() <= 16) return;
				dispatchSample(0, buffer);
				return;
				
			} else if(buffer.getFilterID() == audioBufferId) {
				sampleCount++;
				switch(audioMediaType.getSubType()) {
					case 80:
					case 85:
					case 102:
					case 103:
					case 104:
						packetizer.process(buffer);
						return;
					case 255:
					case 256:
					case 16716:
					// These sub types are packetized by the audio channel directly; unlisted sub
					// types are dropped.
					case 21068:
					case 1919770995:
						dispatchSample(1, buffer);
						return;
					default:
						return;
				}
			}
		
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	public void propertyChange(PropertyChangeEvent evt) {
		int type = DSJUtils.getEventType(evt);
		if(type == DSFiltergraph.CLOSING) 
			close();
	}
	/**
	 * Setting active makes dispatchSample ignore further samples; each close has its own try
	 * block, so a null socket or announcement does not stop the rest.
	 */
	public void close() {
		active = true;
		try {
			videoSocket.close();
		} catch(Exception e) {}
		try {
			audioSocket.close();
		} catch(Exception e) {}
		try {
			announcement.close();
		} catch(Exception e) {}
	}
	
	/**
	 * fireState(16) and graph.dispose() run on a new thread, so the caller returns without waiting
	 * for them.
	 */
	private void shutdownAsync() {
		Runnable ts = new Runnable() {
			public final void run() {
				try {	
					fireState(16);
					graph.dispose();
				} catch(Exception e) {}
			}
		};
		new Thread(ts).start();
	}
	
	/**
	 * synchronized serializes video and audio calls, so packets from both never interleave on the
	 * shared TCP stream.
	 */
	final synchronized void dispatchSample(int type, SampleBuffer buffer) {
		if (active) return;
	
	try {
		byte[][] packets = null;
		
		int len = buffer.getSampleLength();
		// Empty samples are ignored; startTime adds up the sample lengths in bytes.
		if(len <= 0) return;
		startTime += len;
		
		RTPChannel channel;
		
		switch(type) {
		case 0:
			channel = videoChannel;
			break;
		case 1:
			channel = audioChannel;
			break;
		default:
			return;
		}
		
		// handleSample returns null when there is nothing to send yet. In TCP mode each packet is
		// written and flushed to the stream; otherwise it goes to the media's own datagram socket.
		if((packets = channel.handleSample(buffer, interleaved)) != null) {
			buffer.getSampleTime();
			
			for(int i = 0; i < packets.length; i++) {
				if(interleaved == 0) {
					if(type == 0) {
						// One DatagramPacket is reused: setData swaps in the packet's bytes and
						// setLength sets how many bytes are sent.
						videoPacket.setData(packets[i]);
						videoPacket.setLength(packets[i].length);
						videoSocket.send(videoPacket);
					} else {
						audioPacket.setData(packets[i]);
						audioPacket.setLength(packets[i].length);
						audioSocket.send(audioPacket);
					}
				} else {
					outputStream.write(packets[i]);
					outputStream.flush();
				}
			}
		}
	} catch(NegativeArraySizeException ne) {
		ne.printStackTrace();
	} catch(Exception e) {
		DSJUtils.logln(1, "RTPSink: " + e.toString());
		// Only errors whose text contains "abort" stop the stream; other failures just drop the
		// current sample.
		if(e.toString().indexOf("abort") == -1) return;
		active = true;
		shutdownAsync();
	}
	}
	
	/**
	 * Treats every buffer given here as audio and always returns true.
	 */
	final boolean acceptSample(SampleBuffer sampleBuffer) {
		dispatchSample(1, sampleBuffer);
		return true;
	}
}
