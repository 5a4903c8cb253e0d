/*
 * Drives an HDV camera or VCR through a native media graph, and exposes the recorded MPEG
 * transport stream as a single program. Construction picks MPEG and audio decoders, runs native
 * setup, turns negative results into exceptions, reads the stream PIDs and then starts the graph
 * in a way that depends on the rendering mode. The status field packs the device mode and the
 * operation mode, and the capture and preview calls overwrite it. Each transport method puts a
 * command and an action code into the shared transportArgs array and passes it to
 * handleMovieTransport. All of them first require the graph to be active.
 */
package de.rennotro.dsj;

import de.rennotro.dsj.util.MPEGProgram;
import de.rennotro.dsj.util.MPEGSource;
import de.rennotro.dsj.xml.XMLUtils;

import java.awt.Color;
import java.beans.PropertyChangeListener;
import java.util.Vector;

import org.w3c.dom.Node;

public class DSHDVTape extends DSFiltergraph implements AVCDevice, MPEGSource {
	/**
	 * Bits 8..11 hold the device mode and bits 0..7 hold the operation mode. It is written by
	 * native setup, both capture calls and setPreview.
	 */
	private int status;

	/**
	 * Values returned by getDeviceMode.
	 */
	public final static int CAMERA = 0;
	public final static int VCR = 1;
	
	/**
	 * Values returned by getOperationMode; this class compares only PREVIEW.
	 */
	public final static int PREVIEW = 0;
	public final static int T2TS = 1;
	public final static int T2F = 2;
	public final static int C2TS = 3;
	public final static int C2F = 4;
	
	public static final int AVC = 0;
	public static final int UVC = 1;

	/**
	 * Result of the last transport call; only E_NO_TAPE is acted on.
	 */
	private int transportStatus;
	private String devicePath;
	/**
	 * Filled by nativeGetPIDs during construction. The getters read index 0 as the PMT PID,
	 * indexes 2 and 4 as stream PIDs, and indexes 3 and 5 as their stream types.
	 */
	private int[] pids = new int[16];

	/**
	 * The listener is added before buildGraph runs, so it is registered for any later state
	 * events.
	 */
	public DSHDVTape(int preferredMode, PropertyChangeListener status) {
		if (status != null) {
			this.addPropertyChangeListener(status);
		}

		this.buildGraph(preferredMode, DSFilterInfo.doNotRender(), DSFilterInfo.doNotRender(), DSFilterInfo.doNotRender());
	}

	public DSHDVTape(int preferredMode, DSFilterInfo device, DSFilterInfo videoRenderer, DSFilterInfo audioRenderer, PropertyChangeListener status) {
		if (device == null) {
			device = DSFilterInfo.doNotRender();
		}

		// A null device was already swapped for doNotRender, so that value must also pass this
		// CLSID comparison or construction throws.
		boolean isHDV = device.getCLSID().equalsIgnoreCase("{8C0F6AF2-0EDB-44C1-8AEB-59040BD830ED}") ? true : false;

		if (!isHDV) {
			throw new DSJException("DSHDVTape: FilterInfo does not point to a HDV device", DSJException.E_UNKNOWN);
		}

		if (status != null) {
			this.addPropertyChangeListener(status);
		}

		this.buildGraph(preferredMode, device, videoRenderer, audioRenderer);
	}

	private void buildGraph(int preferredMode, DSFilterInfo device, DSFilterInfo videoRenderer, DSFilterInfo audioRenderer) {
		// Native setup receives useMode, not the raw preferredMode.
		int useMode = setFlags(preferredMode);
		type = 8;
		// type has to be assigned before this call, because initInstance receives it.
		this.graphHandle = initInstance(type);
		this.setName(String.valueOf(graphHandle));

		initializeGraph(graphHandle, DSEnvironment.getStoredDebugLevel());

		this.setBackground(Color.black);
		
		// Shift binds tighter than XOR, so this toggles bit 8 (value 256) of outFlags.
		if (deliverAudio) 
			outFlags = outFlags ^ 1 << 8;

		// With no renderer, or one named "none", the decoder name comes from the "mpegdecoder"
		// element of this class's XML setup node. A missing node, a missing element or an unknown
		// name all fall back to doNotRender.
		if (videoRenderer == null || videoRenderer.getName().equalsIgnoreCase("none")) {
			try {
				Node renderer = DSEnvironment.getClassNode("DSHDVTape", xmlSetup);
				try {
					videoRenderer = DSFilterInfo.filterInfoForName(XMLUtils.getElementByName(renderer, "mpegdecoder", null, false).getAttribute("name"));
				} catch (Exception e) {
					videoRenderer = DSFilterInfo.doNotRender();
				}
				if (videoRenderer == null) {
					videoRenderer = DSFilterInfo.doNotRender();
				}
			} catch (Exception e) {
				videoRenderer = DSFilterInfo.doNotRender();
			}
		}

		// Same lookup as above, using the "audiodecoder" element.
		if (audioRenderer == null || audioRenderer.getName().equalsIgnoreCase("none")) {
			try {
				Node renderer = DSEnvironment.getClassNode("DSHDVTape", xmlSetup);
				try {
					audioRenderer = DSFilterInfo.filterInfoForName(XMLUtils.getElementByName(renderer, "audiodecoder", null, false).getAttribute("name"));
				} catch (Exception e) {
					audioRenderer = DSFilterInfo.doNotRender();
				}
				if (audioRenderer == null) {
					audioRenderer = DSFilterInfo.doNotRender();
				}
			} catch (Exception e) {
				audioRenderer = DSFilterInfo.doNotRender();
			}
		}

		try {
			// Any exception from native setup marks the graph failed and is replaced by a generic
			// E_UNKNOWN exception; the cause is not kept.
			status = this.setupDSHDVTape(graphHandle, useMode, device, videoRenderer, audioRenderer);
		} catch (Exception e) {
			failed = true;
			throw new DSJException("dsj, unknown error in dll", DSJException.E_UNKNOWN);
		}
		// Codes below -100 are shown as hex. For example, a negative int becomes 16 hex digits as
		// a long, and hresultToHexString drops the leading eight f's. Smaller codes, such as -5,
		// stay decimal.
		String eText = new StringBuffer().append("DSHDVTape, construction failed: ").append(status < -100 ? DSJException.hresultToHexString(status) : String.valueOf(status)).toString();

		if (status < 0) {
			failed = true;
			// Three known codes get specific text, and all others keep the generic message; the
			// thrown exception always carries the raw status.
			switch (status) {
				case DSJException.E_NO_DEVICE:
					eText = "DSHDVTape, no HDV device found";
					break;
				case DSJException.E_DV_BUSY:
					eText = "DSHDVTape, device busy, cant render preview";
					break;
				case DSJException.E_NO_TAPE:
					eText = "DSHDVTape, device in VCR mode without tape";
					break;
				default:
			}
			throw new DSJException(eText, status);
		}

		try {
			// If the path can't be read, devicePath stays null and getDeviceDescription skips its
			// path fallback.
			devicePath = device.getPath();
		} catch (Exception e) {
		}

		// PIDs are read only after setup has succeeded.
		this.pids = this.nativeGetPIDs(graphHandle);

		// Headless mode reads no format and creates no surface, and starts at once. Any device
		// mode above 0, such as VCR, is set to rate 0 after start.
		if (this.headlessMode) {
			this.getMovieInfo(this.graphHandle, this.movieInfo);
			this.startGraph(graphHandle);
			this.active = true;
			if (this.getDeviceMode() > 0) {
				this.setRate(0);
			}

			return;
		}

		// VMR modes set up the surface without waiting for buffered data and start no repaint
		// thread.
		if (this.vmr7Mode || this.vmr9Mode) {
			this.readFormat();
			this.getMovieInfo(this.graphHandle, this.movieInfo);
			this.initVideoSurface();
			this.startGraph(graphHandle);
			this.active = true;
			if (this.getDeviceMode() > 0) {
				this.setRate(0);
			}

			return;
		}

		// Polls every 100 ms with no timeout, so construction blocks until data arrives; an
		// interrupt ends the wait early.
		try { // wait until the graph's buffer reports data
			while (this.getBufferSize(graphHandle) == 0) {
				Thread.currentThread().sleep(100);
			}
		} catch (Exception e) {
		}

		this.readFormat();
		this.getMovieInfo(this.graphHandle, this.movieInfo);
		this.initVideoSurface();
		this.startGraph(graphHandle);
		this.active = true;
		if (this.getDeviceMode() > 0) {
			this.setRate(0);
		}

		// headlessMode is always false here because that branch returned. The repaint thread runs
		// only for auto-draw, GDI or poll mode.
		if (!this.headlessMode && (this.autoDrawMode || this.gdiMode || this.pollMode)) {
			this.startRepaintThread();
		}
	}

	public int getDeviceMode() {
		// Example: a status of 0x0102 gives device mode 1 (VCR) and operation mode 2.
		return (status >> 8) & 15;
	}

	public int getOperationMode() {
		return status & 255;
	}

	public String getDeviceDescription() {
		String name = this.nativeGetDeviceDesc(graphHandle);
		// Text from the first "?" onward is dropped.
		if (name.indexOf("?") != -1) {
			return name.substring(0, name.indexOf("?")).trim();
		}

		// fall back to the name embedded in the device path
		if (name.trim().length() == 0 && devicePath != null) {
			try {
				int offs1 = devicePath.indexOf("#");
				// For a path like "x#ab&cd#y" this yields "ab cd". If the path has no second "#",
				// substring throws, the exception is swallowed and an empty name is returned.
				name = devicePath.substring(offs1 + 1, devicePath.indexOf("#", offs1 + 1));
				byte[] b = name.getBytes();
				for (int i = 0; i < b.length; i++) {
					if (b[i] == 0x26) { // recode "&" -> " "
						b[i] = 0x20;
					}
				}
				name = new String(b);
			} catch (Exception e) {
			}
		}

		return name.trim();
	}

	final void invalidateInstance() {
		// -1 marks the native graph as no longer usable through this handle.
		graphHandle = -1;
	}

	public void rewind() {
		if (this.active == false) {
			throw new DSJException("Graph not active", DSJException.E_NOT_ACTIVE);
		}

		// Command 1024 carries the action in transportArgs[4]: 0 rewind, 1 fastFwd, 2 scanBwd, 3
		// scanFwd, 4 stepBwd, 5 stepFwd, 6 pause, 7 stop, 8 record, 10 extRecord.
		this.transportCommand = 1024;
		this.transportArgs[4] = 0;
		transportStatus = handleMovieTransport(graphHandle, transportArgs, transportCommand);

		// Other negative results are only kept in transportStatus.
		if (transportStatus == DSJException.E_NO_TAPE) {
			throw new DSJException("DSHDVTape, device has no tape", DSJException.E_NO_TAPE);
		}

	}

	public void scanBwd() {
		if (this.active == false) {
			throw new DSJException("Graph not active", DSJException.E_NOT_ACTIVE);
		}

		this.transportCommand = 1024;
		this.transportArgs[4] = 2;
		transportStatus = handleMovieTransport(graphHandle, transportArgs, transportCommand);

		if (transportStatus == DSJException.E_NO_TAPE) {
			throw new DSJException("DSHDVTape, device has no tape", DSJException.E_NO_TAPE);
		}

	}

	public void stepBwd() {
		if (this.active == false) {
			throw new DSJException("Graph not active", DSJException.E_NOT_ACTIVE);
		}

		this.transportCommand = 1024;
		this.transportArgs[4] = 4;
		transportStatus = handleMovieTransport(graphHandle, transportArgs, transportCommand);

		if (transportStatus == DSJException.E_NO_TAPE) {
			throw new DSJException("DSHDVTape, device has no tape", DSJException.E_NO_TAPE);
		}

	}

	public void fastFwd() {
		if (this.active == false) {
			throw new DSJException("Graph not active", DSJException.E_NOT_ACTIVE);
		}

		this.transportCommand = 1024;
		this.transportArgs[4] = 1;
		transportStatus = handleMovieTransport(graphHandle, transportArgs, transportCommand);

		if (transportStatus == DSJException.E_NO_TAPE) {
			throw new DSJException("DSHDVTape, device has no tape", DSJException.E_NO_TAPE);
		}

	}

	public void scanFwd() {
		if (this.active == false) {
			throw new DSJException("Graph not active", DSJException.E_NOT_ACTIVE);
		}

		this.transportCommand = 1024;
		this.transportArgs[4] = 3;
		transportStatus = handleMovieTransport(graphHandle, transportArgs, transportCommand);

		if (transportStatus == DSJException.E_NO_TAPE) {
			throw new DSJException("DSHDVTape, device has no tape", DSJException.E_NO_TAPE);
		}

	}

	public void stepFwd() {
		if (this.active == false) {
			throw new DSJException("Graph not active", DSJException.E_NOT_ACTIVE);
		}

		this.transportCommand = 1024;
		this.transportArgs[4] = 5;
		transportStatus = handleMovieTransport(graphHandle, transportArgs, transportCommand);

		if (transportStatus == DSJException.E_NO_TAPE) {
			throw new DSJException("DSHDVTape, device has no tape", DSJException.E_NO_TAPE);
		}

	}

	public void pause() {
		if (this.active == false) {
			throw new DSJException("Graph not active", DSJException.E_NOT_ACTIVE);
		}

		this.transportCommand = 1024;
		this.transportArgs[4] = 6;
		// Each call flips transportArgs[0]. stop and both capture calls reset it to 0, so the next
		// pause sends 1.
		this.transportArgs[0] = this.transportArgs[0] == 0 ? 1 : 0;

		transportStatus = handleMovieTransport(graphHandle, transportArgs, transportCommand);

		if (transportStatus == DSJException.E_NO_TAPE) {
			throw new DSJException("DSHDVTape, device has no tape", DSJException.E_NO_TAPE);
		}

	}

	public void stop() {
		if (this.active == false) {
			throw new DSJException("Graph not active", DSJException.E_NOT_ACTIVE);
		}

		this.transportCommand = 1024;
		this.transportArgs[4] = 7;
		this.transportArgs[0] = 0;

		transportStatus = handleMovieTransport(graphHandle, transportArgs, transportCommand);

		if (transportStatus == DSJException.E_NO_TAPE) {
			throw new DSJException("DSHDVTape, device has no tape", DSJException.E_NO_TAPE);
		}

	}

	public void record() {
		if (this.active == false) {
			throw new DSJException("Graph not active", DSJException.E_NOT_ACTIVE);
		}

		this.transportCommand = 1024;
		this.transportArgs[4] = 8;
		// Each call flips transportArgs[2]. Unlike the other transport calls, there is no tape
		// check.
		this.transportArgs[2] = this.transportArgs[2] == 0 ? 1 : 0;

		transportStatus = handleMovieTransport(graphHandle, transportArgs, transportCommand);
	}

	public void extRecord() {
		if (this.active == false) {
			throw new DSJException("Graph not active", DSJException.E_NOT_ACTIVE);
		}

		this.transportCommand = 1024;
		this.transportArgs[4] = 10;

		transportStatus = handleMovieTransport(graphHandle, transportArgs, transportCommand);
	}

	/**
	 * Requires VCR mode. Command 2048 takes hours, minutes, seconds and frames in slots 4..7,
	 * overwriting the action code; the native result is ignored.
	 */
	public void seekToTime(int hours, int minutes, int seconds, int frames) {
		if (this.active == false) {
			throw new DSJException("Graph not active", DSJException.E_NOT_ACTIVE);
		} else if (this.getDeviceMode() != VCR) {
			throw new DSJException("DSHDVTape: Device not in VCR mode", DSJException.E_UNSUPPORTED);
		}

		this.transportCommand = 2048;
		this.transportArgs[4] = hours;
		this.transportArgs[5] = minutes;
		this.transportArgs[6] = seconds;
		this.transportArgs[7] = frames;

		handleMovieTransport(graphHandle, transportArgs, transportCommand);
	}

	public void seekToTime(int timeInMilliSeconds) {
		int hour = timeInMilliSeconds / 3600000;
		int minute = (timeInMilliSeconds % 3600000) / 60000;
		int second = (timeInMilliSeconds % 60000) / 1000;
		// frame within the current second
		int frame = (int) ((timeInMilliSeconds % 1000) * this.getFrameRate() / 1000);
		this.seekToTime(hour, minute, second, frame);
	}

	/**
	 * Sends a raw AV/C command directly to the device.
	 *
	 * @param cmdrsp array holding the AV/C command
	 */
	public int sendRawAVC(byte[] cmdrsp) {
		if (this.active == false) {
			throw new DSJException("Graph not active", DSJException.E_NOT_ACTIVE);
		}

		// Returns the native result unchanged.
		return nativeSendRawCommand(graphHandle, 8, 0, cmdrsp);
	}

	public int getExtTransportState() {
		// Unlike the transport calls, this does not check whether the graph is active.
		return nativeGetParameter(graphHandle, 1, -1);
	}

	native int setupDSHDVTape(long iID, int preferredMode, DSFilterInfo device, DSFilterInfo videoRenderer, DSFilterInfo audioRenderer);

	public void captureTransportStream(String file, boolean saveAudio, int mainPID) {
		if (this.active == false) {
			throw new DSJException("Graph not active", DSJException.E_NOT_ACTIVE);
		}

		// saveAudio goes in bit 16 and only the low 8 bits of mainPID are kept. For example, true
		// with 0x1011 gives 0x10011.
		int flag = (saveAudio ? 1 : 0) << 16 | (mainPID & 0xff);
		// status is replaced even on failure, so the mode getters then read from the returned
		// code.
		status = this.nativeCaptureTS(graphHandle, file, flag);
		this.transportArgs[0] = 0;

		if (status < 0) {
			throw new DSJException("HDV, error setting up TS capture", status);
		}

		this.firePropEventSimple(-1, HDV_STATE_CHANGED);
	}

	public void captureElementaryStreams(String file, boolean saveAudio) {
		if (this.active == false) {
			throw new DSJException("Graph not active", DSJException.E_NOT_ACTIVE);
		}

		// saveAudio goes in bit 4 and bit 8 is always set: true gives 0x110, false gives 0x100.
		int flag = (saveAudio ? 1 : 0) << 4 | 0x100;

		// Starting after the last "/" or "\" keeps dots in folder names, so "C:\a.b\clip.m2t"
		// becomes "C:\a.b\clip".
		int nameStart = Math.max(file.lastIndexOf('/'), file.lastIndexOf('\\')) + 1;
		if (file.indexOf(".", nameStart) != -1) {
			// Everything from the first "." of the file name is cut off, so the name passed to
			// native code has no extension.
			file = file.substring(0, file.indexOf(".", nameStart));
		}

		status = this.nativeCaptureTS(graphHandle, file, flag);
		this.transportArgs[0] = 0;

		if (status < 0) {
			throw new DSJException("HDV, error setting up ES capture", status);
		}

		this.firePropEventSimple(-1, HDV_STATE_CHANGED);
	}

	public void setPreview() {
		if (this.active == false) {
			throw new DSJException("Graph not active", DSJException.E_NOT_ACTIVE);
		}
		// Already previewing: returns without a native call or event.
		if (getOperationMode() == PREVIEW) {
			return;
		}

		status = this.nativeSetPreview(graphHandle);

		if (status < 0) {
			throw new DSJException("HDV, error setting preview", status);
		}

		this.firePropEventSimple(-1, HDV_STATE_CHANGED);
	}

	public static DSFilterInfo[] getHDVDevices() {
		// The DLL is loaded first, because no instance exists to have loaded it. Native code fills
		// the Vector, and a negative result throws.
		DSEnvironment.loadDLL();
		int debugLevel = DSEnvironment.getStoredDebugLevel();
		Vector v = new Vector();
		int result = nativeGetHDVDevices(v, 0, debugLevel);
		if (result < 0) {
			throw new DSJException("HDV, cant get devices", result);
		}

		DSFilterInfo[] fl = new DSFilterInfo[v.size()];
		v.copyInto(fl);

		return fl;
	}

	public int getPMT_PID() {
		return pids[0];
	}

	public int[] getProgramPIDs() {
		// Each call returns a new array. It is parallel to getStreamTypes, so index 0 pairs with
		// index 0.
		return new int[]{pids[2], pids[4]};
	}

	public int[] getStreamTypes() {
		return new int[]{pids[3], pids[5]};
	}

	public MPEGProgram[] getPrograms() {
		// Exposes exactly one program, numbered 0 and keyed by the PMT PID.
		MPEGProgram p = new MPEGProgram(0, pids[0]);
		p.setStreams(this.getProgramPIDs(), this.getStreamTypes());
		return new MPEGProgram[]{p};
	}

	final long getHandle() {
		return graphHandle;
	}

	native int nativeCaptureTS(long iID, String file, int flag);

	native int nativeSetPreview(long iID);

	native String nativeGetDeviceDesc(long iID);

	static native int nativeGetHDVDevices(Vector v, int f, int debugLevel);

	native int[] nativeGetPIDs(long iID);
}
