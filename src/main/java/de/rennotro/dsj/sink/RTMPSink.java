/*
 * Publishes a filter graph's video and audio samples to an RTMP server as chunked messages. The
 * constructor derives codec ids, configuration records and audio flags from the connected media
 * types, opens an RTMPSource and blocks through the handshake until propertyChange has seen the
 * connect, bandwidth and result events, then sends createStream, publish, metadata and one more
 * control message. Each sample then goes through sampleReceived to processSample, which builds
 * chunk headers with createChunkHeader, splits payloads at chunkSize and either sends them
 * directly or queues them on the SampleSender thread, which orders them by time and paces the
 * output. MP3 audio is handed to a Packetizer, and acceptSample turns single frames into chunks.
 * The per-chunk-stream header state in chunkStates is shared by all of these paths.
 */
package de.rennotro.dsj.sink;

import de.rennotro.dsj.DSEnvironment;
import de.rennotro.dsj.DSFilterInfo;
import de.rennotro.dsj.DSFiltergraph;
import de.rennotro.dsj.DSJUtils;
import de.rennotro.dsj.DSMediaType;
import de.rennotro.dsj.DSSampleBuffer;
import de.rennotro.dsj.JSampleBuffer;
import de.rennotro.dsj.SampleBuffer;
import de.rennotro.dsj.ext.Registry;
import de.rennotro.dsj.src.RTMPSource;
import de.rennotro.dsj.src.rtmp.AMF;
import de.rennotro.dsj.src.rtmp.AMFType;
import de.rennotro.dsj.src.rtmp.RTMPMessage;
import de.rennotro.dsj.util.BitstreamParser;

import java.beans.PropertyChangeEvent;
import java.io.IOException;
import java.net.SocketException;
import java.util.Vector;

/**
 * RTMP (Real Time Messaging Protocol) sink element.
 *
 */
public class RTMPSink extends JSink {
	
	/** record the published stream on the server */
	public static final int RECORD = 0x0100;
	/** append to recording */
	public static final int APPEND = 0x0200;
	
	public static final int RS_SINK_CONNECT = 0x0010;

	/**
	 * paused, resultReceived and bwDoneReceived are set by propertyChange and polled by the
	 * constructor; running keeps the SampleSender loop alive; audioIsMp3 turns on the
	 * duplicate-frame check in processSample.
	 */
	private boolean resultReceived, bwDoneReceived, running, audioIsMp3;
	/**
	 * When true, finished chunks are queued on the SampleSender thread; when false they are
	 * written to the source on the calling thread.
	 */
	private boolean useSender = true;
	
	/**
	 * Chunk stream ids also index chunkStates, and they form the one-byte continuation header
	 * 0xc0|id, which gives the 0xc6 separator in the video paths and 0xc5 in the audio paths.
	 */
	private int videoChunkId = 0x06, audioChunkId = 0x05;
	/**
	 * Both start at 2; the constructor switches video to 7 for the AVC subtypes and audio to 10
	 * for the AAC subtypes, and processSample branches on these values.
	 */
	private int videoCodecId = 0x02, audioCodecId = 0x02;
	/**
	 * Stays -1 unless the filter name matches one of the known substrings; buildMetadataMessage
	 * reads it to fetch bitrates from the registry.
	 */
	private int audioEncoderType = -1, videoEncoderType = -1;
	private int bandwidthType = 1, messageStreamId = 1;
	/**
	 * chunkSize is the largest payload per chunk; lastAudioTime and lastVideoTime hold the last
	 * positive input sample time of each stream.
	 */
	private int chunkSize = 128, lastAudioTime, lastVideoTime;
	/** Running audio timestamp, the audio counterpart of flags (the running video timestamp). */
	private int flagsAudio;
	/**
	 * Starting at -1 makes the first post-increment in processSample write slot 0.
	 */
	private int audioTimeIndex = -1, videoTimeIndex = -1;
	/**
	 * The values 40 and 27 act as markers: processSample measures the frame interval only while
	 * the delay still equals them. A 25 fps source gives 1000/25 = 40, so the measurement still
	 * runs for it.
	 */
	private float videoFrameDelay = 40, audioFrameDelay = 27;
	
	private String streamName = "live", publishName;
	private String publishType = "live"; // "live", "record" or "append"
	/**
	 * videoBuffer starts at 64 KiB and the H.264 path replaces it with a larger array when a frame
	 * does not fit.
	 */
	private byte[] avcConfig, aacConfig, videoBuffer = new byte[0x10000];
	private byte[] audioBuffer = new byte[0x400], mp3Buffer = new byte[0x800];
	/**
	 * One row per chunk stream id: column 0 is the size of the last header sent (-1 for none, 12,
	 * 8, 4 or 1), column 1 the last time delta and column 2 the last message length.
	 */
	private int[][] chunkStates = new int[64][4];
	/**
	 * Ring slots for the first 8 video and 16 audio input times, from which the average frame
	 * interval is computed.
	 */
	private int[] videoTimestamps = new int[8], audioTimestamps = new int[16];
	/**
	 * Written as the first byte of every MP3 audio message; the constructor rebuilds it from
	 * channels, bit depth and sample rate.
	 */
	private byte audioFlags = 0x20;
	
	private BitstreamParser aacParser, videoParser;
	private SampleSender sender;
	private JSampleBuffer lastAudioSample;
	
	private Packetizer audioWriter;
	private RTMPSource source;
	
	/**
	 * Returns only after the connection is set up and publishing has been requested; the waits
	 * below have no timeout, so the constructor blocks until each awaited event arrives.
	 */
	public RTMPSink(DSFiltergraph fg, String rtmpURL, String pubName, DSFilterInfo videoInfo, DSFilterInfo audioInfo, int options) throws Exception {
		super(6, fg, videoInfo, audioInfo, DSFilterInfo.doNotRender(), options);
		DSEnvironment.getDebugLevel();

		try {
			// A null audioInfo or name throws here and leaves audioIsMp3 false.
			audioIsMp3 = audioInfo.getName().equalsIgnoreCase("MPEG Layer-3");
		} catch(NullPointerException e) {}
		
		// Bits 8 and 9 of options pick the publish type: options 0x0110 gives (0x0110 & 0x0300) >>
		// 8 = 1 and "record", 0x0200 gives 2 and "append", while neither bit or both bits (3) keep
		// "live".
		switch((options & 0x0300)>>8) {
			case 1 : publishType = "record";break;
			case 2 : publishType = "append";break;
		}
		// -1 in column 0 makes the first header on every chunk stream a full 12-byte one.
		for(int i = 0; i < 64; i++) {
			chunkStates[i][0] = -1;
		}
		
		publishName = pubName;
		try {
			// The text after the last slash, or else after the last backslash, becomes streamName,
			// so "a/b/cam1" gives "cam1"; it is used only in the unpublish message.
			if(rtmpURL.indexOf("/") != -1) streamName = rtmpURL.substring(rtmpURL.lastIndexOf("/")+1);
			else if(rtmpURL.indexOf("\\") != -1) streamName = rtmpURL.substring(rtmpURL.lastIndexOf("\\")+1);
		} catch(Exception e) {}
	
		if(videoInfo != null) {
			// Each name is lower-cased and searched for a fixed substring; of the video types set
			// here, only 0 changes later behaviour.
			if(videoInfo.getName().toLowerCase().indexOf("ffdshow") != -1) videoEncoderType = 0;
			else if(videoInfo.getName().toLowerCase().indexOf("elecard avc video encoder sd") != -1) videoEncoderType = 1;
			else if(videoInfo.getName().toLowerCase().indexOf("elecard avc video encoder hd") != -1) videoEncoderType = 2;
			else if(videoInfo.getName().toLowerCase().indexOf("lead h264 encoder") != -1) videoEncoderType = 3;
		}
		
		if(audioInfo != null) {
			if(audioInfo.getName().toLowerCase().indexOf("lame") != -1) audioEncoderType = 10;
			else if(audioInfo.getName().toLowerCase().indexOf("elecard aac") != -1) audioEncoderType = 11;
		}

		// A positive buffer id means the video stream is connected, so videoMediaType can be read.
		if(videoBufferId > 0) {
			DSJUtils.dump(3, "subtype: 0x"+Long.toHexString(videoMediaType.getSubType()), videoMediaType.getFormatBlock(), 0, videoMediaType.getFormatBlock().length);
			switch(videoMediaType.getSubType()) {
				
				// Builds the configuration record from the format block: SPS from offset 20 up to
				// 4 bytes before the PPS offset the parser reports, PPS to the end. With a 10-byte
				// SPS and a 4-byte PPS the record is 13+10+3+4 = 30 bytes, with the SPS length at
				// 12, the SPS at 13 to 22, a count of 1 at 23, the PPS length at 25 and the PPS at
				// 26 to 29.
				case -1926401589 : videoCodecId = 7;
					videoParser = BitstreamParser.createForType(BitstreamParser.AVC);
					byte[] fb = videoMediaType.getFormatBlock();
					int prof = videoMediaType.getExtendedField(14);
					int lev = videoMediaType.getExtendedField(15);
					videoMediaType.getExtendedField(16);
					byte[] header = videoParser.getHeader(102, fb, 20);
					int ppsOff = header[2];
					byte[] sps = new byte[ppsOff - 24];
					byte[] pps = new byte[fb.length - ppsOff];
					System.arraycopy(fb, 20, sps, 0, sps.length);
					System.arraycopy(fb, ppsOff, pps, 0, pps.length);
					avcConfig = new byte[13 + sps.length + 3 + pps.length];
					avcConfig[0] = 0x17;
					avcConfig[5] = 1;
					avcConfig[6] = (byte)prof;
					avcConfig[8] = (byte)lev;
					avcConfig[9] = (byte)0xff;
					avcConfig[10] = (byte)0xe1;
					avcConfig[12] = (byte)sps.length;
					System.arraycopy(sps, 0, avcConfig, 13, sps.length);
					avcConfig[12+sps.length+1] = 1;
					avcConfig[12+sps.length+3] = (byte)pps.length;
					System.arraycopy(pps, 0, avcConfig, 12+sps.length+4, pps.length);
					// Adds the parser's figure for this frame size, profile and frame rate,
					// divided by 1000, to pendingCount; the audio block adds its bitrate the same
					// way.
					pendingCount += (int)(videoParser.parseInt(8051, null, videoMediaType.getWidth() * videoMediaType.getHeight(), prof, (int)videoMediaType.getFrameRate())/1000.0F);
					DSJUtils.dump(4, "avcC: ", avcConfig, 0, avcConfig.length);
					break;
					
				case 826496577 :
				case 828601953 : videoCodecId = 7;
					videoParser = BitstreamParser.createForType(BitstreamParser.AVC);
					// If the format block contains an "avcC" box, the record is 11 fixed and
					// copied bytes plus everything from 10 bytes past the box tag. With a 60-byte
					// block and the tag at 30, avcCOff is 40, bytes 6 to 10 come from 35 to 39 and
					// bytes 11 to 30 from 40 to 59.
					if(DSJUtils.findFCC_BE(videoMediaType.getFormatBlock(), "avcC") != -1) {
						int avcCOff = DSJUtils.findFCC_BE(videoMediaType.getFormatBlock(), "avcC")+10;
						avcConfig = new byte[5+6+videoMediaType.getFormatBlock().length-avcCOff];
						avcConfig[0] = 0x17;
						avcConfig[5] = 1;
						System.arraycopy(videoMediaType.getFormatBlock(), avcCOff-5, avcConfig, 6, 5);
						System.arraycopy(videoMediaType.getFormatBlock(), avcCOff, avcConfig, 5+6, videoMediaType.getFormatBlock().length-avcCOff);
					} else {
						// Without the box, the block is read as a length-prefixed SPS at offset 16
						// followed by a length-prefixed PPS, with profile and level at 19 and 21;
						// both copies keep their 2-byte prefixes, and one count byte sits between
						// them.
						avcConfig = new byte[11+(videoMediaType.getFormatBlock().length-16)+1];
						avcConfig[0] = 0x17;
						avcConfig[5] = 1;
						avcConfig[6] = videoMediaType.getFormatBlock()[19];
						avcConfig[8] = videoMediaType.getFormatBlock()[21];
						avcConfig[9] = (byte)0xff;
						avcConfig[10] = (byte)0xe1;
						short sl = DSJUtils.readShort(videoMediaType.getFormatBlock(), 16);
						System.arraycopy(videoMediaType.getFormatBlock(), 16, avcConfig, 11, sl+2);
						avcConfig[11+sl+2] = 1;
						short ppsLength = DSJUtils.readShort(videoMediaType.getFormatBlock(), 16+sl+2);
						System.arraycopy(videoMediaType.getFormatBlock(), 16+sl+2, avcConfig, 11+sl+2+1, ppsLength+2);
					}
					DSJUtils.dump(4, "avcC: ", avcConfig, 0, avcConfig.length);
					break;
					
				// This subtype gets a parser but no record; processSample builds the record from
				// the first frame instead.
				case 875967048 : videoCodecId = 7;
					videoParser = BitstreamParser.createForType(BitstreamParser.AVC);
					break;
					
				default:
			}
	    
	    	// minTimestamp is reduced to the smaller frame time and later seeds the sender's sleep
	    	// time as minTimestamp - 9.
	    	minTimestamp = Math.min(videoMediaType.getFrameTime(), minTimestamp);
			// For example, 30 fps gives a delay of 33.3 ms, which turns off the interval
			// measurement in processSample.
			if(videoMediaType.getFrameRate() > 0) videoFrameDelay = 1000f/videoMediaType.getFrameRate();
		}
		if(audioBufferId > 0) {
			switch(audioMediaType.getSubType()) {
				// The flag byte starts at 0x20, adds 1 for stereo, 2 for any depth other than 8
				// bits, and 0x0C, 8 or 4 for 44100, 22050 or 11025 Hz; 44.1 kHz stereo 16-bit
				// gives 0x2F. Other rates add nothing.
				case 0x00000055 :
					audioCodecId = 2;
			 		audioFlags = 0x20;
			 		audioFlags |= audioMediaType.getNumChannels() == 2  ? 1 : 0;
			 		audioFlags |= audioMediaType.getBitDepth() != 8 ? 2 : 0;
			 		if(audioMediaType.getSampleRate() == 44100) audioFlags |= 0x0C;
			 		else if(audioMediaType.getSampleRate() == 22050) audioFlags |= 8;
			 		else if(audioMediaType.getSampleRate() == 11025) audioFlags |= 4;
					audioWriter = Packetizer.create(3, audioMediaType, this);
					break;
				// For these subtypes the 5-byte configuration message takes its bytes 2 and 3 from
				// the first two bytes of the format block; processSample sends it once before the
				// first AAC frame.
				case 255 :
				case 256 :
					audioCodecId = 10;
					aacParser = BitstreamParser.createForType(BitstreamParser.AAC);
					aacConfig = new byte[5];
					aacConfig[0] = (byte)0xaf;
					aacConfig[1] = 0;
					aacConfig[2] = audioMediaType.getFormatBlock()[0];
					aacConfig[3] = audioMediaType.getFormatBlock()[1];
					aacConfig[4] = 6;
					break;
				default:
			}
	    	// A 128000 bit/s stream adds 128 to pendingCount.
	    	pendingCount += (int)(audioMediaType.getBitRate()/1000.0F);
	    	minTimestamp = Math.min(audioMediaType.getFrameTime(), minTimestamp);
		}
		DSJUtils.logln(3, "RTMPSink, nr. of streams: "+sourceStreamCount+" vID: "+videoBufferId+" aID: "+audioBufferId);
		// The listener is registered before the source is created so that no handshake event is
		// missed.
		graph.addPropertyChangeListener(this);
		
		try {
			// If the connection cannot be created, the graph is stopped before the exception is
			// passed on to the caller.
			source = new RTMPSource(rtmpURL, "", 0x0060, this);
		} catch(Exception e) {
			graph.stop();
			throw e;
		}
		// paused becomes true when propertyChange sees "Connection succeeded."; bwDoneReceived
		// follows the "onBWDone" event.
		while(!paused) {
			try{Thread.currentThread().sleep(200);} catch(Exception e){}
		}
		while(!bwDoneReceived) {
			try{Thread.currentThread().sleep(100);} catch(Exception e){}
		}
		// createStream uses transaction number 2; resultReceived is cleared after its reply so
		// that a later "_result" can be recognised again.
		source.sendRTMP(new RTMPMessage(20, new AMFType[]{new AMFType(2, "createStream"), new AMFType(0, new Double(2)), new AMFType(5, null)}));
		while(!resultReceived) {
			try{Thread.currentThread().sleep(200);} catch(Exception e){}
		}
		resultReceived = false;
		try{Thread.currentThread().sleep(100);} catch(Exception e){}
		
		// publish goes out on messageStreamId with the publish name and the type chosen from
		// options; the fixed sleeps space out the next messages.
		source.sendRTMP(new RTMPMessage(4, messageStreamId, 20, new AMFType[]{
						new AMFType(2, "publish"), new AMFType(0, new Double(0)), new AMFType(5, null), 
						new AMFType(2, publishName), new AMFType(2, publishType)}));

		try{Thread.currentThread().sleep(500);} catch(Exception e){}
		source.sendRTMP(buildMetadataMessage());
		
		try{Thread.currentThread().sleep(500);} catch(Exception e){}
		source.sendRTMP(new RTMPMessage(2, 0, 4, new AMFType[]{
						new AMFType(16, Integer.valueOf(3)), 
						new AMFType(4, Integer.valueOf(bandwidthType)), new AMFType(4, Integer.valueOf(0))}));
			
		// Setting closed opens the gate at the top of processSample, so no sample is handled
		// before the handshake is done.
		closed = true;
		fireState(1);
	}
	
	/**
	 * send AMF coded RTMP message via RTMPSource.
	 */
	public void sendRTMP(RTMPMessage message) throws IOException {
		source.sendRTMP(message);
	}

	@SuppressWarnings("unchecked")
	public void propertyChange(PropertyChangeEvent e) {
		// RTMP events carry a String array of alternating keys and values as the old value, and
		// each value is tested against the handshake replies. An odd-length array throws at the
		// last index, and the catch just ends the scan.
		if(DSJUtils.getEventType(e) == DSFiltergraph.RTMP_EVENT) {
			e.getPropagationId().toString();
			try {
				String[] ev = (String[])e.getOldValue();
				StringBuffer evBuffer = new StringBuffer();
				for(int i = 0; i < ev.length; i+=2) {
					evBuffer.append(ev[i]+": "+ev[i+1]+"\n");
					if(ev[i+1].equalsIgnoreCase("Connection succeeded.")) paused = true;
					if(ev[i+1].equalsIgnoreCase("_result")) resultReceived = true;
					if(ev[i+1].equalsIgnoreCase("onBWDone")) bwDoneReceived = true;
					if(ev[i+1].equalsIgnoreCase("onFCPublish")) {
						RTMPSink.findPairValue("code", ev).equalsIgnoreCase("NetStream.Publish.Start");
					}
					// startTime counts input bytes in processSample and lastSampleTime counts
					// bytes handed to the socket by SampleSender, which is why they are logged
					// under these labels.
					if(ev[i].equalsIgnoreCase("Bytes read")) {
						DSJUtils.logln(4, "total bytes in: "+startTime+"\ntotal bytes sent: "+lastSampleTime+"\nServer received: "+ev[i+1]);
					}
				}
			} catch(Exception ex) {}
			
		} else if(DSJUtils.getEventType(e) == DSFiltergraph.SOURCE_STATE_CHANGED) {
			// When the source reports it is done, an unpublish for publishName and streamName is
			// sent; send errors are ignored.
			if(DSJUtils.getEventValue_int(e) == RTMPSource.SS_DONE) {
				try {
					source.sendRTMP(new RTMPMessage(4, messageStreamId, 20, new AMFType[]{
									new AMFType(2, "unpublish"), new AMFType(0, new Double(0)), new AMFType(5, null), 
									new AMFType(2, publishName), new AMFType(2, streamName)}));
				} catch(Exception ex) {}
			}
		} else if(DSJUtils.getEventType(e) == DSFiltergraph.CLOSING) {
			// Clearing running makes the SampleSender loop exit; CLOSED then shuts the source.
			running = false;
		} else if(DSJUtils.getEventType(e) == DSFiltergraph.CLOSED) {
			close();
		}
	}
	
	/** 
	 * close the sink 
	 */
	public void close() {
		// Stops the sender loop and closes the source; any exception, such as a null source after
		// a failed constructor, is swallowed.
		try {
			running = false;
			source.closeSource(true);
		} catch(Exception e) {}
	}
	
	// find the value following key in a key / value array
	private static String findPairValue(String key, String[] cons) {
		// Keys sit at even indices and the first case-insensitive match wins; null means the key
		// is absent.
		for(int i = 0; i < cons.length; i+=2) {
			if(cons[i].equalsIgnoreCase(key)) return cons[i+1];
		}
		return null;
	}
	
	// build initial RTMP message with metadata
	@SuppressWarnings("unchecked")
	private RTMPMessage buildMetadataMessage() {
		// Entries alternate between a name and its numeric value, all numbers being sent as
		// doubles.
		Vector params = new Vector();
		params.add(new AMFType(2, "title", false));
		params.add(new AMFType(2, publishName));
		if(videoMediaType != null) {
			params.add(new AMFType(2, "framerate", false));
			params.add(new AMFType(0, Double.valueOf(videoMediaType.getFrameRate())));
			params.add(new AMFType(2, "width", false));
			params.add(new AMFType(0, Double.valueOf(videoMediaType.getWidth())));
			params.add(new AMFType(2, "height", false));
			params.add(new AMFType(0, Double.valueOf(videoMediaType.getHeight())));
			if(videoEncoderType == 0) {
				// The registry path suffix depends on whether os.arch contains "64".
				String regName = "SOFTWARE\\GNU\\ffdshow"+(System.getProperty("os.arch").indexOf("64") != -1 ? "64_enc" : "_enc");
				try {
					// Each registry read has its own try block, so a missing value only drops that
					// one name/value pair.
					int br = Registry.getSubKeyValue_Int(1, regName, "bitrate1000");
					params.add(new AMFType(2, "videodatarate", false));
					params.add(new AMFType(0, Double.valueOf(br)));
				} catch(Exception e) {}
				try {
					int vkf = Registry.getSubKeyValue_Int(1, regName, "max_key_interval");
					params.add(new AMFType(2, "videokeyframe_frequency", false));
					params.add(new AMFType(0, Double.valueOf(vkf)));
				} catch(Exception e) {}
			} else {
				// For any other encoder, the data rate comes from the media type and is left out
				// when not positive.
				if(videoMediaType.getBitRate() > 0) {
					params.add(new AMFType(2, "videodatarate", false));
					params.add(new AMFType(0, Double.valueOf(videoMediaType.getBitRate())));
				}
			}
			params.add(new AMFType(2, "videocodecid", false));
			params.add(new AMFType(0, Double.valueOf(videoCodecId)));
			// Level and profile come from extended fields 15 and 14, which processSample fills in
			// from the first frame's SPS when they were zero.
			if(videoCodecId == 7 && videoMediaType.getExtendedField(15) > 0) {
				params.add(new AMFType(2, "avclevel", false));
				params.add(new AMFType(0, Double.valueOf(videoMediaType.getExtendedField(15))));
				params.add(new AMFType(2, "avcprofile", false));
				params.add(new AMFType(0, Double.valueOf(videoMediaType.getExtendedField(14))));
			}
		}
		if(audioMediaType != null) {
			params.add(new AMFType(2, "audiosamplerate", false));
			params.add(new AMFType(0, Double.valueOf(audioMediaType.getSampleRate())));
			params.add(new AMFType(2, "audiochannels", false));
			params.add(new AMFType(0, Double.valueOf(audioMediaType.getNumChannels())));
			params.add(new AMFType(2, "audiocodecid", false));
			params.add(new AMFType(0, Double.valueOf(audioCodecId)));
			if(audioMediaType.getBitRate() > 0) {
				params.add(new AMFType(2, "audiodatarate", false));
				// Integer division gives kbit/s, for example 128000 becomes 128; the registry
				// lookups run only when the media type reports no bitrate.
				params.add(new AMFType(0, Double.valueOf(audioMediaType.getBitRate()/1000)));
			} else if(audioEncoderType == 10) {
				try {
					int abr = Registry.getSubKeyValue_Int(1, "Software\\GNU\\LAME MPEG Layer III Audio Encoder Filter", "Bitrate");
					params.add(new AMFType(2, "audiodatarate", false));
					params.add(new AMFType(0, Double.valueOf(abr)));
				} catch(Exception e) {}
			} else if(audioEncoderType == 11) {
				try {
					int abr = Registry.getSubKeyValue_Int(1, "Software\\Elecard\\Elecard AAC Audio Encoder\\java.exe", "Bit rate (kbps)");
					params.add(new AMFType(2, "audiodatarate", false));
					params.add(new AMFType(0, Double.valueOf(abr)));
				} catch(Exception e) {}
			}
		}
		// The collected pairs become the contents of the object that is sent after "@setDataFrame"
		// and "onMetaData".
		AMFType[] mdVars = new AMFType[params.size()];
		params.copyInto(mdVars);
		params.removeAllElements();
		return new RTMPMessage(4, 1, 18, new AMFType[]{new AMFType(2, "@setDataFrame"), new AMFType(2, "onMetaData"), 
							   new AMFType(3, mdVars), new AMFType(9, null)});
	}

	// JSink
	
	public void sampleReceived(SampleBuffer sb) {
		// Samples are routed by filter id to stream 0 (video) or 1 (audio); other ids and any
		// exception are dropped.
		DSSampleBuffer s = (DSSampleBuffer)sb;
		try {
			if(s.getFilterID() == videoBufferId) {
				processSample(0, s);
			} else if(s.getFilterID() == audioBufferId) processSample(1, s);
		} catch(Exception e) {}
	}
	
	/**
	 * A time-ordered queue between processSample and the socket: it holds back sending until every
	 * connected stream has delivered and at least queueThreshold chunks are queued, then sends in
	 * time order, sleeping by the gap between sample times.
	 */
	final class SampleSender extends Thread {
		private Vector queue = new Vector();
		private JSampleBuffer currentSample;
		private boolean started, hasVideo, hasAudio;
		/**
		 * lastSampleTime here holds the last sent sample time, while run writes the sink's own
		 * lastSampleTime as a byte total.
		 */
		private int lastSampleTime, lastMediaType, bytesSent;
		/**
		 * sleepMs is replaced in the constructor; queueThreshold is the number of queued samples
		 * needed before sending starts.
		 */
		private int sleepMs = 18, queueThreshold = 32;
		private Object queueLock = new Object();
		
		SampleSender() { 
			// With minTimestamp 40 the initial sleep is 31 ms.
			sleepMs = minTimestamp-9;
		}
		
		/** adjust the sleep time between sends, keeping the smallest value */
		final void adjustSleepTime(int sleep) {
			// Only shrinks: from 31, a request of 24 gives 24 and a later 40 keeps 24; a negative
			// request forces 5.
			if(sleep < 0) sleepMs = 5;
			else sleepMs = Math.min(sleepMs, sleep);
			DSJUtils.logln(6, "sleepTime adjusted to: "+sleepMs);
		}
		
		/** add sample to queue, ordered by sample time. */
		final void enqueue(JSampleBuffer s) {
			// started turns true once one sample of each connected stream has arrived; a stream
			// with id 0 does not count.
			if(!started) {
				if(!hasVideo) hasVideo |= s.getMediaType().getMajorType() == DSMediaType.MT_VIDEO;
				if(!hasAudio) hasAudio |= s.getMediaType().getMajorType() == DSMediaType.MT_AUDIO;
				started = (videoBufferId > 0 ? hasVideo : true) && (audioBufferId > 0 ? hasAudio : true);
			}
			if(queue.size() == 0) {
				queue.add(s);
				return;
			} 
			synchronized(queueLock) {
				boolean added = false;
				// Inserts before the first strictly later sample, so equal times keep arrival
				// order: adding 20 to [10, 20, 30] places it after the existing 20.
				for(int i = 0; i < queue.size(); i++) {
					try {
						JSampleBuffer sc = (JSampleBuffer)queue.get(i);
						if(sc.getSampleTime() > s.getSampleTime()) {
							if(i < queue.size()) queue.insertElementAt(s, i);
							else queue.add(s);
							added = true;
							break;
						}
					} catch(Exception e) {}
				}
				if(!added) queue.add(s);
			}
		}
		
		/**
		 * Removes the head; run dequeues only when at least queueThreshold samples are queued.
		 */
		private JSampleBuffer dequeue() {
			synchronized(queueLock) {
				return (JSampleBuffer)queue.remove(0);
			}
		}
		
		public final void run() {
			while(isRunning(RTMPSink.this)) {
				try {
					// Polls every 5 ms until enough samples are buffered, which leaves room to
					// reorder late arrivals.
					if((queue.size() < queueThreshold || !started) && isRunning(RTMPSink.this)) {
						Thread.currentThread().sleep(5);
						continue;
					} 
					
					currentSample = dequeue();
					int currentMediaType = currentSample.getMediaType().getMajorType();
					// A sample older than the last one sent on the same major type is not sent: it
					// is logged, the two running clocks are copied one onto the other, and it is
					// dropped after its time is set.
					if(currentSample.getSampleTime() < lastSampleTime && currentMediaType == lastMediaType) {
						DSJUtils.logln(3, currentMediaType+" Alert, time goes backwards "+currentSample.getSampleTime()+" "+lastSampleTime+" "+lastMediaType);
						if(currentMediaType == 0) flags = flagsAudio;
						else flagsAudio = flags;
						currentSample.setSampleTime(lastSampleTime+1);
						continue;
					} 

					RTMPSink.this.lastSampleTime += currentSample.getSampleLength();
					bytesSent += currentSample.getSampleLength();
					lastSampleTime	= currentSample.getSampleTime();
					lastMediaType = currentMediaType;
					
					byte[] sample = currentSample.getSample();
					// When the first byte's upper four bits are below 12 and the second byte is
					// 0xff, bytes 1 to 3 are overwritten with the stream's frame time.
					if(((sample[0]&0xf0)>>4) < 12) {
						if((sample[1]&0xff) == 255) {
							applyTimestamp(RTMPSink.this, sample, currentMediaType == 0 ? videoFrameTime : audioFrameTime);
						}
					}
					getSource(RTMPSink.this).sendRTMP(sample, 0, currentSample.getSampleLength());
					if(queue.size() > 0) {
						// Sleeps the time gap to the next queued sample, minus 2 if above 5: a gap
						// of 40 sleeps 38, a gap of 3 sleeps 3, a negative gap sleeps 1, and an
						// empty queue sleeps sleepMs.
						int delay = ((JSampleBuffer)queue.get(0)).getSampleTime()-currentSample.getSampleTime();	
						if(delay > 5) delay = delay-2;
						Thread.currentThread().sleep(delay < 0 ? 1 : delay);
					} else Thread.currentThread().sleep(sleepMs);
				} catch(SocketException se) {
					// Only an aborted connection stops the thread and the graph; other socket
					// errors leave the loop running.
					if(se.toString().indexOf("connection abort") != -1) {
						DSJUtils.logln("Software caused connection abort: socket write error");
						dispatchEvent(new String[]{"Error", "Connection dropped by server"}, DSFiltergraph.RTMP_EVENT); 
						DSJUtils.dump("last sample w/ time "+currentSample.getSampleTime()+" sent: ", currentSample.getSample(), 0, Math.min(128, currentSample.getSampleLength()));
						stopRunning(RTMPSink.this, false);
						graph.stop();
						break;
					}
				} catch(Exception e) {
					// Any other failure is printed and the loop goes on with the next sample.
					e.printStackTrace();
				}
			} 
		}
	}
	
	// static accessors used by the sender thread
	  
	static boolean isRunning(RTMPSink rtmpSink) {
		return rtmpSink.running;
	}

	static void applyTimestamp(RTMPSink rtmpSink, byte[] bs, int baseTime) {
		applyTimestamp(bs, baseTime);
	}

	static RTMPSource getSource(RTMPSink rtmpSink) {
		return rtmpSink.source;
	}

	static boolean stopRunning(RTMPSink rtmpSink, boolean running) {
		// Clears the sink's running flag, which ends the SampleSender loop; the result is always
		// false.
		rtmpSink.running = false;
		return false;
	}

	// sample processing / access
	
	private synchronized void processSample(int streamType, DSSampleBuffer s) {

		// Handles nothing before the constructor sets closed or while active is set; being
		// synchronized keeps the two stream callbacks from interleaving on chunkStates and the
		// shared buffers.
		if(!closed || active) return;
		if(useSender) {
			// The sender thread is created lazily on the first accepted sample, and running is set
			// just before it starts.
			if(sender == null) {
				running = true;
				sender = new SampleSender();
				new Thread(sender).start();
			}
		}
		try {
			byte[] b = s.getSample();			    
			int offset = 0, sLength = s.getSampleLength(), sTime = s.getSampleTime(), flg = s.getSampleFlags(), payloadLength = 0, bufferPos = 0, bytesWritten = 0;
			
			byte[] header = null;
			if(sLength <= 0) return;
			// A new MP3 sample matching the previous one over the shorter of the two lengths is
			// dropped: a 418-byte sample whose first 417 bytes equal the previous 417-byte sample
			// counts as equal.
			if(audioIsMp3 && streamType == 1) {
				
				if(lastAudioSample == null) lastAudioSample = s.persist();
				else {
					try {
						boolean equal = true;
						for(int i = 0; i < Math.min(lastAudioSample.getSampleLength(), sLength); i++) {
							if(lastAudioSample.getSample()[i] != b[i]) {
								equal = false;
								break;
							}
						}
						if(equal) {
							DSJUtils.logln(4, "got equal sample twice");
							return;
						}
					} catch(Exception e) {e.printStackTrace();}
				}
			}
			// startTime accumulates input bytes, as logged in propertyChange.
			startTime += sLength;		
			
			switch(streamType) {
				case 0 : 
					// bufferCount numbers the video samples; a count of 1 marks the first one,
					// which gets timestamp 0 and may be preceded by the configuration record.
					bufferCount++;
					
					// Collects 8 input times and averages the 7 gaps: times 0, 33, 67, 100, 133,
					// 167, 200, 233 give td = 233 and a frame time of 33. The post-increment guard
					// stops collecting after slot 7.
					if(videoFrameDelay == 40 && videoTimeIndex++ < videoTimestamps.length-1) {
						videoTimestamps[videoTimeIndex] = s.getSampleTime();
						if(videoTimeIndex >= videoTimestamps.length-1) {
							int td = 0;
							for(int i = videoTimestamps.length-1; i > 0; i--) {
								td += videoTimestamps[i]-videoTimestamps[i-1];
							}

							videoMediaType.setFrameTime((int)((float)td/(videoTimestamps.length-1)));
							videoFrameTime = videoMediaType.getFrameTime();
							videoFrameDelay = 1000f / videoMediaType.getFrameRate();
							if(audioFrameTime > 0) minTimestamp = Math.min(videoMediaType.getFrameTime(), audioFrameTime);
							else minTimestamp = videoMediaType.getFrameTime();
							// The sender's pacing is tightened to the smaller frame time minus 9.
							if(useSender) sender.adjustSleepTime(minTimestamp-9);
						}
					}

					// flags is the running output video clock: input moving from 1000 to 1040 adds
					// 40, and a repeated or zero input time adds videoFrameTime instead.
					if(s.getSampleTime() > lastVideoTime) flags += (s.getSampleTime()-lastVideoTime);
					else flags += videoFrameTime;
					if(s.getSampleTime() > 0) lastVideoTime = s.getSampleTime();
					int delta = 0;
					// outputType holds the last emitted video time; a negative gap drops the
					// sample without moving either clock.
					if((delta = flags-outputType)< 0) {
						DSJUtils.logln(4, "RTMPSink, negative video delta "+s.getSampleTime()+" "+flags+" "+outputType);
						return;
					}
					int timecode = flags;
					outputType = flags;
					
					switch(videoCodecId) {
						case 2 : //h263
							// The message length counts one extra byte for the tag byte written
							// after the header.
							header = createChunkHeader(videoChunkId, delta, sLength+1);
							if(bufferCount == 1) applyTimestamp(header, 0);
							System.arraycopy(header, 0, videoBuffer, 0, header.length);
							// The tag byte depends on flag bit 0 and, when it is clear, on bit 43
							// of the sample.
							boolean p = DSJUtils.getBits(b, 43, 1)==0;
							videoBuffer[header.length] = (byte)(((flg&1)!=0) ? 0x12 : (p ? 0x32 : 0x22));
							
							// A payload of up to chunkSize - 1 bytes fits in one chunk after the
							// tag byte.
							if(sLength <= chunkSize-1) {
								System.arraycopy(b, 0, videoBuffer, header.length+1, sLength);
								if(useSender) sender.enqueue(new JSampleBuffer(videoMediaType, videoBuffer, 0, sLength+header.length+1, timecode, 0, 0, flg));
								else source.sendRTMP(videoBuffer, 0, sLength+header.length+1);
								return;
							}
							
							bufferPos = header.length+1;
							// The first chunk carries chunkSize - 1 sample bytes and later chunks
							// chunkSize, with a 0xc6 byte between chunks. A 300-byte sample at
							// chunkSize 128 splits into 127, 128 and 45 bytes.
							while(offset < sLength) {
								payloadLength = chunkSize-(bytesWritten++ > 0 ? 0 : 1);
								if(sLength != chunkSize) {
									if(offset+chunkSize >= sLength) payloadLength = sLength-offset;
								} else if(bytesWritten > 1) payloadLength = sLength-offset;
								try {
									System.arraycopy(b, offset, videoBuffer, bufferPos, payloadLength);
								} catch(Exception e) {System.out.println("RTMPSink "+sLength+" "+offset+" "+bufferPos+" "+payloadLength); break;}
								offset += payloadLength;
								bufferPos += payloadLength;						
								if(offset < sLength) videoBuffer[bufferPos++] = (byte)0xc6;
							}
							if(useSender) sender.enqueue(new JSampleBuffer(videoMediaType, videoBuffer, 0, bufferPos, timecode, 0, 0, flg));
							else source.sendRTMP(videoBuffer, 0, bufferPos);
							break;
		
						case 7 : //h264 
							// Before the first H.264 frame, the configuration record is sent
							// directly, bypassing the sender, on a full header with timestamp 0.
							// bufferCount is advanced and the chunk state is reset again, so the
							// first frame also gets a full header.
							if(bufferCount == 1) {
								if(avcConfig != null) {
									chunkStates[videoChunkId][0] = -1;
									header = createChunkHeader(videoChunkId, 0, avcConfig.length);
									applyTimestamp(header, 0);
									
									System.arraycopy(header, 0, videoBuffer, 0, header.length);
									System.arraycopy(avcConfig, 0, videoBuffer, header.length, avcConfig.length);
									source.sendRTMP(videoBuffer, 0, header.length+avcConfig.length);
									DSJUtils.dump(5, "avcC out\n", videoBuffer, 0, header.length+avcConfig.length);
									bufferCount++;
									chunkStates[videoChunkId][0] = -1;
								} else if(DSJUtils.findFCC(b, 0, "x264", true) != -1 && DSJUtils.findFCC(b, 0, "x264", true) < 48) {
									header = videoParser.getHeader(102, b, 5);
									byte[] sps = videoParser.getHeader(102, b, ((header[1]&0xff)<<8)|(header[2]&0xff));
									byte[] pps = videoParser.getHeader(102, b, ((sps[1]&0xff)<<8)|(sps[2]&0xff));
									
									int ss = (((sps[1]&0xff)<<8)|(sps[2]&0xff))-(((header[1]&0xff)<<8)|(header[2]&0xff))-4;
									int ps = (((pps[1]&0xff)<<8)|(pps[2]&0xff))-(((sps[1]&0xff)<<8)|(sps[2]&0xff))-4;
									avcConfig = new byte[11+ss+ps];
									avcConfig[0] = 1;
									avcConfig[7] = (byte)ss;
									avcConfig[8+ss] = 1;
									avcConfig[8+ss+1] = 0;
									avcConfig[8+ss+2] = (byte)ps;
									System.arraycopy(b, ((header[1]&0xff)<<8)|(header[2]&0xff), avcConfig, 8, ss);
									System.arraycopy(b, ((sps[1]&0xff)<<8)|(sps[2]&0xff), avcConfig, 11+ss, ps);
									// When the profile is still unknown, it is taken from SPS byte
									// 1 and the level from SPS byte 3 (record indices 9 and 11)
									// and stored in extended fields 14 and 15.
									if(videoMediaType.getExtendedField(14) == 0) {
										videoMediaType.setExtendedField(14, avcConfig[1+8]&0xff);
										videoMediaType.setExtendedField(15, avcConfig[3+8]&0xff);
										pendingCount += (int)(videoParser.parseInt(8051, null, videoMediaType.getWidth() * videoMediaType.getHeight(), videoMediaType.getExtendedField(14), (int)videoMediaType.getFrameRate())/1000.0F);
										avcConfig[1] = avcConfig[1+8];
										avcConfig[3] = avcConfig[3+8];
										avcConfig[4] = (byte)0xff;
										avcConfig[5] = (byte)0xe1;
									}
									chunkStates[videoChunkId][0] = -1;
									header = createChunkHeader(videoChunkId, 0, avcConfig.length+5);
									applyTimestamp(header, 0);
									
									System.arraycopy(header, 0, videoBuffer, 0, header.length);
									// This record has no 5-byte prefix of its own, so the tag byte
									// and four zero bytes are written in front of it here.
									videoBuffer[header.length] = 0x17;
									for(int i = 0; i < 4; i++) videoBuffer[header.length+1+i] = 0;
									System.arraycopy(avcConfig, 0, videoBuffer, header.length+5, avcConfig.length);
									source.sendRTMP(videoBuffer, 0, header.length+avcConfig.length+5);
									DSJUtils.dump(5, "avcC out\n", videoBuffer, 0, header.length+avcConfig.length+5);
									bufferCount++;
									chunkStates[videoChunkId][0] = -1;
								}
							}
							
							int offset0 = 0;
							// With start codes, units are walked until one of type 1 or 5 is
							// found; type 5 sets flag bit 0 and type 1 clears it. A null header
							// sets offset0 to -1, which drops the sample.
							if(DSJUtils.MPEGStart(b, 0, 4)) {
								while(offset0 != -1) {
									if(offset0 >= sLength) break;
									header = videoParser.getHeader(102, b, offset0);
									if(header == null) {
										offset0 = -1;
										break;
									}
									byte type = (byte)(0x1f & header[0]);
									offset0 = ((header[1]&0xff)<<8)|(header[2]&0xff);
									if(type == 0x01 || type == 0x05) {
										flg &= ~1;
										if(type == 0x05) flg |= 1;
										break;
									}
								}
							} else {
								// Otherwise the sample must be one 4-byte length followed by a
								// single unit whose type is read from byte 4; any other length
								// drops it.
								int aGroup = DSJUtils.readInt(b, 0);
								if(aGroup != sLength-4) {
									DSJUtils.logln(-1, "H264, currently unsupported fragmentation");
									return;
								}
								offset0 = 4;
								byte type = (byte)(0x1f & b[offset0]);
								if(type == 0x01 || type == 0x05) {
									flg &= ~1;
									if(type == 0x05) flg |= 1;
								}
							}
							
							if(offset0 < 0) return;
							
							// The message body is a 9-byte prefix (tag byte, 1, three zero bytes,
							// 4-byte payload length) followed by the payload.
							payloadLength = sLength-offset0;
							header = createChunkHeader(videoChunkId, delta, payloadLength+9);
							if(bufferCount == 1) applyTimestamp(header, 0);
							// The buffer must hold the header, the prefix, the payload and one
							// separator per chunk plus one: a 1000-byte payload at chunkSize 128
							// needs header + 9 + 1000 + 8.
							if(videoBuffer.length < header.length+9+payloadLength+(payloadLength+9)/chunkSize+1) videoBuffer = new byte[header.length+9+payloadLength+(payloadLength+9)/chunkSize+1];
							System.arraycopy(header, 0, videoBuffer, 0, header.length);
							videoBuffer[header.length] = (byte)(((flg&1)!=0) ? 0x17 : 0x27);
							videoBuffer[header.length+1] = 0x01;
							for(int i = 0; i < 3; i++) videoBuffer[header.length+2+i] = 0;
							DSJUtils.writeInt(payloadLength, videoBuffer, header.length+5);
							
							// A payload of up to chunkSize - 9 bytes fits in one chunk behind the
							// prefix.
							if(payloadLength <= chunkSize-9) {
								System.arraycopy(b, offset0, videoBuffer, header.length+9, payloadLength);
								if(useSender) sender.enqueue(new JSampleBuffer(videoMediaType, videoBuffer, 0, payloadLength+header.length+9, timecode, 0, 0, flg));
								else source.sendRTMP(videoBuffer, 0, payloadLength+header.length+9);
								return;
							}
							
							offset = offset0;
							bufferPos = header.length+9;
							int chunkLength;
							// The first chunk takes 119 payload bytes and later ones 128. With
							// offset0 4 and sLength 504, the 500 bytes split into 119, 128, 128
							// and 125, separated by 0xc6.
							while(offset < payloadLength+offset0) {
								chunkLength = chunkSize-(bytesWritten++ > 0 ? 0 : 9);
								if(offset+chunkLength >= sLength) chunkLength = sLength-offset;
								try {
									System.arraycopy(b, offset, videoBuffer, bufferPos, chunkLength);
								} catch(Exception e) {System.out.println(sLength+" "+offset+" "+bufferPos+" "+chunkLength); break;}
								offset += chunkLength;
								bufferPos += chunkLength;						
								if(offset < sLength) videoBuffer[bufferPos++] = (byte)0xc6;
							}
							if(useSender) sender.enqueue(new JSampleBuffer(videoMediaType, videoBuffer, 0, bufferPos, flags, 0, 0, flg));
							else source.sendRTMP(videoBuffer, 0, bufferPos);
							break;
					}	
					
					break;
				case 1 : 
					// sampleCount numbers the audio samples; 1 marks the first, which gets
					// timestamp 0 or the AAC configuration message.
					sampleCount++;
					
					// Averages 15 gaps over 16 input times: times 0, 23, ..., 345 give a frame
					// time of 23. A total under 25 logs a warning and skips this sample, and
					// measuring ends because the index has passed the last slot.
					if(audioFrameDelay == 27 && audioTimeIndex++ < audioTimestamps.length-1) {
						audioTimestamps[audioTimeIndex] = s.getSampleTime();
						if(audioTimeIndex >= audioTimestamps.length-1) {
							int td = 0;
							for(int i = audioTimestamps.length-1; i > 0; i--) {
								td += audioTimestamps[i]-audioTimestamps[i-1];
							}
							if(td < 25) {
								DSJUtils.logln(2, "warning, suspicious audio timestamps");
								break;
							}
							audioMediaType.setFrameTime(td/(audioTimestamps.length-1));
							audioFrameTime = audioMediaType.getFrameTime();
							audioFrameDelay  = (float)td/(audioTimestamps.length-1);
							if(videoFrameTime > 0) minTimestamp = Math.min(audioMediaType.getFrameTime(), videoFrameTime);
							else minTimestamp = audioMediaType.getFrameTime();
							// AAC keeps a wider margin (19) below the frame time than other audio
							// (9).
							if(useSender) sender.adjustSleepTime(minTimestamp-(audioCodecId == 10 ? 19 : 9));
						}
					}
					// flagsAudio is the running output audio clock, advanced like the video clock.
					if(s.getSampleTime() > lastAudioTime) flagsAudio += (s.getSampleTime()-lastAudioTime);
					else flagsAudio += audioFrameTime;
					if(s.getSampleTime() > 0) lastAudioTime = s.getSampleTime();

					byte dif = (byte)0;
					// The gap is narrowed to a byte: a gap of 30 stays 30, while 200 becomes -56
					// and drops the sample without updating mode.
					if((dif = (byte)(flagsAudio-mode)) < 0) {
						DSJUtils.logln(4, "RTMPSink, negative audio delta "+s.getSampleTime()+" "+flagsAudio+" "+mode);
						break;
					}
					mode = flagsAudio;
					
					// The delta travels with the sample; acceptSample reads it back through
					// getDeltaTime.
					s.setDeltaTime(dif);
					switch(audioCodecId) {
						case 10 : 
							// The configuration message goes out directly before the first AAC
							// frame, and the chunk state is reset so the frame gets a full header.
							if(sampleCount == 1) {
								header = createChunkHeader(audioChunkId, 0, aacConfig.length);
								System.arraycopy(header, 0, audioBuffer, 0, header.length);
								System.arraycopy(aacConfig, 0, audioBuffer, header.length, aacConfig.length);
								source.sendRTMP(audioBuffer, 0, header.length+aacConfig.length);
								DSJUtils.dump(4, "aac : ", aacConfig, 0, aacConfig.length);
								DSJUtils.dump(4, "aac config: ", audioBuffer, 0, header.length+aacConfig.length);
								sampleCount++;
								chunkStates[audioChunkId][0] = -1;
							}
							// AAC samples shorter than 31 bytes are dropped.
							if(sLength < 31) return;
							// The parser gives the number of leading bytes to skip; a negative
							// result means none are skipped.
							offset = aacParser.parseInt(3, s.getSample(), 0, 10, 5220);
							if(offset < 0) offset = 0;
							
							// The message length counts two tag bytes before the payload.
							header = createChunkHeader(audioChunkId, (int)dif, sLength-offset+2);
							aacSendPos = header.length+2;
							aacOffset = offset;
							System.arraycopy(header, 0, audioBuffer, 0, header.length);
							audioBuffer[header.length] = (byte)0xaf;
							audioBuffer[header.length+1] = 0x01;
							// The first chunk takes chunkSize - 2 bytes and later ones chunkSize,
							// separated by 0xc5.
							while(aacOffset < sLength) {
								payloadLength = chunkSize-(bytesWritten++ > 0 ? 0 : 2);
								if(aacOffset+payloadLength >= sLength) payloadLength = sLength-aacOffset;
								System.arraycopy(b, aacOffset, audioBuffer, aacSendPos, payloadLength);
								aacOffset += payloadLength;
								aacSendPos += payloadLength;				
								if(aacOffset < sLength) audioBuffer[aacSendPos++] = (byte)0xc5;
							}
							if(useSender) sender.enqueue(new JSampleBuffer(audioMediaType, audioBuffer, 0, aacSendPos, flagsAudio, 0, 0, flg));
							else source.sendRTMP(audioBuffer, 0, aacSendPos);
							break;
						case 2 : 
							audioWriter.write(s);
							break;
					}
					break;
				default : return;	
			} 
			if(audioIsMp3 && streamType == 1) lastAudioSample = s.persist();
		} catch(Exception e) {e.printStackTrace(); aacOffset = -1; aacSendPos = 0;}	
	}
	
	/**
	 * Header size is picked from the chunk stream's last state. The first call gives a 12-byte
	 * full header; one after a full header or any length change gives 8 bytes; the same length
	 * with a new delta gives 4; and the same length and delta give the single byte 0xc0|chunk.
	 */
	private int aacOffset = -1, aacSendPos = 0;
	private byte[] createChunkHeader(int chunk, int deltaTime, int chunkSize1) {
		byte[] header = null;
		if(chunkStates[chunk][0] < 0) { // very first or after chunk state reset
			// The value 9 is passed for the video chunk stream and 8 otherwise, together with
			// messageStreamId; only this full form carries the stream id.
			header = AMF.createAMFHeader(12, chunk, null, chunkSize1, chunk == videoChunkId ? 9 : 8, messageStreamId, null);
			chunkStates[chunk][0] = 12;
			chunkStates[chunk][2] = chunkSize1;
		} else if(chunkStates[chunk][0] == 12 || chunkSize1 != chunkStates[chunk][2]) { 
			// message length changed or last header was a full one
			header = AMF.createAMFHeader(8, chunk, null, chunkSize1, chunk == videoChunkId ? 9 : 8, -1, null);
			chunkStates[chunk][0] = 8;
			chunkStates[chunk][2] = chunkSize1;
		} else {
			// same length: only the time delta, or a one byte header if the delta did not change
			if(chunkStates[chunk][1] == deltaTime) {
				chunkStates[chunk][0] = 1;
				return new byte[]{(byte)(0xc0|chunk)};
			}
			header = AMF.createAMFHeader(4, chunk, null, -1, -1, -1, null);
			chunkStates[chunk][0] = 4;
		}

		// 8- and 4-byte headers get the delta in bytes 1 to 3 and remember it for the one-byte
		// test. A delta above twice the frame time is logged, for example 100 with a frame time of
		// 40.
		if(chunkStates[chunk][0] > 0 && chunkStates[chunk][0] < 12) {
			if(deltaTime > (chunk == videoChunkId ? videoMediaType.getFrameTime() : audioMediaType.getFrameTime())* 2) DSJUtils.logln(4, "alert suspicious deltatime: "+deltaTime);
			header[1] = (byte)(deltaTime >> 16);
			header[2] = (byte)(deltaTime >> 8);
			header[3] = (byte)deltaTime;
			chunkStates[chunk][1] = deltaTime;
		}
		return header;
	}
	
	// sends an audio frame prefixed with the current audio flags
	final boolean acceptSample(SampleBuffer sb) {
		// Returns false when the frame was rejected or failed to send.
		return sendMp3Frame(sb.getSample(), sb.getSampleLength(), sb.getSampleTime(), sb.getDeltaTime());
	}
	
	private boolean sendMp3Frame(byte[] data, int length, int timestamp, int deltaTime) {
		try {
			int payloadLength, bytesWritten;
			
			// The message length counts the audioFlags byte; the first audio message gets
			// timestamp 0.
			byte[] header = createChunkHeader(audioChunkId, deltaTime, length+1);
			if(sampleCount == 1) applyTimestamp(header, 0);
			System.arraycopy(header, 0, mp3Buffer, 0, header.length);
			mp3Buffer[header.length] = audioFlags;			
			// Frames shorter than chunkSize go out as a single chunk.
			if(length < chunkSize) {
				System.arraycopy(data, 0, mp3Buffer, header.length+1, length);
				try{Thread.currentThread().sleep(1);} catch(InterruptedException e){}
				if(chunkStates[audioChunkId][2] != length+1) DSJUtils.logln("RTMPSink, header size mismatch");
				// A frame not starting with 0xff is rejected: flagsAudio is pulled back by one
				// frame time and mode is set to match, so the next delta is measured from there.
				if((mp3Buffer[header.length+1]&0xff) != 0xff) {
					DSJUtils.dump(4, "wrong mp3 startcode", mp3Buffer, 0, 16);
					flagsAudio -= audioFrameTime;
					mode = flagsAudio;
					return false;
				}
				if(useSender) sender.enqueue(new JSampleBuffer(audioMediaType, mp3Buffer, 0, length+header.length+1, timestamp, 0, 0, 0));
				else source.sendRTMP(mp3Buffer, 0, length+header.length+1);
			} else {
				bytesWritten = 0;
				int bufferPos = header.length+1, offset = 0;
				// Larger frames split like the H.263 path: chunkSize - 1 bytes, then chunkSize,
				// with 0xc5 separators.
				while(offset < length) {
					payloadLength = chunkSize-(bytesWritten++ > 0 ? 0 : 1);
					if(offset+chunkSize >= length) payloadLength = length-offset;
					System.arraycopy(data, offset, mp3Buffer, bufferPos, payloadLength);
					offset += payloadLength;
					bufferPos += payloadLength;						
					if(offset < length) mp3Buffer[bufferPos++] = (byte)0xc5;
				}
				if(chunkStates[audioChunkId][2] != offset+1) DSJUtils.logln("RTMPSink, header size mismatch");
				if((mp3Buffer[header.length+1]&0xff) == 0xff) {
					if(useSender) sender.enqueue(new JSampleBuffer(audioMediaType, mp3Buffer, 0, bufferPos, timestamp, 0, 0, 0));
					else source.sendRTMP(mp3Buffer, 0, bufferPos);
				} else {
					DSJUtils.dump(4, "wrong mp3 startcode", mp3Buffer, 0, 16);
					flagsAudio -= audioFrameTime;
					mode = flagsAudio;
					return false;
				}
			}
			return true;
		} catch(Exception e) {e.printStackTrace();return false;} 
	}
	
	// writes a 24 bit timestamp into bytes 1 - 3 of a chunk header
	private static void applyTimestamp(byte[] header, int baseTime) {
		// One-byte headers are left alone; for others the low 24 bits go into bytes 1 to 3, so
		// 0x012345 gives 01, 23, 45.
		if(header.length < 4) return;
		header[1] = (byte)(baseTime >> 16);
		header[2] = (byte)(baseTime >> 8);
		header[3] = (byte)baseTime;
	}
}
