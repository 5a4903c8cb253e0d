package de.rennotro.dsj;

import de.rennotro.dsj.sbe.StreamBufferBDASource;
import de.rennotro.dsj.sbe.StreamBufferCaptureSource;
import de.rennotro.dsj.sbe.StreamBufferFileSource;
import de.rennotro.dsj.sbe.StreamBufferSource;
import de.rennotro.dsj.xml.XMLUtils;

import java.beans.PropertyChangeListener;
import java.io.File;
import java.util.Vector;

import org.w3c.dom.Node;

/**
 * The <code>DSStreamBufferGraph</code> builds a StreamBufferEngine graph fed by a StreamBufferSource.<br>
 * Requires Windows XP SP1 or higher.
 *
 * @see de.rennotro.dsj.DSFiltergraph
 * @see de.rennotro.dsj.DSFilterInfo
 */
public class DSStreamBufferGraph extends DSFiltergraph {
	private int initResult;
	private StreamBufferSource source;

	/**
	 *
	 * @param b flags
	 * @param source StreamBufferSource object keeping source device description
	 * @param l PropertyChangeListener
	 * @throws DSJException if graph initialization couldn't be completed.
	 */
	public DSStreamBufferGraph(int b, StreamBufferSource source, PropertyChangeListener l) {
		// Only the os.name text is checked: it must contain "XP" or "Vista", or "windows 7" in any
		// case; other Windows versions are rejected.
		if(System.getProperty("os.name").indexOf("XP") < 0 && System.getProperty("os.name").indexOf("Vista") < 0 && 
				System.getProperty("os.name").toLowerCase().indexOf("windows 7") < 0) throw new DSJException("StreamBufferEngine requires Windows XP SP1 or higher", DSJException.E_UNKNOWN);
		if(l != null) this.addPropertyChangeListener(l);
		initGraph(b, source, null, null);
		// Source type 1 is the BDA source, which restores its last tuned channel after setup.
		if(source.getType() == StreamBufferSource.SB_SRC_BDA) ((StreamBufferBDASource)source).loadLastChannel();
	}
	
	/**
	 *
	 * @param source StreamBufferSource object keeping source device description
	 * @param videoCodec video decoder
	 * @param audioCodec audio decoder
	 * @param b flags
	 * @param l PropertyChangeListener
	 * @throws DSJException if graph initialization couldn't be completed.
	 */
	public DSStreamBufferGraph(int b, StreamBufferSource source, DSFilterInfo videoCodec, DSFilterInfo audioCodec, PropertyChangeListener l) {
		if(System.getProperty("os.name").indexOf("XP") < 0 && System.getProperty("os.name").indexOf("Vista") < 0 && 
				System.getProperty("os.name").toLowerCase().indexOf("windows 7") < 0) throw new DSJException("StreamBufferEngine requires Windows XP SP1 or higher", DSJException.E_UNKNOWN);
		if(l != null) this.addPropertyChangeListener(l);
		initGraph(b, source, videoCodec, audioCodec);
		if(source.getType() == StreamBufferSource.SB_SRC_BDA) ((StreamBufferBDASource)source).loadLastChannel();
	}
	
	private void initGraph(int b, StreamBufferSource streamSource, DSFilterInfo vfi, DSFilterInfo afi) {
		this.source = streamSource;

		type = 5;
		
		if(source instanceof StreamBufferCaptureSource) {
			try {
				// Both capture devices, video at index 0 and audio at index 1, are reserved; any
				// failure, including a busy device, is swallowed, so construction continues.
				if(!DSEnvironment.registerDeviceUse(source.getDeviceInfos()[0].getPath())) throw new DSJException("StreamBufferCaptureSource: device is busy: "+source.getDeviceInfos()[0].getName(), DSJException.E_DEVICE_BUSY);
				if(!DSEnvironment.registerDeviceUse(source.getDeviceInfos()[1].getPath())) throw new DSJException("StreamBufferCaptureSource: device is busy: "+source.getDeviceInfos()[1].getName(), DSJException.E_DEVICE_BUSY);
			} catch(Exception e) { }
		}
		
		b = setFlags(b);
		outFlags = b;
		
		// fall back to the decoders configured for this class
		if(vfi == null || afi == null) {
			// Decoders missing from the arguments come from the class XML settings; a missing
			// entry or lookup error means that stream is not rendered.
			Node n = DSEnvironment.getClassNode("DSStreamBufferGraph", xmlSetup);
			if(vfi == null) try { vfi = DSFilterInfo.filterInfoForName(XMLUtils.getElementByName(n, "mpegdecoder", null, false).getAttribute("name")); } catch(Exception e) { vfi = DSFilterInfo.doNotRender(); }
			if(afi == null) try { afi = DSFilterInfo.filterInfoForName(XMLUtils.getElementByName(n, "audiodecoder", null, false).getAttribute("name")); } catch(Exception e) { afi = DSFilterInfo.doNotRender(); }
		}
		
		try {
			graphHandle = initInstance(5);
			setName(String.valueOf(graphHandle));
			
			initializeGraph(graphHandle, DSEnvironment.getStoredDebugLevel());
			
			initResult = setupStreamBufferGraph(graphHandle, b, source, source.getSrcFlags(), vfi, afi, source.getSrcParameters());
			// The native device pointer is handed to the source so it can drive its own device
			// afterwards.
			long l = getNativeDevicePointer(graphHandle, 0);
			source.notifySource(this, l);
			
			int h;
			// A negative result from locking the profile replaces the setup result and makes
			// construction fail below.
			if((h = lockProfile(graphHandle, "none")) < 0) initResult = h;
			
		} catch(Exception e) { 
			failed = true;
			throw new DSJException("dsj, unknown error in dll", DSJException.E_UNKNOWN);
		}

		if(initResult < 0) {
			failed = true;
			// Codes below -1000 are HRESULTs and shown in hex; smaller ones are shown in decimal.
			throw new DSJException("DSStreamBufferGraph, constructor failed, errorCode: "+(initResult < -1000 ? DSJException.hresultToHexString(initResult) : String.valueOf(initResult)), initResult);
		}
		
		if((initResult & 2) !=  0) {
			deliverAudio = false;
			// Bit 2 of the result marks audio as unavailable, and bit 2 is toggled off the stored
			// flags.
			outFlags = b ^ 2;
		}
			
		if((initResult & 8) != 0) {
			deliverAudio = false;
			// Bit 8 also disables audio but, unlike bit 2, raises an event instead of changing the
			// flags.
			firePropEventSimple(DSJException.E_NO_AUDIO_FILTER, GRAPH_ERROR);
		}
		
		if(deliverAudio) try { audioStream = new DSAudioStream(); } catch(Exception e) { deliverAudio = false; throw new DSJException("error in dll, can't deliver audio.", DSJException.E_CANT_PUMP_AUDIO); }
					
		// Result 1 means a graph without renderers; it is activated at once with no display.
		if(initResult == 1) {
			audioOnly = true;
			videoWidth = 400;
			videoHeight = 0;
			getMovieInfo(graphHandle, movieInfo); 
			startGraph(graphHandle);
			active = true;
			return;
		}
		
		if(headlessMode) {
			getMovieInfo(graphHandle, movieInfo);
			startGraph(graphHandle);
			active = true;
			return;
		}

		// The start modes skip waiting for data before renderers are built.
		if(vmr7Mode || vmr9Mode || evrMode) {
			readFormat();
			getMovieInfo(graphHandle, movieInfo);
			initVideoSurface();		
			startGraph(graphHandle);
			active = true;
			return;
		}
		
		// wait until the stream buffer delivers data
		try { while(getBufferSize(graphHandle) == 0) {			
				Thread.currentThread().sleep(100);
		} } catch(Exception e) { }
		
		readFormat();

		getMovieInfo(graphHandle, movieInfo);
		initVideoSurface();		
		startGraph(graphHandle);
		active = true;
		
		// Finishing setup runs only on this waiting path; the early-return paths never call it.
		if(autoDrawMode || gdiMode || pollMode) startRepaintThread();
	}
	
	/**
	 * Releases capture devices registered by this instance and invalidates the native handle.
	 */
	final void releaseDevices() {
		if(source instanceof StreamBufferCaptureSource) {
			try { DSEnvironment.unregisterDeviceUse(source.getDeviceInfos()[0].getPath()); } catch(Exception e) { }
			try { DSEnvironment.unregisterDeviceUse(source.getDeviceInfos()[1].getPath()); } catch(Exception e) { }
		}
		// The handle is set to -1 after release, so later native calls receive an invalid handle.
		graphHandle = -1;	
	}
	
	/**
	 * Returns the native handle of this <code>DSStreamBufferGraph</code> instance.
	 *
	 * @return the native graph handle
	 */
	final long getNativeHandle() {
		return graphHandle;
	}

	/**
	 * Sets the file the recorder writes to. An existing file is deleted.
	 *
	 * @param ms path to the capture file
	 */
	public void setCaptureFile(String ms) {
		if(!active) throw new DSJException("Graph not active", DSJException.E_NOT_ACTIVE);
		try {
			File f;
			// A failed delete is ignored, and the recorder is set up anyway.
			if((f = new File(ms)).exists()) f.delete();
		} catch (Exception e) { }
		setupRecorder(graphHandle, ms);
	}
	
	/**
	 * Start recording into the file set by the setCaptureFile method.
	 */
	public void record() {
		if(!active) throw new DSJException("Graph not active", DSJException.E_NOT_ACTIVE);
		transportCommand = 64;
		// Command 64 with parameter 8 at index 4 starts recording; any negative native result
		// throws with that code.
		transportArgs[4] =  8;
		int res;
		if((res = handleMovieTransport(graphHandle, transportArgs, transportCommand)) < 0) 
			throw new DSJException("SBE: record error", res);
	}
	
	/**
	 * Records a section of the stream into the file set by the setCaptureFile method.
	 * 
	 * @param start start of the section
	 * @param duration duration of the section
	 */
	public void referenceRecord(int start, int duration) {
		if(!active) throw new DSJException("Graph not active", DSJException.E_NOT_ACTIVE);
		transportCommand = 256;
		transportArgs[0] = start;
		transportArgs[1] = duration;
		int res;
		if((res = handleMovieTransport(graphHandle, transportArgs, transportCommand)) < 0) 
			throw new DSJException("SBE record error", res);
	}
	
	/**
	 * Returns information on StreamBufferSource capable filters present on the system.
	 * 
	 * @param type 0 for capture devices, 1 for BDA network providers
	 * @param strict if true, only tuner/AV devices or devices with compatible video outputs are listed and no audio devices are returned
	 * 
	 * @return two-dimensional array of DSFilterInfo instances for source filters
	 */
	public static DSFilterInfo[][] getStreamBufferSourceDevices(int type, boolean strict) {
		DSFilterInfo[][] dev = null;
		switch(type) {
			case 0:
				try {
					DSFilterInfo[][] res = DSCapture.queryDevices(1);
					Vector v = new Vector();
					
					for(int i=0; i < res[0].length; i++) {
						// In strict mode, types 2 and 3 are always kept; others are kept only with
						// a compatible video output.
						if(strict && res[0][i].type != 2 && res[0][i].type != 3) {
							if(hasCompatibleOutput(res[0][i])) v.add(res[0][i]);
						} else v.add(res[0][i]);
					}
					
					dev = new DSFilterInfo[2][];
					if(v.size() > 0) {
						dev[0] = new DSFilterInfo[v.size()];
						v.toArray(dev[0]);
						v.removeAllElements();
					}
					// Audio devices are listed only when not strict; otherwise dev[1] stays null,
					// as does dev[0] when no video device matched.
					if(!strict) {
						if(res[1].length > 0) {
							dev[1] = new DSFilterInfo[res[1].length];
							System.arraycopy(res[1], 0, dev[1], 0, res[1].length);
						}
					}
				} catch(Exception e) { e.printStackTrace(); }
				break;
			case 1:
				// Type 1 returns a single row of BDA network providers; other types return null.
				dev = new DSFilterInfo[1][];
				dev[0] = DSEnvironment.getFilters(23);
				break;
		}
		
		return dev;
	}
	
	private static boolean hasCompatibleOutput(DSFilterInfo dfi) {
		try {
			DSFilterInfo.DSPinInfo[] pins;
			if((pins = dfi.getDownstreamPins()) == null) return false;
			for(int i=0; i < pins.length; i++) {
				// A pin named "656" counts as compatible regardless of its formats.
				if(pins[i].getName().equalsIgnoreCase("656")) return true;
				DSMediaType[] mts = pins[i].getFormats();
				for(int j=0; j<mts.length; j++) {
					// Only major type 2 formats with one of the listed subtypes qualify.
					if(mts[j].getMajorType() == DSMediaType.MT_STREAM) {
						if(mts[j].getSubType() == 60 
							|| mts[j].getSubType() == 124 
							|| mts[j].getSubType() == 120
							|| mts[j].getSubType() == 125
							|| mts[j].getSubType() == 127) return true;
					}
				}
			}
			return false;
		} catch(Exception e) { e.printStackTrace(); return false; }
	}
	
	/**
	 * Creates a StreamBufferSource object, ready to be used with a StreamBufferGraph.
	 * 
	 * @param type 0 for capture, 1 for BDA, 2 for file sources
	 * @param dev DSFilterInfo instance for the device
	 * @param tDev additional parameter for BDA sources
	 */
	public static StreamBufferSource createSource(int type, DSFilterInfo dev, int tDev) {
		StreamBufferSource sbs = null;
		if(type == 0) sbs = new StreamBufferCaptureSource(dev);
		else if(type == 1) sbs = new StreamBufferBDASource(dev, tDev);
		else if(type == 2) sbs = new StreamBufferFileSource(dev);
		// Types other than 0, 1 or 2 return null.
		return sbs;
	}

	/**
	 * Creates a capture StreamBufferSource object from a nonstandard filter combination.
	 * 
	 * @param type 0 for capture sources, other values return null
	 * @param dev DSFilterInfo for the device.
	 * @param tDev second DSFilterInfo passed to the source
	 * @param pins int parameter passed to the source
	 */
	public static StreamBufferSource createNonStandardSource(int type, DSFilterInfo dev, DSFilterInfo tDev, int pins) {
		StreamBufferSource sbs = null;		
		if(type == 0) sbs = new StreamBufferCaptureSource(dev, tDev, pins);			
		return sbs;
	}

	/**
	 * Passes commands to the SBE source filter graph.
	 *
	 * @param cmd command and parameters
	 */
	public void controlSourceGraph(int[] cmd) {
		// Command 512 routes the array to the source graph; the native result is discarded.
		handleMovieTransport(graphHandle, cmd, 512);
	}
	
	native int setupStreamBufferGraph(long handle, int b, StreamBufferSource src, int outFlags, DSFilterInfo vsrc, DSFilterInfo asrc, int[] params);
	
	native int setupRecorder(long handle, String ms);
		
	native int lockProfile(long handle, String ms);
	
	/** 
	 * Loads the native library and passes configuration data to it.
	 */
	public static void setupEnvironment(String cDir, int debugLevel, int forceDeinterlace) {	
		// The native library must load before the native setup call, which is bound in it.
		DSEnvironment.loadDLL();
		
		nativeSetupEnvironment(cDir, debugLevel, forceDeinterlace);
	}

	static native void nativeSetupEnvironment(String cDir, int debugLevel, int forceDeinterlace);
}
