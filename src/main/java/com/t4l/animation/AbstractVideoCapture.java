package com.t4l.animation;

import com.t4l.awt.MiscAWT;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.util.Vector;

import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/** This class contains the AWT code used to capture frames from a video camera or
 * some other image-source.
 *  
 */
public abstract class AbstractVideoCapture {
	/**
	 * The values are not in sequence order: ACTIVE is 1, INACTIVE 2 and RECORD 3.
	 */
	public static final int MODE_ACTIVE = 1;
	public static final int MODE_RECORD = 3;
	public static final int MODE_INACTIVE = 2;

	public static final String KEY_VIDEOCAPTURE_DIMENSIONS = "video.capture.dimensions";

	/**
	 * Activate the settings dialog.
	 * 
	 * @param jFrame
	 *            The parent frame
	 */
	public void changeSettings(JFrame jFrame) {
	}

	/**
	 * Get control-panel that's used for adjusting the quality of the picture
	 * (brightness/contrast/illumination). If nothing is supported return null.
	 */
	public JPanel getControls() {
		return null;
	}

	/** Updates the control-panel (if there's one) */
	public void updateControls() {
	}

	Vector listeners;

	/**
	 * Add change-listener to this camera. Events are fired when quality changes
	 * or other information.
	 */
	public void addChangeListener(ChangeListener l) {
		// The list is created lazily; the same listener is never registered twice.
		if (listeners == null)
			listeners = new Vector();
		if (listeners.contains(l))
			return;
		listeners.add(l);
	}

	public void removeChangeListener(ChangeListener l) {
		if (listeners == null)
			return;
		listeners.remove(l);
	}
	
	Runnable fire = new Runnable() {
		public void run() {
			if (listeners == null)
				return;
			// Each listener is called in turn. A listener's exception is printed and does not stop
			// the others.
			for (int a = 0; a < listeners.size(); a++) {
				ChangeListener l = (ChangeListener) listeners.get(a);
				try {
					l.stateChanged(new ChangeEvent(AbstractVideoCapture.this));
				} catch (Exception e) {
					e.printStackTrace();					
				}
			}
		}
	};

	/** Fires ChangeListeners. */
	protected void fireChangeListeners() {
		// Listeners always run on the Swing event thread.
		if (SwingUtilities.isEventDispatchThread()) {
			fire.run();
		} else {
			MiscAWT.invokeLater(fire);
		}
	}

	/**
	 * Returns the string characterizing the error that occurred while setting up
	 * the video capture, if there was one; if there weren't any errors, it
	 * returns null.
	 * 
	 * @param dimension
	 *            preferred camera resolution
	 * @return Setup error string, null if no errors occurred, empty string if
	 *         error occurred but capture might be supported nevertheless
	 */
	public abstract String getSetupError(Dimension dimension);

	/**
	 * Release all resources.
	 */
	public abstract void dispose();

	/**
	 * Return last BufferedImage from stream.
	 * 
	 * @return BufferedImage
	 */
	public abstract BufferedImage getPlaythroughImage();

	/**
	 * Start playing/previewing the stream.
	 * 
	 * @throws Exception
	 */
	public abstract void startPreviewing() throws Exception;

	/**
	 * Stop playing/previewing the stream.
	 * 
	 * @throws Exception
	 */
	public abstract void stopPreviewing() throws Exception;

	/**
	 * Get a snapshot of the video-stream.
	 * 
	 * @return BufferedImage to retrieve.
	 */
	public BufferedImage getSnapshotImage() {
		// Returns an independent ARGB copy, so later stream frames do not change it.
		BufferedImage bi = getPlaythroughImage();
		BufferedImage copy = new BufferedImage(bi.getWidth(), bi.getHeight(),
				BufferedImage.TYPE_INT_ARGB);
		Graphics g = copy.getGraphics();
		g.drawImage(bi, 0, 0, null);
		g.dispose();
		return copy;
	}
}
