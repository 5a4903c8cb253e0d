package de.rennotro.dsj.src;

import de.rennotro.dsj.CompressedJavaSource;
import de.rennotro.dsj.DSEnvironment;
import de.rennotro.dsj.DSFilterInfo;
import de.rennotro.dsj.DSFiltergraph;
import de.rennotro.dsj.DSGraph;
import de.rennotro.dsj.DSJException;
import de.rennotro.dsj.DSJUtils;
import de.rennotro.dsj.DSMediaType;
import de.rennotro.dsj.util.BitstreamParser;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.net.InetAddress;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

/**
 * Superclass for handling different source types.
 */
public class Source{

	/** Maximum time in ms that createGraph waits for the channels to be built. Default is 10s. */
	public static int TIMEOUT = 0x2710;
	
	/**
	 * Status codes, kept in lastEventCode. dispatchEvent treats codes up to 5 (SS_STREAMS_READ) as
	 * the setup phase. 7 and 9 are not used.
	 */
	public static final int SS_EOS = -1;
	public static final int SS_CONNECT = 0x1;   
	public static final int SS_CONNECTED = 0x2;
	public static final int SS_TCP_ROLLOVER = 0x3;
	public static final int SS_SETUP = 0x4;
	public static final int SS_STREAMS_READ = 0x5;
	public static final int SS_FORMAT_READ = 0x6;
	public static final int SS_RUNNING = 0x8;
	public static final int SS_SEEKING = 0xa;
	public static final int SS_DONE = 0xb;
	public static final int SS_CLOSED = 0xc;
	
	/** Unknown Source type */
	public static final int UNKNOWN = 0;
	/** MP2 transport stream over network */
	public static final int TSNET	= 1;
	/** MP2 program stream over network */
	public static final int PSNET	= 2;
	/** MP2 transport stream in file */
	public static final int TSFILE	= 3;
	/** MJPEG data stream */
	public static final int MJPG	= 4;
	/** RTSP streams over networks */
	public static final int RTSP     = 5;
	/** Streams over RTMP */
	public static final int RTMP     = 6;
	public static final int JAS		= 7;
	/** RTP streams */
	public static final int RTP     = 8;
	/** MP4 download */
	public static final int MP4     = 9;
	/** FLV download */
	public static final int FLV     = 0xa;
	/** Streams over HTTP */
	public static final int HTTP    = 0xb;
	
	/** Raw stream - no parsing  */
	public static final int RAW    = 0x14;
	
	/**
	 * Indexed by sourceType in the order of the type constants 0 to 0xb. It is used to prefix log
	 * and exception messages.
	 */
	private String[] typeNames = {"UNKNOWN","TSNET","PSNET","TSFILE","MJPG","RTSP","RTMP","JAS","RTP","MP4","FLV","HTTP"};
	
	/** Values to denote Source transport modes */
	public static final int PUSH		= 0;
	public static final int PULL		= 2;
	/** Asynchronous push */
	public static final int ASYNC		= 4;
	/** Direct delivery */
	public static final int DIRECT	    = 8;
	
	/** Minimum buffer time (in ms) that has to be available before playback resumes */
	static int minBufferTime = 0;
	
	int[] streamIds;
	int[] trackIds;
	/** Source type, @see #TSNET etc above */
	int sourceType;
	int sourceFlags;
	int transport;					
	int duration = 0;
	/** Number of channels in source */
	int numChannels = 0;
	/** Channels for which Filters have been created */
	volatile int builtChannels;
	/** Current source timestamp */
	int sourceTime = 0;
	/** Time waited so far for streams to be built */
	int waitedMillis;
	/** Debug level as reported by DSEnvironment */
	int debugLevel = DSEnvironment.getDebugLevel();
	int retryCount;
	int lastError;
	int aSeqNumber, vSeqNumber;
	int networkReadRate = -1;
	/** Last status code */
	int lastEventCode;
	int bitrate;
	private int cachedId = -1;
	int demuxMode;
	int width;
	int height;
	
	long lastReadTime;
	boolean deliver;
	/** Set by the timeout task */
	boolean timedOut;
	/** Source is paused */
	boolean sourcePaused;
	boolean seeking;
	/** Is source closed */
	boolean closed;
	/** Is this an actual live stream */
	boolean live;
	boolean failed;
	boolean ready;
	boolean enabled = true;
	String userAgent = "";
	
	String path;
	CompressedJavaSource cjs;
	/** Compressed source filters built for the channels */
	CompressedJavaSource[] filters;
	/** Video compressed stream filter */
	CompressedJavaSource videoSource;
	/** Audio compressed stream filter */
	CompressedJavaSource audioSource;
	/** DSGraph this Source provides data for */
	DSGraph graph;
	/** Data reading thread */
	SourceHandle streamReader;
	/** Timer for scheduled tasks */
	Timer timer;
	TimerTask timerTask;
	/** Filters created asynchronously, waiting to be collected by createGraph */
	Vector pendingFilters = new Vector();
	BitstreamParser streamParser;
	BitstreamParser audioParser;
	
	/** PropertyChangeListener receiving the source's events */
	PropertyChangeListener pcl;
	TimeoutTask timeoutTask;
	static String agentName = "";
	
	
	/** Empty constructor */
	public Source(){}
	
	/** Instantiates an instance for demultiplexing/parsing a given number of video/audio streams
	 * @param  numChannels Number of channels to be expected */
	public Source(int numChannels){
		// createGraph later replaces this array with one sized to the number of channels actually
		// built.
		this.numChannels = numChannels;
		this.filters = new CompressedJavaSource[numChannels];
	}

	/**
	 * Returns the type of data source, one of the type constants above.
	 */
	public int getType(){
		return sourceType;
	}
	
	/**
	 * Returns a unique identifier for this Source instance.<br>
	 * Result can for instance be used for disambiguating between different
	 * native instances for the same source.
	 */
	public int getID(){
		// The id is cached once it is set. If toString has no "@" past index 0, -1 is returned and
		// nothing is cached, so the next call tries again.
		if(cachedId != -1) return cachedId;
		if(toString().indexOf("@") > 0){
			// Parses the hex after "@", e.g. "Source@1b6d3586" gives 0x1b6d3586. Hex above
			// 7fffffff overflows parseInt and falls back to a random value below 10000.
			try{ cachedId = Integer.parseInt(toString().substring(toString().indexOf("@")+1),16); }catch(Exception e){
				cachedId = (int) (Math.random()*10000);
			}
		}
		return cachedId;
	}
	
	
	/**
	 * Creates the graph and collects the compressed stream filters built for the source's channels.
	 * @param flags     Graph creation flags
	 * @return          Instance of DSGraph linked to all of the source's streams.
	 * @throws DSJException if for some reason the channels cannot be resolved (source will be closed)
	 */
	public DSGraph createGraph(int flags){
		return createGraph(flags, null, null);
	}
	
	/**
	 * Creates the graph and collects the compressed stream filters built for the source's channels.
	 * @param flags     Graph creation flags
	 * @param audioInt  Filter to add to the graph, ignored when null or named "none"
	 * @param videoInt  Filter to add to the graph, ignored when null or named "none"
	 * @return          Instance of DSGraph linked to all of the source's streams.
	 * @throws DSJException if for some reason the channels cannot be resolved (source will be closed)
	 */
	public DSGraph createGraph(int flags, DSFilterInfo audioInt, DSFilterInfo videoInt){
		// The graph must exist before waiting, because createSourceFilter_async threads wait up to
		// 2s for it.
		graph = DSGraph.createFilterGraph(flags, pcl);

		if(audioInt != null && !audioInt.getName().equalsIgnoreCase("none"))
			if(graph.addFilterToGraph(audioInt) ==  null) postEvent(-12, SS_CLOSED);

		if(videoInt != null && !videoInt.getName().equalsIgnoreCase("none"))
			if(graph.addFilterToGraph(videoInt) ==  null) postEvent(-12, SS_CLOSED);
		
		// Wait maximally for certain time - will return when compressed stream filters have been instantiated
		// or fail if this fails.
		while(numChannels <= 0 || builtChannels < numChannels){
			try{
				Thread.currentThread().sleep(100);
				waitedMillis += 100;
				if(waitedMillis > TIMEOUT){
					DSJUtils.logln(1, typeNames[sourceType]+"Source: only "+builtChannels+" of "+numChannels+" ch. built!");
					break;
				}

			}catch(Exception e){}
		}
	
		// A partial build is still accepted here. Only zero channels or zero built filters closes
		// the source and throws.
		if(numChannels == 0 || builtChannels == 0){
			closeSource(true);
			graph.dispose();
			throw new DSJException(typeNames[sourceType]+"Source could not resolve streams", DSJException.E_UNKNOWN);
		}
		
		// now collect filters
		filters = new CompressedJavaSource[builtChannels];
		for(int ch = 0; ch < builtChannels; ch++){
			try{
				filters[ch] = (CompressedJavaSource)pendingFilters.remove(0);
				// Major type 0 is stored as the video filter and 1 as the audio filter. If several
				// match, the last one wins.
				if(filters[ch].getMediaType().getMajorType() == DSMediaType.MT_VIDEO) videoSource = filters[ch];
				if(filters[ch].getMediaType().getMajorType() == DSMediaType.MT_AUDIO) audioSource = filters[ch];
			}catch(Exception e){}
		}
		graph.setupComplete();
		// Recording SS_SETUP moves lastEventCode out of the setup range tested in dispatchEvent.
		sendEvent(SS_SETUP);

		return graph;
	}
	
	/**
	 * Returns the number of channels expected from the source.
	 */
	public int getNumChannels(){ return numChannels; }
	
	/**
	 * Requests from the graph to create a SourceFilter of the given MediaType.
	 * @param channel   Index of the stream to create the filter for
	 * @param mt        MediaType to be received by the filter
	 * @return          an instance of CompressedJavaSource, null in this base class
	 */
	public CompressedJavaSource createSourceFilter(int channel, DSMediaType mt){
		return null;
	}
	
	public void createSourceFilter_async(int channel, DSMediaType mt){
		final int ch = channel; final DSMediaType mfmt = mt;
		Runnable r = new Runnable(){
			public final void run(){
				long start = System.currentTimeMillis();
				// Waits up to 2s for createGraph to set the graph. After that a graph of its own
				// is made with flags 0 and no listener.
				while(graph == null  && (System.currentTimeMillis()-start) < 2000)try{Thread.sleep(100);}catch(Exception e){}
				if(graph == null)graph = DSGraph.createFilterGraph(0, null);
				DSJUtils.logln(3,"creating source filter for: "+mfmt.toString());
				CompressedJavaSource cjs = graph.insertCompressedSourceFilter(ch, mfmt, Source.this);
				// Queued before the count is raised, so createGraph never counts a filter it
				// cannot yet remove.
				pendingFilters.add(cjs);
				synchronized(Source.this){ builtChannels++; }
			}
		};
		new Thread(r).start();
	}
	
	
	/**
	 * Get duration of the source in milliseconds.
	 */
	public int getSourceDuration(){ return duration; }
	
	/**
	 * Set the position in the source.
	 * @param timeStamp Time in milliseconds.
	 */
	public void setSourceTime(int timeStamp){  }
	
	/**
	 * Returns the current time position in the source in milliseconds.
	 */
	public int getSourceTime(){ return sourceTime; }
	
	/**
	 * Is seek operation allowed to the source.
	 */
	public boolean canSeek(){  if(getSourceDuration() > 0) return true; return false; }
	
	/**
	 * Handle start/pause/resume.
	 */
	public void setSourceRate(float rate){
		// Rate 0 means paused. The flag is set even when no reader thread exists.
		sourcePaused = (rate == 0);
		
		if(streamReader == null) return;
		
		try{
			streamReader.setRate(rate);
		}catch(Exception e){ e.printStackTrace(); }
	}
	
	/** Returns the transport code of this Source. */
	public int getTransport(){ return transport; }
	
	/**
	 * Close the source stream - release resources.
	 */
	public void closeSource(boolean waitForThreads){  }
	
	
	
	void sendEvent(int event){
		lastEventCode = event;
		// The type is positive, so the event is dispatched with propagate SWING.
		dispatchEvent(new Integer(event), DSFiltergraph.SOURCE_STATE_CHANGED);
	}
	
	final void postEvent(int event, int type){
		// Only ±150 events update lastEventCode. Other types are passed through without changing
		// it.
		if(Math.abs(type) == DSFiltergraph.SOURCE_STATE_CHANGED) lastEventCode = event;
		dispatchEvent(new Integer(event), type);
	}
	
	final void dispatchEvent(Object value, int type){
		if(pcl == null) return;
		
		// A negative type gives CALLER when it is -150 and lastEventCode <= 5, otherwise GD. A
		// non-negative type gives SWING. For example, postEvent(-12, SS_CLOSED) ends as type 12
		// with propagate forced to CALLER.
		int propagate = (type < 0) ? (Math.abs(type) == DSFiltergraph.SOURCE_STATE_CHANGED && lastEventCode <= SS_STREAMS_READ) ? DSFiltergraph.CALLER : DSFiltergraph.GD : DSFiltergraph.SWING;
		
		if((type = Math.abs(type)) == 0xc) propagate = DSFiltergraph.CALLER;
		
		PropertyChangeEvent pce = new PropertyChangeEvent(this, getPath(), value, new Integer(type));
		// The propagation id lets listeners tell apart several instances serving the same path.
		pce.setPropagationId(String.valueOf(getID()));
		
		// Without a graph the listener is called directly on this thread, and propagate is not
		// used.
		if(graph == null){
			pcl.propertyChange(pce);
			return;
		}
		
		try{
			graph.setEvent(pce, propagate);
		}catch(Exception e){ e.printStackTrace(); }
	}
	
	public String getPath() {
		return path;
	}
	
	/**
	 * Notification that compressed stream channel has failed.
	 * @param channel   Index (0-based) of channel that failed
	 * @param errCode   Integer error code - unused yet
	 * @param message   Message string explaining what went wrong
	 */
	public void notifyChannelFailure(int channel, int errCode, String message){  DSJUtils.logln(-1, message);
		postEvent(-10, SS_CLOSED); 
	}
	
	/**
	 * Reports whether this is a live stream.
	 */
	public boolean isLive(){ return live; }
	
	public int getAvailable(){ return 0; }
	
	public byte[] read(){ return null; }
	
	/**
	 * Reads incoming network stream synchronously up to a certain amount of bytes.
	 * @return  The resulting byte[], null if the operation fails
	 */
	public byte[] syncRead(int amount){ return null; }
	
	/**
	 * Asynchronously reads incoming network stream up to a certain amount of bytes.
	 * @return  The resulting byte[], null if the operation fails
	 */
	public byte[] asyncRead(int amount){ return null; }
	
	/**
	 * Perform a seek operation within the source.
	 * @param requestedTime   The requested stream position in ms
	 */
	public boolean streamSeek(int requestedTime){ return false; }
	
	final void configureDemux(long streamId, DSMediaType mt){
		nativeConfigureDemux(streamId, mt.getFormatBlock());
	}
	
	native int nativeConfigureDemux(long streamId, byte[] format);
	
	// getter stuff ...
	/** Returns minimum buffer time in ms that has to be available before playback resumes */
	public int getMinBufferTime(){ return minBufferTime; }
	
	/** @return array of all filters built for this source */
	public CompressedJavaSource[] getSourceFilters(){ return filters; }
	
	/** @return instance of graph this Source is associated with */
	public DSGraph getGraph(){ return graph; }
	
	/** Returns buffered amount in ms */
	public int getMaxTimeLoaded(){
		int res = 0;
		// Returns the largest buffered time of any channel, and 0 when no filters exist.
		if(filters == null) return 0;
		for(int i = 0; i < filters.length; i++){
			try{
				if(filters[i] != null)
					res = Math.max(res, filters[i].getMaxBufferedTime());
			}catch(Exception e){ DSJUtils.logln("filter "+i+" not found"); }
		}
		return res;
	}
	
	/**
	 * @return true when buffer &gt;= minBufferTime or minBufferTime <= 0
	 */
	public boolean getBuffered(){
		// Every channel must reach the minimum. Null slots are skipped through the caught
		// NullPointerException.
		if(getMinBufferTime() <= 0) return true;
		boolean b = true;
		for(int i = 0; i < getSourceFilters().length; i++){
			try{
				if(getSourceFilters()[i].getBufferedTime() < getMinBufferTime()) return false;
			}catch(NullPointerException npe){}
		}
		return b;
	}

	// parsing stuff
	final String parseUrlPart(String url, int part, String reserve){
		int i = url.indexOf("//");
		
		switch(part){
			case 0:
				return url.substring(0,i+2);
			case 1:
				try{
					int j = url.indexOf(":", i+2);
					if(j < 0) j = url.indexOf("/", i+2);
					return resolveLocalHost(url.substring(i+2, j));
				}catch(Exception e){ return reserve; }
			case 2:
				try{
					i = url.indexOf("//");
					
					if(url.indexOf(":", i+2) < 0) return reserve;
					
					int j = url.indexOf(":", i+2);
					return url.substring(j+1, url.indexOf("/", i+2));
				}catch(Exception e){ return reserve; }
			case 3:
				try{
					return url.substring(url.lastIndexOf("/") + 1);
				}catch(Exception e){ return reserve; }
		}
		return "?";
	}

	private static String resolveLocalHost(String host) {
		// This is a substring test, so any host containing these texts is replaced by this
		// machine's address. If the lookup fails the name is kept.
		if (host.toLowerCase().indexOf("localhost") >= 0 || host.toLowerCase().indexOf("127.0.0.1") >= 0){
			try{
				host = InetAddress.getLocalHost().getHostAddress();
			}catch(Exception e){}
		}
		return host;
	}
	
	
	// ==================================================================================
	// ================================= STREAM ID HANDLING =============================
	// ==================================================================================
	
	final void setDemuxMode(int subtypeId){
		demuxMode = subtypeId;
	}
	
	static boolean isVideoStreamType(int streamId){
		// None of these ids overlap isAudioStreamType, so an id is at most one of the two. 0 is
		// neither.
		return ((streamId >= 0xE0 && streamId <= 0xEF) || (streamId == 0x10) || (streamId == 0x1B) || (streamId == 0x68) || (streamId > 0 && streamId <= 2));
	}
	
	static boolean isAudioStreamType(int streamId){
		return ((streamId >= 0xC0 && streamId <= 0xD6) || streamId == 0x81 || streamId == 0x83 || streamId == 0x0F || (streamId > 2 && streamId <= 4));
	}
	
	
	final void scheduleTask(TimerTask tt, int delay, int frequency){
		// One timer is shared by all tasks and created on first use. A frequency <= 0 runs the
		// task once. A negative delay is clamped only for repeating tasks; Timer.schedule rejects
		// it otherwise.
		if(timer == null) timer = new Timer();
		
		if(frequency > 0)
			timer.scheduleAtFixedRate(tt, (delay >= 0) ? delay : 0, frequency);
		else
			timer.schedule(tt, delay);
	}
	
	final class TimeoutTask extends TimerTask{
		/**
		 * This only sets the flag. Waiting code has to poll timedOut.
		 */
		public final void run(){ timedOut = true;  }
	}
}
