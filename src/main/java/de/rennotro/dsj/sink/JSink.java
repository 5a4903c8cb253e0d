/*
 * Taps sample data out of an existing DSFiltergraph by wiring extra filters into it and listening
 * for the graph's buffer events. The three constructors take different paths. The first only
 * registers a listener. The second calls buildGraph, which adds encoders, optional tees and either
 * null renderers with sample access filters or a multiplexer feeding a dsj_Dump filter. The third
 * looks for output pins that already carry supported streams and calls buildTransmuxGraph to route
 * them through tees into a multiplexer. A SampleListener registered on the graph forwards matching
 * buffer events to sampleReceived, which subclasses override. State changes travel through
 * fireState and dispatchEvent to graph.setEvent, tagged with getID.
 */
package de.rennotro.dsj.sink;

import de.rennotro.dsj.DSBDAGraph;
import de.rennotro.dsj.DSCapture;
import de.rennotro.dsj.DSEnvironment;
import de.rennotro.dsj.DSFilter;
import de.rennotro.dsj.DSFilterInfo;
import de.rennotro.dsj.DSFiltergraph;
import de.rennotro.dsj.DSJException;
import de.rennotro.dsj.DSJUtils;
import de.rennotro.dsj.DSMediaType;
import de.rennotro.dsj.DSSampleBuffer;
import de.rennotro.dsj.SampleBuffer;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeListenerProxy;
import java.net.NetworkInterface;

/**
 * Base class for sinks that tap samples from a DSFiltergraph.
 */
public class JSink implements PropertyChangeListener {
	/** Stream type: MJPEG **/
	public static final int MJPG = 4;	
	/** Stream type: RTP **/	
	public static final int RTP = 5;
	/** Stream type: RTMP **/	
	public static final int RTMP = 6;
	/** Stream type: transport stream **/		
	public static final int TSNET = 0x01;	
	/** Stream type: local **/
	public static final int LOCAL = 0x01;
	/** Flag to show the property dialogs of the added filters. **/
	public static final int	SHOW_ENC_DLG = 0x02;
	/** Flag to show the property dialogs of the added filters and save their state to the directory given by DSEnvironment. **/
	public static final int SHOW_DLG_SAVE = 0x04;
	
	/** Sink state: connecting **/
	public static final int CONNECT = 0;
	/** Sink state: connected **/
	public static final int CONNECTED = 1;
	/** Sink state: closed **/
	public static final int CLOSED = 8;
	/** Sink state: error **/
	public static final int ERROR = 16;
	
	/** The encapsulated Filtergraph. **/
	DSFiltergraph graph;
	/**
	 * Registered on the graph by every constructor path that builds filters, and by the first
	 * constructor only for DSBDAGraph sources; it forwards events whose type equals eventType.
	 */
	private SampleListener sampleListener;
	
	/** Current active state **/
	boolean active;
	
	boolean paused;
	boolean closed;
	/**
	 * True only when the transmux constructor switched a capture graph with captureMPEG and no
	 * multiplexer info was given; buildTransmuxGraph then keeps the existing path behind a tee and
	 * taps the existing dsj_Dump filter.
	 */
	private boolean transmuxCapture;
	
	/**
	 * Stay -1 until buildGraph inserts a sample access filter for the stream and stores its filter
	 * ID; on the multiplexer path they remain -1.
	 */
	long videoBufferId = -1;
	long audioBufferId = -1;
	
	long lastSampleTime;
	
	long startTime;
	int sampleCount;
	int bufferCount;
	/**
	 * Default used unless buildGraph replaces it with the audio media type's frame time.
	 */
	int audioFrameTime = 26;
	/**
	 * Default in milliseconds, replaced by 1000 divided by the frame rate when that rate is
	 * positive, e.g. 25 fps gives 40 and 30 fps gives (int)33.33 = 33.
	 */
	int videoFrameTime = 40;
	int streamCount;
	int flags;
	int mode;
	int outputType;
	
	/** Number of source streams **/
	int sourceStreamCount;
	/**
	 * -1 means getID has not yet derived an ID.
	 */
	private int cachedId = -1;
	
	int minTimestamp = Integer.MAX_VALUE;
	int pendingCount;
	/**
	 * Compared by SampleListener with each event's type; only equal events reach sampleReceived.
	 */
	int eventType;
	
	
	/**
	 * Filled only on buildGraph's non-multiplexer path, from the input pin of the inserted sample
	 * access filter.
	 */
	DSMediaType videoMediaType;
	DSMediaType audioMediaType;
	private int sinkType;
	
	byte[] videoFormat;
	byte[] audioFormat;

	/**
	 * Sets sinkType to TSNET whatever type is passed, so eventType becomes TS_BUFFER_FILLED; no
	 * filters are added, and a listener is registered only when the source is a DSBDAGraph.
	 */
	JSink(int type, DSFiltergraph src, int flags) {
		this.graph = src;
		sinkType = TSNET;		
		eventType = sinkType== TSNET ? DSFiltergraph.TS_BUFFER_FILLED : DSFiltergraph.SAMPLE_BUFFER_FILLED;
		if (src instanceof DSBDAGraph) {
			sampleListener = new SampleListener(sinkType== TSNET ? "TS_BUFFER_FILLED" : "SAMPLE_BUFFER_FILLED", this);
			this.graph.addPropertyChangeListener(sampleListener);
		}
	}
	
	/**
	 * Creates a new JSink of the type and from the DSFiltergraph specified, adding the given
	 * encoder and multiplexer filters to the graph.
	 * 
	 * @param sinkType
	 * @param src
	 * @param aPrimFilter encoder for the video stream
	 * @param vPrimFilter encoder for the audio stream
	 * @param eFilter multiplexer
	 * @param flags
	 * 
	 * @throws Exception if the graph could not be built
	 */
	JSink(int sinkType, DSFiltergraph src, DSFilterInfo aPrimFilter, DSFilterInfo vPrimFilter, DSFilterInfo eFilter, int flags) throws Exception {
		this.graph = src;
		this.sinkType = sinkType;
		// Rejects an MJPG sink when bit 0x00010000 of the graph's out flags is set and no
		// aPrimFilter is given; buildGraph uses aPrimFilter as the video encoder.
		if(this.sinkType==MJPG && (graph.getOutFlags() & 0x00010000) != 0 && aPrimFilter.isNullInfo()) throw new DSJException("MJPGSink needs RGB input", DSJException.E_INVALID_TYPE);
		
		// Passes null pins because buildGraph finds its own tap points from the graph's renderers.
		buildGraph(sinkType, src, aPrimFilter, null, vPrimFilter, null, eFilter, flags);
	}
	
	/**
	 * Creates a transmuxing sink that taps the encoded streams of the graph.<br><br>
	 * A capture graph is switched to MPEG capture if none of the device's outputs delivers an MPEG stream yet.
	 * 
	 * @param sinkType
	 * @param eFilter multiplexer
	 * @throws Exception
	 */
	JSink(int sinkType, DSFiltergraph src, DSFilterInfo eFilter, int flags) throws Exception {
		this.graph = src;
		// Forced to TSNET so isSupportedType applies its transmux subtype list during the pin scan
		// below.
		this.sinkType = TSNET;
		
		// output pins carrying supported streams
		DSFilter.DSPin videoPin = null;
		DSFilter.DSPin audioPin = null;
		
		// This branch casts the graph to DSCapture and requires both canDoMPEG and bit 0x800 of
		// the out flags before any switching happens.
		if(graph.type == 4) {
			if(!((DSCapture)graph).getActiveVideoDevice().canDoMPEG()) {
				throw new DSJException("No MPEG capabilities on capture device, can't create transmuxing sink", DSJException.E_PIN_NOT_FOUND);
			}
			else if((graph.getOutFlags() & 0x800) == 0) {
				throw new DSJException("Can only create transmuxing sink with audio from same device", DSJException.E_NOT_AVAILABLE);
			}
			
			boolean isPIC = false;
			
			DSFilter.DSPin[] dsPins = ((DSCapture)graph).getActiveVideoDevice().getOutputs();
			
			// switch to MPEG capture unless one of the device's outputs already carries an MPEG stream
			for(int i=0; i<dsPins.length; i++) {
				DSMediaType type = null;
				// A pin whose connection media type cannot be read is skipped rather than aborting
				// the scan.
				try { type = dsPins[i].getConnectionMediaType(); } catch (Exception ex) {
					continue;
				}
				if(type.getMajorType() == DSMediaType.MT_STREAM && (type.getSubType() == 124 || type.getSubType() == 125)) {
					isPIC = true;
					break;
				}
			}
			if(!isPIC) { 
				DSJUtils.logln(3, "transmux, set up mpeg capture");
				((DSCapture)graph).captureMPEG("none", eFilter.isNullInfo() ? 1 : 0, true);
				transmuxCapture = eFilter.isNullInfo();
			}
		}
		// Only the first filter whose pin from getPin(0, 0, true, -1), or getPin(0, 1, true, -1)
		// for audio, carries a supported type is kept; later matches never replace it.
		DSFilter[] filters = graph.listFilters();
		for(int i=0; i<filters.length; i++) {
			DSFilter.DSPin pin;
			if(videoPin == null && (pin = filters[i].getPin(0, 0, true, -1)) != null  && isSupportedType(pin.getConnectionMediaType())) {
				videoPin = pin;
			}
			if(audioPin == null && (pin = filters[i].getPin(0, 1, true, -1)) != null && isSupportedType(pin.getConnectionMediaType()))  {
				audioPin = pin;
			}
		}
		// With capture transmuxing and no multiplexer, the video tap point becomes the pin feeding
		// dsj_Dump's input, overriding whatever the scan found.
		if(eFilter.isNullInfo() && transmuxCapture){
			DSFilter dump;
			videoPin = (dump = graph.findFilterByName("dsj_Dump")).getPin(1, 0).connectedTo();
		}
		DSJUtils.logln(3, "Transmux, connection points: " + videoPin + " " + audioPin);

		// Fails only when neither stream was found; a single stream is enough.
		if(videoPin == null && audioPin == null) throw new DSJException("no suitable output pins found", DSJException.E_PIN_NOT_FOUND);	
		
		buildTransmuxGraph(TSNET, src, eFilter, videoPin, audioPin, flags);

	}
	
	private void buildTransmuxGraph(int sinkType, DSFiltergraph src, DSFilterInfo eFilter, DSFilter.DSPin videoPin, DSFilter.DSPin audioPin, int flags) throws Exception {
		this.graph = src;
		this.sinkType = sinkType;
		eventType = DSFiltergraph.SAMPLE_BUFFER_FILLED;
		// Bit 0x01 requests a tee, keeping the original rendering path alive beside the sink.
		boolean addTee = (flags & 0x01) != 0;
		// Either dialog flag shows the dialogs, but only SHOW_DLG_SAVE also saves state, e.g.
		// flags 0x02 shows without saving and 0x04 does both.
		boolean showEncDlg = (flags & (SHOW_ENC_DLG | SHOW_DLG_SAVE)) != 0;
		boolean saveSettings = (flags & SHOW_DLG_SAVE) != 0;
		
		// A null graph returns before any listener or state event is set up.
		if(graph == null) return;
		graph.stop();
		sampleListener = new SampleListener("SAMPLE_BUFFER_FILLED", this);
		graph.addPropertyChangeListener(sampleListener);
		fireState(CONNECT);
		
		DSFilter videoFilter = null;
		DSFilter videoTeeFilter = null;
		DSFilter audioTeeFilter = null;
		DSFilter.DSPin vOutPin = null;
		DSFilter.DSPin aOutPin = null;
		
		if(videoPin != null) {
			videoFilter = graph.findFilterByName(videoPin.getFilter().getName());
			// Without a tee, the downstream part of the video path is torn down and videoFilter's
			// free output pin becomes the tap; otherwise an Infinite Pin Tee goes between
			// videoFilter and its current downstream filter.
			if(!addTee && !transmuxCapture) {
				graph.tearDown(videoPin.connectedTo().getFilter(), true);
				vOutPin = videoFilter.getPin(0, 0, false, -1);
			}
			else {
				DSFilter.DSPin connPin = videoPin.connectedTo();
				videoTeeFilter = graph.insertFilter(videoFilter, connPin.getFilter(), DSFilterInfo.filterInfoForName("Infinite Pin Tee Filter"));
				vOutPin = videoTeeFilter.getPin(0, 0, false, -1);
			}
			sourceStreamCount++;
		}
		if(audioPin != null) {
			DSFilter audioFilter = graph.findFilterByName(audioPin.getFilter().getName());
			DSFilter.DSPin connPin = audioPin.connectedTo();
			// Audio always gets a tee, so its renderer stays connected; without the tee flag the
			// graph volume is set to 0 to silence it.
			audioTeeFilter = graph.insertFilter(audioFilter, connPin.getFilter(), DSFilterInfo.filterInfoForName("Infinite Pin Tee Filter"));
			aOutPin = audioTeeFilter.getPin(0, 1, false, -1);
			if(!addTee) graph.setVolume(0.0f);
			sourceStreamCount++;
		}
		if(sourceStreamCount == 0)
			throw new Exception("no sourcestreams found in DSFiltergraph");
		
		// Multiplexer path: encoded pins feed the multiplexer, its output feeds a new dsj_Dump
		// filter, and a sample access filter with flag 0x020 is inserted between them.
		if(eFilter != null && !eFilter.isNullInfo()) {
			DSFilter muxFilter = graph.addFilterToGraph(eFilter);
			if(showEncDlg) {
				muxFilter.showPropertiesDialog();
				if(saveSettings) muxFilter.saveFilterState(DSEnvironment.getProperty(10)+ muxFilter.getName() + ".stg");	
			}
			if(vOutPin != null) {
				DSFilter.DSPin muxInPin = muxFilter.getPin(1, 0);
				if(!addTee) videoFilter.connectDownstream(vOutPin, muxInPin, true);
				else videoTeeFilter.connectDownstream(vOutPin, muxInPin, true);
			}
			if(aOutPin != null) {
				audioTeeFilter.connectDownstream(aOutPin, muxFilter.getPin(1, 1), true);
			}
			DSFilterInfo dump = new DSFilterInfo("dsj_Dump", "{1209BB63-E9D1-4f03-AC25-426367DEB524}");		
			DSFilter dumpFilter = graph.addFilterToGraph(dump);
			muxFilter.connectDownstream(muxFilter.getPin(0, 0), dumpFilter.getPin(1, 0), true);
			graph.insertSampleAccessFilter(muxFilter, null, dumpFilter, 0x020);
		}
		else if(eFilter.isNullInfo() && transmuxCapture) {
			graph.insertSampleAccessFilter(videoTeeFilter, null, graph.findFilterByName("dsj_Dump"), 0x020);
		}
	}
	
	/**
	 * Stops the graph and, per stream, either tears down the renderer or inserts a tee, then adds
	 * the encoder. Without a multiplexer each stream ends in a null renderer with a sample access
	 * filter in front; with one, both encoders feed it and it feeds dsj_Dump. Returns true on
	 * every path that does not throw.
	 */
	private boolean buildGraph(int sinkType, DSFiltergraph src, DSFilterInfo aPrimFilter, DSFilter.DSPin videoPin, DSFilterInfo vPrimFilter, DSFilter.DSPin audioPin, DSFilterInfo eFilter, int flags) throws Exception {
		this.graph = src;
		this.sinkType = sinkType;		
		boolean addTee = (flags & 0x01) != 0;
		boolean showEncDlg = (flags & (SHOW_ENC_DLG | SHOW_DLG_SAVE)) != 0;
		boolean saveSettings = (flags & SHOW_DLG_SAVE) != 0;
		// Bits 0x800 and 0x1000 skip the audio and the video branch respectively.
		boolean noAudio = (flags & 0x800) != 0;
		boolean noVideo = (flags & 0x1000) != 0;
		
		
		if(graph == null) return true;
		eventType = DSFiltergraph.SAMPLE_BUFFER_FILLED;
		sampleListener = new SampleListener("SAMPLE_BUFFER_FILLED", this);
		graph.addPropertyChangeListener(sampleListener);
		graph.stop();
		
		fireState(CONNECT);
		DSFilter videoRenderer;
		DSFilter videoFilter = null;
		DSFilter videoTeeFilter = null;
		DSFilter videoEncoder = null;
		DSFilter videoNullRenderer = null;
		DSFilter.DSPin vEncoderInPin;
		DSFilter.DSPin vEncoderOutPin = null;
		
		DSFilter.DSPin renderPin;
		
		DSFilter.DSPin vTeePin = null;
		
		
		DSFilter audioRenderer;
		DSFilter audioFilter = null;
		DSFilter audioTeeFilter;
		DSFilter audioEncoder = null;	
		DSFilter audioNullRenderer = null;
		DSFilter.DSPin aTeePin;
		DSFilter.DSPin aEncoderInPin;
		DSFilter.DSPin aEncoderOutPin = null;
		
		DSFilter muxFilter;
				
		// When none of bits 0x70 is set, the video tap point is the filter named dsj_Sink;
		// otherwise it is the renderer returned by findRenderer(0).
		if((graph.getOutFlags() & 0x70) == 0) {
			videoRenderer = graph.findFilterByName("dsj_Sink");
		}
		else {
			videoRenderer = graph.findRenderer(0);
		}

		if(videoRenderer != null && !noVideo) {
			sourceStreamCount++;
			// The filter upstream of the renderer's input pin is the source that the tee or
			// encoder attaches to.
			videoFilter = videoRenderer.getPin(1, 0).connectedTo().getFilter();
			
			if(addTee) {
				DSFilterInfo teeInfo = DSFilterInfo.filterInfoForName("Infinite Pin Tee Filter");
			
				videoTeeFilter = graph.insertFilter(videoFilter, videoRenderer, teeInfo);
				vTeePin = videoTeeFilter.getPin(0, 1);
				
				// we set up an encoder filter ourselves...
				if(aPrimFilter != null && !aPrimFilter.isNullInfo()) {
					videoEncoder = graph.addFilterToGraph(aPrimFilter);											
					vEncoderInPin = videoEncoder.getPin(1, 0);
					vEncoderOutPin = videoEncoder.getPin(0, 0);
					// If the tee cannot reach the encoder, the graph is stopped, the tee pin is
					// rendered by the graph's own logic and the encoder is removed again.
					try { videoTeeFilter.connectDownstream(vTeePin, vEncoderInPin, false); }
					catch (DSJException ex) { graph.stop(); videoTeeFilter.renderPin(vTeePin); graph.tearDown(videoEncoder, false); }
					if(showEncDlg) {
						videoEncoder.showPropertiesDialog();
						if(saveSettings) videoEncoder.saveFilterState(DSEnvironment.getProperty(10)+ videoEncoder.getName() + ".stg");
					}
				}

				// without a multiplexer the stream ends in a null renderer
				if(eFilter == null || eFilter.isNullInfo()) {
					DSFilterInfo muxInfo = DSFilterInfo.filterInfoForName("Null Renderer");		
					videoNullRenderer = graph.addFilterToGraph(muxInfo);
					renderPin = videoNullRenderer.getPin(1, 0);
					// The null renderer takes the encoder output when an encoder was added, else
					// the raw tee pin.
					if(aPrimFilter != null && !aPrimFilter.isNullInfo()) videoEncoder.connectDownstream(vEncoderOutPin, renderPin, true);
					else videoTeeFilter.connectDownstream(vTeePin, renderPin, true);
				}
			}
			else {
				// The renderer is removed, and a free output pin from getPin(0, 0, false, -1) is
				// tried first, with getPin(0, 0) as fallback.
				graph.tearDown(videoRenderer, true);
				if ((vTeePin = videoFilter.getPin(0, 0, false, -1)) == null) {
					vTeePin = videoFilter.getPin(0, 0);
				}
				// we set up an encoder filter ourselves...
				if(aPrimFilter != null && !aPrimFilter.isNullInfo()) {
					videoEncoder = graph.addFilterToGraph(aPrimFilter);											
					vEncoderInPin = videoEncoder.getPin(1, 0);
					vEncoderOutPin = videoEncoder.getPin(0, 0);
					videoFilter.connectDownstream(vTeePin, vEncoderInPin, true);
					if(showEncDlg) {
						videoEncoder.showPropertiesDialog();
						if(saveSettings) videoEncoder.saveFilterState(DSEnvironment.getProperty(10)+ videoEncoder.getName() + ".stg");
					}
				}
				if(eFilter == null || eFilter.isNullInfo()) {
					DSFilterInfo muxInfo = DSFilterInfo.filterInfoForName("Null Renderer");		
					videoNullRenderer = graph.addFilterToGraph(muxInfo);
					renderPin = videoNullRenderer.getPin(1, 0);
					if(aPrimFilter != null && !aPrimFilter.isNullInfo()) videoEncoder.connectDownstream(vEncoderOutPin, renderPin, true);
					else videoFilter.connectDownstream(vTeePin, renderPin, true);
				}
			}
		}

		audioRenderer = graph.findRenderer(1);

		// vPrimFilter acts as the audio encoder, and the audio branch runs only when its name is
		// not "none" (ignoring case) and audio is not suppressed by flag.
		if(audioRenderer != null && !noAudio && !vPrimFilter.getName().equalsIgnoreCase("none")) {
			sourceStreamCount++;
			audioFilter = audioRenderer.getPin(1, 0).connectedTo().getFilter();	

			// A TSNET sink always uses a tee for audio, even without the tee flag.
			if(addTee || sinkType == TSNET) {
				DSFilterInfo teeInfo = DSFilterInfo.filterInfoForName("Infinite Pin Tee Filter");	
				audioTeeFilter = graph.insertFilter(audioFilter, audioRenderer, teeInfo);
				aTeePin = audioTeeFilter.getPin(0, 1);
				audioEncoder = graph.addFilterToGraph(vPrimFilter);											
				aEncoderInPin = audioEncoder.getPin(1, 0);
				aEncoderOutPin = audioEncoder.getPin(0, 0);
				audioTeeFilter.connectDownstream(aTeePin, aEncoderInPin, false);
				if(showEncDlg) {
					audioEncoder.showPropertiesDialog();
					if(saveSettings) audioEncoder.saveFilterState(DSEnvironment.getProperty(10)+ audioEncoder.getName() + ".stg");
				}	
				if(eFilter == null || eFilter.isNullInfo()) {
					DSFilterInfo muxInfo = DSFilterInfo.filterInfoForName("Null Renderer");		
					audioEncoder.connectDownstream(aEncoderOutPin, (audioNullRenderer = graph.addFilterToGraph(muxInfo)).getPin(1, 0), true);
				}	

				// mute the audio renderer that stays connected to the tee
				if(sinkType == TSNET) graph.setVolume(0.0f);
			}
			
			else {
				graph.tearDown(audioRenderer, true);
				// Prefers a free output pin from getPin(0, 1, false, -1) and falls back to
				// getPin(0, 0).
				if ((aTeePin = audioFilter.getPin(0, 1, false, -1)) == null) {
					aTeePin = audioFilter.getPin(0, 0);
				}
				audioEncoder = graph.addFilterToGraph(vPrimFilter);											
				aEncoderInPin = audioEncoder.getPin(1, 0);
				aEncoderOutPin = audioEncoder.getPin(0, 0);
				audioFilter.connectDownstream(aTeePin, aEncoderInPin, false);
				if(showEncDlg) {
					audioEncoder.showPropertiesDialog();
					if(saveSettings) audioEncoder.saveFilterState(DSEnvironment.getProperty(10)+ audioEncoder.getName() + ".stg");
				}
				if(eFilter == null || eFilter.isNullInfo()) {
					DSFilterInfo muxInfo = DSFilterInfo.filterInfoForName("Null Renderer");		
					audioEncoder.connectDownstream(aEncoderOutPin, (audioNullRenderer = graph.addFilterToGraph(muxInfo)).getPin(1, 0), true);
				}	
			}
		}
		// Reached with zero when no renderer was found or both streams were suppressed by flags.
		if(sourceStreamCount == 0)
			throw new Exception("no sourcestreams found in DSFiltergraph");
		
		// build muxer and connect to encoder pins
		if(eFilter != null && !eFilter.isNullInfo()) {
			muxFilter = graph.addFilterToGraph(eFilter);
			if(showEncDlg) {
				muxFilter.showPropertiesDialog();
				if(saveSettings) muxFilter.saveFilterState(DSEnvironment.getProperty(10)+ muxFilter.getName() + ".stg");	
			}

			if(vEncoderOutPin != null) {
				videoEncoder.connectDownstream(vEncoderOutPin, muxFilter.getPin(1, 0), true);
			}
			if(aEncoderOutPin != null) {
				audioEncoder.connectDownstream(aEncoderOutPin, muxFilter.getPin(1, 1), true);
			}

			DSFilterInfo dump = new DSFilterInfo("dsj_Dump", "{1209BB63-E9D1-4f03-AC25-426367DEB524}");		
			DSFilter dumpFilter = graph.addFilterToGraph(dump);
			muxFilter.connectDownstream(muxFilter.getPin(0, 0), dumpFilter.getPin(1, 0), true);
			graph.insertSampleAccessFilter(muxFilter, null, dumpFilter, 0x020);
			// Returns before the sample access setup below, so buffer IDs and media types stay
			// unset on this path.
			return true;
		}
		
		// Reused for video and then audio; each result's filter ID and input media type are read
		// right away.
		DSSampleBuffer vfCheck = null;
		
		if(videoRenderer != null && videoFilter != null) {
			if(videoEncoder != null) {
				if(addTee) {
					// With a tee the encoder output pin is named explicitly; without it null is
					// passed and the graph picks the pin.
					vfCheck = graph.insertSampleAccessFilter(videoEncoder, vEncoderOutPin, videoNullRenderer, 0x020);
				}
				else {
					vfCheck = graph.insertSampleAccessFilter(videoEncoder, null, videoNullRenderer, 0x020);
				}
			}
			else {
				// Without an encoder, the sample access filter takes the raw output at vTeePin,
				// from the tee or, without the tee flag, from the source filter.
				vfCheck = graph.insertSampleAccessFilter(addTee ? videoTeeFilter : videoFilter, vTeePin, videoNullRenderer, 0x020);
			}
			videoBufferId = vfCheck.getFilterID();
			videoMediaType = vfCheck.getFilter().getPin(1, 0).getConnectionMediaType();

			// Skipped for a zero or negative rate, so the 40 ms default survives, e.g. when the
			// rate is unknown.
			if(videoMediaType.getFrameRate() > 0) videoFrameTime = (int)(1000f/videoMediaType.getFrameRate());
			
			float cFrameRate = videoMediaType.getFrameRate();
			DSJUtils.logln(5, videoMediaType.toString() + " " + videoMediaType.getSubType() );
			DSJUtils.dump(5, videoMediaType.getFormatBlock());
		}

		if(audioRenderer != null && audioFilter != null) {
			// audioEncoder is always set when audioFilter is, because both are assigned only
			// inside the audio branch.
			vfCheck = graph.insertSampleAccessFilter(audioEncoder, null, audioNullRenderer, 0x020);
			audioBufferId = vfCheck.getFilterID();
			
			audioMediaType = vfCheck.getFilter().getPin(1, 0).getConnectionMediaType();
			audioFrameTime = audioMediaType.getFrameTime();
			
			DSJUtils.logln(5, audioMediaType.toString() + " " + audioMediaType.getSubType() );
			DSJUtils.dump(5, audioMediaType.getFormatBlock());
		}
			
		return true;
	}
	
	/** Currently has no effect.
	 * 
	 * @param iface
	 */
	public static void setNetworkInterface(NetworkInterface iface) {
	}
	
	/**
	 * Interface method to receive data by subclasses.
	 * 
	 * 
	 * @param sb
	 */
	public void sampleReceived(SampleBuffer sb) {
	}

	/**
	 * Base rule accepts every sample; subclasses may narrow it.
	 */
	boolean acceptSample(SampleBuffer sb) {
		return true;
	}
	
	/**
	 * Fires any change in state of the MediaSink to notification receivers.
	 *  
	 * @param newState
	 */
	final void fireState(int newState) {
		// Being positive, state events are delivered in SWING mode.
		dispatchEvent(new Integer(newState), DSFiltergraph.SINK_STATE_CHANGED);
	}
	
	/**
	 * Initiates an event.
	 * 
	 * @param source the value reported with the event
	 * @param eventType the event id, its sign selects how the graph delivers the event
	 */
	final void dispatchEvent(Object source, int eventType) {
		// A negative eventType selects GD delivery and a positive one SWING. GRAPH_ERROR always
		// selects CALLER, whatever its sign. The event carries the id as its absolute value.
		int pType = eventType<0 ? DSFiltergraph.GD : DSFiltergraph.SWING;
		
		if(Math.abs(eventType) == DSFiltergraph.GRAPH_ERROR) pType = DSFiltergraph.CALLER;
			
		// The payload is the old value and the absolute event id is the new value.
		PropertyChangeEvent pce = new PropertyChangeEvent(this, "JSinkState", source, new Integer(Math.abs(eventType)));
		// Receivers can tell sinks apart by this propagation ID, which is the decimal form of
		// getID.
		pce.setPropagationId( String.valueOf(getID()));
		
		// Delivery failures are printed and swallowed, so state reporting never interrupts graph
		// building.
		try { graph.setEvent(pce,pType);}
		catch (Exception pve) {pve.printStackTrace();}
	}
	
	public void close() {
	}
	
	/**
	 * Only a TSNET sink accepts the listed subtypes; MJPG and every other type return false.
	 */
	private boolean isSupportedType(DSMediaType mType) {
		switch(sinkType) {
			case TSNET:
				// subtypes accepted for transmuxing
				if(mType.getSubType() == 60 ||
				   mType.getSubType() == 124 ||
				   mType.getSubType() == 125 ||
				   mType.getSubType() == 127 ||				   				   
				   mType.getSubType() == DSJUtils.subTypeFromFCC("AVC1") ||
				   mType.getSubType() == DSJUtils.subTypeFromFCC("avc1") ||
				   mType.getSubType() == DSJUtils.subTypeFromFCC("H264") ||
				   mType.getSubType() == DSJUtils.subTypeFromFCC("h264") ||
				   mType.getSubType() == 43 ||
				   mType.getSubType() == 103 ||
				   mType.getSubType() == 104 ||
				   mType.getSubType() == 46 || 
				   mType.getSubType() == 80 ||
				   mType.getSubType() == 85 ||
				   mType.getSubType() == 0xFF) return true;
			break;
			case MJPG:
			break;
		}		
		return false;
	}
	
	/**
	 * Provides a generic identifier for the sink.
	 * 
	 * @return an ID
	 */
	public int getID() {
		// Parses the hex after '@' in toString, e.g. "JSink@1b6d3586" gives 460141958. A suffix
		// above 7fffffff makes parseInt throw, and a random value from 0 to 9999 is used instead.
		// Without an '@' after position 0 it returns -1 and retries on every call.
		if(cachedId != -1) return cachedId;
		String s = toString();
		
		if(s.indexOf("@") > 0) {
			try {
				cachedId = Integer.parseInt(toString().substring(toString().indexOf("@") + 1), 16);
			} catch(Exception exc) {
				// make up a medium-unique ID
				cachedId = (int)(10000*Math.random());
			}
		}
		
		return cachedId;
	}
	
	public void propertyChange(PropertyChangeEvent evt) {
	}

	 /**
	  * As a PropertyChangeListenerProxy it receives only events whose property name equals eventID
	  * from a graph that dispatches through PropertyChangeSupport. The inner listener then checks
	  * owner.eventType at each event, casts the old value to DSSampleBuffer and calls
	  * sampleReceived, swallowing any exception, including a failed cast.
	  */
	 final class SampleListener
	  extends PropertyChangeListenerProxy
	{
	  SampleListener(String eventID, final JSink sink)
	  {
	    super(eventID, new PropertyChangeListener() {
	      private final JSink owner = sink;
	      
	      public final void propertyChange(PropertyChangeEvent evt) { if(DSJUtils.getEventType(evt) != owner.eventType) return;
	        try { Object o = evt.getOldValue(); o = (DSSampleBuffer)o; owner.sampleReceived((DSSampleBuffer)o); }
	        catch(Exception e) {}
	      }
	    });
	  }
	}
}
