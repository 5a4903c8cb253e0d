package de.rennotro.dsj;

/** Control functions for AV/C devices (external video sources controlled over the capture device's control link).
 */
public interface AVCDevice {
	
	/** Play mode identifier */
	public final static int ED_MODE_PLAY = 0x10C8;
	/** Stop mode identifier */
	public final static int ED_MODE_STOP = 0x10C9;
	/** Freeze mode identifier */
	public final static int ED_MODE_FREEZE = 0x10CA;
	/** Fast forward mode identifier */
	public final static int ED_MODE_FF = 0x10CC;
	/** Rewind mode identifier */
	public final static int ED_MODE_REW = 0x10CD;
	/** Forward step mode identifier */
	public final static int ED_MODE_STEP_FW = 0x13A5;
	/** Reverse step mode identifier */
	public final static int ED_MODE_STEP_REV = 0x13A7;
	
	/** Fast forward. */
	public void fastFwd();
	
	/** Scan forward. */
	public void scanFwd();
	
	/** Step one frame forward. */
	public void stepFwd();
	
	/** Rewind. */
	public void rewind();
	
	/** Scan backward. */
	public void scanBwd();
	
	/** Step one frame backward. */
	public void stepBwd();

	/** Seek to a specific time on the AV/C device. */
	public void seekToTime(int hrs, int min, int sec, int frm);
	
	/** Get current transport state.
	 * @see #ED_MODE_PLAY
	 * @see #ED_MODE_STOP
	 */
	 public int getDeviceMode();
	 
	/** Send a raw command to the AV/C device.
	 *  @see #getExtTransportState()
	 */
	 public int sendRawAVC(byte[] command);
	 
	/** Get the external transport state. */
	 public int getExtTransportState();
}
