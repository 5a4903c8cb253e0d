package de.rennotro.dsj;

import de.rennotro.dsj.src.Source;

import java.beans.PropertyChangeListener;
import java.io.File;

/**
 * A generic filter graph: loaded from a .grf / .xgr file, or built up empty and filled with
 * filters, compressed stream sources or a Java source (see JavaSourceGraph).
 */
public class DSGraph extends DSFiltergraph {

	public static final int VIDEO = 0;
	public static final int AUDIO = 1;

	boolean javaSource, noXMLGraph;
	private boolean playbackStarted, sourcesPaused, stopped;
	/**
	 * pendingVolume 0 means onInitialSample has saved no volume yet.
	 */
	float pendingVolume, playbackRate = 1.0f;
	/**
	 * Base and seek time stay at -1 until their setters run.
	 */
	private int baseTime = -1, seekTime = -1, bufferProgress;
	private DSFilter videoRenderer;
	private Thread progressThread;

	/**
	 * Creates a graph from a graph file, or an empty graph for the path "empty".
	 */
	DSGraph(String path, int flags, PropertyChangeListener pcl) {
		super();
		// The listener is added first so it receives events fired while the graph is built.
		if(pcl != null) addPropertyChangeListener(pcl);
		int initFlags = setFlags(flags);
		type = GRAPH;
		filterName = path;
		graphHandle = initInstance(type);
		// The graph's name is its native handle, as text.
		setName(String.valueOf(graphHandle));
		if(!initializeGraph(graphHandle, DSEnvironment.getStoredDebugLevel())) throw new DSJException("dsj, can not initialize graph", DSJException.E_UNKNOWN);
		// An "empty" or null path leaves the graph unprepared; setupComplete prepares and starts
		// it once the filters are added.
		if(path == null || path.equals("empty")) return;
		int result = loadGraphFile(graphHandle, resolveFilePath("graph", path), initFlags);
		// Codes below -1000 are shown as hex HRESULTs and all others in decimal.
		if(result < 0) throw new DSJException("DSGraph construction failed, errorCode: "+(result < -1000 ? DSJException.hresultToHexString(result) : String.valueOf(result)), result);
		prepareGraph();
	}

	/**
	 * Creates an empty graph; sources and filters are added, then setupComplete starts it.
	 */
	public static DSGraph createFilterGraph(int flags, PropertyChangeListener pcl) {
		return new DSGraph("empty", flags, pcl);
	}

	/**
	 * Creates a graph whose video comes from Java drawing, rendered or written to file.
	 */
	public static JavaSourceGraph createJavaSourceGraph(int type, int flags, int width, int height, float frameRate, String file, DSFilterInfo dsi, boolean adapt, PropertyChangeListener pcl) {
		return new JavaSourceGraph(type, flags, width, height, frameRate, file, dsi, adapt, pcl);
	}

	/**
	 * Makes a file parameter absolute; URLs and empty values pass unchanged.
	 */
	static String resolveFilePath(String filterName, String value) {
		if(value == null || value.length() == 0 || value.indexOf("://") >= 0) return value;
		String path = new File(value).getAbsolutePath();
		// This runs only when "%20" appears, but then urlDecode turns every %XX escape and every
		// '+' into characters.
		if(path.indexOf("%20") != -1) path = DSJUtils.urlDecode(path);
		DSJUtils.logln(2, filterName+" - file: "+path);
		return path;
	}

	/**
	 * Reads the graph's format and movie info, sets up the video surface, registers and starts
	 * the graph; the event thread then announces INITIALIZED.
	 */
	final void prepareGraph() {
		readFormat();
		getMovieInfo(graphHandle, movieInfo);
		initVideoSurface();
		startGraph(graphHandle);
		// active turns true only after startGraph, so loops that test it, like the export progress
		// thread, run only on a started graph.
		active = true;
	}

	/**
	 * Called by the sources of an empty graph once all filters are in place.
	 */
	public void setupComplete() {
		prepareGraph();
	}

	public JavaSourceFilter insertJavaSourceFilter(int width, int height, float frameRate, int flags) {
		long pointer = nativeInsertJavaSource(graphHandle, width, height, frameRate, flags);
		// A pointer of 0 or less is a failure. Its value, cut to int, becomes the error code.
		if(pointer <= 0L) throw new DSJException("can't insert java source filter: "+pointer, (int)pointer);
		JavaSourceFilter filter = new JavaSourceFilter(graphHandle, 0, pointer);
		cacheFilter(filter);
		return filter;
	}

	public CompressedJavaSource insertCompressedSourceFilter(int mode, DSMediaType mediaType, Source source) {
		long pointer = nativeInsertCompressedSource(graphHandle, mediaType.toIntArray(), mediaType.getFormatBlock(), mode);
		if(pointer <= 0L) throw new DSJException("can't insert compressed source filter: "+pointer, (int)pointer);
		CompressedJavaSource filter = new CompressedJavaSource(source, graphHandle, pointer, mode, mediaType);
		cacheFilter(filter);
		return filter;
	}

	final void setVideoRenderer(DSFilter filter) { videoRenderer = filter; }

	/**
	 * A video renderer added to this graph by the caller is its video renderer.
	 */
	public DSFilter findRenderer(int audio) {
		// Only the video case (0) uses a renderer set by setVideoRenderer. Otherwise the
		// superclass searches.
		if(audio == 0 && videoRenderer != null) return videoRenderer;
		return super.findRenderer(audio);
	}

	/**
	 * Rate 0 holds the graph, any other rate runs it.
	 */
	public void setGraphRate(int rate) {
		// Rate 0 leaves playbackRate at the last nonzero rate.
		if(rate == 0) pause();
		else {
			playbackRate = rate;
			play();
		}
	}

	public void stop() {
		stopped = true;
		super.stop();
	}

	public void play() {
		// play clears the flag that stop sets; pause leaves it as it is.
		stopped = false;
		super.play();
	}

	final boolean isStopped() { return stopped; }

	final boolean isPlaybackStarted() { return playbackStarted; }

	/**
	 * Starts playback once the sources have buffered enough.
	 */
	final void startPlayback() {
		playbackStarted = true;
		// Progress is set to 100 and BUFFER_COMPLETE is fired before play.
		bufferProgress = 100;
		firePropEvent(100, BUFFER_COMPLETE, GD);
		play();
	}

	final void updateBufferProgress() {
		// Each call adds one before firing. Nothing caps the value, and pauseSources resets it to
		// 0.
		firePropEvent(++bufferProgress, BUFFERING, GD);
	}

	final void onInitialSample(float volume) {
		// Saves the current volume only while none is saved, so repeated calls keep the first one,
		// unless that volume was 0.
		if(pendingVolume == 0) pendingVolume = getVolume();
		setVolume(volume);
	}

	final void onGraphEvent(long filterPointer, int event) {
		firePropEvent(event, GRAPH_EVENT, GD);
	}

	/**
	 * Pauses the graph while the sources refill their buffers; resumes with false.
	 */
	final void pauseSources(boolean pause) {
		// Repeating the current state does nothing, so pause or play is not issued twice.
		if(pause == sourcesPaused) return;
		sourcesPaused = pause;
		if(pause) {
			// With playbackStarted cleared, startPlayback must run again after the refill.
			playbackStarted = false;
			bufferProgress = 0;
			pause();
		}
		else play();
	}

	final void fadeOut(int reason) {
		muteVolume(getVolume());
		firePropEvent(reason, GRAPH_ERROR, GD);
	}

	final int getBaseTime() { return baseTime; }
	final void setBaseTime(int time) { baseTime = time; }
	final int getSeekTime() { return seekTime; }
	final void setSeekTime(int time) { seekTime = time; }

	/**
	 * Reports the export progress in percent every half second until the export ends.
	 */
	final void requestProgress() {
		// At most one progress thread runs; a live one is kept.
		if(progressThread != null && progressThread.isAlive()) return;
		progressThread = new Thread("dsj export progress") {
			public void run() {
				while(exporting && active) {
					int duration = getDuration();
					// The product is taken in long, because 100 times a time above 21,474,836 ms
					// would overflow int. A time of 30,000 of 120,000 ms gives 25.
					if(duration > 0) firePropEvent((int)(100L * getTime() / duration), EXPORT_PROGRESS, GD);
					// An interrupt ends the thread.
					try { Thread.sleep(500L); } catch(InterruptedException e) { return; }
				}
			}
		};
		// As a daemon it never keeps the JVM from exiting.
		progressThread.setDaemon(true);
		progressThread.start();
	}

	public void dispose() {
		// Clearing exporting first ends the progress loop.
		exporting = false;
		super.dispose();
	}

	native int loadGraphFile(long graphHandle, String path, int flags);
	native long nativeInsertJavaSource(long graphHandle, int width, int height, float frameRate, int flags);
	native long nativeInsertCompressedSource(long graphHandle, int[] format, byte[] formatBlock, int mode);
	native long nioUpdate(long graphHandle, int mode, long writePosition, int sampleInfo, long sampleTime);
	native int setSourceGraphRenderFile(long graphHandle, String file, DSFilterInfo info, boolean adapt);
	native boolean initXMLGraph(long graphHandle);
}
