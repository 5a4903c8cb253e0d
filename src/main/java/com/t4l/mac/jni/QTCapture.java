package com.t4l.mac.jni;

import com.t4l.OSTricks;
import com.t4l.error.ErrorManager;
import com.t4l.image.ImageUtilities;
import com.t4l.util.Strings;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class QTCapture {
	private static boolean isValid = true;
	static {
		if (OSTricks.usingMac) {
			try {
				System.loadLibrary("QTCapture");
			} catch (Throwable t) {
				ErrorManager.println(t);
				isValid = false;
			}
		}
	}
	
	/**
	 * @return <code>true</code> if a connection to QuickTime was established on startup
	 */
	public static boolean isAvailable() {
		return isValid;
	}

	/**
	 * Filled piece by piece by the native callback and emptied after each decode attempt, so it
	 * holds at most one frame's bytes.
	 */
	private ArrayList<Byte> imageBytes = new ArrayList<Byte>();
	private BufferedImage image;
	private Set<ChangeListener> imageReadyListeners = new HashSet<ChangeListener>();
	private boolean isInitialized = false;
	private volatile boolean buildingImage = false;
	private boolean previewing = false;
	private boolean awaitingSnapshot = false;
	private Dimension size;

	
	/**
	 * Initialize the default device for recording/snapshotting with the specified size.
	 * 
	 * @param size
	 *            size of the images to receive
	 * 
	 * @return a nonempty string if there is an error
	 */
	public String initializeSession (Dimension size) {
		if (isValid) {
			// Marked initialized whatever the native call returns; a failure only shows up in the
			// returned message.
			String originalString = init(size.width, size.height);
			isInitialized = true;
			this.size = size;
			// Null or an empty string means success. decodeMessage may also clear isValid when the
			// library reports a fatal start-up failure.
			return decodeMessage(originalString);
		} else {
			return Strings.Get("NO_QUICKTIME_1");
		}
	}

	/**
	 * End the capture session, rendering this object invalid
	 * 
	 */
	public void endSession() {
		if (isValid) {
			isInitialized = false;
			// Spins until a frame build in progress ends, so close never runs under an image
			// decode.
			while (buildingImage) {
			}
			close();
		}
	}
	
	/**
	 * request the a snapshot, if possible.  does not request previewing.
	 * 
	 * @return if the requesting can be asynchronously handled
	 */
	public synchronized boolean requestSnapshot() {
		if (isValid) {
			awaitingSnapshot = true;
			takeSnapshot();
			return true;
		} else
			return false;
	}
	
	/**
	 * request that previewing toggle on or off.
	 * 
	 * @param preview
	 *            whether to try to toggle previewing on
	 * @return if the requesting can be asynchronously handled
	 */
	public boolean requestPreviewing(boolean preview) {
		if (isValid) {
			// Restarts a session that endSession shut down, using the last size. If
			// initializeSession never ran, size is null and this call throws.
			if (!isInitialized) {
				String status = initializeSession(size);
				if (status != null && !status.isEmpty()) {
					System.err.println(status);
				}
			}
			// Waits for any frame build to finish before changing the preview state, so a frame
			// being decoded is not dropped halfway.
			while (buildingImage) {
			}
			previewing = preview;
			setPreviewing(preview);
			return true;
		} else
			return false;
	}

	/**
	 * @return the most recent <code>BufferedImage</code> snapshot or frame
	 */
	public synchronized BufferedImage getImage() {
		return image;
	}

	/**
	 * @return a list of available QTCapture-compatible devices, <code>new String[0]</code> if the library is unavailable
	 */
	public String[] getAvailableDevices() {
		if (isValid) {
			return listDevices();
		} else {
			return new String[0];
		}
	}
	
	/**
	 * use this function only to set another device on --- retrieve the capture device in use with {@link #getDevice()}
	 * 
	 * @param deviceName
	 * @return a nonempty string if there is an error; this is usually because there is no camera in use and the device specified isn't compatible
	 */
	public String setDevice(String deviceName) {
		if (isValid) {
			// Preview is stopped before switching, and restarted only when selectDevice returns
			// null, which is its success value.
			requestPreviewing(false);
			String status = selectDevice(deviceName);
			if (status == null) {
				requestPreviewing(true);
			}
			return decodeMessage(status);
		} else {
			return Strings.Get("NO_CAMERA_MESSAGE_1");
		}
	}
	
	/**
	 * one must check if there is a device first, since getting a device can be hardware-intensive
	 * 
	 * @return the name of the currently loaded device, or null if error or none loaded, which happens when never used or when device gone bad
	 */
	public String getDevice() {
		if (isValid) {
			return getDeviceInUse();
		} else {
			return null;
		}
	}

	/*
	 * ADD AND REMOVE CHANGE LISTENERS
	 */
	public void addChangeListener(ChangeListener l) {
		imageReadyListeners.add(l);
	}

	public void removeChangeListener(ChangeListener l) {
		imageReadyListeners.remove(l);
	}
	
	private void fireImageReady() {
		ChangeEvent e = new ChangeEvent(this);
		for (ChangeListener l : imageReadyListeners) {
			l.stateChanged(e);
		}
	}

	/*
	 * NATIVE METHODS
	 */
	private native String init(int width, int height);
	private native void close();
	private native void takeSnapshot();
	private native void setPreviewing(boolean previewing);
	private native String[] listDevices();
	private native String selectDevice(String deviceName);
	private native String getDeviceInUse();
	
	/*
	 * CALLBACK METHODS 
	 */
	private void addImageBytesCallback(byte[] partialImageData) {
		// The chunk is boxed byte by byte, which costs one Byte object per image byte.
		ArrayList<Byte> partialImageDataByteObjectList = new ArrayList<Byte>(partialImageData.length);
		for (int i=0; i<partialImageData.length; i++) {
			partialImageDataByteObjectList.add(new Byte(partialImageData[i]));
		}
		imageBytes.addAll(partialImageDataByteObjectList);
	}

	private synchronized void allBytesAccountedForCallback(){
		// Frames are decoded only while a session is open and someone wants them. A frame that
		// arrives with neither preview nor a pending snapshot is discarded.
		if (isInitialized && !imageBytes.isEmpty() && !buildingImage && (previewing || awaitingSnapshot)) {
			buildingImage = true;
			try {
				byte[] completeImageData = new byte[imageBytes.size()];
				for (int i=0; i<completeImageData.length; i++) {
					completeImageData[i] = imageBytes.get(i).byteValue();
				}
				// The collected bytes are treated as a single JPEG image.
				BufferedImage bufferedImage = ImageUtilities.createBufferedImage(completeImageData, "jpeg");
				image = bufferedImage;
				fireImageReady();
			} catch (Exception e) {
				ErrorManager.println(e);
				return;
			}
			finally {
				// Runs on success and on failure alike, so a bad frame is thrown away and cannot
				// hold up later ones; a failed snapshot request is also cancelled.
				imageBytes.clear();
				buildingImage = false;
				awaitingSnapshot = false;
			}
		} else {
			imageBytes.clear();
		}
	}
	
	private String decodeMessage(String m) {
		if (m == null) {
			return null;
		}
		String decodedMessage = m;
		if (m.contains("No default device could be found")) {
			decodedMessage = Strings.Get("NO_CAMERA_MESSAGE_1");
		} else if (m.contains("FATAL: Failed to initialize QTCapture library")) {
			// A fatal library message disables this class for the rest of the run, for every
			// instance.
			isValid = false;
			decodedMessage = Strings.Get("NO_QUICKTIME_1");
		}
		// The raw native text is always logged, even when a localized message replaces it.
		System.err.println("com.t4l.mac.jni.QTCapture:\n" + m);
		return decodedMessage;
	}
	
	/*
	 * EXAMPLE
	 */
	private JLabel previewImageLabel;
	private JLabel captureImageLabel;
	private boolean didCapture;
	
	public QTCapture() {

	}
	
	private QTCapture(boolean foo) {
		System.out.println("about to call init");

		String status = initializeSession(new Dimension(640, 480));
		
		System.out.println(status);
		
		final JButton captureButton = new JButton("Capture");
		captureButton.setEnabled(false);
		captureButton.addActionListener(new ActionListener() {
			
			public void actionPerformed(ActionEvent e) {
				System.out.println("You hit capture!");
				didCapture = true;
				requestSnapshot();
			}
		});
		final JButton previewButton = new JButton("Preview");
		previewButton.setEnabled(false);
		previewButton.addActionListener(new ActionListener() {
			
			public void actionPerformed(ActionEvent e) {
				System.out.println("You hit preview!");
				JButton source = (JButton) e.getSource();
				boolean preview = source.getText().equals("Preview");
				requestPreviewing(preview);
				source.setText(preview ? "Stop" : "Preview");
			}
		});
		final JButton sessionButton = new JButton("Init Session");
		sessionButton.addActionListener(new ActionListener() {
			
			public void actionPerformed(ActionEvent e) {
				boolean init = sessionButton.getText().equals("Init Session");
				if (init) {
					System.out.println("initializing session!");
					initializeSession(new Dimension(640, 480));
					sessionButton.setText("End Session");
				} else {
					System.out.println("ending session");
					endSession();
					previewButton.setText("Preview");
					sessionButton.setText("Init Session");
				}
				previewButton.setEnabled(init);
				captureButton.setEnabled(init);
			}
		});
		String[] deviceNames = getAvailableDevices();
		final JComboBox deviceCombo = new JComboBox(deviceNames);
		deviceCombo.addActionListener(new ActionListener() {
			
			public void actionPerformed(ActionEvent e) {
				final String selection = (String) deviceCombo.getSelectedItem();
				// setDevice stops and restarts preview and may block, so it runs on its own thread
				// rather than the event thread.
				Thread t = new Thread() {
					public void run() {
						final String status = setDevice(selection);
						System.out.println(status);
					}
				};
				t.start();
			}
			
		});

		previewImageLabel = new JLabel();
		captureImageLabel = new JLabel();
		JPanel buttonPanel = new JPanel(new FlowLayout());
		buttonPanel.add(deviceCombo);
		buttonPanel.add(previewButton);
		buttonPanel.add(sessionButton);
		buttonPanel.add(captureButton);
		
		JPanel mainPanel = new JPanel(new BorderLayout());
		mainPanel.add(previewImageLabel, BorderLayout.WEST);
		mainPanel.add(captureImageLabel, BorderLayout.EAST);
		mainPanel.add(buttonPanel, BorderLayout.SOUTH);
		
		JFrame mainFrame = new JFrame("Wee!");
		mainFrame.getContentPane().add(mainPanel);
		mainFrame.setPreferredSize(new Dimension(1300, 500));
		mainFrame.pack();
		mainFrame.setVisible(true);
		
		addChangeListener(new ChangeListener() {

			public void stateChanged(ChangeEvent e) {
				SwingUtilities.invokeLater(new Runnable() {

					public void run() {
						// didCapture routes the next finished frame to the capture label, even
						// when that frame came from preview rather than the snapshot.
						if (didCapture) {
							captureImageLabel.setIcon(new ImageIcon(getImage()));
							didCapture = false;
						} else {
							previewImageLabel.setIcon(new ImageIcon(getImage()));
						}
					}
				});
			}
		});
		
	}
	
	public static void main(String s[]) {
		SwingUtilities.invokeLater(new Runnable() {
			
			public void run() {
				new QTCapture(true);
			}
		});

	}
}
