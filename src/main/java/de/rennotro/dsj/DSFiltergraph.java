/*
 * Wraps a native media graph behind an AWT Canvas and exposes transport, volume, filter editing,
 * sinks, fullscreen and frame access to Java. The static factory picks a subclass from the path.
 * setFlags turns the renderer and option bits into the mode booleans, readFormat fills the video
 * size and aspect from formatInfo, and initVideoSurface plus startRepaintThread prepare drawing
 * for the chosen mode. Transport methods pack a command into transportArgs for
 * handleMovieTransport. Native notifications enter through nativeCallback and reach
 * property-change listeners through the EventDispatchThread queue, the calling thread, the Swing
 * EDT or a fresh thread. dispose and disposeOnExit tear everything down under getSyncLock.
 */
package de.rennotro.dsj;

import de.rennotro.dsj.rc.J2DControls;
import de.rennotro.dsj.rc.RendererControls;
import de.rennotro.dsj.sink.FileSink;
import de.rennotro.dsj.sink.Sink;

import java.awt.BorderLayout;
import java.awt.Canvas;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Image;
import java.awt.KeyEventDispatcher;
import java.awt.KeyboardFocusManager;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.PaintEvent;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeListenerProxy;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.util.Vector;

import javax.sound.sampled.AudioFormat;
import javax.swing.Box;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import org.w3c.dom.Document;

/**
 * Base class of the graph controllers. Wraps a native DirectShow filter graph,
 * controls media transport and renders the video into an AWT component.
 */
public class DSFiltergraph extends Canvas {

	/**
	 * Loaded once by the static initializer from DSEnvironment and shared by every graph instance.
	 */
	static Document xmlSetup;
	/**
	 * -1 means no native graph; clearHandle puts it back. The base getHandle returns -1 rather
	 * than this field, and setAviExportOptions is the only method here that reads the field
	 * directly.
	 */
	long graphHandle = -1L;
	private long lastRepaintTime;
	int videoWidth, videoHeight;
	/**
	 * frameDelay is the pause in milliseconds between RepaintThread passes; setRate and the
	 * RepaintThread constructor keep it within 20..100 and fall back to 32 otherwise.
	 */
	int mediaWidth, mediaHeight, transportCommand, imageMode, frameDelay = 40;
	private int fullScreenX, fullScreenY;
	int fullScreenWidth, fullScreenHeight;
	private int frameOffsetX, frameOffsetY;
	int outFlags;
	private int destX, destY;
	/**
	 * A preferred size of 0 or below means "use mediaWidth / mediaHeight" in both getPreferredSize
	 * implementations.
	 */
	int displayX, displayY, displayWidth, displayHeight, preferredWidth = -1, preferredHeight = -1;
	/**
	 * state is 1 after a nonzero setRate, 0 after setRate(0) and -1 after stop or dispose;
	 * nativeCallback forwards COMP_VIDEO_BUFFER_REQ only while it is 0 or above.
	 */
	private int mouseButtons, state = 1;
	/**
	 * Holds the background colour as 0xRRGGBB for doPaint; -1 until one of the background setups
	 * succeeds.
	 */
	int backgroundRGB = -1;
	/**
	 * Counts doPaint results below -100; more than 10 makes paint or redraw dispose the graph.
	 */
	private int renderErrorCount;
	/**
	 * Bit 0 mirrors aspectLocked (lockAspectRatio), bit 1 is added for anamorphic content
	 * (setFlags sets 3), bit 2 (4) is set while in fullscreen; the value is passed to setDestRect
	 * and doPaint.
	 */
	int renderFlags;
	private static int debugLevel;

	//render mode and behavior flags
	boolean audioOnly, noAudio, fullScreen, active, disposed, autoDrawMode, dd7Mode, gdiMode, j2dMode, pollMode;
	private boolean pollRgbMode;
	boolean headlessMode, vmr7Mode, vmr9Mode, d3d9Mode, evrMode;
	private boolean nullMode;
	boolean deliverAudio, yuvMode;
	private boolean rgb32, looping = false;
	/**
	 * aspectLocked starts true, so setBounds letterboxes the video until lockAspectRatio(false) is
	 * called; initVideoBuffers clears it for audio-only graphs.
	 */
	boolean running, repainted, jawtInited, initPaused, aspectLocked = true;
	private boolean notified;
	boolean sinkConnected, mouseEnabled;
	private boolean doubleClicked, subGraph;
	boolean queueExportEvents, exporting, failed;
	private boolean shiftDown, ctrlDown, buffering, drawDirect;
	boolean disposing;
	boolean eventsSuspended, anamorphic, frameArrived, frameLocked;
	float videoAspect = 1.0f;
	/**
	 * -1 means "not read yet"; getFrameRate fills it once and resetFrameRate clears it again.
	 */
	private float cachedFrameRate = -1.0f;
	float aspectX = 1.0f, aspectY = 1.0f, volume = 1.0f;
	String filterName;

	//communication with native
	int[] transportArgs = new int[8], formatInfo = {320, 1, 0, 0, 0, 0, 0, 0}, lastBounds = new int[4];
	/**
	 * movieInfo is filled by getMovieInfo: [0] is the duration in ms, [1] above zero makes getInfo
	 * print a frame rate, [7] is the capability mask tested by queryCapability.
	 */
	long[] movieInfo = new long[8];
	private byte[] frameBuffer;
	DSMediaType videoMediaType, audioMediaType;
	DSAudioStream audioStream;

	/**
	 * Event ids below are sent as the new value of a PropertyChangeEvent; the old value carries
	 * event-specific data such as progress or an error code.
	 */
	public static final int CLOSED = -1;
	public static final int ACTIVATING = 0;
	public static final int INITIALIZED = 1;
	public static final int IP_READY = 2;
	public static final int DV_STATE_CHANGED = 4;
	public static final int FORMAT_CHANGED = 5;
	public static final int CAP_STATE_CHANGED = 6;
	public static final int EXPORT_PROGRESS = 7;
	public static final int LOOP = 8;
	public static final int DONE = 9;
	public static final int FRAME_NOTIFY = 10;
	public static final int GRAPH_EVENT = 11;
	public static final int GRAPH_ERROR = 12;
	public static final int BDA_SCAN_PROGRESS = 13;
	public static final int BDA_SCANNED_FREQ = 14;
	public static final int BDA_SIG_REC = 15;
	public static final int PLAYLIST_PARSED = 16;
	public static final int BUFFERING = 17;
	public static final int BUFFER_COMPLETE = 18;
	public static final int KF_NOTIFY = 19;
	public static final int MOUSE_EVENT = 20;
	public static final int KEY_EVENT = 21;
	public static final int CLOSING = 22;
	public static final int HDV_STATE_CHANGED = 30;
	public static final int ENTER_FS = 40;
	public static final int EXIT_FS = 41;
	public static final int NIO_UPDATE = 45;
	public static final int GRAPH_CHANGED = 50;
	public static final int FILTER_CHANGED = 51;
	public static final int SIZE_CHANGED = 52;
	public static final int DVD_FORMAT_CHANGED = 53;
	public static final int TIME_FORMAT_CHANGED = 54;
	public static final int TS_BUFFER_FILLED = 66;
	public static final int EPG = 67;
	public static final int BDA_PRG_CHANGED = 68;
	public static final int SUBCLASS_EVENT = 100;
	public static final int EXT_API_EVENT = 101;
	public static final int EXPORT_STARTED = 103;
	public static final int EXPORT_FINISHING = 104;
	public static final int EXPORT_DONE = 105;
	public static final int SAVE_STARTED = 106;
	public static final int SAVE_DONE = 107;
	public static final int INDEXER_STARTED = 108;
	public static final int INDEXER_DONE = 109;
	public static final int DES_ERROR = 120;
	public static final int SOURCE_STATE_CHANGED = 150;
	public static final int SINK_STATE_CHANGED = 155;
	public static final int RTMP_EVENT = 160;
	public static final int RTMP_STATE_CHANGED = 161;
	public static final int RTMP_SO_CHANGED = 162;
	public static final int RTCP_EVENT = 170;
	public static final int VIDEO_BUFFER_REQUEST = 800;
	public static final int OVERLAY_BUFFER_REQUEST = 801;
	public static final int AUDIO_BUFFER_REQUEST = 802;
	public static final int COMP_BUFFER_FILLED = 803;
	public static final int SAMPLE_BUFFER_FILLED = 804;
	public static final int COMP_VIDEO_BUFFER_REQ = 805;
	public static final int COMP_AUDIO_BUFFER_REQ = 806;
	public static final int SYNC_BUFFER_REQ = 809;
	public static final int ASYNC_BUFFER_REQ = 810;
	public static final int ASYNC_BUFFER_GET = 811;
	public static final int STREAM_SEEK = 812;
	public static final int RESTART_REQ = 813;
	public static final int TRANS_IN_PLACE = 820;
	public static final int LOCK_BUFFER = 821;
	public static final int TABLE_RECEIVED = 822;
	/**
	 * GE_DEVICE_LOST and GE_DEVICE_CONNECTED reuse the numbers of GRAPH_CHANGED and
	 * FILTER_CHANGED; they only appear as the old value of a GRAPH_ERROR event, so they aren't
	 * confused with event ids.
	 */
	public static final int GE_DEVICE_LOST = 50;
	public static final int GE_DEVICE_CONNECTED = 51;
	public static final int GE_REF_REC_STOPPED = 501;

	//graph types
	public static final int MOVIE = 0;
	/**
	 * Graph types are stored in the public type field and decide which subclass casts
	 * nativeCallback, stop and goFullScreen make.
	 */
	public static final int DVD = 1;
	public static final int GRAPH = 2;
	public static final int DV = 3;
	public static final int CAPTURE = 4;
	public static final int SBE = 5;
	public static final int BDA = 6;
	public static final int EDITABLE = 7;
	public static final int HDV = 8;

	//renderer types
	public static final int RENDER_NATIVE = 0;
	/**
	 * Renderer ids live in the low byte of the flags; setFlags picks the mode from the highest set
	 * bit, so aliases with equal values (DD7 and RENDER_NATIVE, J2D and JAVA_AUTODRAW, VMR9 and
	 * VMR_EMBED, VMR7 and OVERLAY) select the same mode.
	 */
	public static final int DD7 = 0;
	public static final int D3D9 = 1;
	public static final int JAVA_AUTODRAW = 2;
	public static final int J2D = 2;
	public static final int JAVA_POLL = 4;
	public static final int JAVA_POLL_RGB = 8;
	public static final int HEADLESS = 16;
	public static final int VMR_EMBED = 32;
	public static final int VMR9 = 32;
	public static final int OVERLAY = 64;
	public static final int VMR7 = 64;
	public static final int NATIVE_FORCE_GDI = 128;
	public static final int NULL = 129;
	public static final int EVR = 144;

	//options
	public static final int DELIVER_AUDIO = 256;
	/**
	 * Option bits sit above the low byte and are read by setFlags.
	 */
	public static final int INIT_PAUSED = 512;
	public static final int DVD_MENU_ENABLED = 1024;
	/**
	 * DVD_MENU_ENABLED, MOUSE_ENABLED and NO_AMW share one bit, as do YUV_ORG and RGB32, so
	 * outFlags can't tell them apart.
	 */
	public static final int MOUSE_ENABLED = 1024;
	public static final int NO_AMW = 1024;
	public static final int INIT_MUTED = 4096;
	public static final int NO_SYNC = 8192;
	public static final int FRAME_CALLBACK = 32768;
	public static final int YUV = 65536;
	public static final int YUV_ORG = 131072;
	public static final int RGB32 = 131072;
	public static final int ANAMORPHIC = 262144;
	public static final int FRAME_LOCKED = 524288;

	//error codes
	public static final int E_INIT_HEADLESS = -2;
	public static final int E_CANT_PUMP_AUDIO = 2;

	public static final int PREVIEW = 1;
	public static final int MGD = 65536;
	public static final int DECKLINK = 69632;
	public static final int BDA_SIG_STRENGTH = 15;
	/**
	 * GD, CALLER, SWING and ONESHOT are the delivery modes understood by postPropertyEvent and
	 * fireObjectEvent.
	 */
	public static final int GD = 0;
	public static final int CALLER = 1;
	public static final int SWING = 2;
	public static final int ONESHOT = 4;

	public int type;
	/**
	 * propEventIds and propListeners are parallel arrays: index i holds the single dedicated
	 * listener for event id propEventIds[i], set by addPropertyChangeListener and used directly by
	 * nativeCallback.
	 */
	private int[] propEventIds = {TS_BUFFER_FILLED, SAMPLE_BUFFER_FILLED, TABLE_RECEIVED};
	private PropertyChangeListener[] propListeners = new PropertyChangeListener[propEventIds.length];
	private BufferedImage frameImage;
	private EventQueue eventQueue;
	private PaintEvent paintEvent;
	private RepaintThread repaintThread;
	private KeyDispatcher keyDispatcher;
	private Frame fullScreenFrame;
	/**
	 * General listeners; events are created only when this vector is non-empty, and the first
	 * addition starts eventThread.
	 */
	Vector propertyListeners = new Vector();
	/**
	 * DSFilter wrappers keyed by filterPointer, so repeated lookups return the same objects;
	 * created lazily by listFilters.
	 */
	private Vector filterCache;
	/**
	 * Sample buffers created by the insert methods, found again by id when native buffer events
	 * arrive.
	 */
	Vector sampleBuffers;
	private Vector propPages;
	private VideoPanel videoPanel;
	private GraphicsDevice fullScreenDevice;
	private Sink connectedSink;
	private RendererControls rendererControls;
	private Rectangle2D.Double videoRect;
	private Container fullScreenParent;
	/**
	 * Lock shared by getTime, setBounds and dispose, created lazily by getSyncLock.
	 */
	private Object syncLock;
	private JavaOverlayFilter overlayFilter;
	EventDispatchThread eventThread;
	private Graphics paintGraphics;

	static {
		// The native library must be loaded before the native initMethodIDs call below.
		DSEnvironment.loadDLL();
		xmlSetup = DSEnvironment.getXMLSetup();
		initMethodIDs();
		debugLevel = 0;
	}

	/**
	 * Creates the graph controller matching the given path: "dvd", an empty path or an .IFO file
	 * load a DVD, "DV", "HDVTape" and "capture" open devices, .grf / .xgr files load a graph,
	 * anything else is opened as a movie.
	 */
	public static DSFiltergraph createDSFiltergraph(String path, int flags, PropertyChangeListener pcl) {
		// A path whose part after the last "/" is "null" is rejected here, because a bare "null"
		// is only meaningful as a DVD path.
		if(path != null && path.indexOf("/") > 0 && path.substring(path.lastIndexOf("/")+1).equalsIgnoreCase("null"))
			throw new DSJException("Invalid path: "+path+", null is only valid for DVD construction when passed in alone", DSJException.E_INVALID_FILE);
		DSFiltergraph fg = null;
		// null, "" and "dvd" all build a DSDvd.
		if(path == null || path.length() == 0 || path.equalsIgnoreCase("dvd")) {
			fg = new DSDvd(0, flags, pcl);
		}
		else {
			try {
				if(path.equalsIgnoreCase("DV")) {
					fg = new DSDVCam(flags, pcl);

				} else if (path.equalsIgnoreCase("HDVTape")) {
					fg = new DSHDVTape(flags, pcl);

				} else if(path.equalsIgnoreCase("capture")) {
					fg = new DSCapture(flags, pcl);

				} else if(path.indexOf("http") < 0 && path.indexOf("icy") < 0 && path.indexOf("mms") < 0) {
					// The extension is taken from the last ".", so a local path without any dot,
					// such as "C:\video", makes substring(-1) throw and ends in the DSJException
					// below. Paths containing "http", "icy" or "mms" anywhere skip this check and
					// open as DSMovie.
					if(path.substring(path.lastIndexOf("."), path.length()).equalsIgnoreCase(".grf") ||
						path.substring(path.lastIndexOf("."), path.length()).equalsIgnoreCase(".xgr"))
						fg = new DSGraph(path, flags, pcl);
					else if(path.substring(path.lastIndexOf("."), path.length()).equalsIgnoreCase(".IFO"))
						fg = new DSDvd(0, flags, pcl);
					else fg = new DSMovie(path, flags, pcl);
				} else
					fg = new DSMovie(path, flags, pcl);
			}
			catch(StringIndexOutOfBoundsException se) { throw new DSJException("Invalid path: "+path, DSJException.E_INVALID_FILE); }
		}

		return fg;
	}

	/**
	 * Returns the id of the native graph.
	 */
	public long getID() {
		return getHandle();
	}

	/**
	 * Decodes the render mode (highest set bit of the low byte) and the option flags.
	 */
	final int setFlags(int v) {
		// Finds the highest set bit of the low byte; for VMR9 (32) h is 5, for EVR (144 = 128 +
		// 16) h is 7, and for DD7 (0) h stays -1.
		int h = -1;
		for(int i = 7; i >= 0; i--) if((v & (1 << i)) != 0) { h = i; break; }

		// DD7 is the "no renderer bit" case; with h = -1 it also satisfies autoDrawMode below, as
		// do D3D9 (h 0) and J2D (h 1).
		dd7Mode = (v & 0xff) == 0;
		d3d9Mode = h == 0;
		j2dMode = h == 1;
		autoDrawMode = h <= 1;
		pollMode = h == 2;
		pollRgbMode = h == 3;
		headlessMode = h == 4;
		vmr9Mode = h == 5;
		vmr7Mode = h == 6;
		// Bit 7 is split by the remaining low bits: 128 alone is GDI, 129 is the null renderer and
		// 144 is EVR.
		gdiMode = h == 7 & (v & 0x7f) == 0;
		nullMode = h == 7 & (v & 0x7f) == 1;
		evrMode = h == 7 & (v & 0xff) == EVR;
		if(evrMode) {
			// EVR is accepted only when getOSVersion reports 6 or more and the graph is MOVIE,
			// DVD, SBE or BDA.
			boolean ok = DSEnvironment.getOSVersion() >= 6 && (type == MOVIE || type == DVD || type == SBE || type == BDA);
			if(!ok) {
				DSJUtils.logln("EVR only available on Vista and Windows 7 / not for this subclass");
				// Clearing the low byte falls back to DD7; the recursive call decodes the reduced
				// flags and sets outFlags, and this call returns that reduced value.
				v = v & 0xffff00;
				setFlags(v);
				return v;
			}
		}
		deliverAudio = (v & DELIVER_AUDIO) != 0;
		initPaused = (v & INIT_PAUSED) != 0;
		mouseEnabled = (v & MOUSE_ENABLED) != 0;
		if(mouseEnabled) videoRect = new Rectangle2D.Double();

		// YUV output is only honoured for DD7, D3D9, J2D and JAVA_POLL (h below 3). Because
		// YUV_ORG and RGB32 share a bit, that bit means RGB32 only when YUV is off.
		yuvMode = h < 3 && (v & YUV) != 0;
		if(!yuvMode) rgb32 = (v & YUV_ORG) != 0;

		anamorphic = (v & ANAMORPHIC) != 0;
		// Frame locking is limited to DD7 and D3D9 and forces FRAME_CALLBACK on, since
		// RepaintThread then waits for the FRAME_NOTIFY callbacks that set frameArrived.
		if(dd7Mode || d3d9Mode) {
			frameLocked = (v & FRAME_LOCKED) != 0;
			if(frameLocked && (v & FRAME_CALLBACK) == 0) v |= FRAME_CALLBACK;
		}
		// 1 keeps the aspect-lock bit; anamorphic adds bit 1, giving 3.
		renderFlags = anamorphic ? 3 : 1;

		outFlags = v;
		debugLevel = DSEnvironment.getRequestedDebugLevel();
		return outFlags;
	}

	final void initVideoSurface() {
		// For 720x576 video this gives videoAspect 1.25; a zero size keeps the previous value.
		if(videoHeight > 0 && videoWidth > 0) videoAspect = (float)videoWidth / videoHeight;
		if(audioOnly) {
			initVideoBuffers();
			return;
		}
		// Modes other than DD7, GDI and D3D9 need no JAWT paint setup: J2D and the poll modes get
		// Java buffers, VMR7/VMR9/EVR size the canvas and load JAWT, headless and null modes do
		// nothing.
		if(!dd7Mode && !gdiMode && !d3d9Mode) {
			if(!j2dMode && !pollMode && !pollRgbMode) {
				if(vmr9Mode || vmr7Mode || evrMode) {
					setSize(new Dimension(videoWidth, videoHeight));
					setBackground(DSEnvironment.getDefaultGraphBackground());
					try {
						backgroundRGB = getBackground().getRGB() & 0xffffff;
					} catch(NullPointerException e) { }
					// The JAWT library path is built from java.home; a nonzero initJAWT result
					// becomes the DSJException code.
					String jawt = System.getProperty("java.home")+"\\bin\\jawt.dll";
					int inited;
					if((inited = initJAWT(jawt)) != 0) throw new DSJException("failed to load JAWT library from:" + jawt+", "+inited, inited);
				}
				return;
			}
			initVideoBuffers();
			return;
		}
		// The prebuilt UPDATE PaintEvent is reused by redraw whenever drawDirect is off.
		eventQueue = Toolkit.getDefaultToolkit().getSystemEventQueue();
		paintEvent = new PaintEvent(this, PaintEvent.UPDATE, new Rectangle(0, 0, 1, 1));
		//direct drawing depends on the java version, can be overridden by the "DrawDirect" preference
		try {
			String version = System.getProperty("java.version");
			String[] parts = version.split("\\.");
			// From Java 9 on the first number is the release ("17.0.9", or just "17").
			int minor = Integer.parseInt(parts[0]) > 1 ? Integer.parseInt(parts[0]) : Integer.parseInt(parts[1]);
			// Traces: "1.6.0_10" gives minor 6, micro 0, update 10; "17.0.9" gives minor 17; "17"
			// has one part, so micro is 0.
			int micro = parts.length < 3 ? 0 : parts[2].indexOf("_") != -1 ? Integer.parseInt(parts[2].substring(0, parts[2].indexOf("_"))) : Integer.parseInt(parts[2]);
			int update = 0;
			try {
				// Without "_" lastIndexOf returns -1, the whole version string is parsed, the
				// parse throws and update stays 0.
				update = Integer.parseInt(version.substring(version.lastIndexOf("_") + 1));
			} catch(Exception e) { }
			// drawDirect turns on for 1.6 with micro above 0 or update 10 and later, and for any
			// minor of 7 or more, e.g. 17.
			if(minor == 6 && (micro > 0 || update >= 10)) drawDirect = true;
			else if(minor >= 7) drawDirect = true;
			// A DrawDirect preference other than "unknown" overrides the version check: 0
			// disables, any other integer enables; a non-numeric value is ignored.
			try {
				String preference;
				if(!(preference = DSEnvironment.getJavaPreference("DrawDirect")).equalsIgnoreCase("unknown"))
					drawDirect = Integer.parseInt(preference) != 0;
			} catch(Exception e) { }
		} catch(Exception e) {
			// Any failure while reading the version defaults to direct drawing.
			drawDirect = true;
		}
		String jawt = System.getProperty("java.home")+"\\bin\\jawt.dll";
		DSJUtils.logln(1, "initing JAWT");
		int inited;
		if((inited = initJAWT(jawt)) != 0) throw new DSJException("failed to load JAWT library from:" + jawt+", "+inited, inited);
		jawtInited = true;
		setBackground(DSEnvironment.getDefaultGraphBackground());
		try {
			backgroundRGB = getBackground().getRGB() & 0xffffff;
		} catch(NullPointerException e) { }
		// Seeking to the current time while paused makes the native renderer draw the still frame
		// again after the canvas is resized or moved; failures are ignored so layout never throws.
		if((dd7Mode || d3d9Mode) && (type == MOVIE || type == EDITABLE)) {
			//repaint the current frame while paused
			addComponentListener(new ComponentAdapter() {
				public final void componentResized(ComponentEvent event) {
					try {
						if(DSFiltergraph.this.isDisplayable() && active && DSFiltergraph.this.getRate() == 0.0f) DSFiltergraph.this.setTimeValue(DSFiltergraph.this.getTime());
					} catch(Exception e) { }
				}

				public final void componentMoved(ComponentEvent event) {
					try {
						if(DSFiltergraph.this.isDisplayable() && active && DSFiltergraph.this.getRate() == 0.0f) DSFiltergraph.this.setTimeValue(DSFiltergraph.this.getTime());
					} catch(Exception e) { }
				}
			});
		}
	}

	final void startRepaintThread()
	{
		// paused starts false, so the thread runs right away; setRunning(true) then changes
		// nothing.
		repaintThread = new RepaintThread();
		repaintThread.start();
		repaintThread.setRunning(true);
		// In drawDirect mode AWT repaints are ignored, because redraw paints through doPaint from
		// RepaintThread.
		if(dd7Mode) { setIgnoreRepaint(false); setVisible(true); }
		if(drawDirect) setIgnoreRepaint(true);
	}

	final void ensureFrameImage() {
		// Creating the mapped frame image early means later getImage and flipImage calls find it
		// ready; failures are swallowed here.
		if((dd7Mode || d3d9Mode) && frameImage == null)
			try { getImage(); } catch(Exception e) { }
	}

	/**
	 * Returns the current frame.
	 */
	public BufferedImage getImage() {
		// Returns null for renderers with no frame access, when inactive, audio-only, in YUV mode,
		// or when imageMode is 1.
		if(imageMode == 1 || vmr7Mode || headlessMode || nullMode || evrMode || !active || audioOnly || yuvMode) return null;
		// Mask 0xe covers J2D (2), JAVA_POLL (4) and JAVA_POLL_RGB (8): these share a NIO buffer
		// with native; the poll modes (0xc) pull a frame on request, while J2D frames arrive
		// through NIO_UPDATE callbacks.
		if((getOutFlags() & 0xe) != 0) {
			if((getOutFlags() & 0xc) != 0) ((NioImage)frameImage).readFrame(-1);
			return frameImage;
		}
		// Remaining non-mapped modes copy the frame with fillBuffer into frameBuffer, which is the
		// pixel array of frameImage.
		if(!dd7Mode && !d3d9Mode) {
			frameImage.flush();
			int pixelSize;
			// A negative result other than -1 in VMR9 mode means the frame size changed: bits 28
			// and up hold the image type, bits 14..25 the width, the low 12 bits the height. For
			// example (4 << 28) | (640 << 14) | 480 decodes to an ABGR image of 640x480.
			if((pixelSize = fillBuffer(getHandle(), frameBuffer, 0, frameBuffer.length)) < 0 && vmr9Mode && pixelSize != -1) {
				//the negative result packs image type, width and height of the resized frame
				int packed = -pixelSize;
				int imageType = packed >> 28;
				int w = packed >> 14 & 0xfff;
				int h = packed & 0xfff;
				// Sizes up to 4000 reallocate the image and retry once with the new buffer; larger
				// decoded sizes throw.
				if(w <= 4000 && h <= 4000) {
					frameImage = new BufferedImage(w, h, (imageType & 4) != 0 ? BufferedImage.TYPE_4BYTE_ABGR : BufferedImage.TYPE_3BYTE_BGR);
					frameBuffer = ((DataBufferByte)frameImage.getWritableTile(w, h).getDataBuffer()).getData();
					return getImage();
				}
				throw new DSJException("Error while grabbing frame: "+packed, packed);
			}
			if(pixelSize == -1) throw new DSJException("Error while grabbing frame: ", pixelSize);
			return frameImage;
		}
		// DD7 and D3D9 expose frames in a memory-mapped file named from DSEnvironment property 11
		// plus the graph handle plus ".dat"; the NioImage is built on first use.
		if(frameImage == null) {
			RandomAccessFile randomAccessFile;
			try { randomAccessFile = new RandomAccessFile(DSEnvironment.getProperty(11)+""+getHandle()+".dat", "r"); }
			catch(FileNotFoundException fnf) {
				// If the file can't be opened, one control call with category -1 is made and the
				// open is tried once more; a second failure throws.
				nativeSetControlParameter(getHandle(), -1, 0, 0);
				try { randomAccessFile = new RandomAccessFile(DSEnvironment.getProperty(11)+""+getHandle()+".dat", "r"); }
				catch(Exception e) { throw new DSJException("getImage: can't access mapped file: "+e.toString(), DSJException.E_FILE_NOT_FOUND); }
			}
			try {
				// A failure to build the NioImage is printed and leaves frameImage null, so the
				// method returns null below.
				frameImage = new NioImage(this, randomAccessFile, videoWidth, videoHeight, rgb32 ? 32 : 24);
				frameBuffer = ((NioImage)frameImage).pixels;
			} catch(Exception e) {
				e.printStackTrace();
			}
		}
		if(frameImage == null) return null;
		((NioImage)frameImage).readFrame(-1);
		return frameImage;
	}

	/**
	 * Returns the current frame as byte[].
	 */
	public byte[] getData() {
		// Same exclusions as getImage except YUV, which has its own branches here.
		if(imageMode == 1 || vmr7Mode || headlessMode || nullMode || evrMode || !active || audioOnly) return null;
		// For RGB data getImage refreshes frameImage, whose pixel array is frameBuffer, so the
		// returned array holds the new frame.
		if(!yuvMode) getImage();
		else if(!dd7Mode && !d3d9Mode) {
			if((outFlags & 0xc) != 0) ((NioImage)frameImage).readFrame(frameBuffer.length);
		}
		else {
			// DD7/D3D9 YUV allocates width*height*bits/8 once, e.g. 720*576*16/8 = 829440 bytes;
			// fillBuffer failures keep the previous contents.
			if(frameBuffer == null) frameBuffer = new byte[videoWidth*videoHeight*getBitDepth()/8];
			try {
				fillBuffer(getHandle(), frameBuffer, 0, frameBuffer.length);
			} catch(Exception e) { }
		}
		return frameBuffer;
	}

	public void play() { setRate(1.0f); }

	public void stop()
	{
		if(!active) throw new DSJException("Graph not active", DSJException.E_NOT_ACTIVE);
		// A capture graph in RECORDING state gets record() before the stop command.
		if(type == CAPTURE) {
			DSCapture c = ((DSCapture)this);
			if(c.getState() == DSCapture.RECORDING) c.record();
		}
		// Command 64 with args[4] = 7 and rate 0 is the stop request passed to native.
		state = -1;
		transportCommand = 64;
		transportArgs[4] = 7;
		transportArgs[0] = 0;
		handleMovieTransport(getHandle(), transportArgs, transportCommand);
	}

	public void pause() { setRate(0.0f); }

	public void setRate(float rate) {
		if(!active) throw new DSJException("Graph not active", DSJException.E_NOT_ACTIVE);
		// Pausing (rate 0) is allowed even when canSetRate refuses playback.
		if(rate != 0.0f && !canSetRate()) return;
		state = rate != 0 ? 1 : 0;
		transportCommand = 1;
		// The rate goes to native in thousandths, e.g. 1.5 becomes 1500.
		transportArgs[0] = (int)(rate*1000);
		int rateStatus;
		// Only a successful change recomputes frameDelay; -2 means the media rejects the rate and
		// other negative results are ignored.
		if((rateStatus = handleMovieTransport(getHandle(), transportArgs, transportCommand)) >= 0) {
			// At 25 fps, rate 1 gives 40 ms and rate 2 gives 20 ms; rates below 1 use the plain
			// frame interval. 60 fps gives 16 ms, outside 20..100, so 32 is used.
			if(rate >= 1.0f) frameDelay = (int)(1000/(getFrameRate()*rate));
			else frameDelay = (int)(1000/getFrameRate());
			frameDelay = frameDelay >= 20 && frameDelay <= 100 ? frameDelay : 32;
		} else if(rateStatus == -2)
			throw new DSJException("Media does not support desired rate: "+String.valueOf(rate), DSJException.E_INVALID_PB_RATE);
	}

	/**
	 * Package-level view of the state field; see its description above.
	 */
	int getState()
	{
		return state;
	}

	/**
	 * Can be overridden to prevent setRate from starting playback.
	 */
	boolean canSetRate() { return true; }

	public void setTimeValue(int ms) {
		if(!active) throw new DSJException("Graph not active", DSJException.E_NOT_ACTIVE);
		nativeSetTime(getHandle(), ms);
	}

	public int getTime() {
		if(!active) throw new DSJException("Graph not active", DSJException.E_NOT_ACTIVE);
		// Shares the sync lock with setBounds and dispose, so a time query can't run during
		// teardown; getRate instead synchronizes on this object.
		synchronized(getSyncLock()) {
			return nativeGetTime(getHandle());
		}
	}

	public synchronized float getRate() {
		if(!active) throw new DSJException("Graph not active", DSJException.E_NOT_ACTIVE);
		return nativeGetRate(getHandle());
	}

	public void step(int frames) {
		if(!active) throw new DSJException("Graph not active", DSJException.E_NOT_ACTIVE);
		// Command 4 steps by args[4] frames; DD7 then calls native update so the stepped frame is
		// shown while paused.
		transportCommand = 4;
		transportArgs[4] = frames;

		handleMovieTransport(getHandle(), transportArgs, transportCommand);
		if(dd7Mode) update(getHandle());
	}

	public void setLoop(boolean b) {
		// Types other than MOVIE, EDITABLE and GRAPH return silently, before the active check.
		if(type != MOVIE && type != EDITABLE && type != GRAPH) return;
		if(!active) throw new DSJException("Graph not active", DSJException.E_NOT_ACTIVE);
		looping = b;
		nativeSetLooping(getHandle(), looping);
	}

	public boolean getLoop() {
		return looping;
	}

	/**
	 * For anamorphic content the stored media width is the stretched one, so formatInfo[0] gives
	 * the coded width instead.
	 */
	public Dimension getMediaDimension()  { return new Dimension( anamorphic ? formatInfo[0] : mediaWidth, mediaHeight ); }

	public Dimension getDisplaySize()  { return new Dimension(videoWidth, videoHeight); }

	public void setBounds(int x, int y, int width, int height)
	{
		// Identical bounds are skipped outside fullscreen, so layout passes don't reset the native
		// destination rectangle each time.
		if(!fullScreen && x == lastBounds[0] && y == lastBounds[1] && width == lastBounds[2] && height == lastBounds[3]) return;
		synchronized(getSyncLock()) {
			// Zero width or height, inactive and audio-only graphs keep their current bounds.
			if(!active || audioOnly || width == 0 || height == 0) return;
			if(!fullScreen) { lastBounds[0] = x; lastBounds[1] = y; lastBounds[2] = width; lastBounds[3] = height; }
			// Unlocked aspect: the video fills the whole rectangle and native modes get the same
			// rectangle as destination.
			if(!aspectLocked) {
				super.setBounds(x, y, width, height);
				// VMR7 and EVR need the canvas offset inside its Frame; it is measured once, while
				// both offsets are still 0.
				if((vmr7Mode || evrMode) && frameOffsetX == 0 && frameOffsetY == 0) {
					try {
						frameOffsetX = asComponent().getLocationOnScreen().x - getParentFrame(asComponent()).getLocationOnScreen().x;
						frameOffsetY = asComponent().getLocationOnScreen().y - getParentFrame(asComponent()).getLocationOnScreen().y;
					} catch(Exception e) { }
				}
				if(dd7Mode || gdiMode || vmr9Mode || vmr7Mode || evrMode) setDestRect(getHandle(), x, y, width, height, frameOffsetX, frameOffsetY, renderFlags);
				displayX = x;
				displayY = y;
				displayWidth = width;
				displayHeight = height;
				if(mouseEnabled) videoRect.setRect(x, y, width, height);
			}
			else {
				// Locked aspect: scale along the axis that differs most from the video size, then
				// clamp the other axis. For 640x480 video in 1000x600: width differs more, height
				// becomes 1000/1.333 = 750 which exceeds 600, so height is 600 and width 800.
				displayWidth = width;
				displayHeight = height;
				// The anamorphic branches use aspectX/aspectY instead of videoAspect, so a 16:9
				// flag wins over the pixel size.
				if(Math.abs(width-videoWidth) > Math.abs(height-videoHeight)) {
					displayWidth = width;
					displayHeight = anamorphic ? (int)(width / aspectX * aspectY) : (int)(width / videoAspect);
					if(displayHeight > height) { displayHeight = height; displayWidth = anamorphic ? (int)(height / aspectY * aspectX) : (int)(height * videoAspect); }
				}
				else {
					displayHeight = height;
					displayWidth = anamorphic ? (int)(height / aspectY * aspectX) : (int)(height * videoAspect);
					if(displayWidth > width) { displayWidth = width; displayHeight = anamorphic ? (int)(width / aspectX * aspectY) : (int)(width / videoAspect); }
				}
				// Centres the scaled video: in the example displayX = x + (1000 - 800)/2 = x + 100
				// and displayY = y.
				displayX = displayWidth > width ? x : x+(width - displayWidth)/2;
				displayY = displayHeight > height ? y : y+(height - displayHeight)/2;
				int ok = 0;
				super.setBounds(displayX, displayY, displayWidth, displayHeight);
				if(mouseEnabled) videoRect.setRect(x, y, width, height);

				// DD7, GDI and VMR9 receive the centred rectangle directly; VMR7 and EVR need
				// coordinates relative to their frame, computed below.
				if(!vmr7Mode && !evrMode) {
					if(dd7Mode || gdiMode || vmr9Mode) ok = setDestRect(getHandle(), displayX, displayY, displayWidth, displayHeight, frameOffsetX, frameOffsetY, renderFlags);
				}
				else {
					//offset of the video relative to the frame, measured from the topmost component in a BorderLayout
					try {
						// In a BorderLayout frame with several children the vertical offset is
						// measured from the topmost child, not from the frame itself.
						Frame frame = getParentFrame(asComponent());
						if(frame.getLayout() instanceof BorderLayout && frame.getComponentCount() > 1) {
							Component c = asComponent();
							for(int i = 0; i < frame.getComponentCount(); i++)
								if(frame.getComponent(i).getLocationOnScreen().y < c.getLocationOnScreen().y) c = frame.getComponent(i);
							if(!c.equals(this)) {
								frameOffsetX = asComponent().getLocationOnScreen().x - frame.getLocationOnScreen().x;
								frameOffsetY = asComponent().getLocationOnScreen().y - c.getLocationOnScreen().y;
							}
							else {
								frameOffsetX = asComponent().getLocationOnScreen().x - frame.getLocationOnScreen().x;
								frameOffsetY = asComponent().getLocationOnScreen().y - frame.getLocationOnScreen().y;
							}
						}
						else {
							frameOffsetX = asComponent().getLocationOnScreen().x - frame.getLocationOnScreen().x;
							frameOffsetY = asComponent().getLocationOnScreen().y - frame.getLocationOnScreen().y;
						}
					}
					catch(Exception localException) { }
					// The destination is the letterbox offset inside the given bounds, plus the
					// frame offset when that offset is smaller than x (or y).
					destX = displayX-x + (frameOffsetX < x ? frameOffsetX : 0);
					destY = displayY-y + (frameOffsetY < y ? frameOffsetY : 0);
					if(x == 0 && frameOffsetX > displayX) destX = frameOffsetX;
					if(y == 0 && frameOffsetY > displayY) destY = frameOffsetY;
					ok = setDestRect(getHandle(), destX, destY, displayWidth, displayHeight, frameOffsetX, frameOffsetY, renderFlags);
				}
				// A negative setDestRect result leaves the display without the DD7 update and
				// renderer notification.
				if(ok < 0) return;
				// DD7 forces an immediate update except when os.name names Vista or Windows 7.
				if(dd7Mode && System.getProperty("os.name").indexOf("Vista") == -1 && System.getProperty("os.name").toLowerCase().indexOf("windows 7") == -1) update(getGraphics());
				// Renderer controls get the final displayed rectangle so their overlays follow the
				// video.
				if(rendererControls != null) rendererControls.displayResized(displayX, displayY, displayWidth, displayHeight);
			}
		}
	}

	public void addNotify() {
		super.addNotify();
		// Audio-only graphs have nothing to attach natively.
		if(audioOnly) return;
		// A connected sink whose flags lack bit 0 runs without display, matching connectSink which
		// paused repainting for it.
		if(connectedSink != null && (connectedSink.flags & 1) == 0) return;
		// Re-adding a DD7 canvas after the first notification only resets the destination to the
		// full video size and resumes repainting.
		if(dd7Mode && notified) {
			setDestRect(getHandle(), 0, 0, videoWidth, videoHeight, frameOffsetX, frameOffsetY, renderFlags);
			repaintThread.setRunning(true);
			return;
		}
		if(vmr9Mode || vmr7Mode || evrMode) {
			// The first VMR9 notification allocates an ABGR frame image whose pixel array is the
			// target of fillBuffer in getImage.
			if(vmr9Mode && !notified) {
				try {
					frameImage = new BufferedImage(videoWidth, videoHeight, BufferedImage.TYPE_4BYTE_ABGR);
					frameBuffer = ((DataBufferByte)frameImage.getWritableTile(videoWidth, videoHeight).getDataBuffer()).getData();
				}
				catch(Exception e) { }
			}

			// The native VMR setup runs after a 200 ms pause; a negative result disposes the graph
			// and throws with the HRESULT.
			try { Thread.sleep(200L); } catch(Exception e) { }
			int hm;
			// setupVMR gets the title of the enclosing Frame and the fullscreen or video size.
			if((hm = setupVMR(getHandle(), getFrameTitle(this), fullScreen ? fullScreenWidth : videoWidth, fullScreen ? fullScreenHeight : videoHeight)) < 0) {
				dispose();
				throw new DSJException("Could not set up VMR "+DSJException.hresultToHexString(hm), hm);
			}
			// These screen-location results are discarded; an exception, e.g. when the component
			// isn't showing yet, is swallowed.
			if(!fullScreen) {
				try {
					asComponent().getLocationOnScreen();
					getParentFrame(asComponent()).getLocationOnScreen();
					asComponent().getLocationOnScreen();
				} catch(Exception e) { }
			}
			else setBounds(fullScreenX, fullScreenY, fullScreenWidth, fullScreenHeight);
		}
		// Marks that the native window setup ran, so later notifications take the shorter path and
		// paint can refresh VMR9.
		notified = true;
		try {
			if((dd7Mode || d3d9Mode) && repaintThread.paused) repaintThread.setRunning(true);
		} catch(Exception e) { }
	}

	public void removeNotify()
	{
		// Repainting stops before the peer goes away, so RepaintThread doesn't draw into a
		// destroyed surface.
		try { repaintThread.setRunning(false); } catch(Exception e) { }
		super.removeNotify();
	}

	final void readFormat() {
		// The return value holds the format flags the native side actually delivers.
		int fmt = getFormatInfo(getHandle(), formatInfo);
		// If YUV was requested but not delivered, a GRAPH_ERROR with old value -34 is posted,
		// outFlags is replaced by the delivered flags and YUV mode is dropped.
		if(yuvMode && (fmt & YUV) == 0) {
			outFlags = fmt;
			firePropEventSimple(-34, GRAPH_ERROR);
			yuvMode = false;
		}
		// Width -1 means no sink could be connected. disposed is set before dispose so the
		// component-removal step inside dispose is skipped.
		if(formatInfo[0] == -1) {
			disposed = true;
			dispose();
			throw new DSJException("Sink not connected, can't run this graph", DSJException.E_SINK_CONNECT);
		}

		videoWidth = formatInfo[0]; videoHeight = formatInfo[1];

		// An explicit aspect wins. For anamorphic native rendering the width is stretched, e.g.
		// 720x576 with 16:9 becomes 576/9*16 = 1024 wide.
		if(formatInfo[5] > 0 && formatInfo[6] > 0) {
			aspectX = formatInfo[5];
			aspectY = formatInfo[6];
			if(anamorphic && (outFlags & 0xe) == 0) videoWidth = (int)(videoHeight / aspectY * aspectX);
		}
		else if((float)videoWidth / videoHeight < 1.35) { aspectX = 4f; aspectY = 3f; }
		else if((float)videoWidth / videoHeight > 1.7f) { aspectX = 16f; aspectY = 9f; }
		// The next lines guess the aspect from the pixel size: 720x576 (1.25, below 1.35) becomes
		// 4:3, 1280x720 (1.78, above 1.7) becomes 16:9, and ratios in between keep the current
		// values. mediaWidth then records the final width.
		mediaWidth = videoWidth;
		mediaHeight = videoHeight;
	}

	/**
	 * Returns the YUV format type of the media content or -1 for non-YUV.
	 */
	public int getYUVType() { return (outFlags & YUV) != 0 ? formatInfo[7] : -1; }

	public Dimension getMinimumSize() { return new Dimension(1,1); }

	public void setPreferredSize(Dimension size)  {
		preferredWidth = (int)size.getWidth(); preferredHeight = (int)size.getHeight();
		try { videoPanel.setPreferredSize(size); }
		catch(Exception e) { }
	}

	public Dimension getPreferredSize()  {
		// In J2D and the poll modes the displayed component is videoPanel, so its preferred size
		// is the answer.
		if(!audioOnly && (getOutFlags() & 0xe) != 0) return videoPanel.getPreferredSize();
		Dimension d;
		if(!fullScreen) d = new Dimension(preferredWidth <= 0 ? mediaWidth : preferredWidth, preferredHeight <= 0 ? mediaHeight : preferredHeight);
		else d = super.getPreferredSize();
		return d;
	}

	public int getBitDepth() { return formatInfo[2]; }

	/**
	 * Bytes for one frame, e.g. 640*480*(24/8) = 921600.
	 */
	public int getDataSize() { return videoWidth * videoHeight * (formatInfo[2] / 8); }

	public int getDuration() {
		return (int)movieInfo[0];
	}

	/**
	 * Returns the frame rate, read once from the native graph, 25 if not available.
	 */
	public float getFrameRate() {
		if(!active) throw new DSJException("Graph not active", DSJException.E_NOT_ACTIVE);
		// A negative native value means the rate is unknown; 25 is cached instead so later calls
		// skip the native query.
		if(cachedFrameRate < 0) cachedFrameRate = nativeGetFrameRate(getHandle());
		if(cachedFrameRate < 0) cachedFrameRate = 25.0f;
		return cachedFrameRate;
	}

	/**
	 * Forces the next getFrameRate call to query native again.
	 */
	final void resetFrameRate() { cachedFrameRate = -1; }

	public float getEffectiveFrameRate() {
		if(!active) throw new DSJException("Graph not active", DSJException.E_NOT_ACTIVE);
		return nativeGetEffectiveFrameRate(getHandle());
	}

	/**
	 * Sets the volume (0.05 to 1.0).
	 */
	public void setVolume(float volume) {
		if(!active) throw new DSJException("Graph not active", DSJException.E_NOT_ACTIVE);
		// Volumes at or below 0.05 are raised to 0.05, so setVolume can't silence the graph;
		// muteVolume does that.
		if(volume <= 0.05) volume = 0.05f;
		this.volume = volume;
		int j;
		// 0.05..1.0 maps linearly onto -9500..0, e.g. 0.5 gives -5000. Results below -10000 are
		// error codes and throw.
		if((j = nativeSetVolume(getHandle(), 0, (int)((volume * 10000)-10000))) < -10000)
			throw new DSJException("Failed to set volume - "+ DSJException.hresultToHexString(j), j);
	}

	/**
	 * Mutes the audio without changing the stored volume.
	 */
	final void muteVolume(float volume) {
		// The argument is ignored and the stored volume field isn't touched, so a later setVolume
		// or getVolume still reflects the earlier setting.
		nativeSetVolume(getHandle(), 0, -10000);
	}

	public float getVolume() {
		if(!active) throw new DSJException("Graph not active", DSJException.E_NOT_ACTIVE);
		long volumeVal;
		if((volumeVal = nativeGetVolume(getHandle(), 0)) < -10000) throw new DSJException("Failed to get volume - "+ DSJException.hresultToHexString((int)volumeVal), (int)volumeVal);
		// Inverse of setVolume: -5000 gives 0.5 and 0 gives 1.0.
		return (volumeVal + 10000L) / 10000.0f;
	}

	/**
	 * Sets the pan (-1 to 1).
	 */
	public void setPan(float pan) {
		if(!active) throw new DSJException("Graph not active", DSJException.E_NOT_ACTIVE);
		int j;
		// -1..1 maps to -10000..10000; results below -10000 are errors.
		if((j = nativeSetVolume(getHandle(), 1, (int)(pan * 10000))) < -10000) throw new DSJException("Failed to set pan - "+ DSJException.hresultToHexString(j), j);
	}

	public float getPan() {
		if(!active) throw new DSJException("Graph not active", DSJException.E_NOT_ACTIVE);
		long panVal;
		if((panVal = nativeGetVolume(getHandle(), 1)) < -10000) throw new DSJException("Failed to get pan - "+ DSJException.hresultToHexString((int)panVal), (int)panVal);
		return panVal / 10000f;
	}

	/**
	 * Tests bits of movieInfo[7], which is filled by getMovieInfo.
	 */
	public boolean queryCapability(int capFlag){ return (movieInfo[7] & capFlag) != 0; }

	/**
	 * Stops and destroys the graph.
	 */
	public void dispose() {
		// A graph that has no handle, or was already cleared, returns at once.
		if(getHandle() == -1) return;
		active = false;
		running = false;
		// active and running are cleared before the reentry check, so even a nested call stops
		// transport methods and the loops of RepaintThread and EventDispatchThread.
		if(disposing) return;
		disposing = true;

		boolean removed = false;
		synchronized(getSyncLock()) {
			state = -1;
			DSJUtils.logln(2,"\nJava - dispose(): "+getHandle()+"  "+Thread.currentThread());
			// CLOSING goes out on the calling thread while the sync lock is held, so listeners run
			// before any native teardown starts.
			firePropEvent(-1, CLOSING, CALLER);
			setRepaintWaiting(true);

			try {
				// The DD7 canvas is hidden and its listeners removed first, so the resize
				// listeners from initVideoSurface can't seek into a graph being released.
				if(dd7Mode && !audioOnly && !headlessMode) {
					setVisible(false);
					setIgnoreRepaint(true);
					setName("-1");
					setEnabled(false);
					try {
						if(type == MOVIE || type == EDITABLE) {
							while(getComponentListeners().length > 0)
								removeComponentListener(getComponentListeners()[0]);
						}
					} catch(Exception e) { }
					try { getGraphics().dispose(); } catch(Exception e) { }
				} else if(j2dMode) {
					try {
						videoPanel.setVisible(false);
						videoPanel.getGraphics().dispose();
					} catch(Exception e) { }
				}
				// Unmaps the shared frame file before native stops the graph.
				if(frameImage != null) ((NioImage)frameImage).close();
			}
			catch(Exception e) { }
			repainted = false;
			disposePropPages();
			// Native streaming stops before the component is removed and the graph released.
			stopDS(getHandle());
			try {
				if(!disposed && !audioOnly && !headlessMode)
				{
					// For DD7, D3D9 and J2D (low five flag bits below 4) it waits up to 10 x 5 ms
					// for RepaintThread to finish one pass, since repainted was reset above.
					if((getOutFlags() & 0x1f) < 4) {
						for(int t = 0; !repainted && t < 10; t++) { Thread.sleep(5L); }
					}
					// Removing the component here records removed, so the fallback removal after
					// the lock is skipped.
					if(asComponent().getParent() != null) {
						asComponent().getParent().remove(asComponent());
						if(dd7Mode) super.removeNotify();
						else if(videoPanel != null) videoPanel.removeNotify();
						removed = true;
					}
				}
			}
			catch(Exception e) { }
			// false tells releaseGraph this is a normal dispose; disposeOnExit passes true.
			releaseGraph(getHandle(), false, DSEnvironment.getEnvironmentFlags());
			disposed = true;
			try {
				// Mouse listeners are removed only when both the MOUSE_ENABLED and VMR7 bits are
				// set.
				if((getOutFlags() & (MOUSE_ENABLED | VMR7)) == (MOUSE_ENABLED | VMR7)) {
					while(asComponent().getMouseListeners().length > 0)
						asComponent().removeMouseListener(asComponent().getMouseListeners()[0]);
					while(asComponent().getMouseMotionListeners().length > 0)
						asComponent().removeMouseMotionListener(asComponent().getMouseMotionListeners()[0]);
				}
			} catch(Exception e) { }
			DSEnvironment.unregisterGraph(this);
			// Empties the event queue and wakes EventDispatchThread, which sees active false and
			// ends its loop.
			if(eventThread != null) eventThread.clearAndWake();
			if(frameImage != null)  {
				frameImage.flush();
				frameBuffer = null;
			}
			// The handle is cleared before CLOSED is fired, so the getHandle check at the top
			// stops any later dispose call.
			clearHandle();
			firePropEvent(-1, CLOSED, CALLER);
			propertyListeners.removeAllElements();
		}

		// Fallback outside the lock for graphs whose component wasn't removed above; any failure,
		// such as no parent, is ignored.
		if(!removed) {
			try { asComponent().getParent().remove(asComponent()); } catch(Exception e) { }
		}
	}

	/**
	 * No-op in this class; dispose, disposeOnExit and connectSink call it around rendering
	 * changes.
	 */
	void setRepaintWaiting(boolean b) { }

	void clearHandle() { graphHandle = -1L; }

	/**
	 * An empty graph is one created without a source ("empty"), filled by the caller.
	 */
	final boolean isEmptyGraph() { return "empty".equals(filterName); }

	/**
	 * Logs the message and fires the event in the given delivery mode.
	 */
	final void reportEvent(String message, int eventType, int mode) {
		DSJUtils.logln(1, message);
		firePropEvent(-1, eventType, mode);
	}

	final void disposeOnExit() {
		// Skips graphs already disposed, inactive or being disposed.
		if(getHandle() == -1 || !active || disposing) return;
		DSJUtils.logln(2,"dispose on jvm exit");
		if(dd7Mode) {
			// DD7 graphs with both YUV bits (YUV | YUV_ORG) skip the stop call; D3D9 stops only
			// MOVIE graphs; all other modes stop.
			if((outFlags & (YUV | YUV_ORG)) != (YUV | YUV_ORG)) stop();
			if(frameImage != null) ((NioImage)frameImage).close();
		}
		else if(d3d9Mode) {
			if(type == MOVIE) stop();
			if(frameImage != null) ((NioImage)frameImage).close();
		}
		else stop();
		active = false;
		running = false;
		setIgnoreRepaint(true);
		if(disposing) return;
		disposing = true;
		firePropEvent(-1, CLOSING, CALLER);
		setRepaintWaiting(true);
		// CLOSING is fired synchronously, then a 100 ms pause passes before native teardown.
		try { Thread.sleep(100L); } catch(Exception e) { }

		synchronized(getSyncLock()) {
			disposePropPages();
			stopDS(getHandle());
			// true tells releaseGraph this release comes from JVM exit; unlike dispose the
			// component is left in its container.
			releaseGraph(getHandle(), true, DSEnvironment.getEnvironmentFlags());
		}
		firePropEvent(-1, CLOSED, CALLER);
		propertyListeners.removeAllElements();
	}

	private void disposePropPages()
	{
		// Each page is removed and closed one at a time; entries that aren't DSFilter are dropped
		// without closing.
		if(propPages != null) {
			while(propPages.size() > 0)
				try {
					((DSFilter)propPages.remove(0)).closePropPage();
				} catch(ClassCastException ce) { }
		}
	}

	final void updatePropPages(int event, int identifier, Object source)
	{
		try
		{
			// Event -1 removes the page; any other event adds it. A removal before any page was
			// added throws inside and is swallowed.
			if(event == -1) {
				propPages.remove(source);
				return;
			}
			if(propPages == null) propPages = new Vector();
			propPages.add(source);
		} catch(Exception e) { }
	}

	/**
	 * Shows the video in a fullscreen window on the given device (default device if null).
	 *
	 * @param g the graphics device
	 * @param flag bit 0: keep the media size, bit 1: pad with panels instead of rigid areas,
	 * bits 8 and up: RGB value of the background
	 */
	public synchronized void goFullScreen(GraphicsDevice g, int flag) {
		// Returns quietly for inactive, headless, audio-only or already-fullscreen graphs.
		if(!active || headlessMode || audioOnly || fullScreen) return;
		// Records whether playback was running so it can resume after the window switch.
		boolean resume = getRate() != 0.0f;
		boolean autosize = (flag & 1) == 0;
		// Playback pauses during the switch except for DVD graphs and MOVIE graphs whose stream
		// type is WM9_ASF or whose codec is WMV3.
		if(!(this instanceof DSDvd) && (type != MOVIE || !((DSMovie)this).getStreamType().equalsIgnoreCase("WM9_ASF") && !((DSMovie)this).getVideoCodec().equalsIgnoreCase("WMV3")))
			setRate(0.0f);
		try { repaintThread.paused = true; } catch(NullPointerException ne) { }

		// The current parent is remembered so leaveFullScreen can put the component back.
		fullScreenParent = asComponent().getParent();
		if(dd7Mode || gdiMode || vmr9Mode || vmr7Mode || d3d9Mode || evrMode) nativeGoFullScreen(getHandle(), asComponent());
		if(!vmr7Mode && !evrMode) {
			fullScreen = true;
			// Non-VMR7/EVR path: an undecorated AWT Frame on the chosen device hosts the video,
			// padded in a BorderLayout.
			fullScreenDevice = g == null ? GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice() : g;
			GraphicsConfiguration config = fullScreenDevice.getDefaultConfiguration();
			fullScreenFrame = new Frame(config);
			fullScreenFrame.setLayout(new BorderLayout());
			// Bits 8 and up of flag form the background, e.g. (0x102030 << 8) | 2 gives colour
			// 0x102030 with JPanel padding.
			Color background = new Color(flag >> 8);
			fullScreenFrame.setBackground(background);
			int screenWidth = (int)config.getBounds().getWidth();
			int screenHeight = (int)config.getBounds().getHeight();
			int frameX = fullScreenFrame.getX();
			fullScreenFrame.getY();
			// With autosize the video first takes the full screen width. For 640x480 on 1920x1080
			// the height is 480*3 = 1440, too tall, so it becomes 1080 and the width
			// 640*(1080/480) = 1440.
			fullScreenWidth = autosize ? screenWidth : mediaWidth;
			fullScreenHeight = 0;
			if(!anamorphic) {
				// When media and screen ratios are equal, the height is scaled using the default
				// Toolkit screen width rather than the device bounds.
				if((float)mediaWidth / mediaHeight == (float)screenWidth / screenHeight) {
					fullScreenHeight = autosize ? (int)(mediaHeight * Toolkit.getDefaultToolkit().getScreenSize().getWidth() / (float)mediaWidth) : mediaHeight;
				}
				else {
					fullScreenHeight = autosize ? (int)(mediaHeight * ((float)fullScreenWidth / mediaWidth)) : mediaHeight;
				}
				if(fullScreenHeight > screenHeight) {
					fullScreenHeight = screenHeight;
					fullScreenWidth = (int)(mediaWidth * ((float)fullScreenHeight / mediaHeight));
				}
			}
			else fullScreenHeight = (int)(fullScreenWidth / aspectX * aspectY);
			// The window is 4 pixels wider and 1 taller than the screen bounds.
			fullScreenFrame.setSize(new Dimension(screenWidth + 4, screenHeight + 1));
			fullScreenFrame.setBounds(frameX, 0, screenWidth + 4, screenHeight + 1);
			// Centres the video: in the example fullScreenY is 0 and fullScreenX is frameX + 240.
			fullScreenY = (screenHeight - fullScreenHeight) / 2;
			fullScreenX = frameX + (screenWidth - fullScreenWidth) / 2;
			// J2D and poll modes resize the Swing panel; native modes receive the rectangle as
			// destination with zero frame offsets.
			if(!dd7Mode && !gdiMode && !vmr9Mode && !vmr7Mode && !d3d9Mode && !evrMode) videoPanel.setPanelSize(fullScreenX, fullScreenY, fullScreenWidth, fullScreenHeight);
			else setDestRect(getHandle(), fullScreenX, fullScreenY, fullScreenWidth, fullScreenHeight, 0, 0, renderFlags);
			asComponent().setSize(new Dimension(fullScreenWidth, fullScreenHeight));
			// Vertical letterbox bars go north and south, each half of the spare height; bit 1 of
			// flag picks coloured JPanels, otherwise invisible rigid areas.
			if(screenHeight - fullScreenHeight > 0) {
				if((flag & 2) != 0) {
					JPanel north = new JPanel();
					north.setPreferredSize(new Dimension(screenWidth, (screenHeight - fullScreenHeight) / 2));
					north.setBackground(background);
					fullScreenFrame.add("North", north);
					JPanel south = new JPanel();
					south.setPreferredSize(new Dimension(screenWidth, (screenHeight - fullScreenHeight) / 2));
					south.setBackground(background);
					fullScreenFrame.add("South", south);
				}
				else {
					fullScreenFrame.add("North", Box.createRigidArea(new Dimension(screenWidth, (screenHeight - fullScreenHeight) / 2)));
					fullScreenFrame.add("South", Box.createRigidArea(new Dimension(screenWidth, (screenHeight - fullScreenHeight) / 2)));
				}
			}
			fullScreenFrame.add("Center", asComponent());
			// Side bars are half the spare width plus 2, e.g. 240 + 2 = 242 in the example.
			if(screenWidth - fullScreenWidth > 0) {
				if((flag & 2) != 0) {
					JPanel west = new JPanel();
					west.setPreferredSize(new Dimension((screenWidth - fullScreenWidth) / 2 + 2, fullScreenHeight));
					west.setBackground(background);
					fullScreenFrame.add("West", west);
					JPanel east = new JPanel();
					east.setPreferredSize(new Dimension((screenWidth - fullScreenWidth) / 2 + 2, fullScreenHeight));
					east.setBackground(background);
					fullScreenFrame.add("East", east);
				}
				else {
					fullScreenFrame.add("West", Box.createRigidArea(new Dimension((screenWidth - fullScreenWidth) / 2 + 2, fullScreenHeight)));
					fullScreenFrame.add("East", Box.createRigidArea(new Dimension((screenWidth - fullScreenWidth) / 2 + 2, fullScreenHeight)));
				}
			}
			fullScreenFrame.setUndecorated(true);
			// The key dispatcher leaves fullscreen on a released Escape key, seen before any
			// component gets the event.
			if(keyDispatcher == null) keyDispatcher = new KeyDispatcher();
			KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(keyDispatcher);
			// A cursor built from the spacer image hides the mouse pointer over the fullscreen
			// window.
			Image spacerImage = loadImageResource("img/spacer.gif");
			Cursor noCursor = Toolkit.getDefaultToolkit().createCustomCursor(spacerImage, new Point(0,0), "no");
			fullScreenFrame.setCursor(noCursor);
			fullScreenFrame.pack();
			fullScreenFrame.setVisible(true);
			if(resume) setRate(1.0f);
			firePropEventSimple(-1, ENTER_FS);
			try {
				repaintThread.setRunning(true);
			} catch(NullPointerException ne) { }
			if(dd7Mode && rendererControls != null) rendererControls.displayResized(fullScreenX | 0x10000, fullScreenY, fullScreenWidth, fullScreenHeight);
			// Bit 2 of renderFlags marks fullscreen for the native drawing calls; leaveFullScreen
			// clears it.
			renderFlags |= 4;
			return;
		}
		// VMR7/EVR path: the native renderer owns the fullscreen window; Escape is handled through
		// a key listener instead of the dispatcher.
		fullScreen = true;
		KeyAdapter escapeListener = new KeyAdapter() {
			public final void keyPressed(KeyEvent ke)
			{ if(ke.getKeyCode() == KeyEvent.VK_ESCAPE && fullScreen) leaveFullScreen(); }
		};
		addKeyListener(escapeListener);
		// EVR also shows a plain AWT Frame covering the device with a hidden cursor;
		// leaveFullScreen hides and disposes it.
		if(evrMode) {
			fullScreenDevice = g == null ? GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice() : g;
			fullScreenFrame = new Frame(fullScreenDevice.getDefaultConfiguration());
			fullScreenFrame.setSize(new Dimension((int)(fullScreenDevice.getDefaultConfiguration().getBounds().getWidth()+4), (int)(fullScreenDevice.getDefaultConfiguration().getBounds().getHeight()+1)));
			fullScreenFrame.setPreferredSize(new Dimension((int)(fullScreenDevice.getDefaultConfiguration().getBounds().getWidth()+4), (int)(fullScreenDevice.getDefaultConfiguration().getBounds().getHeight()+1)));
			fullScreenFrame.pack();
			fullScreenFrame.setVisible(true);
			Image spacerImage = loadImageResource("img/spacer.gif");
			Cursor noCursor = Toolkit.getDefaultToolkit().createCustomCursor(spacerImage, new Point(0,0), "no");
			fullScreenFrame.pack();
			fullScreenFrame.setCursor(noCursor);
			fullScreenFrame.addKeyListener(escapeListener);
			setCursor(noCursor);
			fullScreenFrame.setVisible(true);
		}
		if(resume) setRate(1.0f);
		firePropEventSimple(-1, ENTER_FS);
	}

	/**
	 * Leaves the fullscreen window and returns to the previous bounds.
	 */
	public synchronized void leaveFullScreen() {
		if(!fullScreen || !active) return;
		// Repainting pauses except in the poll and VMR/EVR modes.
		if(!pollMode && !pollRgbMode && !vmr9Mode && !vmr7Mode && !evrMode) {
			repaintThread.setRunning(false);
		}
		// Leaving fullscreen resumes playback only if it was running at this point.
		boolean resume = getRate() != 0.0f;
		// Non-VMR7/EVR path: hide the fullscreen frame and return the component to its old parent
		// with the bounds saved in lastBounds.
		if(!vmr7Mode && !evrMode) {
			try {
				fullScreenFrame.setVisible(false);
				if(vmr9Mode) fullScreen = false;
				if(fullScreenParent != null) {
					try {
						// J2D components are VideoPanels, whose preferred size drives layout, so
						// that size is restored instead of the plain size.
						if(!j2dMode) asComponent().setSize(new Dimension(lastBounds[2], lastBounds[3]));
						else ((VideoPanel)asComponent()).setPreferredSize(new Dimension(lastBounds[2], lastBounds[3]));
						asComponent().setBounds(lastBounds[0], lastBounds[1], lastBounds[2], lastBounds[3]);
						fullScreenParent.add(asComponent());
					} catch(Exception e) { }
				}
				// Only the native-drawn modes need the native side told; J2D and poll modes are
				// handled in Java.
				if(dd7Mode || gdiMode || vmr9Mode || d3d9Mode) nativeLeaveFullScreen(getHandle(), asComponent());
				fullScreen = false;
				firePropEventSimple(-1, EXIT_FS);
				if(resume) setRate(1.0f);
				// Clears the fullscreen bit 2 of renderFlags.
				renderFlags &= 0xfffb;
			} catch(Exception fne) { }
			// VMR9 keeps RepaintThread paused, as do the poll modes.
			if(!pollMode && !pollRgbMode && !vmr9Mode) {
				repaintThread.setRunning(true);
			}
			// Final restoration is queued on the Swing EDT after the component is back in its
			// parent.
			SwingUtilities.invokeLater(new FullScreenRestore(this));
			return;
		}
		// VMR7/EVR: native leaves fullscreen itself; Java restores the saved bounds through
		// setBounds.
		nativeLeaveFullScreen(getHandle(), asComponent());
		// The EVR frame is hidden now and disposed later on the EDT.
		if(evrMode) {
			setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
			fullScreenFrame.setVisible(false);
			Runnable doDispose = new Runnable() { public final void run() { fullScreenFrame.dispose(); }};
			SwingUtilities.invokeLater(doDispose);
		}
		setBounds(lastBounds[0], lastBounds[1], lastBounds[2], lastBounds[3]);
		fullScreen = false;
		if(resume) setRate(1.0f);
	}

	public Frame getFullScreenWindow() {
		return fullScreenFrame;
	}

	public void dumpGraph(boolean connections) {
		// listFilters can return null when native can't enumerate, which ends this loop with an
		// exception.
		DSFilter[] filters = listFilters();
		for(int i = 0; i < filters.length; i++) {
			try {
				DSJUtils.logln(i+": "+filters[i].getName());
				if(connections) filters[i].dumpConnections();
			} catch(Exception e) { }
		}
	}

	/**
	 * Returns the filters in the graph (Null Renderers excluded) and updates the filter cache.
	 */
	public DSFilter[] listFilters() {
		if(!active && type != GRAPH) throw new DSJException("Graph not active", DSJException.E_NOT_ACTIVE);
		//the native side delivers name, pointer and descriptor for each filter
		Vector entries = new Vector();
		// getFilters fills the vector with three strings per filter: name, pointer and descriptor.
		if(!getFilters(getHandle(), entries)) return null;
		if(filterCache == null) filterCache = new Vector();
		// Counts entries not named "Null Renderer" and divides by 3: with two filters, one of them
		// a Null Renderer, 5 of 6 entries count and 5/3 gives an array of 1.
		int count = 0;
		for(int e = entries.size() - 1; e >= 0; e--) {
			if(!entries.get(e).toString().equalsIgnoreCase("Null Renderer")) count++;
		}
		DSFilter[] filters = new DSFilter[count / 3];
		int index = 0;
		// Walks the triples from the last one, so the array lists filters in reverse of the native
		// order.
		for(int e = entries.size() - 3; e >= 0; e -= 3) {
			long pointer = 0L;
			try {
				pointer = Long.parseLong(entries.get(e + 1).toString().trim());
			} catch(Exception ex) { }
			String descriptor = entries.get(e + 2).toString().trim();
			DSFilter filter;
			// Known pointers reuse the cached wrapper; otherwise a wrapper is built from the name
			// below.
			if((filter = findCachedFilter(pointer)) != null) {
				if(!entries.get(e).toString().equalsIgnoreCase("Null Renderer")) {
					filters[index] = filter;
					index++;
				}
			}
			else if(!entries.get(e).toString().equalsIgnoreCase("Null Renderer")) {
				// The native "Grabber" appears as "dsj_Sink" in Java, the reverse of the mapping
				// in findFilterByName.
				if(entries.get(e).toString().equalsIgnoreCase("Grabber")) {
					filters[index] = new DSFilter(this, "dsj_Sink");
				} else if(entries.get(e).toString().equalsIgnoreCase("dsj_JavaSourceFilter")) {
					filters[index] = new JavaSourceFilter(getHandle(), 0, pointer);
				} else if(entries.get(e).toString().equalsIgnoreCase("dsj_JavaAudioSource")) {
					filters[index] = new JavaSourceFilter(getHandle(), 1, pointer);
				} else {
					try {
						// Names containing ":\" are treated as file paths and names containing
						// "\?" as device paths.
						if(entries.get(e).toString().indexOf(":\\") > 0) {
							filters[index] = new DSFilter(this, new String(entries.get(e).toString().getBytes()));
						} else if(entries.get(e).toString().indexOf("\\?") >= 0) {
							String devicePath;
							// A device path containing "}\{" but not ending in "}" is replaced by
							// the capture-device path that contains it, with logging silenced
							// during the query.
							if((devicePath = new String(entries.get(e).toString().getBytes()).trim()).indexOf("}\\{") > 0
									&& !devicePath.substring(devicePath.length() - 1).equalsIgnoreCase("}")) {
								//incomplete device path, complete it from the device list
								int level = DSEnvironment.getDebugLevel();
								DSEnvironment.setDebugLevel(0);
								DSFilterInfo[][] devices = DSCapture.queryDevices(0);
								for(int d = 0; d < devices[0].length; d++) {
									if(devices[0][d].getPath().indexOf(devicePath) != -1) devicePath = devices[0][d].getPath();
								}
								DSEnvironment.setDebugLevel(level);
							}
							filters[index] = new DSFilter(this, devicePath);
						} else {
							DSFilterInfo info = null;
							try {
								info = new DSFilterInfo(new String(entries.get(e).toString().getBytes()), null);
							} catch(Exception ex) { }
							if(info != null) filters[index] = new DSFilter(this, info);
							else filters[index] = new DSFilter(this, new String(entries.get(e).toString().getBytes()));
						}
					} catch(Exception ex) {
						ex.printStackTrace();
					}
				}
				// If building the wrapper threw, its slot stays null, the exception here is
				// swallowed and index still advances.
				try {
					filters[index].filterPointer = pointer;
					filters[index].clsid = descriptor;
					filterCache.add(filters[index]);
				} catch(Exception ex) { }
				index++;
			}
		}
		// Cached wrappers whose pointer isn't in the new array are dropped from the cache.
		try {
			for(int c = 0; c < filterCache.size(); c++) {
				boolean found = false;
				for(int f = 0; f < filters.length; f++) {
					if(filters[f] != null && filters[f].filterPointer == ((DSFilter)filterCache.get(c)).filterPointer) {
						found = true;
						break;
					}
				}
				if(!found) filterCache.remove(c);
			}
		} catch(Exception ex) {
			ex.printStackTrace();
		}
		entries.removeAllElements();
		return filters;
	}

	final DSFilter findCachedFilter(long pointer) {
		// listFilters creates the cache before calling back into this method, so the lazy fill
		// doesn't recurse.
		if(filterCache == null) listFilters();
		for(int i = 0; i < filterCache.size(); i++) {
			if(((DSFilter)filterCache.get(i)).filterPointer == pointer) return (DSFilter)filterCache.get(i);
		}
		return null;
	}

	final void cacheFilter(DSFilter filter) {
		if(filterCache == null) listFilters();
		// New pointers are appended; a pointer already cached is replaced only when it is the sole
		// cache entry.
		if(findCachedFilter(filter.filterPointer) == null) {
			filterCache.add(filter);
			return;
		}
		if(filterCache.size() == 1 && ((DSFilter)filterCache.get(0)).filterPointer == filter.filterPointer) {
			filterCache.remove(0);
			filterCache.add(filter);
		}
	}

	private void uncacheFilter(DSFilter filter) {
		if(filterCache == null) return;
		// Removes by object first, then by pointer when another wrapper for the same native filter
		// is cached.
		if(filterCache.contains(filter)) {
			filterCache.remove(filter);
			return;
		}
		if(findCachedFilter(filter.filterPointer) != null) filterCache.remove(findCachedFilter(filter.filterPointer));
	}

	final DSFilter lookupFilter(long pointer) {
		DSFilter filter;
		// On a cache miss the cache is refreshed from native once and searched again; null means
		// native doesn't know the pointer either.
		if((filter = findCachedFilter(pointer)) == null) {
			listFilters();
			filter = findCachedFilter(pointer);
		}
		return filter;
	}

	public DSFilter addFilterToGraph(DSFilterInfo info) {
		if(!active && !allowsInactiveAccess()) throw new DSJException("Graph not active", DSJException.E_NOT_ACTIVE);
		long pointer;
		// A positive result is the native filter pointer; anything else throws, shown as an
		// HRESULT when below -1000.
		if((pointer = addFilter(getHandle(), info.name, info.CLSID, null, 0)) > 0L) {
			DSFilter filter = new DSFilter(this, info);
			filter.filterPointer = pointer;
			cacheFilter(filter);
			// For DSGraph with bit 0x10 or 0x40 in outFlags, an added filter whose name contains
			// "Video Renderer" is registered as the graph's video renderer.
			if(type == GRAPH && (outFlags & 0x50) != 0 && info.getName().indexOf("Video Renderer") != -1) ((DSGraph)this).setVideoRenderer(filter);
			return filter;
		}
		throw new DSJException("failed to add filter: "+info.getName()+", "+(pointer < -1000L ? DSJException.hresultToHexString((int)pointer) : String.valueOf(pointer)), DSJException.E_CANT_ADD_FILTER);
	}

	public DSFilter findFilterByName(String name) {
		if(!active && !allowsInactiveAccess()) throw new DSJException("Graph not active", DSJException.E_NOT_ACTIVE);
		long pointer;
		// "dsj_Sink" is looked up natively as "Grabber"; a new wrapper found this way isn't added
		// to the cache.
		if((pointer = findFilterByName(getHandle(), name.indexOf("dsj_Sink") != -1 ? "Grabber" : name)) > 0L) {
			if(findCachedFilter(pointer) != null) return findCachedFilter(pointer);
			DSFilter filter = new DSFilter(this, DSFilterInfo.filterInfoForName(name));
			filter.filterPointer = pointer;
			return filter;
		}
		return null;
	}

	public DSFilter findRenderer(int audio) {
		long pointer;
		if((pointer = nativeFindRenderer(getHandle(), audio)) > 0L) {
			if(findCachedFilter(pointer) != null) return findCachedFilter(pointer);
			// audio 0 looks up the video renderer, named "dsj_Sink" here; any other value gives
			// the default sound device.
			DSFilter filter = new DSFilter(this, new DSFilterInfo(audio == 0 ? "dsj_Sink" : "Default DirectSound Device", null));
			filter.filterPointer = pointer;
			return filter;
		}
		return null;
	}

	public void tearDown(DSFilter filter, boolean reconnect) {
		if(!active && !allowsInactiveAccess()) throw new DSJException("Graph not active", DSJException.E_NOT_ACTIVE);
		// Removing the sink while reconnecting pauses repainting first; cleanup mode 1 here versus
		// 0 in removeFilter.
		if(filter.getName().indexOf("dsj_Sink") != -1) {
			if(reconnect) repaintThread.setRunning(false);
			nativeRemoveFilter(getHandle(), "Grabber", 1, reconnect);
		}
		else nativeRemoveFilter(getHandle(), filter.getName(), 1, reconnect);
		uncacheFilter(filter);
	}

	public void removeFilter(DSFilter filter, boolean reconnect) {
		if(!active && !allowsInactiveAccess()) throw new DSJException("Graph not active", DSJException.E_NOT_ACTIVE);
		// The cache entry is dropped only if native confirms the removal.
		if(nativeRemoveFilter(getHandle(), filter.getName(), 0, reconnect)) uncacheFilter(filter);
	}

	public void reloadFilter(DSFilter filter) {
		if(!active) throw new DSJException("Graph not active", DSJException.E_NOT_ACTIVE);
		reloadFilter(getHandle(), filter.getName());
	}

	public DSFilter insertFilter(DSFilter upstream, DSFilter downstream, DSFilterInfo info) {
		if(upstream != null && downstream != null && info != null) {
			int result;
			// A negative result throws, 0 returns null, and a positive one is the new filter
			// pointer.
			if((result = nativeInsertFilter(getHandle(), upstream.getFilterInfo(), downstream.getFilterInfo(), info)) < 0)
				throw new DSJException("Could not insert filter: "+DSJException.hresultToHexString(result), result);
			if(result > 0) {
				DSFilter filter = new DSFilter(this, info);
				filter.filterPointer = result;
				cacheFilter(filter);
				return filter;
			}
			return null;
		}
		throw new IllegalArgumentException("insertFilter: no parameter can be null");
	}

	public void setAudioRenderer(DSFilterInfo info) {
		if(!active) throw new DSJException("Graph not active", DSJException.E_NOT_ACTIVE);
		// The audio renderer can't be changed while a sink is connected.
		if(sinkConnected) throw new DSJException("Can't change renderer, wrong state", DSJException.E_WRONG_STATE);
		int result;
		if((result = nativeSetAudioRenderer(getHandle(), info.getName())) < 0)
			throw new DSJException("setAudioRenderer failed: "+DSJException.hresultToHexString(result), result);
	}

	public JavaOverlayFilter insertOverlayFilter(int asset) {
		if(!active) throw new DSJException("Graph not active", DSJException.E_NOT_ACTIVE);
		int source = nativeInsertOverlay(getHandle(), asset);
		overlayFilter = new JavaOverlayFilter(getHandle(), source);
		return overlayFilter;
	}

	public boolean setClockSource(DSFilter filter) {
		if(!active) throw new DSJException("Graph not active", DSJException.E_NOT_ACTIVE);
		long handle = getHandle();
		// null selects no reference clock: name "none" and pointer -1.
		String name = filter == null ? "none" : filter.getName();
		long pointer = filter == null ? -1L : filter.filterPointer;
		int result;
		if((result = nativeSetClockSource(handle, name, pointer)) < 0)
			throw new DSJException("can't set reference clock: "+DSJException.hresultToHexString(result), result);
		return true;
	}

	/**
	 * Overridden by subclasses that allow filter operations while the graph is not active.
	 */
	boolean allowsInactiveAccess() {
		return false;
	}

	public DSSampleBuffer insertSampleAccessFilter(DSFilter source, DSFilter.DSPin pin, DSFilter sink, int flags) {
		if(sampleBuffers == null) sampleBuffers = new Vector();
		long[] details = new long[8];
		// With a sink only the low 5 flag bits go to native; without one all flags go and bits
		// 16..23 become the buffer flags, e.g. 0x400000 gives 0x40.
		if(sink != null) details[2] = flags & 0x1f;
		else {
			details[2] = flags;
			flags = flags >> 16 & 0xff;
		}
		String pinName = "none";
		try {
			pinName = pin.getName();
		} catch(Exception e) { }
		long handle = getHandle();
		String sourceName = source.getName();
		long sourcePointer = source.filterPointer;
		String sinkName = sink != null ? sink.getName() : "none";
		long sinkPointer = sink != null ? sink.filterPointer : -1L;
		int result;
		// 667 means an access point already exists; details[0] then names the existing buffer.
		if((result = nativeInsertAccessPoint(handle, sourceName, sourcePointer, pinName, sinkName, sinkPointer, details)) == 667)
			return findSampleBuffer((int)details[0]);
		// Otherwise details[0] packs the buffer id in the low 32 bits and the filter pointer in
		// the high 32 bits.
		if(result == 666) throw new DSJException("no MPEG2 Demultiplexer", DSJException.E_UNSUPPORTED);
		//low word: buffer id, high word: filter pointer
		int bufferId = (int)details[0];
		int filterPointer = (int)(details[0] >> 32);
		// Results -1..-3 are generic failures; -4 and below are HRESULTs.
		if(result < 0 && result > -4) throw new DSJException("can't insert sample access filter: "+result, DSJException.E_UNKNOWN);
		if(result <= -4) throw new DSJException("can't insert sample access filter: "+DSJException.hresultToHexString(result), result);
		// The wrapper is named "dsj_Dump" without a sink, or "dsj_SampleAccessFilter_" plus the
		// buffer id.
		DSFilter accessFilter = new DSFilter(this, sink == null ? "dsj_Dump" : "dsj_SampleAccessFilter_"+String.valueOf(bufferId));
		accessFilter.filterPointer = filterPointer;
		cacheFilter(accessFilter);
		// The last argument is 1 for dump mode (no sink) and 0 otherwise; the buffer is kept so
		// nativeCallback can find it by id.
		DSSampleBuffer buffer = new DSSampleBuffer(getHandle(), filterPointer, bufferId, result, flags, sink == null ? 1 : 0);
		sampleBuffers.add(buffer);
		// HDV graphs start playing once the access point is in place.
		if(type == HDV) setRate(1.0f);
		return buffer;
	}

	private DSSampleBuffer findSampleBuffer(long id) {
		for(int i = 0; i < sampleBuffers.size(); i++) {
			DSSampleBuffer buffer;
			if((buffer = (DSSampleBuffer)sampleBuffers.get(i)).getID() == id) return buffer;
		}
		return null;
	}

	public DSFilter insertTransInPlaceFilter(DSFilter upstream, DSFilter.DSPin pin, DSFilter downstream, JTransInPlaceFilter transFilter, int flags) {
		if(!active) throw new DSJException("Graph not active", DSJException.E_NOT_ACTIVE);
		if(sampleBuffers == null) sampleBuffers = new Vector();
		long[] details = new long[4];
		// Same native call as insertSampleAccessFilter with details[1] = -2 and details[2] = 32.
		details[1] = -2L;
		details[2] = 32;
		String pinName = "none";
		try {
			pinName = pin.getName();
		} catch(Exception e) { }
		int result = nativeInsertAccessPoint(getHandle(), upstream.getName(), upstream.getID(), pinName, downstream.getName(), downstream.getID(), details);
		int bufferId = (int)details[0];
		int filterPointer = (int)(details[0] >> 32);
		if(result < 0 && result > -4) throw new DSJException("can't insert TransInPlace filter: "+result, DSJException.E_UNKNOWN);
		if(result <= -4) throw new DSJException("can't insert TransInPlace  filter: "+DSJException.hresultToHexString(result), result);
		DSFilter inPlaceFilter = new DSFilter(this, "dsj_TransInPlace_"+String.valueOf(bufferId), "{DFFE689D-4B9A-4cf8-A4F9-5DE13FD32FAB}", filterPointer);
		inPlaceFilter.getFilterInfo().addPinPair("Input", "Output");
		cacheFilter(inPlaceFilter);
		// The buffer gets flags 32 and mode 2 and carries the transformer that nativeCallback
		// applies on TRANS_IN_PLACE.
		DSSampleBuffer buffer = new DSSampleBuffer(getHandle(), filterPointer, bufferId, result, 32, 2);
		buffer.setTransformer(transFilter);
		sampleBuffers.add(buffer);
		return inPlaceFilter;
	}

	public DSFilter connectDump(DSFilter.DSPin pin, String mediaSubType) {
		DSFilter filter = pin.getFilter();
		long pointer;
		// A positive result is the dump filter pointer; otherwise it is an HRESULT and throws.
		if((pointer = nativeConnectDump(getHandle(), filter.getName(), filter.getID(), pin.getIndex(), mediaSubType)) > 0L) {
			DSFilter dump = new DSFilter(this, "dsj_Dump", "{1209bb63-e9d1-4f03-ac-25-426367deb524}", pointer);
			dump.getFilterInfo().addPinPair("Input", null);
			cacheFilter(dump);
			return dump;
		}
		throw new DSJException("Failed to connect Dump "+DSJException.hresultToHexString((int)pointer), (int)pointer);
	}

	public int getOutFlags() {
		return outFlags;
	}

	public String getInfo() {
		if(!audioOnly) {
			// Returns width, height, aspect if known, bit depth, frame rate if movieInfo[1] is
			// positive, audio format and duration, separated by newlines.
			int[] audioProperties = getAudioProperties();
			return new String("width: "+videoWidth+", height: "+videoHeight
					+(formatInfo[5] != 0 && formatInfo[6] != 0 ? "\naspect: "+formatInfo[5]+":"+formatInfo[6] : "")
					+"\n"+"bitDepth: "+formatInfo[2]
					+(movieInfo[1] > 0L ? "\nframeRate: "+getFrameRate() : "")
					+(audioProperties != null && audioProperties[0] != 0
						? "\naudio: "+audioProperties[0]+" Hz, "+audioProperties[1]+" bit, "+audioProperties[2]+" ch." : "")
					+"\nduration: "+movieInfo[0]+"ms ("+DSJUtils.msecToSMPTE((int)movieInfo[0], -1.0f, false)+")");
		}
		// Audio-only graphs report just audio format and duration, or "" when no sample rate is
		// known.
		int[] audioProperties;
		if((audioProperties = getAudioProperties()) != null && audioProperties[0] != 0) {
			return "audio: "+audioProperties[0]+" Hz, "+audioProperties[1]+" bit, "+audioProperties[2]+" ch."
					+"\nduration: "+movieInfo[0]+"ms ("+DSJUtils.msecToSMPTE((int)movieInfo[0], -1.0f, false)+")";
		}
		return "";
	}

	/**
	 * Returns the component that displays the video.
	 */
	public Component asComponent() {
		// Native-drawn modes render into this Canvas; J2D and the poll modes use videoPanel;
		// headless, null and audio-only graphs return this Canvas.
		if(!headlessMode && !nullMode && !audioOnly) {
			if(!audioOnly && (dd7Mode || gdiMode || vmr9Mode || vmr7Mode || d3d9Mode || evrMode)) return this;
			return videoPanel;
		}
		return this;
	}

	/**
	 * Registers a listener for graph events. PropertyChangeListenerProxy instances named
	 * SAMPLE_BUFFER_FILLED, TS_BUFFER_FILLED or TABLE_RECEIVED get these events directly.
	 */
	public void addPropertyChangeListener(PropertyChangeListener listener) {
		// A proxy with one of the three names takes that event's single slot, replacing any
		// earlier one; a proxy with another name is neither stored nor added to the general list.
		if(listener instanceof PropertyChangeListenerProxy) {
			String propertyName = ((PropertyChangeListenerProxy)listener).getPropertyName();
			int eventType = propertyName.equalsIgnoreCase("SAMPLE_BUFFER_FILLED") ? SAMPLE_BUFFER_FILLED
					: propertyName.equalsIgnoreCase("TS_BUFFER_FILLED") ? TS_BUFFER_FILLED
					: propertyName.equalsIgnoreCase("TABLE_RECEIVED") ? TABLE_RECEIVED : -1;
			for(int i = 0; i < propEventIds.length; i++) {
				if(propEventIds[i] == eventType) {
					propListeners[i] = listener;
					break;
				}
			}
		}
		else if(!propertyListeners.contains(listener)) propertyListeners.add(listener);
		// The event thread starts with the first registration of any kind.
		if(eventThread == null) {
			eventThread = new EventDispatchThread(this);
			eventThread.start();
		}
	}

	/**
	 * Returns the dedicated listener for the id, or null if none was set.
	 */
	private PropertyChangeListener getPropListener(int eventType) {
		for(int i = 0; i < propEventIds.length; i++) {
			if(propEventIds[i] == eventType) return propListeners[i];
		}
		return null;
	}

	/**
	 * Fires an event. mode 0: event thread, 1: calling thread, 2: EDT, 4: new thread.
	 */
	final void firePropEvent(int oldValue, int eventType, int mode) {
		firePropEventFiltered(oldValue, eventType, mode, -1);
	}

	private void firePropEventFiltered(int oldValue, int eventType, int mode, int filter) {
		// Without general listeners no event is built, even in CALLER mode.
		if(propertyListeners.size() == 0) return;
		// The source is the graph, the property name its toString(), old and new value the data
		// and event id, and the propagation id the graph id as a string.
		PropertyChangeEvent event = new PropertyChangeEvent(this, toString(), Integer.valueOf(oldValue), Integer.valueOf(eventType));
		event.setPropagationId(String.valueOf(getID()));
		postPropertyEvent(event, mode, filter);
	}

	/**
	 * Delivers the event; filter 1 restricts direct delivery to CompressedJavaSource listeners.
	 */
	private void postPropertyEvent(PropertyChangeEvent event, int mode, int filter) {
		// Only SWING swallows listener exceptions. In CALLER and ONESHOT an exception stops
		// delivery to the remaining listeners, and unknown modes deliver nothing.
		switch(mode) {
			// Queued for EventDispatchThread; a non-empty listener list implies
			// addPropertyChangeListener ran and created that thread.
			case GD:
				eventThread.post(event);
				return;
			case CALLER:
				for(int i = 0; i < propertyListeners.size(); i++) {
					PropertyChangeListener listener = (PropertyChangeListener)propertyListeners.elementAt(i);
					if(filter < 0) listener.propertyChange(event);
					else if(filter == 1 && listener instanceof CompressedJavaSource) listener.propertyChange(event);
				}
				return;
			case SWING:
				SwingUtilities.invokeLater(new Runnable() {
					public final void run() {
						for(int i = 0; i < propertyListeners.size(); i++) {
							try {
								((PropertyChangeListener)propertyListeners.elementAt(i)).propertyChange(event);
							} catch(Exception e) { }
						}
					}
				});
				return;
			case ONESHOT: {
				Runnable notifier = new Runnable() {
					public final void run() {
						for(int i = 0; i < propertyListeners.size(); i++) {
							PropertyChangeListener listener = (PropertyChangeListener)propertyListeners.elementAt(i);
							if(filter < 0) listener.propertyChange(event);
							else if(filter == 1 && listener instanceof CompressedJavaSource) listener.propertyChange(event);
						}
					}
				};
				// ONESHOT starts a new thread per event, so the caller never waits for listeners.
				new Thread(notifier).start();
				break;
			}
			default:
				break;
		}
	}

	final void firePropEventSimple(int oldValue, int eventType) {
		firePropEventFiltered(oldValue, eventType, GD, -1);
	}

	final void fireObjectEvent(Object value, int eventType, int mode) {
		// Unlike postPropertyEvent, failures here are swallowed as a whole.
		if(propertyListeners.size() == 0) return;
		try {
			PropertyChangeEvent event = new PropertyChangeEvent(this, toString(), value, Integer.valueOf(eventType));
			event.setPropagationId(String.valueOf(getID()));
			// GD queues and CALLER delivers directly, as for integer events.
			if(mode == GD) {
				eventThread.post(event);
				return;
			}
			if(mode == CALLER) {
				for(int i = 0; i < propertyListeners.size(); i++)
					((PropertyChangeListener)propertyListeners.elementAt(i)).propertyChange(event);
				return;
			}
			// Only GD, CALLER and SWING are handled; SWING goes through SwingEventDispatch.
			if(mode == SWING) SwingUtilities.invokeLater(new SwingEventDispatch(this, event, eventType, value));
		} catch(Exception e) { }
	}

	private void initVideoBuffers() {
		try {
			// Audio-only graphs unlock the aspect and get no buffers.
			if(audioOnly) {
				aspectLocked = false;
				return;
			}
			// 24- and 32-bit frames get RGB images; YUV frames of 16 bits or fewer use their own
			// depth. Any other depth leaves frameImage null, the cast below throws, and the outer
			// catch leaves videoPanel unset.
			if(getBitDepth() == 24) frameImage = new NioImage(videoWidth, videoHeight, 24);
			else if(getBitDepth() == 32) frameImage = new NioImage(videoWidth, videoHeight, 32);
			else if(yuvMode && getBitDepth() <= 16) frameImage = new NioImage(videoWidth, videoHeight, getBitDepth());
			// native writes frames straight into the NioImage buffer; frameBuffer aliases its
			// pixel array.
			setNIOBuffer(getHandle(), ((NioImage)frameImage).buffer, 0);
			frameBuffer = ((NioImage)frameImage).pixels;
			// The Swing panel is created on the EDT; if invokeAndWait fails with an exception the
			// panel is built on the current thread.
			if(j2dMode && SwingUtilities.isEventDispatchThread()) videoPanel = new VideoPanel();
			else {
				Runnable createPanel = new Runnable() {
					public final void run() {
						videoPanel = new VideoPanel();
					}
				};
				try {
					SwingUtilities.invokeAndWait(createPanel);
				} catch(Exception e) {
					videoPanel = new VideoPanel();
				}
			}
		} catch(Exception e) { }
	}

	final void recreateFrameImage() {
		// Used after the video size changes; the media size follows the new video size.
		mediaWidth = videoWidth;
		mediaHeight = videoHeight;
		// J2D and poll modes get a new NIO image registered with native at the new size.
		if((getOutFlags() & 0xe) != 0) {
			if(getBitDepth() == 24) frameImage = new NioImage(videoWidth, videoHeight, 24);
			else if(getBitDepth() == 32) frameImage = new NioImage(videoWidth, videoHeight, 32);
			else if(yuvMode && getBitDepth() <= 16) frameImage = new NioImage(videoWidth, videoHeight, getBitDepth());
			setNIOBuffer(getHandle(), ((NioImage)frameImage).buffer, 0);
			frameBuffer = ((DataBufferByte)frameImage.getWritableTile(videoWidth, videoHeight).getDataBuffer()).getData();
			return;
		}
		if(!dd7Mode && !d3d9Mode) {
			// VMR9 gets a new ABGR grab target; GDI and the VMR7/EVR modes need nothing.
			if(vmr9Mode) {
				try {
					frameImage = new BufferedImage(videoWidth, videoHeight, BufferedImage.TYPE_4BYTE_ABGR);
					frameBuffer = ((DataBufferByte)frameImage.getWritableTile(videoWidth, videoHeight).getDataBuffer()).getData();
				} catch(Exception e) { }
			}
			return;
		}
		// DD7/D3D9 reuse the existing mapped buffer with the new dimensions; without an image the
		// mapped file is opened and a frame read.
		if(frameImage != null) {
			try {
				frameImage = new NioImage(((NioImage)frameImage).mappedBuffer, videoWidth, videoHeight, rgb32 ? 32 : 24);
			} catch(Exception e) {
				e.printStackTrace();
			}
			frameBuffer = ((NioImage)frameImage).pixels;
			return;
		}
		try {
			RandomAccessFile randomAccessFile = new RandomAccessFile(DSEnvironment.getProperty(11)+""+getHandle()+".dat", "r");
			frameImage = new NioImage(this, randomAccessFile, videoWidth, videoHeight, rgb32 ? 32 : 24);
			frameBuffer = ((NioImage)frameImage).pixels;
			getImage();
		} catch(Exception e) { }
	}

	public void lockAspectRatio(boolean locked) {
		this.aspectLocked = locked;
		// Keeps bit 0 of renderFlags in step with aspectLocked.
		if(locked) {
			renderFlags |= 1;
			return;
		}
		renderFlags &= 0xfffe;
	}

	public boolean getAspectLocked() {
		return aspectLocked;
	}

	public int[] getAspectRatio() {
		// An explicit aspect from the media wins; otherwise videoAspect 1.25 gives {125, 100};
		// {-1, -1} if neither is known.
		if(formatInfo[5] > 0) return new int[]{formatInfo[5], formatInfo[6]};
		if(videoAspect > 0.0f) return new int[]{(int)(videoAspect * 100.0f), 100};
		return new int[]{-1, -1};
	}

	/**
	 * Flips the image: bit 0 vertical, bit 1 horizontal.
	 */
	public int flipImage(int flags) {
		// Only RGB graphs with an accessible frame can flip; others return 0.
		if(!audioOnly && !headlessMode && !vmr7Mode && !evrMode && !yuvMode) {
			if((getOutFlags() & 0xe) == 0) {
				// Native modes flip in the renderer; Java-side flags are updated too only when bit
				// 2 (4) is set.
				nativeSetControlParameter(getHandle(), 1, 0, flags);
				if((flags & 4) == 0) return flags;
			}
			try {
				if(frameImage == null) getImage();
				NioImage image = (NioImage)frameImage;
				// Clearing bit 0 means bottom-up, which is inverted for images below 24 bits, so
				// the vertical flip keeps the same visible meaning for 16-bit data.
				image.bottomUp = (flags & 1) == 0;
				image.mirrored = (flags & 2) != 0;
				if(image.bitDepth < 24) image.bottomUp = !image.bottomUp;
			} catch(Exception e) { }
			// Native modes report all flags back; Java modes report only the vertical bit.
			if((getOutFlags() & 0xe) == 0) return flags;
			return flags & 1;
		}
		return 0;
	}

	final String getFrameTitle(Component component) {
		// No title is reported in fullscreen, and setupVMR gets null then.
		if(fullScreen) return null;
		try {
			if(component instanceof Frame) return ((Frame)component).getTitle();
			return getFrameTitle(component.getParent());
		} catch(NullPointerException e) {
			// Walking past the top of the hierarchy without finding a Frame ends here with a
			// single space.
			return " ";
		}
	}

	final Frame getParentFrame(Component component) {
		if(component instanceof Frame) return (Frame)component;
		// Returns null when no Frame ancestor exists, so callers on detached components get a
		// NullPointerException, which they catch.
		if(component.getParent() == null) return null;
		return getParentFrame(component.getParent());
	}

	/**
	 * Checks a WMProfile filter info against the media's tracks and fills in missing frame sizes.
	 */
	final DSFilterInfo resolveFilterInfo(DSFilterInfo filter) {
		// For EDITABLE graphs the audio/video presence is first recomputed from the track queries.
		if(type == EDITABLE) {
			audioOnly = ((DSMovie)this).getIndTrackType(0, 0) == null && ((DSMovie)this).getIndTrackType(0, 1) != null;
			noAudio = ((DSMovie)this).getIndTrackType(1, 0) == null && ((DSMovie)this).getIndTrackType(0, 0) != null;
		}
		if(filter == null) return getDefaultFilterInfo();
		// Only WMProfile infos are checked; anything else, or null, is replaced by the default
		// info.
		if(filter.getName().equalsIgnoreCase("WMProfile")) {
			try {
				// A numeric path is a profile id: without audio only ids 21 and 22 pass,
				// audio-only graphs accept only ids 14..20, and other graphs accept any id.
				int id = Integer.parseInt(filter.getPath());
				if(noAudio && id != 21 && id != 22) return getDefaultFilterInfo();
				if(!audioOnly || id >= 14 && id <= 20) return filter;
				return getDefaultFilterInfo();
			} catch(NumberFormatException nfe) {
				try {
					int toHndl;
					// A non-numeric path is profile text; a width value of 0 or less after
					// biwidth=" is replaced by videoWidth. The splice removes one character, e.g.
					// biwidth="0" becomes biwidth="640".
					if(((toHndl = filter.getPath().indexOf("biwidth=")) > 0) && Integer.valueOf(filter.getPath().substring(toHndl+9, filter.getPath().indexOf("\"", toHndl+9))).intValue() <= 0) {
						StringBuffer source = new StringBuffer();
						source.append(filter.getPath().substring(0, toHndl+9));
						source.append(String.valueOf(videoWidth));
						source.append(filter.getPath().substring(toHndl+10, filter.getPath().length()));
						filter.setPath(source.toString());
					}

					if(((toHndl = filter.getPath().indexOf("biheight=")) > 0) && Integer.valueOf(filter.getPath().substring(toHndl+10, filter.getPath().indexOf("\"", toHndl+10))).intValue() <= 0) {
						StringBuffer source = new StringBuffer();
						source.append(filter.getPath().substring(0, toHndl+10));
						source.append(String.valueOf(videoHeight));
						source.append(filter.getPath().substring(toHndl+11, filter.getPath().length()));
						filter.setPath(source.toString());
					}
					// A profile without a waveformatex part gets bit 0 of wmProfileFlags; one
					// without videoinfoheader gets bit 1.
					if(filter.getPath().indexOf("waveformatex") < 0) {
						filter.wmProfileFlags |= 1;
					}
					if(filter.getPath().indexOf("videoinfoheader") < 0) {
						filter.wmProfileFlags |= 2;
					}
				} catch(Exception e) { }
				return filter;
			}
		}
		return getDefaultFilterInfo();
	}

	/**
	 * Returns the native graph handle; implemented by the subclasses.
	 */
	long getHandle() {
		return -1L;
	}

	final Object getSyncLock() {
		// Created on first use by whichever thread calls first.
		if(syncLock == null) syncLock = new Object();
		return syncLock;
	}

	public void graphChanged() {
		// Refreshes movieInfo (duration, capabilities) after the graph is changed.
		getMovieInfo(getHandle(), movieInfo);
	}

	public DSAudioStream getAudioStream() {
		if(deliverAudio) return audioStream;
		return null;
	}

	public boolean getActive() {
		// In DD7, D3D9 and J2D modes the graph only counts as active once startGraph has set
		// running.
		if(active && autoDrawMode) return running;
		return active;
	}

	public RendererControls getRendererControls() {
		if(!active) throw new DSJException("Graph not active", DSJException.E_NOT_ACTIVE);
		// The controls object is created once and reused.
		if(rendererControls != null) return rendererControls;
		rendererControls = RendererControls.getControls(this);
		return rendererControls;
	}

	/**
	 * Connects a sink to the running graph.
	 *
	 * @param sink one of the sink subclasses
	 * @return the native connection result
	 */
	public int connectSink(Sink sink)
	{
		if(!active) throw new DSJException("Graph not active", DSJException.E_NOT_ACTIVE);
		// A sink can be connected to only one graph at a time; sink.connected guards that.
		if(sink.connected) throw new DSJException("Sink already connected", DSJException.E_WRONG_STATE);
		// Events are suspended during the connection and native is told the same through
		// suspendEvents.
		suspendEvents(true);
		// For sinks of major type 0 or 2 writing a Windows Media file, the video encoder info is
		// checked and completed by resolveFilterInfo.
		if((sink.majorType == 2 || sink.majorType == 0) &&
			sink.getOutputPath() != null && sink.getVideoEncoderInfo() != null &&
			DSJUtils.isWindowsMediaFile(sink.getOutputPath())) {
			sink.setVideoEncoder(resolveFilterInfo(sink.getVideoEncoderInfo()));
		}

		if(this instanceof DSGraph)
			setRepaintWaiting(false);

		// A 100 ms pause comes before the native connection.
		try { Thread.sleep(100L); } catch(Exception e) { }

		int result;
		// Negative results throw; values below -1000 are shown as HRESULTs.
		if((result = nativeConnectSink(getHandle(), sink)) < 0)
			throw new DSJException(
					"Can't connect sink: "+
						(result < -1000 ? DSJException.hresultToHexString(result) : String.valueOf(result)),
					DSJException.E_SINK_CONNECT);
		sink.connected = true;
		connectedSink = sink;
		// Past the check above the result is 0 or more, so sinkConnected becomes true.
		sinkConnected = result >= 0;
		if(sinkConnected && sink instanceof FileSink) {
			if(type != MOVIE && type != DVD) {
				// A FileSink result of 1 moves a capture graph to ARMED, and a DV graph to T2F in
				// VCR mode or C2F otherwise. MOVIE and DVD graphs announce EXPORT_STARTED instead.
				if(type == CAPTURE && result == 1) {
					((DSCapture)this).setState(DSCapture.ARMED);
					firePropEventSimple(-1, CAP_STATE_CHANGED);
				} else if(type == DV && result == 1) {
					int devMode = ((DSDVCam)this).getDeviceMode();
					((DSDVCam)this).setState(devMode == DSDVCam.VCR ? DSDVCam.T2F : DSDVCam.C2F);
					firePropEventSimple(-1, DV_STATE_CHANGED);
				}
			}
			else firePropEventSimple(-1, EXPORT_STARTED);
		}
		// A sink without flag bit 0 runs without display, so repainting pauses; removeSink and
		// addNotify check the same bit.
		if((sink.flags & 1) == 0) try { repaintThread.setRunning(false); } catch(Exception e) { }
		if(sink.majorType == 2 && type == GRAPH) {
			((DSGraph)this).exporting = true;
			((DSGraph)this).requestProgress();
		}
		// Events resume before play so the state-change and export events above can be delivered.
		suspendEvents(false);
		play();

		return result;
	}

	public boolean removeSink() {
		if(!active) throw new DSJException("Graph not active", DSJException.E_NOT_ACTIVE);
		// Returns false when no sink is connected.
		if(sinkConnected && connectedSink != null){
			// native returns whether the sink is still connected; repainting resumes for sinks
			// that had paused it.
			sinkConnected = nativeRemoveSink(getHandle());
			if((connectedSink.flags & 1) == 0) try { repaintThread.setRunning(true); } catch(Exception e) { }
			connectedSink.connected = false;
			connectedSink = null;
			if(!sinkConnected) firePropEventSimple(-1, EXPORT_DONE);
			// true only when native confirms the sink is gone; EXPORT_DONE is fired in that case.
			return sinkConnected ? false : true;
		}
		return false;
	}

	public void setAviExportOptions(int flag, int nat, int speed, boolean linear, int fps) {
		if(!active) throw new DSJException("Graph not active", DSJException.E_NOT_ACTIVE);
		nativeSetAviOptions(graphHandle, flag, nat, speed, linear, fps);
	}

	public boolean isSubGraph() { return subGraph; }

	final void suspendEvents(boolean suspend) {
		eventsSuspended = suspend;
		try { eventThread.clear(); }
		catch(Exception e) { }
		// Category 0 carries the suspend state to native: 1 suspends and 0 resumes.
		nativeSetControlParameter(getHandle(), 0, 0, suspend ? 1 : 0);
	}

	/**
	 * Entry point for native notifications. args[0] is the category, args[1] the event,
	 * the rest event specific values.
	 */
	void nativeCallback(int[] args) {
		// While suspended, every native notification is dropped, including buffer events, rather
		// than queued.
		if(eventsSuspended) return;
		// Category 0 holds transport, buffer and export notifications from native; args[1] is the
		// event.
		if(args[0] == 0) {
			switch(args[1]) {
				case 1:
					firePropEventSimple(-1, DONE);
					return;
				// Export progress goes to the EDT with args[2] as the old value.
				case EXPORT_PROGRESS:
					firePropEvent(args[2], EXPORT_PROGRESS, SWING);
					return;
				// Sets frameArrived, which RepaintThread waits for in frame-locked mode.
				case FRAME_NOTIFY:
				case KF_NOTIFY:
					frameArrived = true;
					firePropEvent(args[2], args[1], GD);
					return;
				// J2D frames (neither poll bit) are copied into frameImage here, args[3] giving
				// the amount; with FRAME_CALLBACK in a Java mode listeners also get FRAME_NOTIFY.
				case NIO_UPDATE:
					if((getOutFlags() & 0xc) == 0) ((NioImage)frameImage).readFrame(args[3]);
					if((getOutFlags() & FRAME_CALLBACK) != 0 && (getOutFlags() & 0xe) != 0) firePropEvent(args[2], FRAME_NOTIFY, GD);
					return;
				case FILTER_CHANGED:
					try {
						// args[2] is the pointer of the changed filter; its cached pin list and
						// info are invalidated so they are read again. An unknown pointer throws
						// and is ignored.
						DSFilter filter = findCachedFilter((long)args[2]);
						filter.pins = null;
						filter.getFilterInfo().changed();
						return;
					} catch(Exception e) {
						return;
					}
				case SIZE_CHANGED:
					// BDA graphs ignore size changes.
					if(type != BDA) {
						readFormat();
						if(frameImage != null) {
							// A plain BufferedImage (the VMR9 grab target) is rebuilt as 3-byte
							// BGR; NIO images are rebuilt only in Java modes; DD7/D3D9 keep
							// theirs.
							if(!(frameImage instanceof NioImage)) {
								frameImage = new BufferedImage(videoWidth, videoHeight, BufferedImage.TYPE_3BYTE_BGR);
								frameBuffer = ((DataBufferByte)frameImage.getWritableTile(videoWidth, videoHeight).getDataBuffer()).getData();
							} else if((outFlags & 0xe) != 0) {
								frameImage = new NioImage(videoWidth, videoHeight, getBitDepth());
								setNIOBuffer(getHandle(), ((NioImage)frameImage).buffer, 0);
								frameBuffer = ((NioImage)frameImage).pixels;
							}
						}
						// In Java modes the component is the VideoPanel, a JComponent, so its
						// preferred size follows the new video size.
						if((outFlags & 0xe) != 0) ((JComponent)asComponent()).setPreferredSize(new Dimension(videoWidth, videoHeight));
						firePropEvent(-1, FORMAT_CHANGED, SWING);
						return;
					}
					break;
				// Handled on the EDT; args[2] packs width in the high 16 bits and height in the
				// low 16, e.g. (720 << 16) | 576.
				case DVD_FORMAT_CHANGED: {
					DSDvd dvd = (DSDvd)this;
					SwingUtilities.invokeLater(new Runnable() {
						public final void run() {
							videoWidth = args[2] >> 16 & 0xffff;
							videoHeight = args[2] & 0xffff;
							// Events are suspended while the frame image is rebuilt and the DVD
							// adjusts, so no frame callback sees a half-built image.
							eventsSuspended = true;
							recreateFrameImage();
							dvd.dvdFormatChange(dvd.getHandle());
							eventsSuspended = false;
							firePropEvent(-1, FORMAT_CHANGED, SWING);
						}
					});
					return;
				}
				case TS_BUFFER_FILLED:
				case SAMPLE_BUFFER_FILLED:
				case TRANS_IN_PLACE:
				case TABLE_RECEIVED:
					try {
						DSSampleBuffer buffer;
						// args[4] is the buffer id; an unknown id drops the event.
						if((buffer = findSampleBuffer(args[4])) == null) return;
						// A negative size in args[2] makes the buffer discard args[3] instead of
						// reading it.
						if(args[2] < 0) {
							buffer.discard(args[3]);
							return;
						}
						if(!buffer.read(args[3], args[2])) return;
						// Bits 5..6 of the buffer flags give the delivery mode: 0x20 calls
						// listeners on this thread (CALLER), 0x40 uses the EDT (SWING), 0 queues
						// (GD).
						int mode = (buffer.getFlags() & 0x60) >> 5;
						if(args[1] != TS_BUFFER_FILLED && args[1] != SAMPLE_BUFFER_FILLED && args[1] != TABLE_RECEIVED) {
							if(args[1] == TRANS_IN_PLACE) {
								buffer.applyTransform();
								return;
							}
						} else {
							PropertyChangeListener listener;
							// A dedicated listener gets the event synchronously on the native
							// thread, with the buffer as old value, and the general listeners
							// aren't notified.
							if((listener = getPropListener(args[1])) != null) {
								PropertyChangeEvent event = new PropertyChangeEvent(this, toString(), buffer, Integer.valueOf(args[1]));
								event.setPropagationId(String.valueOf(getID()));
								listener.propertyChange(event);
								return;
							}
						}
						// TS, sample and table events without a dedicated listener go to the
						// general listeners in the buffer's mode.
						fireObjectEvent(buffer, args[1], mode);
						return;
					} catch(Exception e) {
						e.printStackTrace();
						return;
					}
				case EXPORT_FINISHING:
					firePropEvent(-1, EXPORT_FINISHING, SWING);
					return;
				case EXPORT_DONE:
				case SAVE_DONE: {
					// Cleared before the EDT work so no sink is considered connected from here on.
					sinkConnected = false;
					Runnable finishExport = new Runnable() {
						public final void run() {
							// Runs on the EDT and waits for it: a save with a savePath reopens the
							// movie from it, otherwise native export is cancelled.
							DSMovie graph = (DSMovie)DSEnvironment.getGraph(getID());
							if(args[1] == SAVE_DONE && graph.savePath != null) {
								graph.reopenWith(graph.savePath);
								return;
							}
							graph.nativeCancelExport(getHandle());
						}
					};
					try {
						SwingUtilities.invokeAndWait(finishExport);
					} catch(Exception e) { }
					// queueExportEvents switches delivery from the EDT to the event queue.
					if(!queueExportEvents) firePropEvent(-1, args[1], SWING);
					else firePropEvent(-1, args[1], GD);
					// After export only VMR7 and EVR graphs are disposed.
					if(!vmr7Mode && !evrMode) return;
					dispose();
					return;
				}
				case DES_ERROR:
					firePropEvent(args[2], DES_ERROR, GD);
					return;
				case 254:
					firePropEvent(args[2], GRAPH_ERROR, GD);
					return;
				case 255:
					firePropEventSimple(-1, LOOP);
					return;
				case VIDEO_BUFFER_REQUEST:
					firePropEvent(-1, VIDEO_BUFFER_REQUEST, GD);
					return;
				case OVERLAY_BUFFER_REQUEST:
					firePropEvent(args[2], OVERLAY_BUFFER_REQUEST, GD);
					return;
				case AUDIO_BUFFER_REQUEST:
					firePropEvent(args[2], AUDIO_BUFFER_REQUEST, GD);
					return;
				case COMP_BUFFER_FILLED:
					firePropEvent(args[2], COMP_BUFFER_FILLED, GD);
					return;
				case COMP_VIDEO_BUFFER_REQ:
					// Video buffer requests are forwarded only while the graph isn't stopped
					// (state 0 or above), and only to CompressedJavaSource listeners.
					if(state >= 0) firePropEventFiltered(-1, COMP_VIDEO_BUFFER_REQ, CALLER, 1);
					return;
				case COMP_AUDIO_BUFFER_REQ:
					firePropEventFiltered(-1, COMP_AUDIO_BUFFER_REQ, CALLER, 1);
					return;
				case 807:
				case 808:
					firePropEvent(-1, args[1], CALLER);
					return;
				case SYNC_BUFFER_REQ:
				case ASYNC_BUFFER_GET:
				case STREAM_SEEK:
				case RESTART_REQ:
					firePropEventFiltered(args[2], args[1], CALLER, 1);
					return;
				case ASYNC_BUFFER_REQ:
					// While running, async requests use the event queue; otherwise each starts its
					// own thread.
					firePropEventFiltered(args[2], args[1], running ? GD : ONESHOT, 1);
					return;
				case LOCK_BUFFER: {
					DSSampleBuffer buffer;
					if((buffer = findSampleBuffer(args[4])) == null) return;
					// Locks the buffer named by args[4]; unknown ids are ignored.
					buffer.lock(true);
					return;
				}
				default:
					break;
			}
			return;
		}
		// Graph events: some codes are handled here and the rest are forwarded with the code as
		// old value.
		if(args[0] == GRAPH_EVENT) {
			switch(args[1]) {
				// BUFFER_COMPLETE is sent only if a BUFFERING event (code 17) came before it.
				case 14:
					if(buffering) {
						firePropEvent(0, BUFFER_COMPLETE, SWING);
						buffering = false;
					}
					break;
				case 17:
					firePropEvent(0, BUFFERING, SWING);
					buffering = true;
					break;
				// Only VMR7/EVR react: on the EDT the saved bounds are restored, fullscreen is
				// left, and playback resumes unless the end was reached without looping.
				case 18: {
					if(!vmr7Mode && !evrMode) break;
					SwingUtilities.invokeLater(new Runnable() {
						public final void run() {
							DSFiltergraph.this.setBounds(lastBounds[0], lastBounds[1], lastBounds[2], lastBounds[3]);
							fullScreen = false;
							if(DSFiltergraph.this.getTime() != DSFiltergraph.this.getDuration() || DSFiltergraph.this.getLoop()) DSFiltergraph.this.setRate(1.0f);
						}
					});
					return;
				}
				case 31: {
					// args[3] of 0 reports a lost device as GRAPH_ERROR and disposes the graph
					// later on the EDT; other values report a connected device.
					firePropEventSimple(args[3] == 0 ? GE_DEVICE_LOST : GE_DEVICE_CONNECTED, GRAPH_ERROR);
					Runnable doDispose = new Runnable() {
						public final void run() {
							DSFiltergraph.this.dispose();
						}
					};
					if(args[3] == 0) SwingUtilities.invokeLater(doDispose);
					return;
				}
				// This code is consumed without an event.
				case 269:
					return;
				default:
					break;
			}
			firePropEventSimple(args[1], GRAPH_EVENT);
			return;
		}
		// Mouse and key events are forwarded only when MOUSE_ENABLED was set; otherwise they fall
		// through the remaining checks and are dropped.
		if(args[0] == MOUSE_EVENT && mouseEnabled) {
			SwingUtilities.invokeLater(new Runnable() {
				public final void run() {
					postNativeMouseEvent(DSFiltergraph.this, args);
				}
			});
			return;
		}
		if(args[0] == KEY_EVENT && mouseEnabled) {
			SwingUtilities.invokeLater(new Runnable() {
				public final void run() {
					postNativeKeyEvent(DSFiltergraph.this, args);
				}
			});
			return;
		}
		if(args[0] == SUBCLASS_EVENT) {
			// Subclass event 23: args[3] is the new frame width and args[2] packs the aspect as (x
			// << 8) | y, e.g. (16 << 8) | 9.
			if(args[1] == 23) {
				//frame width and aspect ratio changed
				if((getOutFlags() & 0xe) != 0 && args[3] != frameImage.getWidth()) {
					frameImage = new NioImage(args[3], videoHeight, getBitDepth());
					setNIOBuffer(getHandle(), ((NioImage)frameImage).buffer, 0);
					frameBuffer = ((DataBufferByte)frameImage.getWritableTile(args[3], videoHeight).getDataBuffer()).getData();
				}
				// An unchanged aspectX ends here without re-firing; the frame image may still have
				// been resized above.
				if(aspectX != args[2] >> 8) {
					aspectX = args[2] >> 8;
					aspectY = args[2] & 0xff;
					if(anamorphic) {
						// Anamorphic 16:9 widens to formatInfo[1]/9*16, e.g. 576 becomes 1024; any
						// other aspect uses the coded width.
						if(aspectX == 16.0f) videoWidth = (int)(formatInfo[1] / aspectY * aspectX);
						else videoWidth = formatInfo[0];
						if(!j2dMode) setPreferredSize(new Dimension(videoWidth, videoHeight));
						else {
							videoPanel.applyAspect();
							videoPanel.setPanelSize(-1, -1, videoWidth, videoHeight);
							videoPanel.setPreferredSize(new Dimension(videoWidth, videoHeight));
						}
						firePropEventSimple(-1, FORMAT_CHANGED);
						return;
					}
					if(j2dMode) {
						videoPanel.applyAspect();
						firePropEventSimple(-1, FORMAT_CHANGED);
					}
					return;
				}
			}
			firePropEventSimple(-1, args[1]);
			return;
		}
		if(args[0] == EXT_API_EVENT) {
			// Bit 16 in an extension event marks this graph as a subgraph.
			if((args[1] & 0x10000) == 0x10000) subGraph = true;
			// DECKLINK events have both bits of 0x11000 set; 69633 is forwarded with args[2] as
			// old value and 69634 carries raw bytes.
			if((args[1] & 0x11000) == DECKLINK) {
				switch(args[1]) {
					case 69633:
						firePropEventSimple(args[2], args[1]);
						return;
					case 69634: {
						//bytes packed big endian into the ints following args[1]
						int length;
						// Length is bits 24..27 of args[2] plus 3, and the bytes are read
						// big-endian from args[2] on: 0x02AABBCC gives 5 bytes, 02 AA BB CC and
						// then the top byte of args[3].
						byte[] data = new byte[length = (args[2] >> 24 & 0xf) + 3];
						for(int b = 0; b < length; b++) {
							data[b] = (byte)(args[2 + b / 4] >> 8 * (3 - b % 4));
						}
						fireObjectEvent(data, args[1], CALLER);
						break;
					}
					default:
						break;
				}
			}
		}
	}

	public boolean hasMediaOfType(int mediaType) {
		// 1 asks about audio; any other value asks about video.
		if(mediaType == 1) return noAudio ? false : true;
		return audioOnly ? false : true;
	}

	public boolean isFullScreen() { return fullScreen; }

	public int[] getAudioProperties() {
		int[] values = getAudioFormatInt(getHandle());
		// Index mapping shared with DSAudioStream: [2] sample rate, [5] bits, [1] channels.
		return new int[]{values[2], values[5], values[1]}; //sample rate, bit depth, channels
	}

	public void setEvent(PropertyChangeEvent pce, int mode) {
		postPropertyEvent(pce, mode, -1);
	}

	static native String getDLLVersion();
	static native void initMethodIDs();
	native long initInstance(int renderMode);
	native boolean initializeGraph(long graphHandle, int flags);
	synchronized native boolean releaseGraph(long graphHandle, boolean disposeCalled, int envFlags);
	native long setNIOBuffer(long graphHandle, ByteBuffer buffer, int imFlags);
	native int getBufferSize(long graphHandle);
	native int getFormatInfo(long graphHandle, int[] _formatInfo);
	native int getMovieInfo(long graphHandle, long[] _movieInfo);
	native int fillBuffer(long graphHandle, byte[] _buffer, int offset, int length);

	final void startGraph(long handle) {
		// Audio presence is taken from native when the graph starts.
		noAudio = !hasAudio(handle);
		// Audio-only canvases get a 400x1 size, so layouts keep a visible strip.
		if(audioOnly) setSize(new Dimension(400, 1));
		DSEnvironment.registerGraph(this);
		// An already-built filter cache is refreshed before streaming starts.
		if(filterCache != null) listFilters();
		startDS(handle);
		// running releases EventDispatchThread in auto-draw modes and keeps RepaintThread looping.
		running = true;
	}

	native void startDS(long graphHandle);
	native void stopDS(long graphHandle);
	native int handleMovieTransport(long graphHandle, int[] _transportArgs, int cmd);
	native int nativeGetTime(long graphHandle);
	native void nativeSetTime(long graphHandle, int ms);
	native float nativeGetRate(long graphHandle);
	native float nativeGetFrameRate(long graphHandle);
	native float nativeGetEffectiveFrameRate(long graphHandle);
	native int nativeSetVolume(long graphHandle, int which, int volume);
	native long nativeGetVolume(long graphHandle, int which);
	native int nativeSetLooping(long graphHandle, boolean b);
	native void nativeGoFullScreen(long graphHandle, Component w);
	native void nativeLeaveFullScreen(long graphHandle, Component c);
	native void update(long graphHandle);
	native int setDestRect(long graphHandle, int x, int y, int width, int height, int u, int v, int q);
	native int initJAWT(String jawtPath);
	native int setupVMR(long graphHandle, String title, int width, int height);

	public void update(Graphics g)
	{
		// AWT updates are passed on only while active and not in ignore-repaint mode.
		if(active && !getIgnoreRepaint()) {
			try { super.update(g); } catch(Exception e) { }
		}
	}

	public void redraw() {
		// Only DD7, D3D9 and GDI draw through here; suspended events, inactive graphs and
		// undisplayable canvases skip drawing.
		if(!active || !(dd7Mode || d3d9Mode || gdiMode) || audioOnly || eventsSuspended || !isDisplayable()) return;
		int ct = 0;
		if(drawDirect) {
			// The first direct call only fetches the Graphics and draws nothing; later calls reuse
			// it.
			if(paintGraphics == null) { paintGraphics = getGraphics(); return; }
			ct = doPaint(paintGraphics, backgroundRGB, renderFlags);
		}
		else try {
			// Without direct drawing the prebuilt paint event is queued for AWT instead, and ct
			// stays 0.
			eventQueue.postEvent(paintEvent);
		} catch(Exception e) { }
		// Failures below -100 count only while each comes within 2 seconds of the previous one;
		// the 11th counted failure, e.g. eleven 100 ms apart, disposes the graph.
		if(ct < -100) {
			//more than 10 failures within 2 seconds dispose the graph
			if(System.currentTimeMillis()-lastRepaintTime < 2000) renderErrorCount++;
			else renderErrorCount = 1;
			if(renderErrorCount > 10) {
				firePropEvent(-5000, GRAPH_ERROR, ONESHOT);
				DSJUtils.logln("Error in rendering system "+DSJException.hresultToHexString(ct));
				dispose();
			}
			lastRepaintTime = System.currentTimeMillis();
		}
	}

	public void paint(Graphics g)
	{
		if(!active || !isDisplayable() || audioOnly) return;
		try {
			// A set-up VMR9 renderer repaints itself natively.
			if(vmr9Mode && notified) {
				refreshVMR(getHandle());
				return;
			}
			// Any renderer bit within 0x7e (J2D, poll, headless, VMR, EVR) makes AWT paint calls
			// do nothing; DD7, D3D9 and GDI go on.
			if(getIgnoreRepaint() || ((outFlags & 0x7e) > 1)) return;
			// With direct drawing, paints on the EDT are skipped because RepaintThread draws the
			// frames.
			if(drawDirect && Thread.currentThread().getName().indexOf("AWT-EventQueue") != -1) return;
			if(debugLevel > 256) System.out.println(getHandle()+" paint called by: "+Thread.currentThread().getName());
			int ct;
			// Here every failure counts, with no time window; the 11th disposes the graph.
			if((ct = doPaint(g, backgroundRGB, renderFlags)) < -100) {
				renderErrorCount++;
				if(renderErrorCount > 10) {
					firePropEvent(-5000, GRAPH_ERROR, CALLER);
					DSJUtils.logln("Error in rendering system "+DSJException.hresultToHexString(ct));
					dispose();
				}
			}
		}
		catch(Exception e) {
			if(debugLevel > 1) e.printStackTrace();
		}
	}

	native int doPaint(Graphics g, int c, int r);
	native boolean refreshVMR(long graphHandle);
	native void getAudioFormat(long graphHandle, int[] r);
	native int[] getAudioFormatInt(long graphHandle);
	native int readAudio(long graphHandle, byte[] buffer, int length);
	native boolean hasAudio(long graphHandle);
	native boolean getFilters(long graphHandle, Vector entries);
	native long addFilter(long graphHandle, String name, String pathOrClsid, String jpa, int id);
	native long findFilterByName(long graphHandle, String name);
	native long nativeFindRenderer(long graphHandle, int audio);
	native boolean reloadFilter(long graphHandle, String name);
	native boolean nativeRemoveFilter(long graphHandle, String name, int cleanup, boolean doReconnect);
	native int connect(long graphHandle, String nameout, String namein, String pinOut, String pinIn, boolean force);
	static native int setFilterParameter(long graphHandle, String name, long fpointer, String o, String i, byte[] data);
	native long getNativeDevicePointer(long graphHandle, int category);
	native int nativeConnectSink(long graphHandle, Sink sink);
	native boolean nativeRemoveSink(long graphHandle);
	native boolean nativeSetAviOptions(long graphHandle, int compressionQuality, int fps, int lim, boolean linear, int channels);
	native int nativeInsertOverlay(long graphHandle, int asset);
	native int nativeInsertFilter(long graphHandle, DSFilterInfo upstream, DSFilterInfo downstream, DSFilterInfo insert);
	native long nativeConnectDump(long graphHandle, String filterName, long filterHandle, int pinIndex, String mediaSubType);
	native int nativeSetClockSource(long graphHandle, String name, long filterHandle);
	native int nativeInsertAccessPoint(long graphHandle, String filterName, long filterHandle, String pinName, String otherName, long otherHandle, long[] details);
	native long setCompressedBuffer(long graphHandle, long fieldId, ByteBuffer to, int bufferSize, int fileFlags);
	native int nativeSetAudioRenderer(long graphHandle, String name);
	native int nativeSetStringParam(long graphHandle, int category, int type, String str);
	synchronized native int nativeSetParameter(long graphHandle, int category, int type, int parameter);
	native int nativeSetControlParameter(long graphHandle, int category, int type, int parameter);
	native int nativeGetParameter(long graphHandle, int category, int type);
	synchronized native int nativeSetMultiParameter(long graphHandle, int[] _transportArgs, String name);
	native int[] nativeGetMultiParameter(long graphHandle, int encType, int category);
	native int nativeSendRawCommand(long graphHandle, int command, int filterID, byte[] arg);
	native int callbackDone(long graphHandle, int msg, int id, int s);

	/**
	 * Loads an image from the classpath, falls back to the file system.
	 */
	private Image loadImageResource(String iPath)
	{
		Image i = null;
		try {
			// The classpath resource is read in a loop sized by available(); any failure, e.g. a
			// missing resource, falls back to a file path relative to the working directory.
			InputStream is = getClass().getResourceAsStream("/"+iPath);
			byte[] data = new byte[is.available()];
			int read;
			for(int t = 0; t < data.length && (read = is.read(data, t, is.available())) >= 0; t += read);
			i = Toolkit.getDefaultToolkit().createImage(data);
		} catch(Exception e) { try { i = Toolkit.getDefaultToolkit().createImage(new File(iPath).getAbsolutePath());
		} catch(Exception ess) { } }

		return i;
	}

	final DSFilterInfo getDefaultFilterInfo() {
		// Same track recomputation as resolveFilterInfo for EDITABLE graphs.
		if(type == EDITABLE) {
			audioOnly = ((DSMovie)this).getIndTrackType(0, 0) == null && ((DSMovie)this).getIndTrackType(0, 1) != null;
			noAudio = ((DSMovie)this).getIndTrackType(1, 0) == null && ((DSMovie)this).getIndTrackType(0, 0) != null;
		}
		// Audio-only content uses the bundled audio profile, video without audio the video
		// profile, anything else doNotRender.
		if(audioOnly) {
			return DSFilterInfo.filterInfoForProfile(readProfileResource("img/audio.prx"));
		}
		else if(noAudio) return DSFilterInfo.filterInfoForProfile(readProfileResource("img/video.prx"));
		return DSFilterInfo.doNotRender();
	}

	final DSFilterInfo getFilterInfoForFile(String path) {
		if(type == EDITABLE) {
			audioOnly = ((DSMovie)this).getIndTrackType(0, 0) == null && ((DSMovie)this).getIndTrackType(0, 1) != null;
			noAudio = ((DSMovie)this).getIndTrackType(1, 0) == null && ((DSMovie)this).getIndTrackType(0, 0) != null;
		}
		// A path containing "wma" or "WMA" also selects the audio profile.
		if(audioOnly || path.indexOf("wma") > -1 || path.indexOf("WMA") > -1) return DSFilterInfo.filterInfoForProfile(readProfileResource("img/audio.prx"));
		else if(noAudio) return DSFilterInfo.filterInfoForProfile(readProfileResource("img/video.prx"));
		return DSFilterInfo.doNotRender();
	}

	static boolean isWindowsMediaPath(String path) {
		// A match at index 0 doesn't count: ".wmv" alone gives false, "a.wmv" true; the extension
		// can appear anywhere, so "a.wmvx" also matches.
		if(path.toLowerCase().indexOf(".asf") <= 0 &&
				path.toLowerCase().indexOf(".wma") <= 0 &&
				path.toLowerCase().indexOf(".wmv") <= 0) return false;
		return true;
	}

	static boolean isAudioPath(String path) {
		if(path.toLowerCase().indexOf(".wav") <= 0 &&
				path.toLowerCase().indexOf(".wma") <= 0 &&
				path.toLowerCase().indexOf(".mp3") <= 0 &&
				path.toLowerCase().indexOf(".m4a") <= 0 &&
				path.toLowerCase().indexOf(".mka") <= 0) return false;
		return true;
	}

	/**
	 * Reads a profile from the classpath (or the file system), keeping printable characters
	 * and collapsing repeated spaces.
	 */
	private String readProfileResource(String resPath) {
		String str = null;
		try {
			InputStream is = getClass().getResourceAsStream("/"+resPath);
			byte[] data = new byte[is.available()];
			int read;
			for(int t = 0; t < data.length && (read = is.read(data, t, is.available())) >= 0; t += read);
			StringBuffer sb = new StringBuffer();
			byte last = -1;
			for(int t = 0; t < data.length; t++) {
				// Keeps bytes 32..125 and skips a space after a space, so "a\r\n  b" becomes "a
				// b".
				if(data[t] >= 32 && data[t] < 126 && !(data[t] == 32 && last == 32)) {
					sb.append(new String(new byte[]{data[t]}));
					last = data[t];
				}
			}
			str = sb.toString();
			sb.setLength(0);
			is.close();
		} catch(Exception e) {
			try {
				StringBuffer sb = new StringBuffer();
				FileInputStream fis = new FileInputStream(new File(resPath).getAbsoluteFile());
				int read;
				int last = -1;
				while((read = fis.read()) >= 0) {
					if(read >= 32 && read < 126 && !(read == 32 && last == 32)) {
						sb.append(new String(new byte[]{(byte)read}));
						last = read;
					}
				}
				str = new String(sb.toString());
				sb.setLength(0);
				fis.close();
			} catch(Exception ee) { ee.printStackTrace(); }
		}
		return str;
	}

	/**
	 * Forwards a native mouse notification (data[1]: 1-3 press, 4-6 double click,
	 * 7-9 release of buttons 1-3, 10 move) as AWT mouse events.
	 */
	static void postNativeMouseEvent(DSFiltergraph graph, int[] data) {
		// Inactive graphs ignore mouse input; outside fullscreen so do hidden components and
		// components in an inactive window.
		if(graph.active) {
			try {
				if(!graph.fullScreen && (!graph.asComponent().isVisible()
						|| !SwingUtilities.getWindowAncestor(graph.asComponent()).isActive())) return;
				// videoRect is reset to the component's screen rectangle; it exists because
				// setFlags creates it when MOUSE_ENABLED is set.
				graph.videoRect.setRect(graph.asComponent().getLocationOnScreen().x,
						graph.asComponent().getLocationOnScreen().y,
						(int)graph.asComponent().getBounds().getWidth(),
						(int)graph.asComponent().getBounds().getHeight());
			} catch(Exception e) {
				return;
			}
			// data[2] and data[3] are screen coordinates; a press at (500, 300) over a component
			// at (400, 200) reaches listeners as (100, 100). Points outside are ignored.
			if(graph.videoRect.contains(data[2], data[3])) {
				int x = data[2] - (int)graph.videoRect.getX();
				int y = data[3] - (int)graph.videoRect.getY();
				int action = data[1];
				switch(action) {
					case 1: {
						// mouseButtons keeps 1, 2 and 4 for held buttons 1..3; drags in case 10
						// depend on it.
						graph.mouseButtons |= 1;
						MouseEvent event = new MouseEvent(graph.asComponent(), MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(), 0, x, y, 1, false, MouseEvent.BUTTON1);
						for(int i = 0; i < graph.asComponent().getMouseListeners().length; i++)
							graph.asComponent().getMouseListeners()[i].mousePressed(event);
						// Listeners are called directly; only when there are none, outside
						// fullscreen, the event is posted to the system queue.
						if(graph.asComponent().getMouseListeners().length == 0 && !graph.fullScreen) {
							Toolkit.getDefaultToolkit().getSystemEventQueue().postEvent(event);
							return;
						}
						return;
					}
					case 2: {
						graph.mouseButtons |= 2;
						MouseEvent event = new MouseEvent(graph.asComponent(), MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(), 0, x, y, 1, false, MouseEvent.BUTTON2);
						for(int i = 0; i < graph.asComponent().getMouseListeners().length; i++)
							graph.asComponent().getMouseListeners()[i].mousePressed(event);
						if(graph.asComponent().getMouseListeners().length == 0 && !graph.fullScreen) {
							Toolkit.getDefaultToolkit().getSystemEventQueue().postEvent(event);
							return;
						}
						return;
					}
					case 3: {
						graph.mouseButtons |= 4;
						MouseEvent event = new MouseEvent(graph.asComponent(), MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(), 0, x, y, 1, false, MouseEvent.BUTTON3);
						for(int i = 0; i < graph.asComponent().getMouseListeners().length; i++)
							graph.asComponent().getMouseListeners()[i].mousePressed(event);
						if(graph.asComponent().getMouseListeners().length == 0 && !graph.fullScreen) {
							Toolkit.getDefaultToolkit().getSystemEventQueue().postEvent(event);
							return;
						}
						return;
					}
					case 4:
					case 5:
					case 6: {
						// Remembers the double click so the next release doesn't add a single
						// click.
						graph.doubleClicked = true;
						int button = action == 4 ? MouseEvent.BUTTON1 : action == 5 ? MouseEvent.BUTTON2 : MouseEvent.BUTTON3;
						MouseEvent event = new MouseEvent(graph.asComponent(), MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0, x, y, 2, false, button);
						for(int i = 0; i < graph.asComponent().getMouseListeners().length; i++)
							graph.asComponent().getMouseListeners()[i].mouseClicked(event);
						if(graph.asComponent().getMouseListeners().length == 0 && !graph.fullScreen) {
							Toolkit.getDefaultToolkit().getSystemEventQueue().postEvent(event);
							return;
						}
						return;
					}
					case 7: {
						// Masks 6, 5 and 3 clear the bit of button 1, 2 and 3.
						graph.mouseButtons &= 6;
						MouseEvent event = new MouseEvent(graph.asComponent(), MouseEvent.MOUSE_RELEASED, System.currentTimeMillis(), 0, x, y, 1, false, MouseEvent.BUTTON1);
						for(int i = 0; i < graph.asComponent().getMouseListeners().length; i++)
							graph.asComponent().getMouseListeners()[i].mouseReleased(event);
						if(graph.asComponent().getMouseListeners().length == 0 && !graph.fullScreen)
							Toolkit.getDefaultToolkit().getSystemEventQueue().postEvent(event);
						// A release after a plain press also yields a single MOUSE_CLICKED;
						// doubleClicked is reset on every release.
						if(!graph.doubleClicked) {
							MouseEvent click = new MouseEvent(graph.asComponent(), MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0, x, y, 1, false, MouseEvent.BUTTON1);
							for(int i = 0; i < graph.asComponent().getMouseListeners().length; i++)
								graph.asComponent().getMouseListeners()[i].mouseClicked(click);
							if(graph.asComponent().getMouseListeners().length == 0 && !graph.fullScreen)
								Toolkit.getDefaultToolkit().getSystemEventQueue().postEvent(click);
						}
						graph.doubleClicked = false;
						return;
					}
					case 8: {
						graph.mouseButtons &= 5;
						MouseEvent event = new MouseEvent(graph.asComponent(), MouseEvent.MOUSE_RELEASED, System.currentTimeMillis(), 0, x, y, 1, false, MouseEvent.BUTTON2);
						for(int i = 0; i < graph.asComponent().getMouseListeners().length; i++)
							graph.asComponent().getMouseListeners()[i].mouseReleased(event);
						if(graph.asComponent().getMouseListeners().length == 0 && !graph.fullScreen)
							Toolkit.getDefaultToolkit().getSystemEventQueue().postEvent(event);
						if(!graph.doubleClicked) {
							MouseEvent click = new MouseEvent(graph.asComponent(), MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0, x, y, 1, false, MouseEvent.BUTTON2);
							for(int i = 0; i < graph.asComponent().getMouseListeners().length; i++)
								graph.asComponent().getMouseListeners()[i].mouseClicked(click);
							if(graph.asComponent().getMouseListeners().length == 0 && !graph.fullScreen)
								Toolkit.getDefaultToolkit().getSystemEventQueue().postEvent(click);
						}
						graph.doubleClicked = false;
						return;
					}
					case 9: {
						graph.mouseButtons &= 3;
						MouseEvent event = new MouseEvent(graph.asComponent(), MouseEvent.MOUSE_RELEASED, System.currentTimeMillis(), 0, x, y, 1, false, MouseEvent.BUTTON3);
						for(int i = 0; i < graph.asComponent().getMouseListeners().length; i++)
							graph.asComponent().getMouseListeners()[i].mouseReleased(event);
						if(graph.asComponent().getMouseListeners().length == 0 && !graph.fullScreen)
							Toolkit.getDefaultToolkit().getSystemEventQueue().postEvent(event);
						if(!graph.doubleClicked) {
							MouseEvent click = new MouseEvent(graph.asComponent(), MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0, x, y, 1, false, MouseEvent.BUTTON3);
							for(int i = 0; i < graph.asComponent().getMouseListeners().length; i++)
								graph.asComponent().getMouseListeners()[i].mouseClicked(click);
							if(graph.asComponent().getMouseListeners().length == 0 && !graph.fullScreen)
								Toolkit.getDefaultToolkit().getSystemEventQueue().postEvent(click);
						}
						graph.doubleClicked = false;
						return;
					}
					case 10: {
						// Motion with any button held is a drag, otherwise a move.
						if(graph.mouseButtons != 0) {
							MouseEvent event = new MouseEvent(graph.asComponent(), MouseEvent.MOUSE_DRAGGED, System.currentTimeMillis(), 0, x, y, 1, false, MouseEvent.NOBUTTON);
							for(int i = 0; i < graph.asComponent().getMouseMotionListeners().length; i++)
								graph.asComponent().getMouseMotionListeners()[i].mouseDragged(event);
							if(graph.asComponent().getMouseMotionListeners().length == 0 && !graph.fullScreen) {
								Toolkit.getDefaultToolkit().getSystemEventQueue().postEvent(event);
								return;
							}
							return;
						}
						MouseEvent event = new MouseEvent(graph.asComponent(), MouseEvent.MOUSE_MOVED, System.currentTimeMillis(), 0, x, y, 1, false, MouseEvent.NOBUTTON);
						for(int i = 0; i < graph.asComponent().getMouseMotionListeners().length; i++)
							graph.asComponent().getMouseMotionListeners()[i].mouseMoved(event);
						if(graph.asComponent().getMouseMotionListeners().length == 0 && !graph.fullScreen)
							Toolkit.getDefaultToolkit().getSystemEventQueue().postEvent(event);
						return;
					}
					default:
						return;
				}
			}
		}
	}

	/**
	 * Forwards a native key notification to the key listeners of the video component.
	 * Bit 31 of data[2] marks a release, bit 29 the alt key.
	 */
	static void postNativeKeyEvent(DSFiltergraph graph, int[] data) {
		// Bit 31 of data[2] set means released.
		boolean pressed = (data[2] >> 31 & 1) == 0;
		boolean altDown = (data[2] >> 29 & 1) == 1;
		// Shift and Control update the remembered modifier state. The key char is the low byte of
		// the code.
		if(data[1] == KeyEvent.VK_SHIFT) graph.shiftDown = pressed;
		if(data[1] == KeyEvent.VK_CONTROL) graph.ctrlDown = pressed;
		// Shift and Control come from remembered state, Alt from the flag in this notification.
		int modifiers = (graph.shiftDown ? InputEvent.SHIFT_DOWN_MASK : 0) | (graph.ctrlDown ? InputEvent.CTRL_DOWN_MASK : 0) | (altDown ? InputEvent.ALT_DOWN_MASK : 0);
		KeyEvent event = new KeyEvent(graph.asComponent(), pressed ? KeyEvent.KEY_PRESSED : KeyEvent.KEY_RELEASED, System.currentTimeMillis(), modifiers, data[1],
				(char)(data[1] & 0xff), KeyEvent.KEY_LOCATION_STANDARD);
		// Only the key listeners of the video component get the event; nothing is posted to the
		// AWT queue.
		for(int i = 0; i < graph.asComponent().getKeyListeners().length; i++) {
			if((data[2] >> 31 & 1) == 0) graph.asComponent().getKeyListeners()[i].keyPressed(event);
			else graph.asComponent().getKeyListeners()[i].keyReleased(event);
		}
	}

	/**
	 * InputStream over the graph's decoded audio, read with readAudio into caller or internal
	 * buffers; it exists only if the graph delivers audio.
	 */
	public class DSAudioStream extends InputStream {

		DSAudioStream() {
			getAudioFormat(getHandle(), formatValues);
			formatFlag = formatValues[0];
			// A format flag of 0 means no audio is delivered and switches deliverAudio off.
			if(formatFlag == 0) {
				deliverAudio = false;
				return;
			}
			channels = formatValues[1];
			sampleRate = formatValues[2];
			frameDivisor = formatValues[4];
			sampleSizeBits = formatValues[5];
			// The buffer size equals the sample rate, e.g. 44100 bytes for 44.1 kHz.
			bufferSize = sampleRate;
		}

		public int getBufferSize() { return bufferSize; }

		public AudioFormat getFormat() {
			// Signed little-endian PCM; frame size is channels*bits/8, e.g. 2*16/8 = 4, and the
			// frame rate is sampleRate divided by the native divisor.
			return new AudioFormat(AudioFormat.Encoding.PCM_SIGNED, sampleRate, sampleSizeBits, channels, channels*sampleSizeBits/8, sampleRate/frameDivisor, false);
		}

		public int available() {
			// Reports a full buffer while playing and 0 while paused or stopped.
			if(getRate() > 0.0f) return bufferSize;
			return 0;
		}

		public int read() {
			// Single bytes aren't served; readers must use the array methods.
			return -1;
		}

		public int read(byte[] b) {
			if(!active) throw new DSJException("Graph not active", DSJException.E_NOT_ACTIVE);
			return read(b, 0, b.length);
		}

		public int read(byte[] b, int offset, int length) {
			if(!active) throw new DSJException("Graph not active", DSJException.E_NOT_ACTIVE);
			try {
				int cnt = 0;
				// Targets shorter than bufferSize are served from an internal buffer. With 44100
				// and 4096-byte reads, the first call fills the buffer and returns 4096; after ten
				// reads readPos is 40960, so the eleventh returns the last 3140 bytes and the next
				// refills.
				if(b.length < bufferSize) {
					//small target: serve from an internal buffer
					if(internalBuffer == null) internalBuffer = new byte[bufferSize];
					if(bytesRead >= 0 && readPos < bytesRead) {
						if(readPos + length > bytesRead) {
							System.arraycopy(internalBuffer, readPos, b, offset, bytesRead - readPos);
							int ret = bytesRead - readPos;
							readPos = bytesRead;
							return ret;
						}
						System.arraycopy(internalBuffer, readPos, b, offset, length);
						readPos += length;
						return length;
					}
					// Up to 50 native reads are tried until one returns data; the requested length
					// is then copied from the fresh buffer.
					bytesRead = 0;
					while(bytesRead == 0 && cnt++ < 50) bytesRead = readAudio(getHandle(), internalBuffer, bufferSize);
					readPos = 0;
					System.arraycopy(internalBuffer, readPos, b, offset, length);
					readPos += length;
					return length;
				}
				bytesRead = 0;
				// Larger targets are filled directly, starting at index 0 with up to bufferSize
				// bytes, so offset and length aren't used; bufferSize grows if native delivers
				// more.
				if(DSEnvironment.getOSVersion() >= 6) {
					while(bytesRead == 0 && cnt++ < 50) bytesRead = readAudio(getHandle(), b, bufferSize);
					if(bytesRead > bufferSize) bufferSize = bytesRead;
				}
				else {
					while(bytesRead == 0 && cnt++ < 50) bytesRead = readAudio(getHandle(), b, bufferSize);
					if(bytesRead > bufferSize) bufferSize = bytesRead;
				}
				// If 50 attempts bring nothing, the whole target is zeroed and reported as read,
				// so the consumer gets silence.
				if(bytesRead == 0) {
					for(int t = 0; t < b.length; t++) b[t] = 0;
					return b.length;
				}
			}
			catch(Exception e) { e.printStackTrace(); }
			return bytesRead;
		}

		private byte[] internalBuffer;
		private int[] formatValues = new int[8];
		private int formatFlag, channels, sampleRate, frameDivisor, sampleSizeBits;
		private int bufferSize = -1, bytesRead = -1, readPos = -1;
	}

	/**
	 * Leaves fullscreen on a released escape key.
	 */
	final class KeyDispatcher implements KeyEventDispatcher {

		public final boolean dispatchKeyEvent(KeyEvent ke) {
			// Only key releases are examined; everything else passes through.
			if(ke.getID() != KeyEvent.KEY_RELEASED) return false;
			if(ke.getKeyCode() == KeyEvent.VK_ESCAPE && fullScreen) {
				leaveFullScreen();
				// The dispatcher removes itself after leaving fullscreen and consumes the Escape
				// event.
				KeyboardFocusManager.getCurrentKeyboardFocusManager().removeKeyEventDispatcher(keyDispatcher);
				return true;
			}
			return false;
		}
	}

	/**
	 * Delivers queued graph events to the listeners.
	 */
	final class EventDispatchThread extends Thread {
		/**
		 * Runs at minimum priority so listener work doesn't compete with rendering.
		 */
		EventDispatchThread(DSFiltergraph graph) {
			this.graph = graph;
			setPriority(MIN_PRIORITY);
		}

		/**
		 * post queues the event and wakes the thread; clearAndWake drops pending events and wakes
		 * it, so it can notice dispose.
		 */
		final void post(PropertyChangeEvent pce) { queue.add(pce); signal(true); }
		final void clearAndWake() { queue.removeAllElements(); signal(true); }
		final void clear() { queue.removeAllElements(); }

		private synchronized void signal(boolean hasWork) {
			// signal(false) marks the thread idle; signal(true) clears idle and wakes the waiting
			// loop.
			if(idle = !hasWork) return;
			idle = !hasWork;
			if(hasWork) notify();
		}

		public final void run() {
			//announce activation until the graph is active
			PropertyChangeEvent startEvent = new PropertyChangeEvent(graph, graph.toString(), Integer.valueOf(-1), Integer.valueOf(ACTIVATING));
			startEvent.setPropagationId(String.valueOf(graph.getID()));
			// Until the graph becomes active, ACTIVATING is sent directly to the listeners every
			// 100 ms; a dispose ends the thread instead.
			while(!active && !disposed) {
				for(int i = 0; i < propertyListeners.size(); i++)
					((PropertyChangeListener)propertyListeners.elementAt(i)).propertyChange(startEvent);
				try {
					sleep(100L);
				} catch(InterruptedException ie) { }
			}
			if(disposed) return;

			// Auto-draw graphs wait for startGraph to set running before INITIALIZED goes out.
			while(autoDrawMode && !running) { try { sleep(20L); } catch(InterruptedException ie) { } }

			// INITIALIZED is delivered once, directly, before any queued event.
			PropertyChangeEvent initEvent = new PropertyChangeEvent(graph, graph.toString(), Integer.valueOf(-1), Integer.valueOf(INITIALIZED));
			initEvent.setPropagationId(String.valueOf(DSFiltergraph.this.getID()));
			for(int i = 0; i < propertyListeners.size(); i++)
				((PropertyChangeListener)propertyListeners.elementAt(i)).propertyChange(initEvent);

			while(active && !disposed) {
				// Pending events are drained in order unless events are suspended; BDA graphs
				// first wait for their ready flag.
				while(queue.size() > 0 && !eventsSuspended) {
					if(graph.type == BDA) {
						while(!((DSBDAGraph)graph).ready) {
							try { Thread.sleep(50L); } catch(InterruptedException ie) { }
						}
					}
					PropertyChangeEvent event = (PropertyChangeEvent)queue.remove(0);
					int eventType = DSJUtils.getEventType(event);
					for(int i = 0; i < propertyListeners.size(); i++) {
						PropertyChangeListener pcl = (PropertyChangeListener)propertyListeners.elementAt(i);
						//buffer requests only go to CompressedJavaSource listeners
						if(eventType < COMP_VIDEO_BUFFER_REQ || eventType > STREAM_SEEK || pcl instanceof CompressedJavaSource)
							pcl.propertyChange(event);
					}

					// After listeners have seen a sample buffer, native is told with the buffer id
					// and sample time via callbackDone.
					if(DSJUtils.getEventType(event) == SAMPLE_BUFFER_FILLED) {
						try {
							DSSampleBuffer sb = (DSSampleBuffer)event.getOldValue();
							callbackDone(getHandle(), SAMPLE_BUFFER_FILLED, (int)sb.getID(), sb.getSampleTime());
						} catch(Exception e) { }
					}
				}
				// Marks idle before waiting; a post between here and the wait clears idle, so the
				// wait is skipped.
				signal(false);
				synchronized(this) {
					// Sleeps until posted work arrives, events resume or the graph stops; dispose
					// wakes it through clearAndWake.
					while(idle && (queue.size() == 0 || eventsSuspended) && active && !disposed) {
						try { wait(); } catch(InterruptedException ie) { }
					}
				}
			}
		}

		private boolean idle;
		private Vector queue = new Vector();
		private DSFiltergraph graph;
	}

	/**
	 * Polls or repaints frames at the frame rate (or on frame arrival in frame locked mode).
	 */
	final class RepaintThread extends Thread {
		RepaintThread() {
			// e.g. 29.97 fps gives 33 ms; 5 fps gives 200, outside 20..100, so 32 is used.
			frameDelay = (int)(1000/getFrameRate());
			if(frameDelay < 20 || frameDelay > 100) frameDelay = 32;
			setPriority(MAX_PRIORITY);
		}

		final synchronized void setRunning(boolean run) {
			// A call matching the current state does nothing; resuming notifies the waiting run
			// loop.
			if(paused != run) return;
			paused = !run;
			if(run) notify();
		}

		public final void run() {
			// Loops while the graph is running; dispose clears running, so the thread ends after
			// its current pass.
			while(running) {
				try {
					// J2D and poll modes repaint the panel when shown, otherwise pull the frame
					// via getImage or, for YUV, getData; native modes call redraw.
					if(!dd7Mode && !gdiMode && !d3d9Mode) {
						if(!yuvMode) {
							if(videoPanel != null && videoPanel.isShowing()) videoPanel.repaint();
							else getImage();
						} else getData();
					} else {
						redraw();
					}
					// Signals dispose that a full pass finished after it reset the flag.
					repainted = true;
					// Frame-locked graphs wait in 3 ms steps for the next FRAME_NOTIFY instead of
					// sleeping frameDelay.
					if(frameLocked) {
						while(active && !frameArrived) sleep(3L);
						frameArrived = false;
					}
					else sleep(frameDelay);
					synchronized(this) {
						while(paused && active && !disposed) wait();
					}
				}
				catch(InterruptedException i) { }
				catch(Exception e) { DSJUtils.logln(4, e.toString()); }
			}
		}

		private boolean paused;
	}

	/**
	 * Swing panel displaying the frames in the Java render modes.
	 */
	private final class VideoPanel extends JPanel {

		VideoPanel() {
			setBackground(DSEnvironment.getDefaultGraphBackground());
			try {
				backgroundRGB = getBackground().getRGB() & 0xffffff;
			} catch(NullPointerException e) { }
			// Anamorphic panels are height/9*16 wide, e.g. 576 gives 1024.
			panelWidth = anamorphic ? videoHeight / 9 << 4 : videoWidth;
			panelHeight = videoHeight;
			setPreferredSize(new Dimension(panelWidth, panelHeight));
			// A 16:9 aspect on non-anamorphic video squeezes the height: 720x576 gives
			// (720/16*9)/576 = 405/576, about 0.70, so the panel is 405 high.
			if(!anamorphic && getAspectRatio()[0] == 16) {
				aspectScale = (float)(panelWidth / 16 * 9) / panelHeight;
				panelHeight = (int)(panelHeight * aspectScale);
			}
		}

		/**
		 * Only width and height are stored; x and y are ignored.
		 */
		final void setPanelSize(int x, int y, int width, int height) {
			panelWidth = width;
			panelHeight = height;
		}

		/**
		 * Scale that turns the panel height into the current aspect, e.g. 1024 wide at 16:9 over
		 * 576 high gives 1.0.
		 */
		final void applyAspect() {
			aspectScale = panelWidth / aspectX * aspectY / panelHeight;
			panelHeight = (int)(panelHeight * aspectScale);
		}

		@Override
		public final void setBounds(int x, int y, int width, int height) {
			// Saves the non-fullscreen bounds for leaveFullScreen, as the outer setBounds does.
			if(!fullScreen) { lastBounds[0] = x; lastBounds[1] = y; lastBounds[2] = width; lastBounds[3] = height; }
			// The parent repaints so the area uncovered by the resize is cleared.
			try { getParent().repaint(); } catch(Exception e) { }
			// Unlocked panels fill the bounds, with the height still scaled by aspectScale.
			if(!aspectLocked) {
				super.setBounds(x, y, width, height);
				displayWidth = width;
				displayHeight = height;
				displayHeight = (int)(displayHeight * aspectScale);
				return;
			}
			displayWidth = width;
			displayHeight = height;
			if(Math.abs(width-videoWidth) > Math.abs(height-videoHeight)) {
				displayWidth = width;
				displayHeight = anamorphic ? (int)(width / aspectX * aspectY) : (int)(width / videoAspect);
				if(displayHeight > height) { displayHeight = height; displayWidth = anamorphic ? (int)(height / aspectY * aspectX) : (int)(height * videoAspect); }
			}
			else {
				displayHeight = height;
				displayWidth = anamorphic ? (int)(height / aspectY * aspectX) : (int)(height * videoAspect);
				if(displayWidth > width) { displayWidth = width; displayHeight = anamorphic ? (int)(width / aspectX * aspectY) : (int)(width / videoAspect); }
			}

			// Same letterbox calculation as the outer setBounds, plus the aspectScale correction
			// for non-anamorphic content before centring.
			if(!anamorphic) displayHeight = (int)(displayHeight * aspectScale);

			displayX = displayWidth > width ? x : x+(width - displayWidth)/2;
			displayY = displayHeight > height ? y : y+(height - displayHeight)/2;
			super.setBounds(displayX, displayY, displayWidth, displayHeight);
			if(rendererControls != null) rendererControls.displayResized(displayX, displayY, displayWidth, displayHeight);
		}

		/**
		 * Writes the outer class's preferred size fields, so the outer setPreferredSize and this
		 * one share one value.
		 */
		public final void setPreferredSize(Dimension size) {
			preferredWidth = (int)size.getWidth();
			preferredHeight = (int)size.getHeight();
		}

		public final Dimension getMinimumSize() {
			return new Dimension(1,1);
		}

		public final Dimension getPreferredSize()  {
			// For audio-only graphs the Swing preferred size is computed but its result isn't
			// returned.
			if(audioOnly) super.getPreferredSize();
			Dimension d;
			// Outside fullscreen a non-positive preferred size falls back to the media size; in
			// fullscreen the fullscreen size is used.
			if(!fullScreen) d = new Dimension(preferredWidth > 0 ? preferredWidth : mediaWidth, preferredHeight > 0 ? preferredHeight : mediaHeight);
			else d = new Dimension(fullScreenWidth, fullScreenHeight);
			return d;
		}

		public final void paint(Graphics g) {
			super.paintComponent(g);
			try {
				if(audioOnly) {
					if(rendererControls != null) ((J2DControls)rendererControls).composite(g);
					return;
				}
				// J2D draws the latest frame scaled to the display size, or lets renderer controls
				// composite it.
				if(j2dMode && active) {
					// The first paint of an initially paused MOVIE sends one native parameter call
					// and clears initPaused, so it happens once.
					if(initPaused && type == MOVIE) {
						nativeSetParameter(getHandle(), 0, 1, 0);
						initPaused = false;
					}
					if(rendererControls != null) {
						((J2DControls)rendererControls).composite(g);
						return;
					}
					// frameImage is the NIO image updated by NIO_UPDATE callbacks.
					g.drawImage(frameImage, 0, 0, displayWidth, displayHeight, this);
					return;
				}
				//placeholder graphic when no video is available
				g.setColor(Color.black);
				g.fillRect(0, 0, panelWidth, panelHeight);
				g.setColor(Color.darkGray.darker());
				g.fillRect(panelWidth/2-90, panelHeight/2-80, 50, 160);
				g.fillRect(panelWidth/2+40, panelHeight/2-80, 50, 160);
				g.fillRect(panelWidth/2-90, panelHeight/2-25, 140, 50);
				g.fillRect(panelWidth/2-15, panelHeight/2-105, 30, 70);
				g.fillRect(panelWidth/2-15, panelHeight/2+35, 30, 70);
				g.setColor(Color.black);
			} catch(Exception e) { e.printStackTrace(); }
		}

		private int panelWidth, panelHeight;
		private float aspectScale = 1.0f;
	}
}
