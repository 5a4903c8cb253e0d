/*
 * Wraps a QTCapture session as a video capture source. getSetupError builds a new session and
 * starts previewing. The preview and settings methods act only while a session exists and is
 * ready, and dispose ends the session. The session's change events are passed on to this object's
 * own listeners.
 */
package com.t4l.qt;

import com.t4l.animation.AbstractVideoCapture;
import com.t4l.mac.jni.QTCapture;
import com.t4l.util.Strings;

import java.awt.Dimension;
import java.awt.image.BufferedImage;

import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/** Uses JNI for access to QuickTime's kit instead of the Java QuickTime
 *  libraries.
 */
public class QTKitVideoCapture extends AbstractVideoCapture implements ChangeListener {
	
	
	private boolean isReady = false;
	private QTCapture qtCapture;
	
	@Override
	public String getSetupError(final Dimension d) {
		
		// Running setup again first detaches and ends the earlier session, so it stops sending
		// change events here.
		if (qtCapture != null) {
			qtCapture.removeChangeListener(this);
			dispose();
		}
		
		qtCapture = new QTCapture();
		qtCapture.addChangeListener(this);
		final String retval = qtCapture.initializeSession(d);
		// A null result means success. Any other string is the error that gets returned, and
		// isReady stays false.
		if (retval == null) {
			isReady = true;
			try {
				startPreviewing();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return retval;
	}
	
	
	@Override
	public void dispose() {
		if (qtCapture != null) {
			qtCapture.endSession();
			qtCapture = null;
			isReady = false;
		}
	}
	
	
	@Override
	public BufferedImage getPlaythroughImage() {
		if (qtCapture != null) {
			return qtCapture.getImage();
		} else {
			return null;
		}
	}
	
	
	@Override
	public void startPreviewing() throws Exception {
		if (qtCapture != null && isReady) {
			qtCapture.requestPreviewing(true);
		}
	}
	
	
	@Override
	public void stopPreviewing() throws Exception {
		if (qtCapture != null && isReady) {
			qtCapture.requestPreviewing(false);
		}
	}
	
	
	@Override
	public void changeSettings(final JFrame frame) {
		if (qtCapture != null && isReady) {
			final String[] deviceList = qtCapture.getAvailableDevices();
			final String currentDevice = qtCapture.getDevice();
			final String res = (String)JOptionPane.showInputDialog(frame, Strings.Get("INPUT_LABEL"), Strings.Get("DIALOG_TITLE"), JOptionPane.PLAIN_MESSAGE, null, (Object[])deviceList, currentDevice);
			// A cancelled dialog returns null, and picking the current device again leaves the
			// session unchanged.
			if (res != null) {
				if (!res.equals(currentDevice)) {
					qtCapture.setDevice(res);
				}
			}
		}
	}
	
	
	public void stateChanged(final ChangeEvent e) {
		this.fireChangeListeners();
	}
	
	
}
