/*
 * Reads an FLV stream from a local file or an HTTP server and feeds its audio and video tags into
 * compressed source filters of a DSGraph. A background StreamReader thread finds the FLV file
 * header, splits the bytes into tags and hands each one to processTag. processTag builds the media
 * types from the first tags, reads onMetaData for size, duration and keyframe tables, and starts
 * filter creation once a stream has seen five tags. Samples that arrive before their filter exists
 * are queued in pendingSamples and flushed once createGraph has collected the filters built by
 * createSourceFilter. Seeks run in a SeekTask, which coordinates with the reader through
 * seekState, seeking and headerPending.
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
import de.rennotro.dsj.JSampleBuffer;
import de.rennotro.dsj.src.rtmp.AMF;
import de.rennotro.dsj.util.BitstreamParser;

import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PushbackInputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URL;
import java.util.TimerTask;
import java.util.Vector;

/**
* Source filter for FLV movies read from local files or over http.<br/>
*/
public class FLVSource extends NetworkSource {	
	/**
	 * Seek handshake with the reader thread: 0 idle, 1 set by SeekTask before reconnecting, 2 set
	 * by the reader once it has cleared its buffer, 3 set after the new HTTP request is sent, so
	 * the reader looks for a fresh FLV header.
	 */
	private int seekState;
	/**
	 * Body size of the current tag. The next tag's previous-tag-size field is checked against this
	 * value plus 11.
	 */
	private int chunkSize;
	private int timeLow;
	private int timeHigh;
	/**
	 * Number of bytes already placed in the buffer being filled, so partial network reads can
	 * resume at the right offset.
	 */
	private int bufferFill;
	private int streamPosition;
	private int tagType;
	private int httpStatus;
	
	private int audioTagCount;
	private int videoTagCount;
	private int audioFrameTime;
	private int videoFrameTime;
	private int audioDurationSum;
	private int videoDurationSum;
	private int lastAudioTime;
	private int lastVideoTime;
	private int audioSampleCount;
	private int videoSampleCount;
	/**
	 * Stays at -1 until the first video tag (or metadata) sets it. The constructor polls these to
	 * decide whether the format was read.
	 */
	private int width = -1;
	private int height = -1;

	/**
	 * Parallel to keyFrameTimes: entry i is the file offset of the keyframe whose time in ms is
	 * keyFrameTimes[i]. Both are filled from the onMetaData keyframe arrays.
	 */
	private int[] keyFramePositions;
	private int[] keyFrameTimes;
	/**
	 * expectedStreams counts each media type created in processTag; builtStreams counts filters
	 * finished by createSourceFilter. createGraph waits until they match.
	 */
	private int expectedStreams;
	private int builtStreams;
	/**
	 * Offset of the FLV file header in the first read chunk. It stays negative until found, and
	 * while negative the reader repeats its initial header phase.
	 */
	private int nextHeaderPos = -1;
	/**
	 * Initial size of sampleBuffer. ensureSampleCapacity enlarges it when a tag body is bigger.
	 */
	private int bufferSize = 65536;
	
	/**
	 * Holds the body of the tag being processed. deliverSample builds each JSampleBuffer from this
	 * field rather than from its data parameter.
	 */
	private byte[] sampleBuffer;
	
	private boolean dumping;
	/** Read timeout of the stream (ms). */
	private int timeout;
	/** Milliseconds createGraph has waited for the streams. */
	private int graphWaitTime;
	/**
	 * When true, the tag header was already read and parsed elsewhere (after a seek), so the
	 * reader loop goes straight to reading the body.
	 */
	private boolean headerPending;
	private boolean debugEnabled = DSEnvironment.getDebugLevel() > 2;
	private boolean localFile;
	private boolean graphReady;

	/**
	 * Flat list of alternating key and value objects from onMetaData, searched by getMetaValue.
	 */
	private Vector metaValues = new Vector();
	/**
	 * JSampleBuffers created before the matching source filter existed. They are drained in order
	 * by deliverSample once graphReady is set.
	 */
	private Vector pendingSamples = new Vector(); 
	
	private BitstreamParser parser;
	private StreamReader readerThread;
	
	private Source sourceSelf;
	private DSGraph graph;
	
	private Socket socket;
	private URL url;
	
	private InputStream input;
	private OutputStream output;
	private RandomAccessFile file;
	private DSMediaType videoType;
	private DSMediaType audioType;
	private FileOutputStream dumpStream;
	
	/** Thread-status */
	private boolean running;
	
	/** Close-status */
	private boolean sourceClosed;
	
	/**
	 * Milliseconds the constructor has waited for the reader to report a frame size.
	 */
	private long waitedMillis = 0;
	
	
	/**
	* Creates a new source filter instance to access the given stream URL.
	* @param url	The URL of the stream
	* @param flags	Option flags
	* @param listener The PropertyChangeListener
	*/
	public FLVSource(URL url, final int flags, PropertyChangeListener listener) throws Exception {
		this.pcl = listener;
		this.url = url;
		
		sourceType = 10;
		sendEvent(SS_CONNECT);
		
		DSJUtils.logln(2, "opening: "+this.url);
		
		// Local files are opened twice: the RandomAccessFile is what the reader and seekToTime
		// actually read and reposition.
		if(this.url.getProtocol().equalsIgnoreCase("file")) {
			timeout = (int) 1E3;
			localFile = true;
			file = new RandomAccessFile(this.url.getPath(), "r");
			input = new FileInputStream(new File(this.url.getPath()));
		} else if(this.url.getProtocol().equalsIgnoreCase("http")) {
			timeout = (int) 1E3;
			
			new URL(this.url.toString().substring(0, this.url.toString().indexOf(this.url.getPath())));
			
			// A URL without an explicit port gives -1 from getPort, so 80 is used.
			socket = new Socket(InetAddress.getByName(this.url.getHost()), this.url.getPort() < 0 ? 80 : this.url.getPort());
			input = socket.getInputStream();
			output = socket.getOutputStream();
		} else
			throw new DSJException("FLVSource, unsupported protocol: "+this.url.getProtocol(), DSJException.E_UNSUPPORTED);

		sourceSelf = this;
		sendEvent(SS_CONNECTED);
		// Flag 0x100 switches a network source into dump mode: the reader copies the raw FLV bytes
		// to a file in the current directory, named after the URL path from the last slash on, and
		// no graph is ever built.
		if(!localFile && (flags & 0x100) != 0) {
			dumping = true;
			dumpStream = new FileOutputStream("./"+this.url.getPath().substring(this.url.getPath().lastIndexOf("/")));				
		}
		
		parser = BitstreamParser.createForType(BitstreamParser.FLV);
		
		// The reader is started before the request is sent so it can see the server's response
		// from its first byte. Its constructor sets running to true.
		readerThread = new StreamReader(input);
		new Thread(readerThread).start();
		
		// Minimal HTTP/1.1 GET for the URL's file part, with Host defaulting to port 80. Write
		// failures are swallowed, and the loop below then times out or fails.
		StringBuffer request = new StringBuffer();
		
		request.append("GET ");
		
		request.append(url.getFile()); request.append(" HTTP/1.1\r\n");
		request.append("x-flash-version: 10,0,12,36\r\n");
		request.append("User-Agent: Shockwave Flash\r\n");
		request.append("Host: ");
		request.append(url.getHost()+":"+(url.getPort() < 0 ? 80 : url.getPort())+"\r\n"+"\r\n");
		
		try {
			output.write(request.toString().getBytes());
		} catch (Exception e) {}	
		
		/* just listen for tags and return source */
		if(dumping) return;
		
		/* parse or wait for metadata */
		while(width < 0 && height < 0 && waitedMillis < TIMEOUT/2) {
			try {
				Thread.currentThread();
				Thread.sleep(1000);
			} catch (InterruptedException e) {}
			
			// The reader sets httpStatus to -1 and clears running when the first response line
			// lacks "HTTP/" and "200 OK"; that response text is stored in username and carried in
			// the exception message.
			if(httpStatus == -1 || !running) 
				throw new DSJException("FLVSource: unexpected http return: "+username, DSJException.E_HTTP_ERROR);
			
			waitedMillis += 1000;
		}
		
		// Width and height are set by processTag from the first video tag or the metadata, so
		// getting past here needs a video tag with a positive size.
		if(width > 0 && height > 0) {
			if(waitedMillis >= TIMEOUT) {
				running = false;
				throw new Exception("FLVSource: connection-timeout "+TIMEOUT);
			}
		} else  {
			running = false;
			throw new Exception("FLVSource: could not read format");
		}
	}
	
	/** @inheritDoc */
	public void closeSource(boolean forceClose) {
		// Closing is one-shot: later calls return at once. Clearing running ends the reader loops.
		// An exception partway through returns without sending SS_CLOSED.
		if(sourceClosed) return;
		sourceClosed = true;
	
		try {
			running = false;
			
			for(int i = 0; filters != null && i < filters.length; i++) {
				try { filters[i].shutDown(true); } catch (Exception ex) {}
			}
			
			input.close();
			
			if(localFile) 
				file.close();
			
			DSJUtils.logln(2, "FLVSource - closed");
			sendEvent(SS_CLOSED);
		} catch (Exception e) {			
			return;
		}
	}
	
	/** @inheritDoc */
	public void setSourceTime(int time) {
		// Cancels a seek that is still pending, so only the latest request runs, then hands a new
		// SeekTask to scheduleTask with 1000 and -1.
		if(timerTask != null) {
			timerTask.cancel();
			timerTask = null;
		}
		
		timerTask = new SeekTask(time);
		
		try {
			scheduleTask(timerTask, 1000, -1);
		} catch (Exception e) {}
	}
	
	/** @inheritDoc */
	public DSGraph createGraph(int containerType) {
		return (createGraph(containerType, null, null));
	}
	
	/** @inheritDoc */
	public DSGraph createGraph(int containerType, DSFilterInfo videoFilterInfo, DSFilterInfo audioFilterInfo) {
		
		if(dumping) return null;
		
		// The optional decoder filters are added first. A failed add posts event (-12, 12) but
		// does not stop graph creation.
		graph = DSGraph.createFilterGraph(containerType, pcl);
		
		if(videoFilterInfo != null && !videoFilterInfo.getName().equalsIgnoreCase("none"))
			if(graph.addFilterToGraph(videoFilterInfo) == null)
				postEvent(-12, 12);
		if(audioFilterInfo != null && !audioFilterInfo.getName().equalsIgnoreCase("none"))
			if(graph.addFilterToGraph(audioFilterInfo) == null)
				postEvent(-12, 12);

		/* 1 or 2 source filters (video/audio) */
		while(expectedStreams <= 0 || builtStreams < expectedStreams) {
			// Polls every 100 ms until each stream counted in expectedStreams has a filter.
			// graphWaitTime is a field, so the TIMEOUT budget is shared across calls to this
			// method.
			try {
				Thread.currentThread();
				Thread.sleep(100);
				if((graphWaitTime += 100) > TIMEOUT) {
					DSJUtils.logln(1, "FLVSource: only "+builtStreams+" of "+expectedStreams+" ch. built!");
					break; 
				}
			} catch (Exception e) { }
		}
		
		/* catch early termination */
		if(expectedStreams == 0 || builtStreams == 0) {
			// No stream found or built means there is nothing to play, so the source and graph are
			// torn down and an exception is raised.
			closeSource(true);
			graph.dispose();
			
			throw new DSJException("FLVSource could not resolve streams", DSJException.E_UNKNOWN);
		} else if(!running)
			return null;
		
		/* add streams to filterlist */
		filters = new CompressedJavaSource[builtStreams];
		
		// Filters are taken from pendingFilters in the order createSourceFilter finished them, and
		// each is recorded as the video or audio source by its major type.
		for(int i = 0; i < builtStreams; i++) {
			try {
				filters[i] = (CompressedJavaSource) pendingFilters.remove(0);
				
				if(filters[i].getMediaType().getMajorType() == DSMediaType.MT_VIDEO) videoSource = filters[i];
				if(filters[i].getMediaType().getMajorType() == DSMediaType.MT_AUDIO) audioSource = filters[i];
			} catch (Exception e) {}
		}
		
		/* to build graph */
		graph.setupComplete();
		// graphReady tells deliverSample it may flush queued samples, and switches the reader to
		// its short pacing sleep.
		sendEvent(SS_SETUP);
		graphReady = true;
		
		return graph;
	}
	
	/**
	* Creates the compressed source filter for a stream in the background.
	*/
	private synchronized void createSourceFilter(final DSMediaType type) {
		// Filter insertion runs on its own thread so the reader is not blocked. The method's lock
		// only covers starting that thread.
		Runnable initializer = new Runnable() {
			public final void run() {
				long waitCount = System.currentTimeMillis();
				
				// Waits up to 2 s for createGraph to create the graph. Otherwise a graph with
				// container type 0 and no listener is created here, which createGraph later
				// replaces.
				while(graph == null && System.currentTimeMillis()-waitCount < 2000)
					try {Thread.sleep(100);} catch (Exception ex) {}
					
				if(graph == null) graph = DSGraph.createFilterGraph(0, null);
				DSJUtils.logln(3, "creating source filter for: "+type.toString());
				
				// builtStreams is raised only after the filter is in pendingFilters, so
				// createGraph never removes more filters than have been added.
				CompressedJavaSource s = graph.insertCompressedSourceFilter(2, type, sourceSelf);
				pendingFilters.add(s);
				builtStreams++;
			}
		};
		
		new Thread(initializer).start();
	}
	
	/** @inheritDoc */
	public int getSourceTime() {
		// Latest time among all filters, or -1 when filters is empty.
		sourceTime = -1;
		
		for(int i = 0; i < filters.length; i++) 
			sourceTime = Math.max(sourceTime, filters[i].getTime());
		
		return sourceTime;
	}
		
	/**
	* Processes and delivers a complete tag.
	*/
	final void processTag(final byte[] bytes, int tagType, final int length, final int tagTime) {
		// Tag type 8 is audio, 9 is video and 18 is script data. Video tags use deliverSample type
		// 0 and audio type 1.
		int pos = 0;
		
		switch(tagType) {
		
			case 8: /* audio */
				audioTagCount++;
				if(audioSource == null) {
					if(audioType == null) {
						expectedStreams++;
						audioType = createAudioType(bytes);
					}
					/* average tag time over the first tags */
					if(audioTagCount < 5) {
						// Sums tagTime over tags 1 to 4 and divides by 5 at tag 5, which also
						// starts filter creation. For example, times 0, 40, 80 and 120 give 240 /
						// 5 = 48 ms.
						audioDurationSum += tagTime;
					} else if(audioTagCount == 5) {
						audioFrameTime = audioDurationSum / 5;
						audioType.setFrameTime(audioFrameTime);
						createSourceFilter(audioType);
					}
				}
				
				deliverSample(1, bytes, length, tagTime);
				return;
			
			case 9: /* video */
				videoTagCount++;
				if(videoSource == null) {
					if(videoType == null) {
						expectedStreams++;
						videoType = createVideoType(bytes);
						
						// createVideoType returns null for a codec the subtype mapper does not
						// know. That tag is still passed on, and the next video tag tries again.
						if(videoType == null) {
							deliverSample(0, bytes, length, tagTime);
							return;
						} 
						
						// For FLV1 the size decoded from the tag's picture header is used. Other
						// codecs take width and height from the onMetaData values, or -1 if
						// absent.
						if(videoType.getSubType() == DSJUtils.subTypeFromFCC("FLV1")) {
							width = videoType.getWidth();
							height = videoType.getHeight();
						} else {
							width = getMetaValue("width");
							height = getMetaValue("height");
							
							videoType.setWidth(width); videoType.setHeight(height);
						}
					}
					/* average tag time over the first tags */
					if(videoTagCount < 5) {
						videoDurationSum += tagTime;
					} else if(videoTagCount == 5) {
						videoFrameTime = videoDurationSum / 5;
						videoType.setFrameTime(videoFrameTime);
						createSourceFilter(videoType);
					}
				}
				
				deliverSample(0, bytes, length, tagTime);
				return;
			
			case 18: /* metadata */
				// Walks the script tag byte by byte. A 0x02 marker is read as an AMF string with a
				// 2-byte length prefix, and only the "onMetaData" name leads into parseMetaData;
				// any other byte is just skipped.
				while(pos < length) {
					byte type = bytes[pos++];
							
					switch((int) type) {
						case 0x02:
							String key = AMF.readString(bytes, pos);
							pos += 2 + key.length();
							if(key.equalsIgnoreCase("onMetaData")) pos += parseMetaData(bytes, pos, length);
							break; 
						default:
					}
				}
				return;
			
			default:
				DSJUtils.logln("FLVSource, undefined tag: "+tagType);
				return;
		}
	}
	
	/**
	* Parses/handles metadata section.
	*/
	private int parseMetaData(byte[] values, int currentPos, final int length) {
		Object obj;
		/* skip type marker and array size */
		currentPos++;
		// The 4-byte array count after the marker is read but not used. The loop stops on the data
		// length instead.
		DSJUtils.readInt(values, currentPos);
		currentPos += 4;
		
		String key;
		// Each entry is a key string followed by a value that the parser decodes (type 14).
		// AMF.objectLength gives how far to jump to the next key.
		while(currentPos < length - 3) {
			key = AMF.readString(values, currentPos);
			currentPos += 2 + key.length();
			// Both duration keys are in seconds and are stored as ms: 12.5 becomes 12500.
			// lastkeyframetimestamp is used only when no positive duration has been set yet.
			obj = parser.parseObject(14, values, currentPos, length, 0);
			metaValues.add(key); metaValues.add(obj);			
			currentPos += AMF.objectLength(values, currentPos, length);
			DSJUtils.logln(3, key +"  "+obj.toString());
			
			if(key.equalsIgnoreCase("duration"))
				duration = (int) (Float.parseFloat(obj.toString()) * 1E3f);
			if(key.equalsIgnoreCase("lastkeyframetimestamp") && duration <= 0)
				duration = (int) (Float.parseFloat(obj.toString()) * 1E3f);
			// In the keyframes object, a "times" or "filepositions" string marks the next nested
			// array, which is then copied into keyFrameTimes (seconds × 1000) or
			// keyFramePositions. The flag is cleared after that one array.
			if(obj instanceof Object[]) {
				Object[] entries = (Object[]) obj;
				boolean parse = false;
				boolean filePositions = false;
				for(int i = 0; i < entries.length; i++) {
					Object entry = entries[i];
					try {
					if(entry instanceof String) {
						if(entry.toString().equalsIgnoreCase("times")) parse = true;
						else if(entry.toString().equalsIgnoreCase("filepositions")) filePositions = true;
					} else if(entry instanceof Object[]) {
						Object[] tInt = (Object[]) entry;
						if(parse) {
							keyFrameTimes = new int[tInt.length];
							
							DSJUtils.logln(5, "times: ");
						} else if(filePositions) {
							keyFramePositions = new int[tInt.length];
							
							DSJUtils.logln(5, "positions");
						}
						for(int t = 0; t < tInt.length; t++) {
							if(parse) {
								keyFrameTimes[t] = (int) (Float.parseFloat(tInt[t].toString()) * 1E3f);
								DSJUtils.logln(5, "   "+keyFrameTimes[t]);
							} else if(filePositions) {
								keyFramePositions[t] = (int) Float.parseFloat(tInt[t].toString());
								DSJUtils.logln(5, "   "+keyFramePositions[t]);
							}
						}
						// Without a duration from metadata, the last keyframe time is used as the
						// duration.
						if(parse && duration <= 0) duration = keyFrameTimes[keyFrameTimes.length -1];
						
						if(parse) parse = false;
						if(filePositions) filePositions = false;
					}
					} catch (Exception ex) {ex.printStackTrace();}
				}
			}
		}
		return currentPos;
	}
	
	/**
	* Delivers a sample.<br/>
	* <ul><li>If a graph is already up, it is just forwarded</li>
	* <li>if no source filter is available yet, the sample is queued</li>
	* and will be forwarded once the graph is complete.</ul>
	* @param type	0 for video, 1 for audio
	* @param data	Tag body
	* @param length	Data length
	* @param time	Time in ms
	* @return The sample
	*/
	private JSampleBuffer deliverSample(final int type, byte[] data, int length, int time) {
		// Queued samples are pushed in arrival order before the current one, keeping timestamps
		// monotonic. A NullPointerException (a filter for that type still missing) stops the flush
		// and leaves the rest queued.
		if(graphReady && pendingSamples.size() > 0)
			while(pendingSamples.size() > 0) {
				try {
					JSampleBuffer s = (JSampleBuffer) pendingSamples.remove(0);
					if(s.getMediaType().getMajorType() == DSMediaType.MT_VIDEO) videoSource.putSample(s);
					else audioSource.putSample(s);
					
					DSJUtils.dump(6, "startup "+s.getSampleTime(), s.getSample(), 0, 16);
				} catch (NullPointerException ex) { break; } 
			}
		
		// Post-increment: the first video sample gets counter 0, the next 1, and so on, counted
		// separately for audio and video.
		int counter;
		if(type == 0)
			counter = videoSampleCount++;
		else
			counter = audioSampleCount++;
		
		// The mode passed to JSampleBuffer depends on the codec: FLV4 gives 2, VP62 and AVC1 give
		// 5, and all other video gives 1. Audio gives 2 only for subtype 0xFF and 1 otherwise.
		int makeUncompressed;
		if(type == 0) {
			if(videoType.getSubType() != DSJUtils.subTypeFromFCC("FLV1")) 
				makeUncompressed = videoType.getSubType() == DSJUtils.subTypeFromFCC("FLV4") ? 2 :
									videoType.getSubType() == DSJUtils.subTypeFromFCC("VP62") ? 5 : 
									videoType.getSubType() == DSJUtils.subTypeFromFCC("AVC1") ? 5 :
									1;
			else
				makeUncompressed = 1;
		} else if(type == 1 && audioType.getSubType() != 0x55 && audioType.getSubType() == 0xFF) { 
			makeUncompressed = 2;
		} else
			makeUncompressed = 1;
		
		int keyFrameFlags;
		
		// For FLV1, FLV4 and VP62, the upper nibble of the first body byte is the FLV frame type,
		// and 1 marks a keyframe. Audio flags are 1 for subtype 0x55, 2 for 0xFF and 0 otherwise.
		if(type == 0) {
			if((videoType.getSubType() == DSJUtils.subTypeFromFCC("FLV1") ||
			   videoType.getSubType() == DSJUtils.subTypeFromFCC("FLV4") ||
			   videoType.getSubType() == DSJUtils.subTypeFromFCC("VP62")) &&
			   ((data[0] & 0xF0) >> 4) == 1) {
				keyFrameFlags = 1;
			} else
				keyFrameFlags = 0;
		} else if(type == 1) {
			if(audioType.getSubType() == 0x55)
				keyFrameFlags = 1;
			else if(audioType.getSubType() == 0xFF)
				keyFrameFlags = 2;
			else
				keyFrameFlags = 0;
		} else
			keyFrameFlags = 0;
		
		JSampleBuffer jsb = new JSampleBuffer(sampleBuffer, 
										      makeUncompressed,
										      length, 
										      time,
										      counter,
										      -1,
										      keyFrameFlags);
		jsb.setMediaType(type == 0 ? videoType : audioType);
										
		// A missing source filter (NullPointerException) or a DSJException with E_NULL queues the
		// sample in pendingSamples instead of dropping it.
		try {
			if(type == 0)
				videoSource.putSample(jsb);
			else
				audioSource.putSample(jsb);
		} catch (NullPointerException ex) {
			pendingSamples.add(jsb);
		} catch (DSJException ex) {
			if(ex.getErrorCode() == DSJException.E_NULL) pendingSamples.add(jsb);
		} catch (Exception ex) {ex.printStackTrace();}
		
		return jsb;
	}
	
	/**
	* Builds the audio media type from the first byte of an audio tag.
	*/
	private DSMediaType createAudioType(final byte[] bytes) {
		// The first audio body byte packs the format (upper 4 bits), the rate (bits 3-2), the size
		// (bit 1) and the channels (bit 0). For example, 0x2F gives format 2, rate index 3 = 44100
		// Hz, 16 bit and 2 channels.
		int soundFormat = (bytes[0] & 0xFF) >> 4;
		
		int audioSubType = SubtypeMapper.mapSubtype(1, bytes[0] & 0xFF);
		
		int formatType = 0;
		
		switch(soundFormat) {
			case 0x02:
			case 0x0E: formatType = 2; break;
		}
		
		DSMediaType mt = new DSMediaType(1, audioSubType, formatType);
		
		int sampleRate = 0;
		
		// Rate index 0 maps to 5500 here, and the other indexes to 11000, 22050 and 44100.
		switch((bytes[0] & 0xC) >> 2) {
			case 0: sampleRate = 5500; break;
			case 1: sampleRate = 11000; break;
			case 2: sampleRate = 22050; break;
			case 3: sampleRate = 44100; break;
		}
		
		int bitdepth = ((bytes[0] & 0x2) >> 1) == 0 ? 8 : 16;
		int channels = 1 + (bytes[0] & 0x1);
		
		mt.configureAudioType(sampleRate, bitdepth, channels, -1);
		// For format 2 the four bytes after the flag byte are copied as the format block, so the
		// body must have at least 5 bytes.
		if(soundFormat == 2) { //mp3
			byte[] header = new byte[4];
			System.arraycopy(bytes, 1, header, 0, 4);
			mt.setFormatBlock(header);
		}
		
		return mt;
	}
	
	/**
	* Builds the video media type from the start of a video tag.
	* @return The media type or null for unsupported codecs
	*/
	private DSMediaType createVideoType(final byte[] bytes) {
		// The low nibble of the first video byte is the codec ID. The full byte goes to the
		// subtype mapper, and -1 from it means unsupported.
		int codecId = bytes[0] & 0xF;
		
		int videoSubType;
		if((videoSubType = SubtypeMapper.mapSubtype(0, (int) bytes[0])) == -1) return null;
		DSMediaType mt = new DSMediaType(0, videoSubType, 0);
		
		// Only codec 2 has its picture header read for the frame size, using the bit offsets
		// below. Other codecs get their size from metadata in processTag.
		switch(codecId) {
			case 2: 
				int rate =  DSJUtils.getBits(bytes, 25, 5);

				int h = DSJUtils.getBits(bytes, 30, 8); 
				int format = DSJUtils.getBits(bytes, 38, 3);
				
				int x = 0, y = 0;
				// The 3-bit size code selects either explicit 8-bit or 16-bit width and height
				// fields, or a fixed size. For example, code 2 gives 352×288 and code 5 gives
				// 320×240; codes 7 and above leave 0×0.
				switch(format) {
					case 0: x = DSJUtils.getBits(bytes, 41, 8); 
							y = DSJUtils.getBits(bytes, 49, 8); break;
					case 1: x = DSJUtils.getBits(bytes, 41, 16); 
							y = DSJUtils.getBits(bytes, 57, 16); break;
					case 2: x = 352; y = 288; break;
					case 3: x = 176; y = 144; break;
					case 4: x = 128; y = 96; break;
					case 5: x = 320; y = 240; break;
					case 6: x = 160; y = 120; break;
				}
				
				mt.setWidth(x);
				mt.setHeight(y);
				mt.setBitDepth(24);
				break;
		}

		return mt;		
	}
	
	/**
	* @param time Time in ms
	* @return File offset of the key frame before the given time, or -1
	*/
	private int findFilePosition(int time) {
		// Takes the first keyframe at or after the time and returns the previous keyframe's offset
		// minus 4, the start of its previous-tag-size field. For example, with times {0, 2000,
		// 4000}, 2500 gives keyFramePositions[1] - 4. A time of 0 hits index -1 and returns -1, as
		// does a time past the last keyframe.
		for(int i = 0; i < keyFrameTimes.length; i++) {
			if(keyFrameTimes[i] >= time) {
				try {
					return keyFramePositions[i - 1] - 4;
				} catch (Exception ex) {
					return -1;
				}
			}
		}
		return -1;
	}
	
	/**
	* Get metadata value by key
	*/
	private int getMetaValue(String key) {
		// Keys sit at even indexes with their values right after, so the loop steps by 2 and stops
		// before a key that has no value. Values are parsed as floats and truncated, so 240.0
		// gives 240.
		for(int i = 0; i < metaValues.size() - 1; i += 2)
			if(metaValues.get(i).toString().equalsIgnoreCase(key))
				return (int) Float.parseFloat(metaValues.get(i + 1).toString());
		
		return -1;
	}
	
	/**
	* Reads infos from tag Header-bytes
	*/
	private void parseTagHeader(final byte[] tagInfo) {
		// While seeking, the header is first passed to the parser with -1, the same call the
		// reader uses for debug output. The other calls read chunkSize, tagType, timeLow and
		// timeHigh from it.
		if(tagInfo == null) return;
		
		if(seeking) parser.parseInt(13, tagInfo, -1);
		chunkSize = parser.parseInt(13, tagInfo, 12011);
		ensureSampleCapacity(chunkSize);
		tagType = parser.parseInt(13, tagInfo, 12010);
		timeLow = parser.parseInt(13, tagInfo, 12012);
		timeHigh = parser.parseInt(13, tagInfo, 12013);
	}
	
	/**
	* Grows the sample buffer so that it can hold a tag body of the given size.
	*/
	private void ensureSampleCapacity(int size) {
		// Grows only, never shrinks, and does nothing before sampleBuffer is allocated. Existing
		// content is kept, so a partly filled body survives. For example, a 70000-byte tag
		// replaces a 65536-byte buffer with a 70000-byte one.
		if(sampleBuffer != null && size > sampleBuffer.length) {
			byte[] grown = new byte[size];
			System.arraycopy(sampleBuffer, 0, grown, 0, sampleBuffer.length);
			sampleBuffer = grown;
		}
	}
	
	/**
	* Tries to find a valid tag header in the array by searching
	* for the expected size value in the first 16 bytes.
	* @param theData	Array to search
	* @param expectedWord	Expected size to find
	* @param maxDepth	Ignored, always 16
	*/
	static byte[] findTagHeader(final byte[] theData, int expectedWord, int maxDepth) {
		int nextByte = 0;
		
		// The caller's maxDepth is overwritten. Offsets 0 to 15 are tested with DSJUtils.readInt,
		// and the 11 bytes from the first match are returned, or null if none matches.
		maxDepth = 16;
			
		while(nextByte < maxDepth) {
			if(DSJUtils.readInt(theData, nextByte) == expectedWord) {
				byte[] tagInfo = new byte[11];
				System.arraycopy(theData, nextByte, tagInfo, 0, tagInfo.length);
				
				return tagInfo;
			}
			nextByte++;
		}
		return null;
	}
	
	/**
	* @param time Time in ms
	* @return Time of the key frame at or after the given time (minus 1 ms after the first one), or the time itself
	*/
	private int findKeyFrameTime(int time) {
		// Returns the first keyframe time at or after the given time, minus 1 unless it is the
		// first keyframe. For example, with times {0, 2000, 4000}, 2500 gives 3999 and 0 gives 0.
		// A time past the last keyframe is returned as is.
		int keyPos = 0;
		while(true) {
			if(keyPos >= keyFrameTimes.length) return time;
			if(keyFrameTimes[keyPos] >= time) break;
			keyPos++;
		}
		
		if(keyPos <= 0) return keyFrameTimes[keyPos];
		
		return keyFrameTimes[keyPos] - 1;
	}
	
	/**
	* @param time Time in ms.
	*/
	private void seekToTime(final int time) {
		int tagHeaderSeekPos = 4;
		int tagError = 11;
		
		int max = 0;
		// Each filter drops buffered data for the new time, and the last call passes true. A
		// filter whose flushBuffers returns 0 is also flushed completely.
		for(int i = 0; i < filters.length; i++) {
			int scanLastFrame = filters[i].flushBuffers(time, i == filters.length - 1);
			
			max = Math.max(max, filters[i].getMaxBufferedTime());
			if(scanLastFrame == 0) filters[i].flush();
		}
		
		int keyPos = 0;
		
		// Seeks to the keyframe before the first keyframe at or after the target, minus 4 to land
		// on its previous-tag-size field. For example, with times {0, 2000, 4000} and target 2500,
		// it seeks to keyFramePositions[1] - 4. If every keyframe is earlier, the file pointer is
		// left where it is.
		while(keyPos < keyFrameTimes.length) {
			if(keyFrameTimes[keyPos] < time) {
				keyPos++;
				continue;
			}
			
			try {file.seek(keyFramePositions[Math.max(keyPos - 1, 0)] - tagHeaderSeekPos);}
			catch (Exception ex) { }
			break;
		}
		
		try {
			// Reads the 4-byte size field plus the 11-byte tag header, then the body, and
			// processes that one tag at once so the filters get the keyframe before the reader
			// continues.
			file.read(sampleBuffer, 0, tagError + tagHeaderSeekPos);
			
			byte[] tagInfo = parser.getHeader(13, sampleBuffer, tagHeaderSeekPos, tagError + tagHeaderSeekPos); 
			if(tagInfo == null) return;
			
			int chunkSize = parser.parseInt(13, tagInfo, 12011);
			int tagType = parser.parseInt(13, tagInfo, 12010);
			int timeLow = parser.parseInt(13, tagInfo, 12012);
			int timeHigh = parser.parseInt(13, tagInfo, 12013);
			
			ensureSampleCapacity(chunkSize);
			file.read(sampleBuffer, 0, chunkSize);
			
			// The FLV timestamp is 24 lower bits plus an extended upper byte. For example,
			// timeHigh 1 and timeLow 16 give 16777232 ms.
			processTag(sampleBuffer, tagType, chunkSize, timeHigh << 24 | timeLow);
		} catch (Exception e) {e.printStackTrace();}
	}
	
	/**
	* Read either locally from file or from network stream.
	*/
	private final class StreamReader extends Thread {
		private int seekPos;
		private int bytesRead;
		private int prevTagSize;
		
		private int bufPos;
		
		private byte[] tagHeader;
		/**
		 * Working buffer of 1452 bytes (2048 - 596), used for the first read and later as the
		 * 15-byte window of previous-tag-size plus tag header.
		 */
		private byte[] buffer = new byte[2048 - 596];
			
		private InputStream input;
		private final FLVSource owner;
		
		private StreamReader(InputStream input) {
			owner = FLVSource.this;
			// Wrapped in a PushbackInputStream so the end-of-stream check can read one byte ahead
			// and unread it.
			this.input = new PushbackInputStream(input);
			
			running = true;
		}
		
		public final void run() {
			int rd = 0;
			long starttime = System.currentTimeMillis();
			
			while(running) {
				try {
					/* initial reading and header processing */
					if(nextHeaderPos < 0) {
						// First phase: runs while nextHeaderPos is negative. Because that is a
						// field of the outer source, a reader started after a reconnect skips this
						// phase.
						if(localFile)
							rd = file.read(buffer, 0, buffer.length);
						else
							rd = input.read(buffer, 0, buffer.length);
						bytesRead += rd;
						
						DSJUtils.dump(6, buffer, 0, buffer.length);
					
						/* get some additional connection infos as desired */
						if(active && !localFile && url.getProtocol().equalsIgnoreCase("http")) {
							// `active` is cleared only when the first line contains "HTTP/" and
							// "200 OK", so the status is checked on the first chunk only. Any
							// other reply stops the reader and makes the constructor throw.
							int headEnd = new String(buffer).indexOf("\r\n");
							if(headEnd < 0) headEnd = new String(buffer).indexOf("\n\r");
							byte[] resp = new byte[headEnd < 0 ? rd : headEnd];
							System.arraycopy(buffer, 0, resp, 0, resp.length);
							
							String httpResponse = new String(resp);
							
							if(httpResponse.indexOf("HTTP/") >= 0 &&
							   httpResponse.indexOf("200 OK") >= 0)
								active = false;
							else {
								httpStatus = -1; running = false; username = httpResponse;
							}
								
							try {
								// Server and Content-Type values are cut from the header text up
								// to the next CRLF. Missing headers throw index errors that are
								// ignored, leaving serverInfo unchanged.
								serverInfo = httpResponse.substring(httpResponse.toLowerCase().indexOf("server:") + 7, httpResponse.toLowerCase().indexOf("\r\n", httpResponse.toLowerCase().indexOf("server"))).trim();
								String mime = ", MIME: "+httpResponse.substring(httpResponse.toLowerCase().indexOf("content-type:") + 14, httpResponse.toLowerCase().indexOf("\r\n", httpResponse.toLowerCase().indexOf("content-type:"))).trim();
								
								serverInfo = serverInfo + mime;
								DSJUtils.logln(3, getServerInfo());
							} catch (Exception ignored) {}
						}
						
						/* get header information and set current read pos */
						nextHeaderPos = parser.getNextHeaderStart(12, buffer, 0, buffer.length);
						
						// No FLV file header in this chunk: the next loop pass reads another chunk
						// and searches again.
						if(nextHeaderPos < 0) continue;
						
						byte[] headerInfo = parser.getHeader(12, buffer, nextHeaderPos, buffer.length);
						
						if(debugEnabled)
							parser.parseInt(12, headerInfo, -1);
						
						// Parses two fields of the FLV file header, and the body starts right
						// after the header bytes.
						parser.parseInt(12, headerInfo, 0, headerInfo.length, 12001);
						parser.parseInt(12, headerInfo, 0, headerInfo.length, 12002);
						
						seekPos = nextHeaderPos;
						int bodyStart = seekPos + headerInfo.length;
						
						// Dump mode copies everything from the FLV header on to dumpStream until
						// read returns -1. A write with rd of -1 throws IndexOutOfBoundsException,
						// which posts EXPORT_DONE before the file is closed.
						if(dumping) {
							dumpStream.write(buffer, nextHeaderPos, buffer.length - (nextHeaderPos));
							
							while(rd != -1) {
								if(localFile)
									rd = file.read(buffer, 0, buffer.length);
								else
									rd = input.read(buffer, 0, buffer.length);
								try {
									dumpStream.write(buffer, 0, rd);
								} catch (IndexOutOfBoundsException ex) {
									postEvent(0, DSFiltergraph.EXPORT_DONE);
								}
							}
							
							dumpStream.close();
							closeSource(true);
							return;
						} else
							sampleBuffer = new byte[bufferSize];
						
						/* preparing header only - flv body or meta section*/
						prevTagSize = parser.parseInt(14, buffer, bodyStart, bodyStart + 4, 12020);
						// The first previous-tag-size field after the file header must be 0,
						// otherwise the data is treated as out of sync and the header search is
						// repeated.
						if(prevTagSize != 0) {
							DSJUtils.logln("FLVSource, out of sync, invalid tag");
							continue;
						}
						
						// bufPos now points past that 4-byte field to the first tag header.
						bufPos = bodyStart + 4;
						tagHeader = parser.getHeader(13, buffer, bufPos, buffer.length);
						
						if(tagHeader == null) {
							DSJUtils.logln("FLVSource, out of sync, invalid tag");
							continue;
						}
						
						bufPos += tagHeader.length;
						
						if(debugEnabled)
							parser.parseInt(13, tagHeader, -1);
						
						chunkSize = parser.parseInt(13, tagHeader, 12011);
						tagType = parser.parseInt(13, tagHeader, 12010);
						
						ensureSampleCapacity(chunkSize);
						// The first tag's body runs past the chunk: the rest of the chunk is
						// copied and the remainder is read straight into sampleBuffer until
						// chunkSize bytes are there.
						if(chunkSize > (buffer.length - bufPos)) {
							try {
								System.arraycopy(buffer, bufPos, sampleBuffer, 0, buffer.length - (bodyStart + 4 + tagHeader.length));
								bufferFill += buffer.length - (bodyStart + 4 + tagHeader.length);
								
								while(bufferFill < chunkSize) {
									if(localFile)
										rd = file.read(sampleBuffer, bufferFill, chunkSize - bufferFill);
									else
										rd = input.read(sampleBuffer, bufferFill, chunkSize - bufferFill);
									if(rd < 0) { running = false; throw new IOException("FLVSource: unexpected end of stream"); }
									bufferFill += rd; bytesRead += rd;
								}
								processTag(sampleBuffer, tagType, chunkSize, 0);
								bufPos += chunkSize;
							} catch (Exception e) {e.printStackTrace();}
						} else {
							// The first tag fits: further tags are parsed from the same chunk
							// until one crosses its end. Tags in this phase are processed with
							// time 0.
							System.arraycopy(buffer, bufPos, sampleBuffer, 0, chunkSize);
							
							processTag(sampleBuffer, tagType, chunkSize, 0);
							bufPos += chunkSize;
							bufferFill = 0;
							while(bufPos < buffer.length) {
								prevTagSize = parser.parseInt(14, buffer, bufPos, bufPos + 4, 12020);
								bufPos += 4;
								tagHeader = parser.getHeader(13, buffer, bufPos, buffer.length);
								
								chunkSize = parser.parseInt(13, tagHeader, 12011);
								tagType = parser.parseInt(13, tagHeader, 12010);
								ensureSampleCapacity(chunkSize);
								bufPos += tagHeader.length;
								
								// A tag that ends inside the chunk is copied and processed. One
								// that crosses the end has its head copied, its tail read from the
								// stream, and ends this loop.
								if(bufPos + chunkSize < buffer.length) {
									System.arraycopy(buffer, bufPos, sampleBuffer, bufferFill, chunkSize);
									
									bufPos += chunkSize;
									processTag(sampleBuffer, tagType, chunkSize, 0);
								} else {
									bufferFill = 0;
									System.arraycopy(buffer, bufPos, sampleBuffer, bufferFill, buffer.length - bufPos);
									bufferFill += buffer.length - bufPos;
									
									int remaining = chunkSize - (buffer.length - bufPos);
									bufPos += buffer.length - bufPos;
									
									if(remaining > 0)
										while(bufferFill < chunkSize) {
											if(localFile)
												rd = file.read(sampleBuffer, bufferFill, chunkSize - bufferFill);
											else
												rd = input.read(sampleBuffer, bufferFill, chunkSize - bufferFill);
											if(rd < 0) { running = false; throw new IOException("FLVSource: unexpected end of stream"); }
											bufferFill += rd; bytesRead += rd;
										}
									break;
								}
							}
							// Processes the tag left in sampleBuffer when the loop ends.
							processTag(sampleBuffer, tagType, chunkSize, 0);
						}
						
						// For local files the read position is set to the total bytes read so far,
						// so reading continues right after the data consumed in this phase.
						bufPos = 0;
						if(localFile)
							file.seek(bytesRead);
					}
									
					// streamPosition restarts from bytesRead and grows with every later read in
					// the tag loop.
					streamPosition = bytesRead;
					
					// State 1: clears the buffer and reports state 2 back to the waiting SeekTask.
					// State 2 then idles until the reconnect sets state 3.
					if(seekState == 1) {
						rd = 0;
						
						for(int i = 0; i < buffer.length; i++)
							buffer[i] = 0;
						seekState = 2;
						continue;
					} else if(seekState == 2) {
						try {
							Thread.currentThread();
							Thread.sleep(10);
						} catch (Exception ex) {}
						continue;
					} else if(seeking && seekState > 2) {
						// After a reconnect, slides a 4-byte window one byte at a time until the
						// parser finds an FLV file header start. It then reads nextStart + 9
						// bytes, then the 15 bytes of size field and first tag header.
						int nextStart = parser.getNextHeaderStart(12, buffer, 0, 4);
						if(nextStart == -1) {
							for(int i = 0; i < 3; i++)
								buffer[i] = buffer[i + 1];
							buffer[3] = (byte) input.read();
							continue;
						} else {
							rd = input.read(buffer, 0, nextStart + 9);
							streamPosition += rd;
							
							rd = input.read(buffer, 0, 15);
							streamPosition += rd;
						}
						
						// The tag header sits after the 4-byte size field. Setting headerPending
						// makes the tag loop read this tag's body without reading a new header.
						tagHeader = parser.getHeader(13, buffer, 4, 15);
						if(tagHeader != null) {
							parseTagHeader(tagHeader);
							
							headerPending = true;
							seeking = false;
							seekState = 0;
						} 
					}
					
					// Main tag loop: each pass reads a 15-byte size field plus tag header (unless
					// one is pending), then the body, processes it, checks for end of stream and
					// paces itself.
					while((tagHeader != null) && ((rd != -1) || localFile) && running) {
						
						// seekToTime reads the same file, so the reader waits while a local seek
						// is in progress.
						if(localFile && seeking) {
							DSJUtils.logln("seek, wait");
							
							try {
								Thread.currentThread();
								Thread.sleep(5);
							} catch (Exception ex) {}	
							continue;
						}

						int seekOffset = 0;
						if(!headerPending) {
							/* previous tag size and tag header */
							if(!localFile) {
								// Network reads loop until all 15 bytes arrive, the stream ends or
								// a seek begins.
								bufferFill = 0;
								
								while(bufferFill < 15 && rd != -1 && !(seeking || seekState == 1)) {
									try {								
										rd = input.read(buffer, bufferFill, 15 - bufferFill);
										bufferFill += rd;
										streamPosition += rd;
									} catch (Exception ex) {
										break;
									}
								}
							} else {
								int read = file.read(buffer, 0, 15);
								streamPosition += read;
							}
							
							// Each tag is followed by a size field equal to its body size plus the
							// 11-byte header. For example, a 500-byte body must be followed by
							// 511. A mismatch starts a resync, unless a seek is in progress.
							prevTagSize = parser.parseInt(14, buffer, 0, 4, 12020);
							if(prevTagSize != chunkSize + 11) {
								DSJUtils.logln(4, "FLV alert: wrong size at "+streamPosition);
								if(seeking || seekState > 0) break;
								
								int exp = chunkSize + 11;
								int pos = 0;
								boolean byteJumpSearch = false;
								boolean intJumpSearch = false;
								// Searches offsets 1 to 10 of the window for the expected size, as
								// a 4-byte int or as a short.
								while(pos++ < 11 && !(seeking || seekState == 1)) {
									if(DSJUtils.readInt(buffer, pos) == exp) {
										DSJUtils.logln(4, "int match at "+pos);
										intJumpSearch = true;
										break;
									} else if(DSJUtils.readShort(buffer, pos) == exp) {
										DSJUtils.logln(4, "short match at "+pos);
										byteJumpSearch = true;
										break;
									} else
									DSJUtils.logln(4, "   "+DSJUtils.readInt(buffer, pos)+" exp.:"+chunkSize);
								}
								
								if(pos < 11) {
									// Int match: shifts the window left by pos bytes and reads pos
									// more bytes at the position 15 - pos, so the size field is
									// realigned to offset 0.
									if(intJumpSearch) {
										for(int i = 0; i < 15 - pos; i++)
											buffer[i] = buffer[i + pos];
											
										int bts = 0;
										while(bts++ < pos && (buffer[15 - pos] != -1) && !(seeking || seekState == 1))
											if(!localFile) buffer[15 - pos] = (byte) input.read();
											else file.read(buffer, 15 - pos, 1);
									} else if(byteJumpSearch) {
										// Short match: shifts part of the window right and saves
										// displaced bytes at the front of sampleBuffer. It then
										// clears the first pos bytes and sets seekOffset, so the
										// body read fills sampleBuffer after them.
										int i = 14;
										int pcount = 0;
										while(i > pos) {
											if(pcount < pos)
												sampleBuffer[pcount] = buffer[i];
											buffer[i] = buffer[i - 1];
											i--; pcount++;
										}
										for(int idx = 0; idx < pos; idx++)
											buffer[idx] = 0;
										
										seekOffset = pos;
									}
								} 
							}
							
							/* find matching header sequence */
							tagHeader = parser.getHeader(13, buffer, 4, 15);
							// If the parser rejects the header, up to 10 attempts use
							// findTagHeader on the window, each time dropping the first byte and
							// reading one new byte at the end.
							if(tagHeader == null) {						
								int attempt = 0;
								while(attempt++ < 10 && tagHeader == null && buffer[14] != -1 && !(seeking || seekState == 1)) {
									tagHeader = findTagHeader(buffer, chunkSize + 11, 16);
									
									for(int i = 0; i < 14; i++)
										buffer[i] = buffer[i + 1];
									buffer[14] = (byte) input.read();
									
									if(debugEnabled)
										parser.parseInt(13, buffer, -1);
								}
							}
							
							// A null header leaves chunkSize, tagType and the time fields from the
							// previous tag unchanged.
							parseTagHeader(tagHeader);
						}
						headerPending = false;
						
						
						if(!localFile) {
							// The body is read into sampleBuffer from seekOffset on (0 unless the
							// short-match resync moved bytes there). The loop stops early if a
							// seek begins.
							bufferFill = seekOffset;
							
							while(bufferFill < chunkSize && rd != -1 && (!seeking && seekState <= 0)) {
								try {
									rd = input.read(sampleBuffer, bufferFill, chunkSize - bufferFill);
									bufferFill += rd;
									streamPosition += rd;
								} catch (Exception ex) {
									break;
								}
							}
						} else {
							int read = file.read(sampleBuffer, seekOffset, (chunkSize - seekOffset));
							streamPosition += read;
						}
						// Combines the extended upper byte with the 24 lower bits, as in
						// seekToTime.
						processTag(sampleBuffer, tagType, chunkSize, timeHigh << 24 | timeLow); 
						
						if(localFile) {
							try {
								Thread.currentThread();
								Thread.sleep(5);
							} catch (Exception ex) {}
							// Local end of file: each filter gets a one-byte sample with flag 0x80
							// and a time 10 ms after the last video time, then SS_EOS is sent and
							// the reader stops.
							if(file.getFilePointer() >= file.length()) {
								for(int i = 0; i < filters.length; i++)
									filters[i].putSample(new JSampleBuffer(new byte[1], -1, -1, lastVideoTime+10, videoSampleCount+1, -1, 0x80));
								sendEvent(SS_EOS);
								running = false;
							}
						} else if(!seeking && input.available() == 0) {
							// With no data available it waits up to 100 × 10 ms, then reads one
							// byte and unreads it. Only -1, meaning the stream ended, triggers the
							// end-of-stream samples.
							int cout = 0;
							while((input.available() == 0) && (cout++ < 100)) {
								try {
									Thread.currentThread();
									Thread.sleep(10);
								} catch (Exception ex) {}
							}
							
							int c = input.read();
							if(c >= 0) ((PushbackInputStream) input).unread(c);
							// Each filter gets an end sample timed 10 ms after the last time and
							// numbered one past the sample count of its own media type.
							if(c < 0) {
								for(int i = 0; i < filters.length; i++)
									if(filters[i].getMediaType().getMajorType() == DSMediaType.MT_VIDEO) 
										filters[i].putSample(new JSampleBuffer(new byte[1], -1, -1, lastVideoTime+10, videoSampleCount+1, -1, 0x80));
									else
										filters[i].putSample(new JSampleBuffer(new byte[1], -1, -1, lastAudioTime+10, audioSampleCount+1, -1, 0x80));
									
								sendEvent(SS_EOS);
								running = false;
							}
						}
						
						// Reading slows to 100 ms per tag only while both types exist but the
						// graph is not ready yet. This gives createGraph time to finish while
						// samples queue.
						if(videoType == null || audioType == null || graphReady) {
							try {
								Thread.currentThread();
								Thread.sleep(2);
							} catch (Exception ex) {}
						} else {
							try {
								Thread.currentThread();
								Thread.sleep(100);
							} catch (Exception ex) {}
						}
					}
					
					
				} catch (IOException e) {
					// Errors after a close are not logged. Any exception just ends this pass, and
					// the outer loop retries while running is set.
					if(!closed)
						DSJUtils.logln(1, ""+e.toString());
				} catch (Exception e) {
					if(running)
						DSJUtils.logln(1, ""+e.toString());
				}
				
				// Local files are read with an extra 20 ms pause per outer pass.
				if(localFile) {
					try {
					Thread.currentThread();
					Thread.sleep(20);
					} catch (Exception ex) {}
				}
			}
			
			/* end of running */
		}
	}
	
	/**
	 * Runs one seek on the timer thread. The graph is paused at the start and set back to rate 1
	 * in the local and in-buffer cases.
	 */
	private final class SeekTask extends TimerTask {
		private final FLVSource owner;
		private int seekTime;
		
		private SeekTask(final int time) {
			owner = FLVSource.this;
			seekTime = time;
		}
		
		public final void run() {
			try {
				owner.graph.setGraphRate(0);
				sourceTime = -1;
				lastAudioTime = seekTime;
				lastVideoTime = seekTime;
				
				DSJUtils.logln(3, "FLV, init seek, current "+owner.graph.getTime()+" seekTo: "+seekTime+" keyFrame: "+owner.findKeyFrameTime(seekTime));				
					
				// Local files: seeking is set around seekToTime so the reader waits, and the
				// volume is restored afterwards.
				if(localFile) {
					float vol = owner.graph.getVolume();
					owner.seeking = true;
					owner.seekToTime(seekTime);
					owner.seeking = false;
					owner.graph.setVolume(vol);
					owner.graph.setGraphRate(1);
					return;
				} else if(seekTime > owner.graph.getTime() &&  owner.getMaxTimeLoaded() > seekTime) {				
					// A forward seek within data already loaded needs no reconnect: each filter
					// drops buffered data up to the keyframe time and is restarted.
					owner.seeking = true;
					int adjusted = owner.findKeyFrameTime(seekTime);
					for(int i = 0; i < owner.filters.length; i++) 
						owner.filters[i].flushBuffers(adjusted, false);
					for(int i = 0; i < owner.filters.length; i++)
						owner.filters[i].start();
					owner.seeking = false;
					owner.graph.setGraphRate(1);
					return;
				}
				
				
				// Any other network seek: signals the reader and busy-waits until it has cleared
				// its buffer and moved to state 2.
				owner.seekState = 1;
				
				while(owner.seekState == 1) {
					System.out.print(".");
					Thread.currentThread();
					Thread.sleep(10);
				}
				
				DSJUtils.logln("maxTimeLoaded: "+owner.getMaxTimeLoaded());
				// All filters drop their buffers, and those whose flushBuffers returns 0 are
				// flushed completely, before the seek event is sent.
				for(int i = 0; i < owner.filters.length; i++) {
					int scanLastFrame = owner.filters[i].flushBuffers(i == owner.filters.length - 1);
					if(scanLastFrame == 0)
						owner.filters[i].flush();
				}
				owner.sendEvent(SS_SEEKING);
				
				/* drop buffered data by reconnecting */
				try {
					// Closing the old streams discards data already in flight. A new socket and a
					// new StreamReader replace them, and the new reader's constructor sets running
					// again.
					owner.running = false;
					owner.output.close();
					owner.input.close();
				
					Thread.currentThread();
					Thread.sleep(200);
				
					Socket sock = new Socket(InetAddress.getByName(owner.url.getHost()), owner.url.getPort() < 0 ? 80 : owner.url.getPort());
					owner.input = sock.getInputStream();
					owner.output = sock.getOutputStream();
					
					StreamReader reader = owner.new StreamReader(owner.input);
					new Thread(reader).start();
					
					try {
						Thread.currentThread();
						Thread.sleep(200);
					} catch (Exception ex) {}
				} catch (Exception e) { e.printStackTrace();}
								
				/* request the stream from the key frame position */
				String fileOffset = String.valueOf(owner.findFilePosition(seekTime));
				// With no usable keyframe offset, the stream is requested from offset 0.
				if(fileOffset.equalsIgnoreCase("-1")) fileOffset = "0";
				
				StringBuffer b = new StringBuffer();
				
				b.append("GET ");
				
				// The path gets a start query parameter with the keyframe byte offset, so the
				// server's reply should begin with a new FLV header that the reader's state-3
				// search looks for.
				b.append(owner.url.getPath()); b.append("?start="+fileOffset);
				b.append(" HTTP/1.1\r\n");
				b.append("Accept: */*\r\n");
				b.append("Host: ");
				b.append(owner.url.getHost()+":"+(owner.url.getPort() < 0 ? 80 : owner.url.getPort())+"\r\n");
				b.append("Connection: Keep-Alive\r\n"+"\r\n");
				
				DSJUtils.logln(b.toString());
				try {
					owner.output.write(b.toString().getBytes());
				} catch (Exception e) {e.printStackTrace();}
				
				// State 3 with seeking and headerPending set tells the reader to search for the
				// new FLV header and use the tag header found there.
				owner.headerPending = true;
				owner.seeking = true;
				owner.seekState = 0x3;
			} catch (Exception e) {e.printStackTrace();}
		}
	}
}
