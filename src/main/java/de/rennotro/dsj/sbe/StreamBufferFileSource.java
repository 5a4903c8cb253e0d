package de.rennotro.dsj.sbe;

import de.rennotro.dsj.DSFilterInfo;
import de.rennotro.dsj.DSJException;

/**
 * StreamBufferFileSource represents a media file to be used as a stream
 * buffer source.<br><br>
 * 
 * Construction examples:<br>
 * 
 *  <pre>
 *  StreamBufferFileSource src = new StreamBufferFileSource("E:\\square.avi");
 *  // or
 * 	DSFilterInfo filterInfo = DSFilterInfo.createFileInfo("E:\\square.avi");
 *	StreamBufferFileSource src = new StreamBufferFileSource(filterInfo); 
 *
 *	 </pre>
 */
public class StreamBufferFileSource extends StreamBufferSource{
	
	/**
	 * Creates a new file source instance
	 * 
	 * @param path file path
	 */
	public StreamBufferFileSource(String path){
		this.info = DSFilterInfo.createFileInfo(path);
		this.type = SB_SRC_FILE;
	}
	
	/**
	 * @param info
	 */
	public StreamBufferFileSource(DSFilterInfo info){
		this.info = info;
		this.type = SB_SRC_FILE;
	}
	
	/**
	 * Controls the source.<br><br>
	 * controlSource(<b>SRC_RATE</b>, 0); // rate 0<br>
	 * controlSource(<b>SRC_RATE</b>, any other value); // rate 1<br>
	 * controlSource(<b>SRC_TIME</b>, value); // passes the value as time<br>
	 * 
	 * @see #SRC_RATE
	 * @see #SRC_TIME
	 */
	public void controlSource(int mode, int value){
		if(!added)
			throw new DSJException("StreamBufferSource: not active", DSJException.E_NOT_ACTIVE);
		int[] val = new int[8];
		switch(mode){
			case 0:
				// Unlike the capture source, this sets the rate from value: 0 gives 0, any other
				// value gives 1.
				rate = (value == 0 ? 0 : 1);
				val[0] = 0; val[1] = rate;
				filtergraph.controlSourceGraph(val);
				break;
			case 1:
				// The time value is passed unchanged; its unit is set by the graph's native side.
				val[0] = 1; val[1] = value;
				filtergraph.controlSourceGraph(val);
				break;
			default: throw new DSJException("StreamBufferCaptureSource: control parameter not supported", DSJException.E_CTRL_NOT_SUPPORTED);
		}
	}
}
