package de.rennotro.dsj.sbe;

import de.rennotro.dsj.CaptureDeviceControls;
import de.rennotro.dsj.DSFilterInfo;
import de.rennotro.dsj.DSJException;

/**
 * <p>
 * Representation of a capture device used as a stream buffer source.
 */
public class StreamBufferCaptureSource extends StreamBufferSource{
	/**
	 * Cached after the first successful lookup and returned on later calls.
	 */
	private CaptureDeviceControls controls;
	/**
	 * Creates a new video source instance
	 * 
	 * @param info filter info of the capture device
	 */
	public StreamBufferCaptureSource(DSFilterInfo info){
		this.info = info;
		type = SB_SRC_CAPTURE;
	}
	
	/**
	 * Creates a new capture instance from a video and an audio device
	 * 
	 * @param videoInfo
	 * @param audioInfo
	 * @param dvFlags
	 */
	public StreamBufferCaptureSource(DSFilterInfo videoInfo, DSFilterInfo audioInfo, int dvFlags){
		// Both devices are required; a device named "none" counts as absent.
		if(videoInfo == null || videoInfo.getName().equals("none") || audioInfo == null || audioInfo.getName().equals("none"))
			throw new DSJException("StreamBufferCaptureSource: need both video and audio devices", DSJException.E_INVALID_ARG);
		info = videoInfo;
		this.audioInfo = audioInfo;
		this.dvFlags = dvFlags;
		type = SB_SRC_CAPTURE;
	}
	
	/**
	 * Controls the source. Only SRC_RATE is supported, which toggles the
	 * rate between 0 and 1; the value is not used.
	 * 
	 * @see #SRC_RATE
	 */
	public void controlSource(int mode, int value){
		if(!added)
			throw new DSJException("StreamBufferSource: not active", DSJException.E_NOT_ACTIVE);
		// The native call reads val[0] as the mode and val[1] as its value; the other slots stay
		// 0.
		int[] val = new int[8];
		switch(mode){
			case 0:
				// The value argument is not read here; each call flips between 0 and 1, so two
				// calls bring back the starting rate.
				rate = (rate == 0 ? 1 : 0);
				val[0] = 0; val[1] = rate;
				filtergraph.controlSourceGraph(val);
				break;
			default: throw new DSJException("StreamBufferCaptureSource: control parameter not supported", DSJException.E_CTRL_NOT_SUPPORTED);
		}
	}
	
	/**
	 * Returns a container object that allows to change the advanced controls of a capture device.
	 * <b>Will return [NULL] if this feature is not supported by the hardware.</b>
	 * 
	 * @return CaptureDeviceControls for adjusting device-specific video proc parameters
	 */
	public Object getControls(){
		if(!added)
			throw new DSJException("StreamBufferCaptureSource: not active", DSJException.E_NOT_ACTIVE);
		if(controls != null) return controls;
		// Buffer of 125 ints that the native lookup fills with the video processing controls of
		// the device.
		int[] vpControls = new int[125];
		if(CaptureDeviceControls.getVProcControls(devicePointer, vpControls)){
			controls = new CaptureDeviceControls(0, devicePointer, vpControls, null);
			return controls;
		}
		// Nothing is cached on failure, so the native lookup runs again on the next call.
		return null;	
	}
	
	/** 
	 * @return an array with both video and audio device info
	 */
	public DSFilterInfo[] getDeviceInfos(){
		return new DSFilterInfo[]{this.info, this.audioInfo};
	}
}
