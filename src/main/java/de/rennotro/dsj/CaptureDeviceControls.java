/*
 * Reads and sets the video-processing, camera and audio-mixer properties of one capture filter,
 * reached through a native handle. Each parameter constant indexes both paramNames and the flat
 * ranges array, which holds five ints per parameter. The getters and setters check a parameter
 * against its range and deviceType, then pass it to one of three native families after re-basing
 * its index. getController and showContextMenu build Swing widgets whose listeners call back into
 * these setters. selectAudioInput passes ranges to the native mixer reader to reload it, so later
 * checks use the new input's limits.
 */
package de.rennotro.dsj;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Vector;

import javax.swing.JCheckBox;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JSlider;
import javax.swing.border.TitledBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 *  Capture device control panel and properties.
 */
public class CaptureDeviceControls {
	/**
	 * Five ints per parameter at param*5: min, max, step, default value and default flags. Slot 0
	 * is unused because no parameter is 0.
	 */
	int[] ranges;
	/**
	 * Input names, shown by the INPUT_SELECT combo box and returned by getAudioInputNames.
	 */
	private Vector audioInputs;
		
	/**
	 * MECHANICAL devices accept only audio parameters (MASTER_VOL and above); other devices accept
	 * only parameters below MASTER_VOL.
	 */
	private int deviceType;
	private long handle;
	
	public static final int BRIGHTNESS = 0x01;
	public static final int CONTRAST = 0x02;
	public static final int HUE = 0x03;
	public static final int SATURATION = 0x04;
	public static final int SHARPNESS = 0x05;
	public static final int GAMMA = 0x06;
	public static final int COLORENABLE = 0x07;
	public static final int WHITEBALANCE = 0x08;
	public static final int BACKLIGHTCOMPENSATION = 0x09;
	public static final int GAIN = 0x0A;
	
	public static final int PAN = 0x0B;
	public static final int TILT = 0x0C;
	public static final int ROLL = 0x0D;
	public static final int ZOOM = 0x0E;
	public static final int EXPOSURE = 0x0F;
	public static final int IRIS = 0x10;
	public static final int FOCUS = 0x11;
	
	public static final int MASTER_VOL = 0x12;
	public static final int MASTER_PAN = 0x13;
	public static final int INPUT_SELECT = 0x14;
	public static final int INPUT_LEVEL = 0x15;
	public static final int BALANCE = 0x16;
	public static final int BASS = 0x17;
	public static final int TREBLE = 0x18;
	
	public static final int DIGITAL = 0x0000;
	public static final int MECHANICAL = 0x0001;
	
	private String[] paramNames = new String[] {"", "Brightness", "Contrast", "Hue", "Saturation", "Sharpness", "Gamma", "Color enable", "Whitebalance", "Backlight Compensation", "Gain", "Pan", "Tilt", "Roll", "Zoom", "Exposure", "Iris", "Focus", "Master volume", "Master pan", "Input select", "Input gain", "Pan", "Bass", "Treble"};
	
	public CaptureDeviceControls(int deviceType, long handle, int[] ranges, Vector audioInputs) {
		this.deviceType = deviceType;
		this.handle = handle;
		this.ranges = ranges;
		this.audioInputs = audioInputs;
	
	}
	
	/** Get range, granularity and default values for a parameter.
	 *  @return array containing in order: min value, max value, step, default value and default flags
	 */
	public int[] getParameterRange(int param) {
		int[] values = new int[5];
		// Copies the five ints at param*5; a param outside the array throws
		// ArrayIndexOutOfBoundsException.
		System.arraycopy(ranges, param*5, values, 0, 5);
		return values;
	}
	
	/** Get current value of a parameter.
	 * @return current value of parameter.
	 */
	public int getCurrentValue(int param) {
		// A range whose min equals its max marks the parameter as unsupported.
		if(ranges[param*5+1] - ranges[param*5] == 0 || (deviceType == MECHANICAL && param < MASTER_VOL) || (deviceType != MECHANICAL && param >= MASTER_VOL)) 
			throw new DSJException("CaptureDeviceControls: parameter "+paramNames[param]+" not supported", DSJException.E_NOT_AVAILABLE);
		// Re-basing examples: ZOOM 0x0E becomes camera index 0x0E-0x0B+1 = 4, INPUT_LEVEL 0x15
		// becomes mixer index 1, and MASTER_VOL 0x12 becomes mixer index -2.
		if(param < PAN)
			return getVProcValue(handle, param);
		else if(param >= PAN && param < MASTER_VOL)
			return getCamCtrlValue(handle, param - PAN + 1);
		else
			return getAudioMixerValue(handle, param - INPUT_SELECT);
	}
	
	/** Get current auto settings for a parameter.
	 *  @return true if parameter is adjusted automatically, false otherwise.
	 */
	public boolean getAuto(int param) {
		if(ranges[param*5+1] - ranges[param*5] == 0)
			return false;
		int value = 0;
		if(deviceType != MECHANICAL && param < PAN) {
			// The negated index asks the native side for the flags, and bit 0 of the result is
			// read as the auto flag.
			value = getVProcValue(handle, -param);
			return ((value & (1<<0)) != 0) ? true : false;
		} else if(deviceType != MECHANICAL && param >= PAN && param < MASTER_VOL) {
			value = getCamCtrlValue(handle, -(param - PAN + 1));
			return ((value & (1<<0)) != 0) ? true : false;
		}
		// MECHANICAL devices and audio parameters always report false.
		return false;
	}
	
	/** Set current auto settings for a parameter.
	 *  @see #getAuto(int)
	 */
	public void setAuto(int param, boolean isAuto) {
		boolean success = true;
		// MECHANICAL devices make no native call, so success stays true and the call quietly does
		// nothing.
		if(deviceType != MECHANICAL)
			success = setAutoControl(handle, param, isAuto);
		if(!success)
			throw new DSJException("CaptureDeviceControls: parameter "+paramNames[param]+" can not be controlled automatically", DSJException.E_NOT_AVAILABLE);
	}
	
	/** Set current value of a parameter. */
	public void setParameterValue(int param, int value) {
		int hr = 0;
		if(ranges[param*5+1] - ranges[param*5] == 0)
			throw new DSJException("CaptureDeviceControls: parameter "+paramNames[param]+" can not be controlled", DSJException.E_NOT_AVAILABLE);
		// Values below min are rejected. Only positive values are checked against max, and only on
		// their low 16 bits, so flags in the upper half pass: default 128 with flags 2 gives
		// 128|(2<<16) = 131200, whose low half 128 passes.
		if(value < ranges[param*5] || (value > 0 && (value&0xFFFF) > ranges[param*5+1]))
			throw new DSJException("CaptureDeviceControls: value out of range for pparameter "+paramNames[param], DSJException.E_OUT_OF_RANGE);
		if((deviceType == MECHANICAL && param < MASTER_VOL) || (deviceType != MECHANICAL && param >= MASTER_VOL)) 
			throw new DSJException("CaptureDeviceControls: parameter "+paramNames[param]+" not supported", DSJException.E_NOT_AVAILABLE);
		if(param < PAN)
			setVProcValue(handle, param, value);
		else  if(param >= PAN && param < MASTER_VOL)
			setCamCtrlValue(handle, param - PAN + 1, value);
		else {
			// The audio setter returns an HRESULT, and any nonzero result becomes an exception
			// showing it in hex.
			hr = setAudioMixerValue(handle, param - INPUT_SELECT, value);
			if(hr != 0)
				throw new DSJException("CaptureDeviceControl, cant set audio parameter: "+DSJException.hresultToHexString(hr), DSJException.E_NOT_AVAILABLE);
		}
	}
	
	/** Reset specified parameter to default value. */
	public void resetDefaults(int param) {
		try {
			// Joins the default value and its flags the same way setParameterValue checks them;
			// any failure is printed, not thrown.
			this.setParameterValue(param, ranges[param*5+3]|(ranges[param*5+4]<<16));
		} catch(Exception e) { e.printStackTrace(); }
	}
	
	/** Set pan/tilt mode. */
	public void setPanTiltMode(int how) {
		// Camera index 0 is the pan/tilt mode, just below PAN's re-based index 1.
		setCamCtrlValue(handle, 0, how);
	}
	
	/** Get current pan/tilt mode.
	 *  @return pan/tilt mode. 
	 *  @see #setPanTiltMode(int)
	 */
	public int getPanTiltMode() {
		return getCamCtrlValue(handle, 0);
	}
	
	/** Select an audio input and reload its mixer ranges.
	 * @param input audio input to be selected
	 * @return true if the input was activated
	 */
	public boolean selectAudioInput(int input) {
		boolean success;
		// The mixer ranges are reloaded only if the input was activated.
		if(success = activateAudioInput(handle, input))
			getAudioInputMixer(handle, input, ranges);
		return success;
	}
	
	/** Get a control wrapped into a GUI object (slider, checkbox, combobox or none, depending on range) connected directly to this property set. Sliders for parameters below INPUT_SELECT get a right-click context menu for auto control and parameter reset.
	 * @param param the parameter to represent
	 * @param hv JSlider.HORIZONTAL or JSlider.VERTICAL
	 * @param labelled true to add a border title
	 * @return JComboBox, JCheckBox, JSlider or null
	 */
	public JComponent getController(final int param, final int hv, boolean labelled) {
		if(ranges[param*5+1] == ranges[param*5])
			return null;
		// A span above 1 or a positive min gives a slider, so 1..2 gets a slider while 0..1 falls
		// through to the checkbox.
		if((Math.abs(ranges[param*5+1] - ranges[param*5]) > 1 || ranges[param*5] > 0) && param != INPUT_SELECT) {
			final JSlider slider = new JSlider(hv, ranges[param*5], ranges[param*5+1], ranges[param*5]);
			try {
				// If the value can't be read, the error is printed and the slider stays at min.
				slider.setValue(this.getCurrentValue(param));
			} catch(Exception e) {
				System.err.println(e.toString());
			}
			slider.setMinorTickSpacing(ranges[param*5+2]);
			slider.setSnapToTicks(true);
			// The change listener writes only while the slider is enabled, so a slider under auto
			// control sends nothing.
			slider.setEnabled(!this.getAuto(param));
			// MASTER_VOL and MASTER_PAN also fall below INPUT_SELECT and get the menu.
			if(param < INPUT_SELECT)
				slider.addMouseListener(new MouseAdapter() {
					public final void mousePressed(MouseEvent e) {
						if(e.getButton() == MouseEvent.BUTTON3) 
							showContextMenu(CaptureDeviceControls.this, slider, param, e);
					}
				});
			if(labelled) {
				slider.setBorder(new TitledBorder(paramNames[param]));
			}
			slider.addChangeListener(new ChangeListener() {
				public final void stateChanged(ChangeEvent ce) {
					try {
						if(slider.isEnabled()) {
							setParameterValue(param, slider.getValue());
						}
					} catch(DSJException de) { }
				}
			});
			return (JComponent)slider;
		} else if(param == INPUT_SELECT && audioInputs.size() > 0) {
			final JComboBox combo = new JComboBox(audioInputs);
			if(labelled) {
				combo.setBorder(new TitledBorder(paramNames[param]));
				combo.setBackground(null);
			}
			combo.setSelectedIndex(ranges[param*5+3]);
			combo.addActionListener(new ActionListener() {
				public final void actionPerformed(ActionEvent e) {
					selectAudioInput(combo.getSelectedIndex());
				}
			});
			return (JComponent)combo;
		} else if(ranges[param*5+1] - ranges[param*5] == 1 && param != INPUT_SELECT){
			final JCheckBox checkBox = new JCheckBox(labelled ? paramNames[param] : "", (getCurrentValue(param) == 1));
			checkBox.addActionListener(new ActionListener() {
				public final void actionPerformed(ActionEvent e) {
					setParameterValue(param, (checkBox.isSelected() ? 1 : 0));
				}
			});
			return (JComponent)checkBox;
		}
		return null;
	}
	
	/** Get list of audio inputs available for this capture filter.
	 *  @return array of audio input names or null if they can not be read.
	 */
	public String[] getAudioInputNames() {
		// Any exception, such as audioInputs being null, makes this return null.
		try {
			String[] sva = new String[audioInputs.size()];
			audioInputs.toArray(sva);
			return sva;
		} catch(Exception e) { return null; }
	}
	
	public native static boolean getVProcControls(long filterHandle, int[] values);
	native boolean setVProcValue(long filterHandle, int param, int value);
	native int getVProcValue(long filterHandle, int param);
	
	native boolean setCamCtrlValue(long filterHandle, int param, int value);
	native boolean setAutoControl(long filterHandle, int param, boolean auto);
	native int getCamCtrlValue(long filterHandle, int param);
	
	static native int getAudioInputs(long filterHandle, int[] values, Vector names);
	static native boolean getAudioInputMixer(long filterHandle, int selected, int[] values);
	native int setAudioMixerValue(long filterHandle, int param, int value);
	native int getAudioMixerValue(long filterHandle, int param);
	native boolean activateAudioInput(long filterHandle, int input);
	
	
	/**
	 * Menu items are found by position through getSubElements, so "auto" must stay at index 0 and
	 * "reset defaults" at index 1.
	 */
	static void showContextMenu(final CaptureDeviceControls owner, final JComponent target, final int param, final MouseEvent e) {
		final JPopupMenu menu = new JPopupMenu();
		menu.add(new JCheckBoxMenuItem("auto", owner.getAuto(param)));
		((JCheckBoxMenuItem)menu.getSubElements()[0]).addActionListener(new ActionListener() {
			public final void actionPerformed(ActionEvent e) {
				boolean state = false;
				try {
					// The auto state is read again after the toggle so the menu shows the device's
					// real state; if setting it throws, state stays false and the slider is
					// enabled.
					owner.setAuto(param, !owner.getAuto(param));
					state = owner.getAuto(param);
				} catch(Exception ex) {
					ex.printStackTrace();
				}
				((JCheckBoxMenuItem)menu.getSubElements()[0]).setState(state);
				// The slider is refreshed while still disabled, before setEnabled, so the listener
				// doesn't echo the read value back to the device.
				if(!state) {
					((JSlider)target).setValue(owner.getCurrentValue(param));
				} 
				target.setEnabled(!state);
				menu.setVisible(false);
			}
		});
		if(target instanceof JSlider) {
			menu.add(new JMenuItem("reset defaults")); 
			((JMenuItem)menu.getSubElements()[1]).addActionListener(new ActionListener() {
				public final void actionPerformed(ActionEvent e) {
					owner.resetDefaults(param);
					boolean state = owner.getAuto(param);
					// The slider is enabled before setValue when auto is off, so the listener
					// sends the default value, without flags, to the device once more.
					target.setEnabled(!state);
					((JSlider)target).setValue(owner.ranges[param*5+3]);
					((JCheckBoxMenuItem)menu.getSubElements()[0]).setState(state);
					menu.setVisible(false);
				}
			});
		}
		// The menu opens 2 pixels right of the click point.
		menu.show(target, e.getX()+2, e.getY());
	}
}
