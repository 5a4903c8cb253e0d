/*
 * Wraps one platform-specific video capture behind the AbstractVideoCapture interface. The capture
 * is chosen lazily on the first getSetupError call, and most other calls are then forwarded to it.
 * A count raised by share() and lowered by dispose() decides when the wrapped capture is really
 * disposed. stopPreviewing only stops it when at most one user is sharing it. Until getSetupError
 * succeeds, the null-checked methods return null or do nothing.
 */
package com.t4l.animation;

import com.t4l.OSTricks;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.qt.QTKitVideoCapture;
import com.t4l.qt.QTMiddleMan;
import com.t4l.qt.QTVideoCapture;
import com.t4l.util.Strings;

import java.awt.Dimension;

import javax.swing.JFrame;
import javax.swing.JPanel;

public class SharedVideoCapture extends AbstractVideoCapture {

	AbstractVideoCapture capture;
	ApplicationFrame frame;
	
	public SharedVideoCapture(ApplicationFrame frame) {
		this.frame = frame;
	}

	/**
	 * Incremented by share() and decremented by dispose(); the wrapped capture is disposed only by
	 * the dispose call whose decrement lands exactly on zero.
	 */
	int share = 0;
	public void share() {
		share++;
	}
	public void dispose() {
		if (capture == null) {
			return;
		}
		
		share--;
		if (share == 0) {
			capture.dispose();
			capture = null;
		}
	}

	public java.awt.image.BufferedImage getPlaythroughImage() {
		if (capture == null) {
			return null;
		} else {
			return capture.getPlaythroughImage();
		}
	}

	
	String lastError = null;
	/**
	 * Builds a backend only while none exists. A failed setup leaves capture null, so the next
	 * call starts the whole search again. Once a capture exists, later calls return the stored
	 * lastError, which is then null, without looking at size again.
	 */
	public String getSetupError(Dimension size) {
		if (capture == null) {
			
			if (OSTricks.usingLinux) {
				capture = new LinuxVideoCapture();
				lastError = capture.getSetupError(size);
			} else {
				if (OSTricks.usingWindows) {
					capture = new WindowsVideoCapture();
					lastError = capture.getSetupError(size);
				}

				// Reached with no capture on non-Windows systems, or after the Windows capture
				// reported an error; in that case the failed object is simply replaced.
				if (capture == null || lastError != null) {
					if (QTMiddleMan.isQTJavaWorking()) {
						capture = new QTVideoCapture( frame, size,10);
						lastError = capture.getSetupError(size);
					}
				}
		
				// QTKit is the last resort on Mac. It is tried only if neither earlier option
				// produced a working capture.
				if (OSTricks.usingMac && (capture == null || lastError != null)) {
					capture = new QTKitVideoCapture();
					lastError = capture.getSetupError(size);
				}
			}
			
			if (capture == null) {
				lastError = Strings.Get("NO_QUICKTIME_1");
			}

			// A capture that reported an error is dropped, so the null checks in the forwarding
			// methods treat it as absent.
			if (lastError != null) {
				capture = null;
			}
		}
		return lastError;
	}

	
	public synchronized void startPreviewing() throws Exception {
		if (capture == null) {
			return;
		}
		
		capture.startPreviewing();
	}

	public void stopPreviewing() throws Exception {
		if (capture == null) {
			return;
		}

		// With more than one sharer, stopping is skipped so the other users keep a running
		// preview.
		if (share <= 1) {
			capture.stopPreviewing();
		}
	}

	public void addChangeListener(javax.swing.event.ChangeListener l) {
		if (capture != null) {
			capture.addChangeListener(l);
		}
	}

	public boolean equals(java.lang.Object obj) {
		return capture.equals(obj);
	}

	public JPanel getControls() { 
		if (capture == null) {
			return null;
		} else {
			return capture.getControls();
		}
	}

	public java.awt.image.BufferedImage getSnapshotImage() {
		if (capture == null) {
			return null;
		} else {
			return capture.getSnapshotImage();
		}
	}


	public int hashCode() {
		return capture.hashCode();
	}

	public void removeChangeListener(javax.swing.event.ChangeListener l) {
		capture.removeChangeListener(l);
	}

	public java.lang.String toString() {
		return capture.toString();
	}
	
	public void updateControls() {
		if (capture == null) {
			return;
		}
		capture.updateControls();
	}

	public void changeSettings(JFrame jFrame) {
		if (capture == null) {
			return;
		}
		capture.changeSettings(jFrame);
	}

}
