package de.rennotro.dsj;

import java.awt.Color;
import java.awt.Dimension;
import java.beans.PropertyChangeListener;
import java.io.File;

/**
 * Native implementation of DV <b>filter graphs</b>, i.e. graphs which deal 
 * with DV devices.
 */
public class DSDVCam extends DSFiltergraph implements AVCDevice {
	/**
	 * Packed device state: bits 0-7 hold the operation mode, bits 8-11 the device mode, bit 12 a
	 * no-tape flag and bit 15 the device type. A negative value is a native failure code. Setup,
	 * tape, capture and preview calls overwrite it with their native result.
	 */
	private int status;
	/**
	 * Device mode: camera.
	 */
	public static final int CAMERA = 0;
	/**
	 * Device mode: VCR.
	 */
	public static final int VCR = 1;
	
	/**
	 * Operation state in device control mode. 
	 */
	public static final int PREVIEW = 0; 
	/**
	 * Operation state in device control mode. 
	 */
	public final static int T2F = 1;
	/**
	 * Operation state in device control mode. 
	 */
	public final static int F2T = 2; 
	/**
	 * Operation state in device control mode. 
	 */
	public final static int C2F = 3;
	
	/**
	 * Operation state in running mode. 
	 */
	public static final int RECORDING = 4;

	public static final int NO_AUDIO = 2048;
	
	/**
	 * Device type: AVC device stack.
	 */
	public final static int AVC = 0;
	/**
	 * Device type: USB video class device.
	 */
	public final static int UVC = 1;
	
	private int captureMode;
	private int deviceType = AVC;
	/**
	 * Empty until a capture method has run.
	 */
	private String captureFile = "";
	private String captureFileName = "";

	/**
	 * Constructs a DSDVCam object for the DV device with the specified <code>deviceID</code>.
	 * 
	 * @param deviceID The device ID
	 * @param pcl Listener to be registered, may be <code>null</code>
	 */
	public DSDVCam(int deviceID, PropertyChangeListener pcl) {
		super();
		if(pcl != null) addPropertyChangeListener(pcl);
		// This constructor skips the DV format check done by the DSFilterInfo variant.
		setupDevice(deviceID, DSFilterInfo.doNotRender());
	}

	/**
	 * Constructs a DSDVCam object for the device described by the specified {@link DSFilterInfo} object.<br/>
	 * Passed DSFilterInfo objects are checked for compatibility with DV; an Exception will be thrown if none
	 * of the device's output pins offers a DV format.
	 * 
	 * @param deviceID The device ID
	 * @param deviceInfo DSFilterInfo object
	 * @param pcl Listener to be registered, may be <code>null</code>
	 */
	public DSDVCam(int deviceID, DSFilterInfo deviceInfo, PropertyChangeListener pcl) {
		super();
		
		// One format on any downstream pin with major type MT_INTERLEAVED, or a subtype from 15 to
		// 20, is enough; both loops stop at the first match.
		boolean validDV = false;
		DSFilterInfo.DSPinInfo pinInfo[] = deviceInfo.getDownstreamPins();
		
		for(int p = 0; p < pinInfo.length; p++) {
			DSMediaType mType[] = pinInfo[p].getFormats();
			for(int m = 0; m < mType.length; m++) {
				if(mType[m].getMajorType() == DSMediaType.MT_INTERLEAVED || (mType[m].getSubType() >= 15 && mType[m].getSubType() <= 20)) {
					validDV = true;
					break;
				}
			}
			if(validDV) break;
		}
		
		if(!validDV) {
			throw new DSJException("DSDVCam: FilterInfo does not point to a DV device", DSJException.E_UNKNOWN);
		}
		// Listener is registered only after validation, so a rejected device never gets one.
		if(pcl != null) addPropertyChangeListener(pcl);
		setupDevice(deviceID, deviceInfo);
	}
	
	private void setupDevice(int devID, DSFilterInfo deviceInfo) {
		int devNumber = setFlags(devID);
		// Graph kind 3 is used for type, initInstance and sendRawAVC; keep them equal.
		type = 3;
		graphHandle = initInstance(3);
        setName(String.valueOf(graphHandle));

        int debugLevel = DSEnvironment.getStoredDebugLevel();
        initializeGraph(graphHandle, debugLevel);
        setBackground(Color.black);
        
		// XOR flips bit 0x100 rather than setting it, so flags already carrying that bit lose it.
		if(deliverAudio) outFlags ^= 0x100;
		
		try {
			status = setupDSDVCam(graphHandle, devNumber, deviceInfo);
		}
		catch(Exception e) {
			failed = true;
            throw(new DSJException("dsj, unknown error in dll", DSJException.E_UNKNOWN));
		}
		// Negative statuses other than -303 and -300 keep this message. The status itself becomes
		// the exception code.
		String s = "DSDVCam, construction failed";
		if(status < 0) {
			this.failed = true;
			switch(status) {
				case -303: s = "DSDVCam, DV device might be busy, can't render preview"; break;
				case -300: s = "DSDVCam, no DV device found"; break;
			}
			throw(new DSJException(s, status));
		}
		
		if(headlessMode) {
			getMovieInfo(graphHandle, movieInfo);
			startGraph(graphHandle);
			active = true;
			return;
		}
		
		// Renderer modes return before the buffer wait, the no-tape event and the device type
		// decoding, so deviceType stays AVC on this path.
		if(vmr7Mode || vmr9Mode) {
			readFormat();
			getMovieInfo(graphHandle, movieInfo);
			initVideoSurface();
			startGraph(graphHandle);
			active = true;
			return;	
		}
		DSJUtils.logln(3, "DV - setup: "+ status);
		// Waits at most 20 x 100 ms = 2 s for the first buffer. A timeout or interrupt just
		// continues to readFormat.
		int i = 0;
		try { 
			while(getBufferSize(graphHandle) == 0 && i++<20) {Thread.currentThread().sleep(100);}
		} catch(Exception e) {}
		
		readFormat();
		getMovieInfo(graphHandle, movieInfo);
		
		// A missing tape is reported as a GRAPH_ERROR event, and construction still completes.
		if(((status>>12) & 0x01) != 0) firePropEventSimple(DSJException.E_NO_TAPE, GRAPH_ERROR);
		
		// Bit 15 of the setup status: 0 is AVC, 1 is UVC.
		deviceType = (status >> 15) & 0x01;
		
		initVideoSurface();
		startGraph(graphHandle);
			
		active = true;

		if(!headlessMode && (autoDrawMode||gdiMode||pollMode)) startRepaintThread();
	}

	/**
	 * Bits 8-11 of status, compared against CAMERA (0) and VCR (1). For example, status 0x0104
	 * gives device mode 1 (VCR) and operation mode 4 (RECORDING).
	 */
	public int getDeviceMode() {
		return (status>>8)&0x0f;
	}
	
	/**
	 * Low byte of status, one of PREVIEW through RECORDING while status holds setup flags.
	 */
	public int getOperationMode() {
		return	(status)&0x00ff;
	}	
	
	void setState(int state) {
		status = status ^ 0xff | state;
	}
	
	public int getDeviceType() {
		return deviceType;
	}
	
	/**
	 * Marks the native graph as released; getHandle returns -1 afterwards.
	 */
	final void clearInstance() {
		graphHandle = -1;
	}

	/**
	 * All transport calls send command 0x40 with a sub-command in transportArgs[4]: 0 rewind, 1
	 * fastFwd, 2 scanBwd, 3 scanFwd, 4 stepBwd, 5 stepFwd, 6 pause, 7 stop, 8 record, 9
	 * grabToDisc. Only -305 (no tape) is turned into an exception.
	 */
	public void rewind() {
		if(!active) throw(new DSJException("Graph not active", DSJException.E_NOT_ACTIVE));
		transportCommand = 0x40;
		transportArgs[4] = 0;
		
		int retStatus;
		if((retStatus = handleMovieTransport(graphHandle, transportArgs, transportCommand)) == -305) {
			throw(new DSJException("DSDVCam, device has no tape", DSJException.E_NO_TAPE));
		}
	}

	public void scanBwd() {
		if(!active) throw(new DSJException("Graph not active", DSJException.E_NOT_ACTIVE));
		transportCommand = 0x40;
		transportArgs[4] = 2;
		
		int retStatus;	
		if((retStatus = handleMovieTransport(graphHandle, transportArgs, transportCommand)) == -305) {
			throw(new DSJException("DSDVCam, device has no tape", DSJException.E_NO_TAPE));
		}
	}
	
	public void stepBwd() {
		if(!active) throw(new DSJException("Graph not active", DSJException.E_NOT_ACTIVE));
		transportCommand = 0x40;
		transportArgs[4] = 4;
		
		int retStatus;
		if((retStatus = handleMovieTransport(graphHandle, transportArgs, transportCommand)) == -305) {
			throw(new DSJException("DSDVCam, device has no tape", DSJException.E_NO_TAPE));
		}
	}

	public void fastFwd() {
		if(!active) throw(new DSJException("Graph not active", DSJException.E_NOT_ACTIVE));
		transportCommand = 0x40;
		transportArgs[4] = 1;
		
		int retStatus;
		if((retStatus = handleMovieTransport(graphHandle, transportArgs, transportCommand)) == -305) {
			throw(new DSJException("DSDVCam, device has no tape", DSJException.E_NO_TAPE));
		}
	}
	
	public void scanFwd() {
		if(!active) throw(new DSJException("Graph not active", DSJException.E_NOT_ACTIVE));
		transportCommand = 0x40;
		transportArgs[4] = 3;
		
		int retStatus;
		if((retStatus = handleMovieTransport(graphHandle, transportArgs, transportCommand)) == -305) {
			throw(new DSJException("DSDVCam, device has no tape", DSJException.E_NO_TAPE));
		}
	}

	public void stepFwd() {
		if(!active) throw(new DSJException("Graph not active", DSJException.E_NOT_ACTIVE));
		transportCommand = 0x40;
		transportArgs[4] = 5;
		
		int retStatus;
		if((retStatus = handleMovieTransport(graphHandle, transportArgs, transportCommand)) == -305) {
			throw(new DSJException("DSDVCam, device has no tape", DSJException.E_NO_TAPE));
		}
	}
	
	public void pause() {
		if(!active) throw(new DSJException("Graph not active", DSJException.E_NOT_ACTIVE));
		transportCommand = 0x40;
		transportArgs[4] = 6;
		// transportArgs[0] flips between 0 and 1, so consecutive calls alternate. stop resets it
		// to 0, so the next pause sets it to 1.
		transportArgs[0] = transportArgs[0] == 0 ? 1 : 0;
		
		int retStatus;
		if((retStatus = handleMovieTransport(graphHandle, transportArgs, transportCommand)) == -305) {
			throw(new DSJException("DSDVCam, device has no tape", DSJException.E_NO_TAPE));
		}
	}

	public void stop() {
		if(!active) throw(new DSJException("Graph not active", DSJException.E_NOT_ACTIVE));
		transportCommand = 0x40;
		transportArgs[4] = 7;
		transportArgs[0] = 0;
		
		int retStatus;
		if((retStatus = handleMovieTransport(graphHandle, transportArgs, transportCommand)) == -305) {
			throw(new DSJException("DSDVCam, device has no tape", DSJException.E_NO_TAPE));
		}
	}
	
	/**
	 * Toggles the record state of the device transport.
	 */
	public void record() {
		if(!active) throw(new DSJException("Graph not active", DSJException.E_NOT_ACTIVE));
		transportCommand = 0x40;
		transportArgs[4] = 8;
		// Shares the toggle in transportArgs[2] with grabToDisc, so calling one after the other
		// flips the same flag back. The native result is not checked here.
		transportArgs[2] = transportArgs[2] == 0 ? 1 : 0;
		
		handleMovieTransport(graphHandle, transportArgs, transportCommand);
	}  
	
	/**
	 * Toggles grabbing to disc.
	 */	
	public void grabToDisc() {
		if(!active) throw(new DSJException("Graph not active", DSJException.E_NOT_ACTIVE));
		transportCommand = 0x40;
		transportArgs[4] = 9;
		transportArgs[2] = transportArgs[2] == 0 ? 1 : 0;
		
		handleMovieTransport(graphHandle, transportArgs, transportCommand);
	}  
	
	/**
	 * Goes to timecode position. <code>hour, min, sec, frm</code>
	 * 
	 * @param hr Hour
	 * @param min Minute
	 * @param sec Second
	 * @param frm Frame
	 */
	public void seekToTime(int hr, int min, int sec, int frm) {
		if(!active) throw(new DSJException("Graph not active", DSJException.E_NOT_ACTIVE));
		// Timecode seeks need VCR mode and an AVC device.
		if(getDeviceMode() != VCR) {
			throw(new DSJException("DSDVCam: Device not in VCR mode", DSJException.E_UNSUPPORTED));
		}
		if(deviceType == 1) {
			throw(new DSJException("DSDVCam: seekToTime not supported for USB Devices", DSJException.E_UNSUPPORTED));
		}		
		
		// Command 0x80 carries hours, minutes, seconds and frame in transportArgs[4..7],
		// unchecked.
		transportCommand = 0x80;
		transportArgs[4] = hr;
		transportArgs[5] = min;
		transportArgs[6] = sec;
		transportArgs[7] = frm;
		
		handleMovieTransport(graphHandle, transportArgs, transportCommand);
	}
	
	/**
	 * Goes to timecode position given in milliseconds.
	 * 
	 * @param milliSeconds Position in milliseconds
	 */
	public void seekToTime(int milliSeconds) {
		// Example: 3725000 ms gives 1 h, 2 min, 5 s. Hours are not wrapped at 24.
		seekToTime(milliSeconds/3600000, (milliSeconds%3600000)/60000, (milliSeconds%60000)/1000, (int)(milliSeconds%getFrameRate()));
	}
		
	/**
	 * Sends a raw AVC command to the device.
	 *  
	 * @param cmdBuffer Byte array containing the command
	 * 
	 * @return result of the native call
	 */
	public int sendRawAVC(byte[] cmdBuffer) {
		if(!active) throw(new DSJException("Graph not active", DSJException.E_NOT_ACTIVE));
		return nativeSendRawCommand(graphHandle, 3, 0, cmdBuffer);
	}
	
	public Dimension setResolution() {
		if(!active) throw(new DSJException("Graph not active", DSJException.E_NOT_ACTIVE));
		
		// The aspect lock is lifted while the new size is stored and restored afterwards.
		// FORMAT_CHANGED fires before videoAspect is recomputed.
		boolean activeFlag = aspectLocked;
		aspectLocked = false;
		
		// native result packs width in the upper and height in the lower 16 bits
		int n = nativeSetResolution(graphHandle);
		// Example: n = 0x02D00240 gives 720 x 576. A height of 0 makes videoAspect infinite or
		// NaN, since the division is done in float.
		videoWidth = n >> 16;
		videoHeight = n & 0x0000ffff;
		displayWidth = videoWidth;
		displayHeight = videoHeight;
		
		firePropEventSimple(-1, FORMAT_CHANGED);
		videoAspect = (float)videoWidth/(float)videoHeight;
		aspectLocked = activeFlag;
		return new Dimension(videoWidth, videoHeight);
	}	
	
	native int nativeSetResolution(long graphHandle);
	
	native int setupDSDVCam(long graphHandle, int devNumber, DSFilterInfo deviceInfo);
	
	
	/**
	 * Reads from file and writes to tape nTimes.
	 * 
	 * @param fileName Input filename
	 * @param nTimes Times the file is to be written to tape
	 */
	public void writeFileToTape(String fileName, int nTimes) {
		if(!active) throw(new DSJException("Graph not active", DSJException.E_NOT_ACTIVE));
				
		captureMode = F2T;
		// Counts below 1 are raised to 1.
		if(nTimes < 1) nTimes = 1;
		
		// The native result replaces the packed status. Until the next setup or preview call,
		// getDeviceMode and getOperationMode decode this return value.
		status = writeToTape(graphHandle, fileName, nTimes);
		
		if(status < 0) throw(new DSJException("tape dump failed: " + DSJException.hresultToHexString(status), status));
		
		firePropEventSimple(-1, DV_STATE_CHANGED);
	}	
	
	native int writeToTape(long graphHandle, String fileName, int nTimes);

	/**
	 * Records from tape to disk.
	 * 
	 * @param path Full path and name for output file
	 * @param compressorInfo Compressor to be used
	 * @param adoptCompressor
	 * @param resync
	 * @param startOffset A value of 3 forces a <i>.dv</i> file extension
	 */
	public void grabTapeToFile(String path, DSFilterInfo compressorInfo, boolean adoptCompressor, boolean resync, int startOffset) {
		if(!active) throw(new DSJException("Graph not active", DSJException.E_NOT_ACTIVE));
		
		captureMode = T2F;
		suspendEvents(true);
		
		// Keeps only the text after the last "/". Without one, the whole path is kept. This runs
		// before any .dv renaming, so captureFileName keeps the original extension.
		try { captureFileName = path.substring(path.lastIndexOf("/")+1); } catch(Exception e) {}
		
		// Example: "C:/cap/clip.avi" becomes "C:/cap/clip.dv". Any ".dv" substring counts as
		// present, and a path without "." stays unchanged.
		try { if(startOffset == 3 && (path.toLowerCase()).indexOf(".dv") < 0) path = path.substring(0, path.lastIndexOf("."))+".dv";
		} catch(Exception e) {}
		
		// Missing parent directories are created and the file is pre-created. Any failure here is
		// ignored.
		try {
			File f = new File(path);
			if(!new File(f.getParent()).getAbsoluteFile().exists()) {
				(new File(f.getParent())).getAbsoluteFile().mkdirs();
			}
			f.createNewFile();
		} catch(Exception e) {}
				
		// A name containing "none" selects the default compressor. The preferred format of the
		// passed info is carried over.
		if(DSJUtils.isEncodedTargetFormat(path)) {
			int preferredFormat = compressorInfo.getPreferredFormat();
			compressorInfo = ((compressorInfo != null) && (compressorInfo.getName().indexOf("none") == -1)) ? resolveFilterInfo(compressorInfo) : getDefaultFilterInfo();
			compressorInfo.setPreferredFormat(preferredFormat);
		}
		status = tapeToFile(graphHandle, path, compressorInfo, adoptCompressor, resync, startOffset);
		suspendEvents(false);
		firePropEventSimple(-1, DV_STATE_CHANGED);
	}
	
	/**
	 * 
	 * @param instance Filtergraph instance
	 * @param path File path
	 */
	native int tapeToFile(long graphHandle, String path, DSFilterInfo compInfo, boolean adoptCompressor, boolean resync, int startOffset);
	
	
	/**
	 * Records from camera mode to disc.
	 * 
	 * @param path Full path and name for output file
	 * @param compressorInfo Compressor to be used, may be <code>null</code>
	 * @param adoptCompressor
	 * @param resync
	 */
	public void cameraToFile(String path, DSFilterInfo compressorInfo, boolean adoptCompressor, boolean resync) {
		if(!active) throw(new DSJException("Graph not active", DSJException.E_NOT_ACTIVE));
		
		captureMode = C2F;
		suspendEvents(true);
		
		
		try { captureFileName = path.substring(path.lastIndexOf("/")+1); } catch(Exception e) {}
			
		try {
			File f = new File(path);
			if(!new File(f.getParent()).getAbsoluteFile().exists()) {
				(new File(f.getParent())).getAbsoluteFile().mkdirs();
			}
			f.createNewFile();
		} catch(Exception e) {}
		
		// Only camera capture records the full path in captureFile.
		captureFile = path;
		
		if(DSJUtils.isEncodedTargetFormat(path)) {
			int preferredFormat = compressorInfo.getPreferredFormat();
			compressorInfo = ((compressorInfo != null) && (compressorInfo.getName().indexOf("none") == -1)) ? resolveFilterInfo(compressorInfo) : getDefaultFilterInfo();
			compressorInfo.setPreferredFormat(preferredFormat);
		}
		// For non-encoded targets a null compressor is passed as DSFilterInfo.doNotRender().
		status = camToFile(graphHandle, captureFile, compressorInfo == null ? DSFilterInfo.doNotRender() : compressorInfo, adoptCompressor, resync);
		suspendEvents(false);
		firePropEventSimple(-1, DV_STATE_CHANGED);
	}
	
	/**
	 * 
	 * @param instance
	 * @param path
	 */
	native int camToFile(long graphHandle, String path, DSFilterInfo compInfo, boolean adoptCompressor, boolean resync);
	
	/**
	 * Changes capture file.
	 *  
	 * @param path New capture file (full path and file name). 
	 * @param start Whether capture should be started immediately after switching capture file.
	 */
	public void changeCaptureFile(String path, boolean start) {
		if(getState() == PREVIEW) throw(new DSJException("Graph is in preview mode", DSJException.E_WRONG_STATE));
		
		// A parameter 0 value of 1 is read as recording in progress. record toggles it off before
		// the transport is stopped.
		if(nativeGetParameter(graphHandle, 0, -1) == 1) record();
		stop();
		
		DSFilter f;
		
		// The writer filter is chosen from captureFileName, the name of the last capture. Muxed
		// formats use "Mux", non-.dv files use "File Writer" and .dv files use "dsj_Dump". The
		// fallback is a filter named like the file itself.
		if(DSJUtils.needsMuxer(captureFileName)) {
			f = findFilterByName("Mux");
		} else if(captureFileName.indexOf(".dv") < 0) {
			f = findFilterByName("File Writer");	
		} else {
			f = findFilterByName("dsj_Dump");
		}
		
		if(f == null) {
			f = findFilterByName(captureFileName);
		}
		
		if(f == null) {
			throw new DSJException("cant find FileWriter", DSJException.E_UNKNOWN);
		}
		
		// The new target is set while the transport is stopped and takes effect with play.
		f.setParameter("src", path);
		play();
		
		// pause toggles, so the second call only runs when the external transport state after the
		// first is not 0x10c8.
		if(getDeviceMode() == VCR) {
			pause();
			if(getExtTransportState() != 0x10c8)
				pause();
		}

		if(start) {
			record();
		}
		
		firePropEventSimple(-1, DV_STATE_CHANGED);
	}
	
	public void setPreview() {
		if(!active) throw(new DSJException("Graph not active", DSJException.E_NOT_ACTIVE));
		suspendEvents(true);
		status = nativeSetPreview(graphHandle);
		suspendEvents(false);
		firePropEventSimple(-1, DV_STATE_CHANGED);
	}
	
	native int nativeSetPreview(long graphHandle);
	
	public int getExtTransportState() {
		return nativeGetParameter(graphHandle, 1, -1);
	}

	final long getHandle() {
		return graphHandle;
	}
}
