package de.rennotro.dsj.sbe;

import de.rennotro.dsj.DSFilterInfo;
import de.rennotro.dsj.DSStreamBufferGraph;

/**
 * StreamBufferSource represents the input data for a recording session.
 *
 * <p>
 * Its subclasses {@link StreamBufferCaptureSource},
 * {@link StreamBufferFileSource} and {@link StreamBufferBDASource} handle the
 * different source types.
 * 
 * @see StreamBufferCaptureSource
 * @see StreamBufferFileSource
 * @see StreamBufferBDASource
 */
public class StreamBufferSource{
	/** May be capture, BDA or file source */
	int type;
	
	/** Current playback rate setting. */
	int rate = 1;
	
	/** Flags passed with a video and audio capture device pair. */
	int dvFlags;
	
	/** Info on video source/file device 	 */
	DSFilterInfo info;
	
	/** Info on audio source device */
	DSFilterInfo audioInfo;
	
	/**
	 * Set in notifySource and used by subclasses to send control values.
	 */
	DSStreamBufferGraph filtergraph;
	
	/** Pointer to the graph this device is in	 */
	long graphPointer;
	/** Pointer to the SB device	 */
	long devicePointer;
	
	/**
	 * Becomes true in notifySource; the control methods throw while it is false.
	 */
	boolean added;
	
	/**
	 * Signals capture device parameter
	 */
	public static final int SB_SRC_CAPTURE = 0;
	
	/**
	 * Signals tuner device parameter
	 */
	public static final int SB_SRC_BDA = 1;
	
	/**
	 * Signals file parameter
	 */
	public static final int SB_SRC_FILE = 2;
	
	/**
	 * Signals rate as control mode
	 */
	public static final int SRC_RATE = 0;
	
	/**
	 * Signals time as control mode
	 */
	public static final int SRC_TIME = 1;
	
	/**
	 * Returns device info. 
	 * 
	 * @return the device info
	 */
	public DSFilterInfo getInfo(){
		return info;
	}
	
	/** 
	 * @return an array with both video and audio device info
	 */
	public DSFilterInfo[] getDeviceInfos(){
		// The audio entry is null for sources built from a single device.
		return new DSFilterInfo[]{this.info, this.audioInfo};
	}
	
	/**
	 * Must be called before controlSource or getControls in the subclasses, which throw while
	 * added is false.
	 */
	public void notifySource(DSStreamBufferGraph filtergraph, long devicePointer){
		this.filtergraph = filtergraph;
		this.devicePointer = devicePointer;
		added = true;
	}
	
	public void controlSource(int mode, int value){
	}
	
	
	public Object getControls(){
		return null;
	}
	
	public int getSrcFlags(){
		return 0;
	}
	
	public int getType(){
		return this.type;
	}
	
	public int[] getSrcParameters(){
		// Default for non-BDA sources: three unset (-1) values.
		return new int[]{-1,-1,-1};
	}
}
