package de.rennotro.dsj;

import de.rennotro.dsj.xml.XMLUtils;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Frame;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.util.Vector;

import org.w3c.dom.Element;

/**
 * Capture video, audio or MPEG streams.<br /><br />
 * The graph is either in preview mode (showing the incoming stream on screen), armed (a capture file is set)
 * or recording.
 */
public class DSCapture extends DSFiltergraph {
	private int nativeResult, graphFlags;
	public static final int PREVIEW = 0;
	public static final int ARMED = 1;
	public static final int RECORDING = 2;
	public static final int MST_NONE = 3;
	public static final int MST_VIDEO = 1;
	public static final int MST_AUDIO = 2;
	public static final int RESOLVE_OUTPUTS = 1;
	public static final int RESOLVE_INPUTS = 2;
	public static final int SKIP_VIDEO = 4;
	public static final int SKIP_AUDIO = 8;
	public static final int SKIP_XBARS = 16;
	public static final int SKIP_BDA = 32;
	public static final int MAX_RESIZEABLE = 1024;

	private int mode;
	private int dimensionWaitCount;
	private int captureFlag;
	private int masterStream;
	private CaptureDevice videoDevice, audioDevice;

	private String demuxName = "none", decoderName = "none";
	private String captureFileName;
	private boolean mpegActive;

	private static DSFilterInfo[][] deviceList;

	/**
	 * Creates a capture graph for the given devices.
	 *
	 * @param cap capture flags
	 * @param videoDevice Filter info of the video input device.
	 * @param mpeg <code>true</code> to capture MPEG with audio from the video device.
	 * @param audioDevice Filter info of the audio input device. The first available device is used if <code>null</code>.
	 * @param pcl listener for graph events, may be null
	 */
	public DSCapture(int cap, DSFilterInfo videoDevice, boolean mpeg, DSFilterInfo audioDevice, PropertyChangeListener pcl) {
		this.dimensionWaitCount = 0;
		this.captureFlag = 2048;
		this.masterStream = 0;

		cap = setFlags(cap);
		// The MPEG capture flag (2048) is added only when there is a real video device, meaning
		// not the do-not-render placeholder with type -1. graphFlags is only written here, and
		// captureMPEG() later checks this flag.
		if(mpeg && videoDevice != null && videoDevice.type != -1) {
			cap |= captureFlag;
			graphFlags = cap;
		}
		// MPEG capture takes its audio from the video device
		if((cap & captureFlag) != 0)
			audioDevice = DSFilterInfo.doNotRender();

		// When SKIP_BDA is set and there is no real video device, the whole low byte of flags is
		// cleared. This removes the RESOLVE_ and SKIP_ bits while keeping higher flags such as the
		// MPEG flag 2048.
		if((cap & SKIP_BDA) != 0 && videoDevice.type == -1)
			cap &= 0xffffff00;

		if(pcl != null) addPropertyChangeListener(pcl);

		buildGraph(cap, videoDevice, audioDevice);
	}

	/**
	 * Creates a capture graph with the first available video and audio devices.
	 * @param cap capture flags
	 * @param pcl listener for graph events, may be null
	 */
	public DSCapture(int cap, PropertyChangeListener pcl) {
		this.dimensionWaitCount = 0;
		this.captureFlag = 2048;
		this.masterStream = 0;

		cap = setFlags(cap);

		if(pcl != null) addPropertyChangeListener(pcl);
		buildGraph(cap, null, null);
	}

	/**
	 * Instantiate DSCapture using a dialog to select the devices.
	 * @param parent containing frame, may be null
	 * @param cap capture parameters
	 * @param pcl property change listener for system messages
	 */
	public static DSCapture fromUserDialog(Frame parent, int cap, PropertyChangeListener pcl)  {
		DSFilterInfo[][] dfi = queryDevices();
		int[] devIdx;
		if((devIdx = CaptureConfigDialog.showConfigDialog(parent, dfi)) != null)
			return new DSCapture(cap, dfi[0][devIdx[0]], devIdx[2] == 1, dfi[1][devIdx[1]], pcl);
		else
			throw new DSJException("User cancelled", DSJException.E_CANCELLED);
	}

	/* Layout, setting default device if needed */
	private void buildGraph(int cap, DSFilterInfo videoDevice, DSFilterInfo audioDevice) {
		boolean added = false;

		if(vmr9Mode) {
			// In mixed mode only bits 7 to 15 of the flags are kept. All RESOLVE_ and SKIP_ bits
			// are dropped; for example, 0x0843 becomes 0x0800.
			cap &= 0x0000ff80;
			setFlags(cap);
		}

		this.type = 4;
		graphHandle = initInstance(4);
		this.setName(String.valueOf(graphHandle));
		this.initializeGraph(graphHandle, DSEnvironment.getStoredDebugLevel());
		super.setBackground(Color.black);

		nativeResult = setupDSCapture(graphHandle, cap);

		// deviceList is static and cached across instances. In each row the last entry is the
		// do-not-render placeholder, so a length above 1 means at least one real device is
		// present.
		if(videoDevice == null) {
			// the last entry is always the do-not-render placeholder
			if(deviceList == null)
				deviceList = queryDevices(1);
			if(deviceList[0].length > 1) {
				CaptureDevice cam = new CaptureDevice(deviceList[0][0]);
				try {
					added = cam.activate();
				} catch(DSJException e) {
					// A failed video activation disposes the half-built graph before rethrowing.
					// graphActive is set first, presumably so that dispose() does its full
					// cleanup.
					active = true;
					disposing = true;
					dispose();
					throw e;
				}
			}
		} else if(videoDevice.type != -1) {
			CaptureDevice cam = new CaptureDevice(videoDevice);
			try {
				added = cam.activate();
			} catch(DSJException e) {
				active = true;
				disposing = true;
				dispose();
				throw e;
			}
		} else {
			audioOnly = true;
		}

		// If no video device was actually added, the graph carries on as audio-only.
		if(!added && !audioOnly) audioOnly = true;

		if(audioDevice == null) {
			if(deviceList == null)
				deviceList = queryDevices(1);
			if(deviceList[1].length > 1) {
				CaptureDevice mic = new CaptureDevice(deviceList[1][0]);
				try {
					mic.activate();
				} catch(DSJException e) {
					// disposing stays false here: dispose() returns early when it is set, and the
					// graph and the video device activated above must be released.
					active = true;
					dispose();
					throw e;
				}
			}
		} else if(audioDevice.type != -1) {
			CaptureDevice mic = new CaptureDevice(audioDevice);
			try {
				mic.activate();
			} catch(DSJException e) {
				// A failed audio device is fatal only for an audio-only graph. With video present
				// the error is swallowed and capture continues without audio.
				if(audioOnly) {
					active = true;
					disposing = true;
					dispose();
					throw e;
				}
			}
		}

		// The native setup result is checked only after the devices have been tried.
		if(nativeResult == -1) {
			disposing = true;
			throw new DSJException("dsj, unknown error in dll", DSJException.E_UNKNOWN);
		}

		if(deliverAudio) {
			try{
				audioStream = new DSAudioStream();
			}catch(Exception exc) {
				throw new DSJException("error in dll, can't deliver audio.", DSJException.E_CANT_PUMP_AUDIO);
			}
		}

		if(audioOnly) {
			// An audio-only graph gets a fixed 400 x 0 size and skips the renderer and display
			// setup.
			videoWidth = 400;
			videoHeight = 0;
			startGraph(graphHandle);
			active = true;

			return;
		}

		// Polls every 100 ms for the native buffer size, which stands for the video dimension. The
		// counter is checked after each sleep, so the graph gives up on the 21st poll, after about
		// 2.1 s. The counter is never reset, so this budget is shared over the object's lifetime.
		while(!disposing && this.getBufferSize(graphHandle) == 0) {
			try {
				Thread.currentThread().sleep(100);
			} catch(InterruptedException e) {}

			dimensionWaitCount++;
			if(dimensionWaitCount > 20) {
				disposing = true;
				dispose();
				throw new DSJException("Could not get Video dimension", DSJException.E_NO_IMG_BUFFER);
			}
		}

		if(headlessMode) {
			super.getMovieInfo(graphHandle, movieInfo);
			startGraph(graphHandle);
			active = true;
		} else if(vmr9Mode || vmr7Mode) {
			super.getMovieInfo(graphHandle, movieInfo);
			readFormat();
			initVideoSurface();
			startGraph(graphHandle);
			active = true;
		} else {
			// On the normal on-screen path the renderer must exist before the movie info is read.
			// On the mixed and offscreen paths the info is read first, because readFormat()
			// needs it.
			readFormat();
			super.getMovieInfo(graphHandle, movieInfo);
			if(!audioOnly) initVideoSurface();
			startGraph(graphHandle);
			active = true;
			if(!audioOnly && (autoDrawMode || gdiMode || pollMode))
				startRepaintThread();
		}

		try {
			// Default AVI export options are applied on a best-effort basis, and any failure is
			// ignored.
			setAviExportOptions(2, -1, -1, false, -1);
		} catch(Exception e) {}
	}

	final void applyTransport(boolean on) {
		// Does nothing unless the graph is recording and environment flag 8 is set. It then sends
		// the same transport command that record() uses.
		if(this.mode != RECORDING ||
			(DSEnvironment.getEnvironmentFlags() & 8) == 0) return;
		transportCommand = 64;
		transportArgs[4] = 8;
		this.handleMovieTransport(graphHandle, transportArgs, transportCommand);
	}

	final void releaseDevices() {
		try{
			DSEnvironment.unregisterDeviceUse(getActiveVideoDevice().getPath());
		}catch(Exception ex) {}

		try{
			DSEnvironment.unregisterDeviceUse(getActiveAudioDevice().getPath());
		}catch(Exception ex) {}

		if(videoDevice != null) videoDevice = null;
		if(audioDevice  != null) audioDevice = null;
		// -1 marks the native instance as released.
		graphHandle = -1;
	}

	native int setupDSCapture(long fg, int cap);

	public static DSFilterInfo[][] queryDevices() {
		// 65 is 0x40 | 1: the extended query, with unavailable devices listed in a separate third
		// row.
		return queryDevices(65);
	}

	/**
	 * queries DShow devices
	 * @param cap parameters for query
	 * @return first: video, MPEG and DV devices, second: audio devices, third (if present): inactive devices
	 */
	public static synchronized  DSFilterInfo[][] queryDevices(int cap) {
		DSEnvironment.loadDLL();

		int debugLevel = DSEnvironment.getStoredDebugLevel();

		Vector rawDeviceInfo = new Vector();

		// Extended query path: the native side delivers finished DSFilterInfo objects. Category 7
		// goes to the video row and category 0 to the audio row. Unavailable devices go to the
		// third row only when bit 1 is set; otherwise they are sorted by category.
		if((cap & 0x40) != 0) {
			getDevicesEx(rawDeviceInfo, cap, debugLevel);

			int nVid = 0, nAud = 0, nDis = 0;
			DSFilterInfo dfi;

			for(int i = 0; i < rawDeviceInfo.size(); i++) {
				dfi = (DSFilterInfo)rawDeviceInfo.get(i);

				if(!dfi.isAvailable() && (cap & 1) != 0) nDis++;
				else if(dfi.category == 7) nVid++;
				else if(dfi.category == 0) nAud++;
			}

			// The third row exists only if some device is unavailable. Rows 0 and 1 get one extra
			// slot so that the do-not-render placeholder can sit last.
			deviceList = new DSFilterInfo[nDis > 0 ? 3 : 2][];
			deviceList[0] = new DSFilterInfo[nVid + 1];
			deviceList[1] = new DSFilterInfo[nAud + 1];
			if(nDis > 0) deviceList[2] = new DSFilterInfo[nDis];
			int idx_v = 0, idx_a = 0, idx_d = 0;

			for(int i = 0; i < rawDeviceInfo.size(); i++) {
				dfi = (DSFilterInfo)rawDeviceInfo.get(i);
				if(!dfi.isAvailable() && (cap & 1) != 0)
					deviceList[2][idx_d++] = dfi;
				else if(dfi.category == 7)
					deviceList[0][idx_v++] = dfi;
				else if(dfi.category == 0)
					deviceList[1][idx_a++] = dfi;
			}

			deviceList[0][deviceList[0].length - 1] = DSFilterInfo.doNotRender();
			deviceList[1][deviceList[1].length - 1] = DSFilterInfo.doNotRender();
			return deviceList;
		}

		// Legacy path: a flat stream of marker strings and values. Markers start a new device,
		// pin, crossbar or tuner and reset `step`. Each following value is stored according to
		// `step`, which then increments.
		getDevices(rawDeviceInfo, cap, debugLevel);

		Vector filters = new Vector();
		DSFilterInfo cd = null;
		DSFilterInfo.DSPinInfo cp = null;
		DSFilterInfo.DSCrossBarInfo xb = null;
		DSFilterInfo.DSTVTunerInfo tvi = null;
		int addXBar = 0;

		int step = 0;
		for(int i = 0; i < rawDeviceInfo.size(); i++) {
			if(rawDeviceInfo.get(i).toString().equals("videodevice")) {
				filters.add(new DSFilterInfo());
				// Before a new device starts, the previous one is finalised.
				if(cd != null) cd.closeQuery((cap & 1) != 0);
				step = 0;
				cd = (DSFilterInfo)filters.get(filters.size() - 1);
				cd.type = 0;
				cd.setCategory(7);
			} else if(rawDeviceInfo.get(i).toString().equals("audiodevice")) {
				filters.add(new DSFilterInfo());
				if(cd != null) cd.closeQuery((cap & 1) != 0);
				step = 0;
				cd = (DSFilterInfo)filters.get(filters.size() - 1);
				cd.type = 1;
				cd.setCategory(0);
			} else if(rawDeviceInfo.get(i).toString().equals("device, inactive")) {
				filters.add(new DSFilterInfo());
				if(cd != null) cd.closeQuery((cap & 1) != 0);
				addXBar = 1;
				// An inactive device starts at step -1, so its first value is stored as the name
				// in parentheses.
				step = -1;
				cd = (DSFilterInfo)filters.get(filters.size() - 1);
				cd.setAvailable(false);
			} else if(rawDeviceInfo.get(i).toString().equalsIgnoreCase("pin")) {
				Vector fv;
				fv = cd.getPinVector();
				// Pin values follow in the order type (3), name (4), id (5), direction (6), then
				// format entries from step 7 on.
				step = 3;
				cp = cd.newPin();
				fv.add(cp);
			} else if(rawDeviceInfo.get(i).toString().equalsIgnoreCase("formats")) {
				cp.getFormatList();
			} else if(rawDeviceInfo.get(i).toString().equalsIgnoreCase("defFormat")) {
				cp.getFormatList();
				// Step 99 routes the next value to the default format.
				step = 99;
			} else if(rawDeviceInfo.get(i).toString().equalsIgnoreCase("crossbar")) {
				xb = cd.addCrossBar();
			} else if(rawDeviceInfo.get(i).toString().equalsIgnoreCase("tv_tuner")) {
				tvi = cd.getOrCreateTVTuner();
				// Crossbar input values use steps 100 to 199, output values 200 to 299, and tuner
				// values 300 and up. These bands start far apart so that step++ stays inside a
				// band.
				step = 300;
			} else if(rawDeviceInfo.get(i).toString().equalsIgnoreCase("cb_in")) {
				step = 100;
			} else if(rawDeviceInfo.get(i).toString().equalsIgnoreCase("cb_out")) {
				step = 200;
			} else {
				try {
					// A failing value is skipped silently, and `step` still advances.
					switch(step) {
						case -1:
							cd.name = "(" + rawDeviceInfo.get(i).toString() + ")";
							break;
						case 0:
							cd.name = rawDeviceInfo.get(i).toString().trim();
							break;
						case 1:
							cd.path = DSJUtils.cleanString(rawDeviceInfo.get(i).toString());
							break;
						case 2:
							cd.CLSID = DSJUtils.cleanString(rawDeviceInfo.get(i).toString());
							break;
						// pin media type
						case 3: String pt;
							pt = rawDeviceInfo.get(i).toString();
							if (pt.equals("video")) cp.type = 0;
							else if (pt.equals("audio")) cp.type = 1;
							else if (pt.equals("mpeg")) {
								cp.type = 2;
								cd.type = 2;
							} else if (pt.equals("dv")) {
								cp.type = 3;
								cd.type = 3;
							}
							break;
						case 4:
							cp.name = DSJUtils.cleanString(rawDeviceInfo.get(i).toString());
							break;
						case 5:
							cp.id = DSJUtils.cleanString(rawDeviceInfo.get(i).toString());
							break;
						case 6:
							cp.direction = Integer.valueOf(rawDeviceInfo.get(i).toString()).intValue();
							// An output pin (direction 0) carrying MPEG marks the whole device as
							// MPEG.
							if(cp.direction == DSFilterInfo.DSPinInfo.PINDIR_OUTPUT && cp.type == 2)
								cd.type = CaptureDevice.MPEG;
							break;
						default:
							break;
					}
				} catch (Exception e) {}

				// Strings in the format band create a new format. A byte[] is the format block of
				// the format added just before it.
				if(step >= 7 && step < 99) {
					if(!(rawDeviceInfo.get(i) instanceof byte[])) {
						try {
							cp.addFormatFromList(rawDeviceInfo.get(i).toString());
						} catch (Exception e) {
							e.printStackTrace();
						}
					} else
						try{
							// format block belongs to the most recently added format
							((DSMediaType)cp.getFormatList().get(cp.getFormatList().size() - 1))
								.setFormatBlock((byte[])rawDeviceInfo.get(i));
						} catch(Exception ex) {}
				} else if(step == 99) {
					try{
						cp.setDefaultFormat(rawDeviceInfo.get(i).toString());
					} catch(Exception ex) {}
				} else if(step >= 100 && step < 200) {
					try{
						xb.addInput(rawDeviceInfo.get(i).toString());
					}catch(Exception ex) {}
				} else if(step >= 200 && step < 300) {
					try{
						xb.addOutput(rawDeviceInfo.get(i).toString());
					}catch(Exception ex) {}
				} else if(step >= 300) {
					try{
						tvi.parseFromString(rawDeviceInfo.get(i).toString());
					}catch(Exception ex) {}
				}

				step++;
			}
		}

		// last one
		if(cd != null) cd.closeQuery((cap & 1) != 0);
		for(int i = 0; i < filters.size(); i++) {
			// MPEG devices (type 2) are registered as custom filters under the DSCapture class
			// config, and failures are ignored.
			if(((DSFilterInfo)filters.get(i)).type == CaptureDevice.MPEG) {
				try{
					DSEnvironment.markCustomFilter((DSFilterInfo)filters.get(i), "DSCapture", xmlSetup);
				}catch(Exception ex) {}
			}
		}

		// addXBar is set by any inactive device, so it decides whether the third row exists.
		deviceList = new DSFilterInfo[addXBar != 0 ? 3 : 2][];

		try {
			Vector fv = new Vector();
			for(int i = 0; i < filters.size(); i++) {
				// The video row holds available devices of type VIDEO (0), MPEG (2) and DV (3).
				if(((DSFilterInfo)filters.get(i)).isAvailable() &&
					(((DSFilterInfo)filters.get(i)).type == CaptureDevice.VIDEO ||
						((DSFilterInfo)filters.get(i)).type == CaptureDevice.MPEG ||
						((DSFilterInfo)filters.get(i)).type == CaptureDevice.DV))
					fv.add(filters.get(i));
			}

			deviceList[0] = new DSFilterInfo[fv.size() + 1];
			fv.toArray(deviceList[0]);
			// The placeholder is always the last entry, even when the row has no real device.
			deviceList[0][fv.size()] = DSFilterInfo.doNotRender();
			fv.removeAllElements();
			for(int i = 0; i < filters.size(); i++) {
				if(((DSFilterInfo)filters.get(i)).isAvailable() &&
					((DSFilterInfo)filters.get(i)).type == CaptureDevice.AUDIO)

					fv.add(filters.get(i));
			}

			deviceList[1] = new DSFilterInfo[fv.size() + 1];
			fv.toArray(deviceList[1]);
			deviceList[1][fv.size()] = DSFilterInfo.doNotRender();
			fv.removeAllElements();

			// With any inactive device present, row 2 collects every unavailable device.
			if(addXBar != 0) {
				for(int i = 0; i < filters.size(); i++)
					if(!((DSFilterInfo)filters.get(i)).isAvailable()) fv.add(filters.get(i));
				deviceList[2] = new DSFilterInfo[fv.size()];
				fv.toArray(deviceList[2]);
				fv.removeAllElements();
			}

			filters.removeAllElements();
			rawDeviceInfo.removeAllElements();

			// Entries are marked resolved so that CaptureDevice does not resolve them again.
			for(int i = 0; i < deviceList[0].length; i++) {
				deviceList[0][i].resolved = true;
			}

			for(int i = 0; i < deviceList[1].length; i++)
				deviceList[1][i].resolved = true;
		} catch(Exception exc) {
			exc.printStackTrace();
		}
		return deviceList;
	}

	final long getGraphPointer() {
		return graphHandle;
	}

	static native int getDevices(Vector pins, int cap, int debugLevel);
	static native int  getDevicesEx(Vector pins, int cap, int debugLevel);
	native int addDeviceToGraph(long devicePtr, DSFilterInfo dfi, String demuxName, String decoderName);
	native boolean nativeSetPreview(long devicePtr);
	native int getDialogCaps(long devicePtr, int deviceType);
	native int getPinIndexForCategory(long devicePtr, long pinPtr, int deviceType);
	native float nativeGetPinFrameRate(long devicePtr, long pinPtr, int pinIdx);
	native int getRecordState(long devicePtr);
	native int nativeShowDialog(long devicePtr, int type, int type_2, String desc);
	native boolean crossBarConnect(long devicePtr, int inputPin, int outputPin, boolean connect);
	native int nativeGetCrossBarConnection(long devicePtr, int idx);
	native boolean nativeSetTVParameters(long devicePtr, int[] parms);
	native int nativeSetTVChannel(long devicePtr, int ch, boolean fineTune);

	public CaptureDevice getActiveVideoDevice() {
		return videoDevice;
	}

	public CaptureDevice getActiveAudioDevice() {
		return audioDevice;
	}

	/**
	 * Sets a new device after the graph has been created and activated. Either audio or video device can be changed.
	 * @param dsf FilterInfo of device
	 */
	public CaptureDevice activateDevice(DSFilterInfo dsf) {
		if(active == false)
			throw new DSJException("Graph not active", DSJException.E_NOT_ACTIVE);

		CaptureDevice dev = new CaptureDevice(dsf);
		dev.activate();
		return dev;
	}

	/**
	 * Switches the graph back into preview mode.
	 */
	public void setPreview() {
		if(active == false)
			throw new DSJException("Graph not active", DSJException.E_NOT_ACTIVE);

		if(getState() == PREVIEW) return;

		mode = PREVIEW;
		suspendEvents(true);
		nativeSetPreview(graphHandle);

		if(videoDevice != null) videoDevice.loadPropPages();
		if(audioDevice != null) audioDevice.loadPropPages();
		if(audioDevice != null) audioDevice.activate();
		if(videoDevice != null) videoDevice.activate();

		this.suspendEvents(false);
		this.setRate(1.0f);

		if(mpegActive) {
			this.getActiveVideoDevice().updateDestRect();
			mpegActive = false;
		}
		firePropEventSimple(-1, CAP_STATE_CHANGED);
	}

	/**
	 * Returns indices of active devices
	 * @return result[0]: video, result[1]: audio
	 */
	public int[] getActiveDeviceIndices() {
		int[] result = new int[2];
		// Devices are matched by case-insensitive name against the cached list. An index stays 0
		// when the device is absent or not found.
		for(int i = 0; i < deviceList[0].length && videoDevice != null; i++)
			if(deviceList[0][i].getName().equalsIgnoreCase(videoDevice.getName())) {
				result[0] = i;
				break;
			}
		for(int i = 0; i < deviceList[1].length && audioDevice != null; i++)
			if(deviceList[1][i].getName().equalsIgnoreCase(audioDevice.getName())) {
				result[1] = i;
				break;
			}

		return result;
	}

	/**
	 * Sets a capture file for the streams from already connected devices.
	 * This puts the graph into armed mode.
	 *
	 * @param path Path to output file.
	 * @param vComp Filter to be used for the video stream. May be null.
	 * @param aComp Filter to be used for the audio stream. May be null.
	 * @param unseekable passed on to the native file setup
	 */
	public void setCaptureFile(String path, DSFilterInfo vComp, DSFilterInfo aComp, boolean unseekable) {
		if(active == false)
			throw new DSJException("Graph not active", DSJException.E_NOT_ACTIVE);

		suspendEvents(true);
		this.stop();

		try{
			File file = new File(path);
			// The parent directories and an empty target file are created ahead of time. Any
			// error, including a path without a parent, is ignored here.
			if(!new File(file.getParent()).getAbsoluteFile().exists())
				new File(file.getParent()).getAbsoluteFile().mkdirs();
			if(!file.getAbsoluteFile().exists())
				file.createNewFile();
		} catch(Exception e) {}

		if(vComp == null) vComp = DSFilterInfo.doNotRender();
		if(aComp == null) aComp = DSFilterInfo.doNotRender();

		int pCat = 0;
		if(videoDevice != null)
			pCat = (masterStream << 16) | videoDevice.deviceType;
		else
			pCat = (masterStream << 16) | 1;

		if(DSJUtils.isEncodedTargetFormat(path)) {
			// The preferred format is read before vComp may be replaced, then copied onto the
			// chosen encoder.
			int pF = vComp.getPreferredFormat();
			if(vComp != null && vComp.getName().indexOf("none") == -1)
				vComp = resolveFilterInfo(vComp);
			else vComp = getDefaultFilterInfo();
			vComp.setPreferredFormat(pF);
		}

		this.nativeResult = setCapFile(graphHandle, pCat, path, vComp, aComp, unseekable);

		// A negative native result disposes the whole graph before throwing. -402 gets its own
		// message.
		if(this.nativeResult < 0) {
			dispose();
			String err = "DSCapture; can't set up file capture: " + DSJException.hresultToHexString(nativeResult);
			if(nativeResult == -402) err = "DSCapture: cant write audio files with video device active";
			throw new DSJException(err, nativeResult);
		}

		this.mode = ARMED;
		// Result bit 0x10 means the output size changed, so the display rectangle is rebuilt. Bit
		// 8 triggers event -403 and a restart at rate 1.
		if((this.nativeResult & 0x10) != 0) {
		   this.getActiveVideoDevice().updateDestRect();

		}
		if((this.nativeResult & 8) != 0) {
			firePropEventSimple(DSJException.E_PREVIEW_VIA_TEE, GRAPH_ERROR);
			setRate(1.0f);
		}

		try{
			// Keeps only the part after the last '/'. Without a '/', lastIndexOf gives -1, so the
			// whole path is kept.
			captureFileName = path.substring(path.lastIndexOf("/") + 1);
		}catch(Exception e) {}

		suspendEvents(false);
		this.firePropEventSimple(-1, CAP_STATE_CHANGED);
	}

	/**
	 * Replaces the output file of an armed or recording graph.
	 * @param outFile The new file.
	 * @param startRecording Set true to immediately switch into record state.
	 */
	public void changeCaptureFile(String outFile, boolean startRecording) {
		if(getState() == PREVIEW)
			throw new DSJException("Graph is in preview mode", DSJException.E_WRONG_STATE);
		else if(getState() == RECORDING) record();

		suspendEvents(true);
		this.stop();

	  	DSFilter fWriter = null;

		if(DSJUtils.isMuxFile(captureFileName))
			fWriter = findFilterByName("Mux");
		else
			fWriter = findFilterByName("File Writer");

		// If no "Mux" or "File Writer" filter exists, the lookup falls back to a filter named
		// after the current file.
		if(fWriter == null) fWriter = findFilterByName(captureFileName);
		if(fWriter == null) throw new DSJException("cant find FileWriter", DSJException.E_UNKNOWN);
		fWriter.setParameter("src", outFile);
		this.play();

		if(startRecording) record();

		suspendEvents(false);
		this.firePropEventSimple(-1, CAP_STATE_CHANGED);
	}

	/**
	 * Attempts to capture MPEG stream from attached device.
	 * @param path
	 * @param videoType
	 * @param unseekable
	 */
	public void captureMPEG(String path, int videoType, boolean unseekable)  {
		if(active == false || getActiveVideoDevice() == null) return;
		if(!getActiveVideoDevice().canDoMPEG())
			throw new DSJException("Device can not output MPEG", DSJException.E_NOT_AVAILABLE);

		// MPEG capture needs the flag that only the constructor can set, when it is called with
		// mpeg=true.
		if((graphFlags & captureFlag) == 0)
			throw new DSJException("Can only capture mpeg with audio from same device", DSJException.E_NOT_AVAILABLE);

		suspendEvents(true);

		nativeResult = nativeCaptureMPEG(graphHandle, path, videoType, unseekable);

		// As with file capture, a failed native setup disposes the graph.
		if(nativeResult < 0) {
			dispose();
			throw new DSJException("DSCapture; can't set up mpeg capture", nativeResult);
		}

		this.mode = ARMED;
		if((nativeResult & 0x10) != 0) {
		   this.getActiveVideoDevice().updateDestRect();
		}
		if((nativeResult & 8) != 0)
			firePropEventSimple(DSJException.E_PREVIEW_VIA_TEE, GRAPH_ERROR);

		// Only an unseekable MPEG capture needs the display rectangle refreshed when setPreview()
		// runs.
		mpegActive = unseekable;
		suspendEvents(false);
		this.firePropEventSimple(-1, CAP_STATE_CHANGED);
	}

	native int setCapFile(long devicePtr, int pCat, String path, DSFilterInfo vComp, DSFilterInfo aComp, boolean unseekable);
	native int nativeCaptureMPEG(long devicePtr, String path, int type, boolean unseekable);

	/**
	 * Toggles between armed and recording mode.
	 *
	 */
	public void record() {
		if(active == false)
			throw new DSJException("Graph not active", DSJException.E_NOT_ACTIVE);

		if(mode == PREVIEW)  //cannot go into record mode while preview is active
			throw new DSJException("Graph is in preview mode", DSJException.E_NOT_AVAILABLE);
		// Toggle: if the native record state is 0 the graph becomes RECORDING, otherwise it goes
		// back to ARMED. The transport command that follows performs the actual switch.
		mode = (this.getRecordState(graphHandle) == 0) ? RECORDING : ARMED;
		transportCommand = 64;
		transportArgs[4] = 8;
		this.handleMovieTransport(graphHandle, transportArgs, transportCommand);
		this.firePropEventSimple(-1, CAP_STATE_CHANGED);
	}

	public int getState() {
		return mode;
	}

	void setState(int newMode) {
		mode = newMode;
	}

	/**
	 * Returns dropped frame information while recording.
	 */
	public int[] getFrameDropInfo() {
		if(active == false) throw new DSJException("Graph not active", DSJException.E_NOT_ACTIVE);

		if(getState() == RECORDING) {
			long qualInfo = this.getDroppedFrames(graphHandle);
			// The native value is split into two parts. The first element is the value shifted
			// down by 16 bits, the second is the low 16 bits; for example, 0x30005 gives {3, 5}.
			return new int[] {(int)(qualInfo >> 16), (int)(qualInfo & 0xFFFF)};
		}

		throw new DSJException("DSCapture, not in record mode", DSJException.E_NOT_AVAILABLE);
	}

	native long getDroppedFrames(long devicePtr);

	/**
	 * Sets the master stream used when a capture file is set up.
	 * @param stream DSCapture.MST_VIDEO, DSCapture.MST_AUDIO or DSCapture.MST_NONE.
	 */
	public void setMasterStream(int stream) {
		if(active == false)
			throw new DSJException("Graph not active", DSJException.E_NOT_ACTIVE);
		// Valid values are 1 to 3: MST_VIDEO, MST_AUDIO, MST_NONE.
		if(stream > MST_NONE || stream < MST_VIDEO)
			throw new DSJException("DSCapture, invalid master stream", DSJException.E_NOT_AVAILABLE);
		masterStream = stream;
	}

	/**
	 * Locks the audio volume to the given value.
	 */
	public void lockVolume(float volume) {
		if(active == false)
			throw new DSJException("Graph not active", DSJException.E_NOT_ACTIVE);
		nativeLockVolume(graphHandle, volume);
	}

	native void nativeLockVolume(long fltPtr, float volume);


	/**
	 * A capture device in this graph.
	 */
	public class CaptureDevice extends DSFilter {
		// types
		/**
		 * Video capture device.
		 */
		public final static int VIDEO = 0;
		/**
		 * Audio capture device.
		 */
		public final static int AUDIO = 1;
		/**
		 * MPEG capture device.
		 */
		public final static int MPEG = 2;
		/**
		 * DV capture device.
		 */
		public final static int DV = 3;
		/**
		 * Captions or other 'strange' devices.
		 */
		public final static int CAPTION = 4;

		// dialogs
		public final static int VFW_SOURCE = 1;
		public final static int VFW_FORMAT = 2;
		public final static int WDM_DEVICE = 8;
		public final static int WDM_CAPTURE = 16;
		public final static int WDM_PREVIEW = 32;
		public final static int CROSSBAR_1 = 64;
		public final static int CROSSBAR_2 = 128;
		public final static int TV_VIDEO = 256;
		public final static int TV_AUDIO = 512;

		public final static int PIN_CATEGORY_CAPTURE = 0;
		public final static int PIN_CATEGORY_PREVIEW = 1;
		public final static int PIN_CATEGORY_CC = 2;
		public final static int PIN_CATEGORY_VBI = 3;

		private int deviceType;
		private int supportedDialogs = -1;
		private int preferredFormat = -1;
		private long videoDevicePointer, audioDevicePointer;
		private String deviceName;
		private String devicePath;
		private boolean active;
		private int[] selectedFormats;
		private CaptureDeviceControls controls;



		/**
		 * Wraps a DSFilterInfo, resolving it on demand. It records the preferred format of each
		 * downstream pin. If the pins can't be read, selectedFormats stays null.
		 */
		CaptureDevice(DSFilterInfo info) {
			super();

			filterInfo = info;
			if(!filterInfo.resolved)
				filterInfo.resolveWith(-1L, -1L);

			deviceType = filterInfo.type;
			deviceName = info.name;
			preferredFormat = info.preferredFormat;
			devicePath = filterInfo.getPath();
			graphPointer = DSCapture.this.getGraphPointer();

			try{
				selectedFormats = new int[filterInfo.getDownstreamPins().length];
				for(int pi = 0; pi < selectedFormats.length; pi++)
					selectedFormats[pi] = filterInfo.getDownstreamPins()[pi].getPreferredFormat();
			}catch(Exception e) {}
		}

		/**
		 * Same as <code>activate()</code>, the arguments are not used.
		 */
		public boolean activate(String dfi, int flags) {
			return activate();
		}

		/**
		 * Adds this device to the currently used '<code>DSCapture</code>' graph.
		 */
		public boolean activate() {
			// activate() is idempotent. A device path can be registered only once across graphs,
			// so a second use fails with -200.
			if(active) return true;

			if(DSEnvironment.registerDeviceUse(devicePath) == false) {
				throw new DSJException("DSCapture: device is busy: " + deviceName, DSJException.E_DEVICE_BUSY);
			}

			if(deviceType == DSCapture.CaptureDevice.MPEG) {
				Element device = XMLUtils.getElementByName(DSEnvironment.getClassNode("DSCapture", xmlSetup), "device", deviceName, false);
				// The demux and decoder names are looked up in the class config only while they
				// are still "none". Once found they are kept for later devices.
				if(demuxName.equalsIgnoreCase("none"))
					try{
						demuxName = XMLUtils.getElementByName(device, "mpegdemux", null, false).getAttribute("name");
					}catch(Exception e) {}
				if(decoderName.equalsIgnoreCase("none"))
					try{
						decoderName = XMLUtils.getElementByName(device, "mpegdecoder", null, false).getAttribute("name");
					}catch(Exception e) {}
			}

			int result = DSCapture.this.addDeviceToGraph(graphHandle, getFilterInfo(), demuxName, decoderName);

			// When adding to the graph fails, active stays false and an exception reports the
			// HRESULT.
			active = (result >= 0);
			if(active == false) {
				loadPropPages();
				throw new DSJException("DSCapture: Could not activate device: " + getFilterInfo().getName() +  ", " + DSJException.hresultToHexString( result), result);
			}

			// While the constructor is running graphActive is still false, so this size refresh
			// only happens when a device is switched on a live graph.
			if(active && deviceType != AUDIO) {
				// called to set up format info
				DSCapture.this.getFormatInfo(graphHandle, formatInfo);
				videoWidth = formatInfo[0];
				videoHeight = formatInfo[1];
				DSCapture.this.firePropEventSimple(-1, FORMAT_CHANGED);
			}

			if(deviceType != AUDIO) {
				// A replaced device of the same kind releases its registration, then this device
				// takes its slot and native pointer (0 for video, 1 for audio).
				if(videoDevice != null && videoDevice != this)
					videoDevice.loadPropPages();
				videoDevice = this;
				videoDevicePointer = DSCapture.this.getNativeDevicePointer(graphHandle, 0);
			} else if(deviceType == AUDIO) {
				if(audioDevice != null && audioDevice != this)
					audioDevice.loadPropPages();
				audioDevice = this;
				audioDevicePointer = DSCapture.this.getNativeDevicePointer(graphHandle, 1);
			}

			return active;
		}

		/**
		 * Indicates whether this device is already used in a graph.
		 */
		public boolean isActive() {
			return active;
		}

		/**
		 * Releases the registration of the device path and marks the device inactive, so that
		 * activate() runs again next time.
		 */
		final void loadPropPages() {
			try{
				DSEnvironment.unregisterDeviceUse(getPath());
			}catch(Exception e) {}

			active = false;
		}

		public int getType() {
			return deviceType;
		}

		public String getName() {
			return deviceName;
		}

		public String getPath() {
			return devicePath;
		}

		public boolean canDoMPEG() {
			try{
				DSFilterInfo.DSPinInfo[] pins = filterInfo.getDownstreamPins();
				for(int i = 0; i < pins.length; i++) {
					// A pin named "656", or a format with major type 2 and one of the listed
					// subtypes, counts as MPEG-capable. Errors count as not capable.
					if(pins[i].getName().equalsIgnoreCase("656")) {
						return true;
					} else {
						DSMediaType[] cMtypes = pins[i].getFormats();
						for(int j = 0; j < cMtypes.length; j++) {
							if(cMtypes[j].getMajorType() == DSMediaType.MT_STREAM && (cMtypes[j].getSubType() == 60 ||
									   cMtypes[j].getSubType() == 124 || cMtypes[j].getSubType() == 120 ||
									   cMtypes[j].getSubType() == 125 ||
									   cMtypes[j].getSubType() == 127))
								return true;
						}
					}
				}
			} catch(Exception ex) {
				ex.printStackTrace();
			}

			return false;
		}

		public boolean hasCrossBar() {
			if(filterInfo.getCrossBarInfo() != null)  return true;

			return false;
		}

	 /**
		* Connects or disconnects an input and an output pin of the device's crossbar.
		* @param inputPin Input pin number (index)
		* @param outputPin Output pin number (index).
		* @param connect Switch to determine whether a connection gets made or broken.
		*/
		public void connectCrossBarPins(int inputPin, int outputPin, boolean connect) {
			if(hasCrossBar() == false) return;
			if(active == false)
				throw new DSJException("Graph not active", DSJException.E_NOT_ACTIVE);

			if(crossBarConnect(graphHandle, inputPin, outputPin, connect))
				DSCapture.this.firePropEventSimple(-1, FORMAT_CHANGED);
		}

		/**
		 *	Returns the crossbar connection for the given pin.
		 *	@param inputType pin index
		 *	@return value from the native crossbar query, -2 if the device has no crossbar
		 */
		public int getCrossBarConnection(int inputType) {
			if(hasCrossBar() == false) return -2;
			if(active == false)
				throw new DSJException("Graph not active", DSJException.E_NOT_ACTIVE);
			return nativeGetCrossBarConnection(graphHandle, inputType);
		}

		/**
		 * Get Crossbar associated with this device.
		 * @see CaptureDevice#hasCrossBar()
		 * @return <code>DSCrossBarInfo</code> or <code>null</code>
		 */
		public DSFilterInfo.DSCrossBarInfo getCrossBar() {
			return filterInfo.getCrossBarInfo();
		}

		/**
		 * Indicates whether this <code>CaptureDevice</code> has a TV tuner.
		 * @return true if there's a <code>DSTVTunerInfo</code> member in the device's <code>DSFilterInfo</code>.
		 */
		public boolean hasTVTuner() {
			if(filterInfo.getTVTunerInfo() != null)
				return true;
			return false;
		}

		/**
		 * Get TVTuner associated with this device.
		 * @see CaptureDevice#hasTVTuner()
		 * @return <code>DSTVTunerInfo</code> or <code>null</code>
		 */
		public DSFilterInfo.DSTVTunerInfo getTVTuner() {
			return filterInfo.getTVTunerInfo();
		}

		/**
		 * Set basic tuner parameters.
		 * @param input Input value or -1, if unchanged.
		 * @param output Output value or -1, if unchanged.
		 * @return An array containing the currently set input and output values.
		 */
		public int[] setBasicTVParameters(int input, int output) {
			if(hasTVTuner() == false) return null;
			if(active == false)
				throw new DSJException("Graph not active", DSJException.E_NOT_ACTIVE);
			// -1 slots mean "unchanged". The native call writes the current values back into the
			// array.
			int[] parms = new int[] {input, output, -1, -1, -1, -1};
			nativeSetTVParameters(graphHandle, parms);
			return new int[] {parms[0], parms[1]};
		}

		/**
		 * Adjust current tuner mode and subchannel preference.
		 * @param mode tuner mode
		 * @param subchannel subchannel preference
		 * @return An array containing the currently set mode and preference.
		 */
		public int[] setTunerMode(int mode, int subchannel) {
			if(hasTVTuner() == false) return null;
			if(active == false)
				throw new DSJException("Graph not active", DSJException.E_NOT_ACTIVE);
			int[] parms = new int[] {-1, -1, mode, subchannel, -1, -1};
			nativeSetTVParameters(graphHandle, parms);
			return new int[] {parms[2], parms[3]};
		}

		/**
		 * Get the current frequencies.
		 * @return An array containing the two frequencies reported by the tuner.
		 */
		public int[] getCurrentFrequencies() {
			if(hasTVTuner() == false) return null;
			if(active == false)
				throw new DSJException("Graph not active", DSJException.E_NOT_ACTIVE);
			// Slots 4 and 5 are output-only; they receive the frequencies.
			int[] parms = new int[] {-1, -1, -1, -1, 0, 0};
			nativeSetTVParameters(graphHandle, parms);
			return new int[] {parms[4], parms[5]};
		}

		/**
		 * Changes channel.
		 * @param chNum number of desired channel
		 * @param fine fine tuning switch
		 * @return result code of the native call
		 */
		public int setTVChannel(int chNum, boolean fine) {
			if(active == false)
				throw new DSJException("Graph not active", DSJException.E_NOT_ACTIVE);
			return nativeSetTVChannel(graphHandle, chNum, fine);
		}

		/**
		 * Configure analog video decoder.<br />
		 * @param inputType input setting
		 * @param videoFormat video format setting
		 * @throws {@link DSJException} Will inform on errors
		 */
		public void configureVDig(int inputType, int videoFormat) {
			if(active == false)
				throw new DSJException("Graph not active", DSJException.E_NOT_ACTIVE);
			if(deviceType == AUDIO)
				throw new DSJException("Method not supported by audio devices", DSJException.E_UNSUPPORTED);

			int err = 0;
			// Multi-parameter id 1 addresses the analog video decoder. Two HRESULTs get specific
			// messages.
			if((err = DSCapture.this.nativeSetMultiParameter(DSCapture.this.getGraphPointer(), new int[] {1, inputType, videoFormat}, "none")) < 0)
				if(err == -2147467262)
					throw new DSJException("QI IAMAnalogVideoDecoder failed", err);
				else if(err == -2147024846)
					throw new DSJException("Format not supported " + DSJException.hresultToHexString(err), err);
				else
					throw new DSJException("Failed to configure VDig " + DSJException.hresultToHexString(err), err);

		}

		public int[] getVDigSettings() {
			if(active == false)
				throw new DSJException("Graph not active", DSJException.E_NOT_ACTIVE);
			if(deviceType == AUDIO)
				throw new DSJException("Method not supported by audio devices", DSJException.E_UNSUPPORTED);

			int[] retVals = DSCapture.this.nativeGetMultiParameter(DSCapture.this.getGraphPointer(), 1, 4);
			if(retVals[0] < 0)
				if(retVals[0] == -2147467262)
					throw new DSJException("QI IAMAnalogVideoDecoder failed", retVals[0]);
				else
					throw new DSJException("Failed to get VDig settings " + DSJException.hresultToHexString(retVals[0]), retVals[0]);

			return retVals;
		}

		public int getSupportedDialogs() {
			if(active == false)
				throw new DSJException("Graph not active", DSJException.E_NOT_ACTIVE);

			// The dialog capabilities are queried once and cached.
			if(supportedDialogs == -1)
				supportedDialogs = getDialogCaps(graphHandle, deviceType);
			return supportedDialogs;
		}

		/**
		 * Show a configuration dialog of the capture device.
		 * @param dialog Dialog to be displayed, one of the dialog constants of this class
		 * @return the return code of the dialog, -1 if the dialog is not supported
		 */
		public  int showDialog(int dialog) {
			if(active == false || DSCapture.this.getGraphPointer() < 0)
				throw new DSJException("Graph not active", DSJException.E_NOT_ACTIVE);

			if(supportedDialogs < 0)
				supportedDialogs = getSupportedDialogs();

			if((supportedDialogs & dialog) == 0) return -1;

			String caption = DSCapture.this.getFrameTitle(DSCapture.this.asComponent());
			if(caption == null || caption.length() == 0)
				caption = " ";

			if(deviceType != AUDIO)
				DSCapture.this.setRepaintWaiting(true);

			// Dialog ids up to 32 are the VFW and WDM property dialogs. Repaints are held off
			// until after the dialog returns.
			if(dialog <= 32)
				DSCapture.this.setIgnoreRepaint(true);

			int ret = nativeShowDialog(graphHandle, deviceType, dialog, caption);
			if(ret < 0)
				throw new DSJException("Can't show dialog", ret);

			// WDM_CAPTURE 16 // WDM_PREVIEW 32
			try{
				if(dialog == 16 || dialog == 32) {
					// The preview dialog uses the preview pin and falls back to the capture pin
					// when the device has none.
					DSFilter.DSPin pinInfo = getDeviceOutput(dialog == 32 ? 1 : 0);
					if(pinInfo == null && dialog == 32)
						pinInfo = getDeviceOutput(0);
					if(pinInfo != null) {
						DSMediaType conType = null;
						try {
							conType = pinInfo.getConnectionMediaType();
						} catch(DSJException ex) {
							// Only this one error code causes a single retry after 500 ms.
							// Otherwise, or if the retry fails, conType stays null.
							if(ex.getErrorCode() == -2147220983) {
								// retry once after a short pause
								try{
									Thread.currentThread().sleep(500L);
									conType = pinInfo.getConnectionMediaType();
								}catch(Exception exx) {}
							}
						}

						// remember which of the advertised formats is now in use
						DSMediaType[] mediaTypes;
						if(conType != null) {
							mediaTypes = pinInfo.getPinInfo().getFormats();
							// Subtype 1 entries are compared by sample rate and channel count, all
							// others by width and height. Bit depth must match in both cases, and
							// the first matching index wins.
							for(int i = 0; i < mediaTypes.length; i++)
								if(mediaTypes[i].getSubType() == conType.getSubType() &&
									((mediaTypes[i].getSubType() == 1) ?
									(mediaTypes[i].getSampleRate() == conType.getSampleRate()) : (mediaTypes[i].getWidth() == conType.getWidth())) &&
									((mediaTypes[i].getSubType() == 1) ?
									(mediaTypes[i].getNumChannels() == conType.getNumChannels()) : (mediaTypes[i].getHeight() == conType.getHeight())) &&
									mediaTypes[i].getBitDepth() == conType.getBitDepth()) {
									selectedFormats[pinInfo.getIndex()] = i;
									break;
								}

						}
					}
				}
			}catch(Exception e) {e.printStackTrace();}

			// Only video and MPEG devices get a new display rectangle after a successful dialog.
			// The device-selection dialog and the crossbar and TV dialogs (CROSSBAR_1 and above)
			// are excluded, because they leave the output size unchanged.
			if(ret == 0 && (((deviceType == VIDEO || deviceType == MPEG)) && dialog != WDM_DEVICE && dialog < CROSSBAR_1))
				updateDestRect();

			DSCapture.this.setIgnoreRepaint(false);
			return ret;
		}

		private void updateDestRect() {
			// Resize notifications are suppressed while the size is rebuilt, then the previous
			// setting is restored.
			boolean b_self = aspectLocked;
			aspectLocked = false;

			DSCapture.this.getFormatInfo(graphHandle, formatInfo);
			// The absolute values are taken, since the native format info may report a negative
			// dimension.
			videoWidth = Math.abs(formatInfo[0]);
			videoHeight = Math.abs(formatInfo[1]);

			mediaWidth = videoWidth;
			mediaHeight = videoHeight;

			DSCapture.this.setPreferredSize(new Dimension(videoWidth, videoHeight));
			int adjXpos = 0;
			int adjYpos = 0;
			try {
				// The offset of the component inside its top-level window. It stays 0 if the
				// component is not showing.
				adjXpos = DSCapture.this.getParentFrame(DSCapture.this.asComponent()).getLocationOnScreen().x - DSCapture.this.asComponent().getLocationOnScreen().x;
				adjYpos = DSCapture.this.getParentFrame(DSCapture.this.asComponent()).getLocationOnScreen().y - DSCapture.this.asComponent().getLocationOnScreen().y;
			}catch(Exception e) {}
			synchronized(DSCapture.this.getSyncLock()) {
				DSCapture.this.recreateFrameImage();
				DSCapture.this.setDestRect(DSCapture.this.graphHandle, 0, 0, videoWidth, videoHeight, adjXpos, adjYpos, DSCapture.this.renderFlags);
			}
			DSCapture.this.firePropEventSimple(-1, FORMAT_CHANGED);

			// This is float division, so a height of 0 gives Infinity rather than an exception.
			videoAspect = (float)videoWidth / (float)videoHeight;

			aspectLocked = b_self;
		}

		/**
		 * Gets object to control image or audio input settings.
		 * @return reference to controls or null (when not available)
		 */
		public CaptureDeviceControls getControls() {
			if(active == false)
				throw new DSJException("Graph not active", DSJException.E_NOT_ACTIVE);
			if(controls != null) return controls;

			// A fixed 130-slot buffer that the native queries fill.
			int[] values = new int[130];
			if(deviceType != DSCapture.CaptureDevice.AUDIO) {
				if(CaptureDeviceControls.getVProcControls(videoDevicePointer, values)) {
					controls = new CaptureDeviceControls(0, videoDevicePointer, values, null);
					return controls;
				}
			} else if(deviceType == DSCapture.CaptureDevice.AUDIO) {
				Vector links = new Vector();
				int usedMixer = -1;
				// -1 means no audio input mixer was found, and the method then returns null.
				// Controls are cached once created.
				if((usedMixer = CaptureDeviceControls.getAudioInputs(audioDevicePointer, values, links)) != -1) {
					CaptureDeviceControls.getAudioInputMixer(audioDevicePointer, usedMixer, values);
					controls = new CaptureDeviceControls(1, audioDevicePointer, values, links);
					return controls;
				}
			}

			return null;
		}

		/**
		 * Returns reference to a device output pin of specified category.
		 * @param category one of the PIN_CATEGORY_ constants
		 * @return reference or <code>null</code>
		 */
		public DSFilter.DSPin getDeviceOutput(int category) {
			if(active == false)
				throw new DSJException("Graph not active", DSJException.E_NOT_ACTIVE);

			int category_pin = getPinIndexForCategory(graphPointer, getID(), category);
			if(category_pin < 0) return null;

			return getPin(0, category_pin);
		}

		/**
		 * Gets the frame rate range advertised by the pin in question.
		 * @param pin Pin reported by <code>getDeviceOutput</code>.
		 * @return an array with minimal and maximal frame rates
		 */
		public int[] getOutputFrameRates(DSFilter.DSPin pin) {
			if(active == false)
				throw new DSJException("Graph not active", DSJException.E_NOT_ACTIVE);
			return pin.getCapabilityRange(0);
		}

		/**
		 * Gets current frame rate setting on given pin.
		 * @param pin Pin reported by <code>getDeviceOutput()</code>.
		 * @return frame rate in frames/second
		 */
		public float getFrameRate(DSFilter.DSPin pin) {
			if(active == false)
				throw new DSJException("Graph not active", DSJException.E_NOT_ACTIVE);
			float rate = nativeGetPinFrameRate(graphPointer, getID(), pin.getIndex());
			if(rate < 0f) {
				// Maps -2 to error -42 and -1 to -1. Any other negative value is used as the code.
				int err = (rate == -2f) ? -42 : ((rate == -1f) ?
							 -1 : (int) rate);
				throw new DSJException("failed to get framerate " + err, err);
			}
			return rate;
		}

		/**
		 * Set a new frame rate on the first connected capture pin.
		 * @param fps frames per second
		 * @return The framerate reported by the device afterwards
		 */
		public float setFrameRate(float fps) {
			if(active == false)
				throw new DSJException("Graph not active", DSJException.E_NOT_ACTIVE);

			if(deviceType == DSCapture.CaptureDevice.AUDIO)
				throw new DSJException("Can't set frame rate for audio devices", DSJException.E_UNSUPPORTED);

			int category_pin = getPinIndexForCategory(graphPointer, getID(), 0);
			DSFilter.DSPin pin = getPin(0, category_pin), next = null;
			// Scans upward from the first capture-category pin until a connected one is found. If
			// none is found, pin 0 is used.
			while(next == null && pin != null) {
				if((next = pin.connectedTo()) == null) {
					category_pin++;
					pin = getPin(0, category_pin);
				}
			}
			if(next == null)
				pin = getPin(0, 0);

			return setFrameRate(pin, fps);
		}

		/**
		 * Set a new frame rate on given pin.
		 * @param fps frames per second, must be within the range advertised by the pin
		 * @return The framerate reported by the device afterwards
	   	 */
		public float setFrameRate(DSPin pin, float fps) {
			if(active == false)
				throw new DSJException("Graph not active", DSJException.E_NOT_ACTIVE);

			if(deviceType == DSCapture.CaptureDevice.AUDIO)
				throw new DSJException("Can't set frame rate for audio devices", DSJException.E_UNSUPPORTED);

			int[] possibleRange = pin.getCapabilityRange(0);
			// fps is checked against the pin's advertised integer min/max range before anything is
			// sent.
			if(fps < possibleRange[0] || fps > possibleRange[1])
				throw new DSJException("Set capture device frame rate, value out of range", DSJException.E_OUT_OF_RANGE);
			// Remembers whether the graph was running, so it can be restarted at rate 1 after the
			// change.
			boolean active = DSCapture.this.getRate() != 0f;

			// The rate is sent in thousandths; for example, 29.97 fps becomes 29970.
			int result = 1, iFps = (int)(fps * 1000);
			result = pin.setOutputFormat(0, new int[] {iFps, 0, pin.getIndex()});
			if(result == 0) {
				DSCapture.this.resetFrameRate();
				if(active) DSCapture.this.setRate(1f);
				return getFrameRate(pin);
			}

			throw new DSJException("can't set framerate: " + DSJException.hresultToHexString(result), result);
		}

		/**
		 * Sets the format of the first connected capture pin.
		 * @param index index into list of available formats on the pin
		 * @return result code, negative on error
		 */
		public int setOutputFormat(int index) {
			if(active == false)
				throw new DSJException("Graph not active", DSJException.E_NOT_ACTIVE);
			if(DSCapture.this.getState() != PREVIEW)
				throw new DSJException("Can't change format when record enabled", DSJException.E_NOT_AVAILABLE);

			int category_pin = getPinIndexForCategory(graphPointer, getID(), 0);
			DSFilter.DSPin pin = getPin(0, category_pin), next = null;
			while(next == null && pin != null) {
				if((next = pin.connectedTo()) == null) {
					category_pin++;
					pin = getPin(0, category_pin);
				}
			}
			if(next == null)
				pin = getPin(0, 0);

			return setOutputFormat(pin, index);
		}

		/**
		 * Set the output format on the specified pin. Only possible in preview mode.
		 * @param pin DSPin whose properties are to be set.
		 * @param index Index in format table of output pin.
		 * @return result code, negative on error, -1 if pin is null.
		 */
		public int setOutputFormat(DSPin pin, int index) {
			if(active == false)
				throw new DSJException("Graph not active", DSJException.E_NOT_ACTIVE);
			if(DSCapture.this.getState() != PREVIEW)
				throw new DSJException("Can't change format when record enabled", DSJException.E_NOT_AVAILABLE);

			if(pin == null)
				return -1;

			// Only the upper bound is checked here.
			if(index >= pin.getPinInfo().getFormats().length)
				throw new DSJException("Format index out of bounds", DSJException.E_NOT_AVAILABLE);

			DSFilter.DSPin next = pin.connectedTo();
			int result = 1;
			if(deviceType != DSCapture.CaptureDevice.AUDIO) {
				DSCapture.this.setRepaintWaiting(true);
				result = pin.setOutputFormat(1, new int[] {index, next == null ? -1 : 0, pin.getIndex()});
				// A successful change on an unconnected pin is reported as 1 and does not touch
				// the display.
				if(next != null && result == 0)
					updateDestRect();
				else if(next == null && result == 0)
					result = 1;
			} else
				result = pin.setOutputFormat(11, new int[] {index, next == null ? -1 : 0, pin.getIndex()});
			// Any non-negative result records the index as the pin's selected format.
			if(result >= 0)
				selectedFormats[pin.getIndex()] = index;
			return result;
		}

		/**
		 * Set crop rectangle on the given pin.
		 * @param pin The pin to crop (getDeviceOutput())
		 * @param xPos
		 * @param yPos
		 * @param width
		 * @param height
		 * @return result code
		 */
		public int setCropSize(DSFilter.DSPin pin, int xPos, int yPos, int width, int height) {
			if(active == false)
				throw new DSJException("Graph not active", DSJException.E_NOT_ACTIVE);
			if(deviceType == DSCapture.CaptureDevice.AUDIO)
				throw new DSJException("Can't set eventsSuspended for audio devices", DSJException.E_UNSUPPORTED);

			DSFilter.DSPin next = pin.connectedTo();
			int[] resolution = pin.getCapabilityRange(1);
			// resolution holds min width, min height, max width, max height. The right and bottom
			// edges (xPos+width, yPos+height) must lie within them.
			if(xPos + width < resolution[0] || xPos + width > resolution[2] ||
				yPos + height < resolution[1] || yPos + height > resolution[3])
				throw new DSJException("parameter out of range", DSJException.E_UNSUPPORTED);

			int[] crop = pin.getCapabilityRange(2);
			// crop[2] and crop[3] are the x and y granularity. Zero would make the modulo test
			// divide by zero. With a granularity of 8, xPos 16 passes and 12 is rejected.
			if(crop[2] == 0 || crop[3] == 0)
				throw new DSJException("Device can't crop - 0 granularity", DSJException.E_UNSUPPORTED);
			if(xPos % crop[2] != 0 || yPos % crop[3] != 0)
				throw new DSJException("crop x or y: invalid parameter", DSJException.E_UNSUPPORTED);
			DSCapture.this.setRepaintWaiting(true);
			eventsSuspended = true;

			// Cropping reuses the currently selected format index of the pin. The rectangle is
			// given as left, top, right, bottom.
			int result = pin.setOutputFormat(2, new int[] {selectedFormats[pin.getIndex()], next == null ? -1 : 0, xPos, yPos, xPos + width, yPos + height, pin.getIndex()});
			if(next != null && result == 0)
				updateDestRect();
			else if(next == null && result == 0)
				result = 1;
			eventsSuspended = false;
			if(result < 0)
				throw new DSJException("Failed to set eventsSuspended: " + DSJException.hresultToHexString(result), result);
			return result;
		}

		public int getSelectedFormat(DSFilter.DSPin pin) {
			// Only output pins (direction 0) have a selected format. An index outside the array
			// also gives -1.
			if(pin.getDirection() != DSFilter.PINDIR_OUTPUT)
				return -1;
			try{
				return selectedFormats[pin.getIndex()];
			}catch(Exception e) {}
			return -1;
		}

		final int getPreferredFormat2() {
			// A negative preferred format falls back to index 0.
			if(this.preferredFormat < 0)
				return 0;
			return this.preferredFormat;
		}

	}

}
