package com.t4l.animation;

import com.t4l.util.Strings;
import com.t4l.util.jni.LinuxJNI;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.font.FontRenderContext;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.WritableRaster;
import java.util.HashSet;
import java.util.Vector;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

/**
 * <p>
 * Captures video from webcam in linux.
 */
public class LinuxVideoCapture extends AbstractVideoCapture {
	/**
	 * Frame size is fixed at 320x240; the frame buffer and both images are sized from these
	 * values.
	 */
	int imageWidth = 320, imageHeight = 240;
	/** raw frame data as read from the webcam */
	static byte[] frameBuffer = null;
	/** index of the webcam that we're currently taking frames from */
	static int selectedWebcam = 0;
	/** image the update thread writes webcam frames into */
	static volatile BufferedImage internalImg;
	/** copy of the internal image handed out to callers */
	static BufferedImage handoutImg;

	/**
	 * Only one update thread runs at a time; startPreviewing returns early while mode is
	 * READING_WEBCAM.
	 */
	Thread updateThread = null;
	/** whether the update thread is running (1) or stopped (2) */
	int mode = 2;
	/** whether no frame has been written to the internal image yet */
	boolean internalImageEmpty = true;
	/** state: read the camera on each update loop */
	final int READING_WEBCAM = 1;
	/** state: the camera failed; keep trying to reopen it on each update loop */
	final int WEBCAM_PROBABLY_UNPLUGGED = 2;
	/** state machine variable. decides if the camera is read or reopened */
	int updateMode = READING_WEBCAM;



	/**
	 * Nothing is released here; the webcam is only closed by stopPreviewing or after a failed
	 * read.
	 */
	@Override
	public void dispose() {
	}

	/**
	 * @see AbstractVideoCapture#getPlaythroughImage()
	 */
	@Override
	public BufferedImage getPlaythroughImage() {
		// If the image hasn't as yet been updated, do not return anything.
		while (internalImageEmpty) {
			// Busy-waits in 1 ms steps, so this blocks forever if no frame is ever read and no
			// failure is recorded.
			tryToSleep(1); // what we wait for is the webcam update thread to read the first webcam frame
		}
		// Locking internalImg keeps the update thread from writing a half frame while it is
		// copied.
		synchronized (internalImg) {
			Graphics2D g = handoutImg.createGraphics();
			g.drawImage(internalImg, 0, 0, null);
			g.dispose();
		}
		// The same handoutImg object is returned on every call, so callers see it overwritten by
		// the next call.
		return handoutImg;
	}

	private void tryToSleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
		}
	}

	/**
	 * darkens the internalImg to show that the webcam is unavailable
	 */
	private void showWebcamUnpluggedImage() {
		synchronized (internalImg) {
			// This local buffer shadows the static frameBuffer, so the last raw frame read is left
			// untouched.
			byte[] frameBuffer = new byte[imageWidth * imageHeight * 3]; // 3 bands
			WritableRaster raster = internalImg.getRaster();
			raster.getDataElements(0, 0, imageWidth, imageHeight, frameBuffer);
			for (int ctr = 0; ctr < frameBuffer.length; ctr++) {
				// Masking with 0xFF reads the byte as 0..255 before halving; a signed byte 0xC8
				// would give -28 instead of 100.
				int val = (int) frameBuffer[ctr] & 0xFF;
				val /= 2;
				frameBuffer[ctr] = (byte) val;
			}
			raster.setDataElements(0, 0, imageWidth, imageHeight, frameBuffer);
		}
	}

	/**
	 * <p>
	 * Opens the selected webcam, or the first one that works.
	 * <p>
	 * Also creates the static frameBuffer and images if they're not created.
	 * <p>
	 * Also begins the thread that does the webcam capturing.
	 * @see AbstractVideoCapture#getSetupError(Dimension)
	 */
	@Override
	public String getSetupError(Dimension size) {
		// A return of -1 means the camera failed to open; 0 is taken as success in the fallback
		// loop.
		int retVal;
		try {
			retVal= LinuxJNI.openWebcam(selectedWebcam);
		} catch (UnsatisfiedLinkError e) {
			// without its native library no camera can open
			return "could not initialize webcam";
		}
		if(retVal==-1) {
			// camera didn't open. try the others
			boolean foundAWorkingCamera = false;
			// Tries device indexes 0 to 9 and keeps the first that opens as the new selection.
			for(int ctr=0;ctr<10;ctr++) {
				int retVal2= LinuxJNI.openWebcam(ctr);
				if(retVal2==0) {
					foundAWorkingCamera = true;
					selectedWebcam = ctr;
					break;
				}
			}
			if(!foundAWorkingCamera) {
				return "could not initialize webcam";
			}
		}
						
		// The buffer and images are static and made once, so later instances share them at the
		// same 320x240 size.
		if (frameBuffer == null) {
			frameBuffer = new byte[imageWidth * imageHeight * 3]; // 3 bands
			internalImg = new BufferedImage(imageWidth, imageHeight, BufferedImage.TYPE_3BYTE_BGR);
			handoutImg = new BufferedImage(imageWidth, imageHeight, BufferedImage.TYPE_INT_ARGB);
		}
		
		try {
			startPreviewing();
		} catch (Exception e) {
			return "error activating update thread";
		}
		
		return null;
	}

	/**
	 * draws text horizontally centered on centerX at the given baseline
	 */
	private void centerText(Graphics2D g, String s, int centerX, int baselineY) {
		FontRenderContext frc = g.getFontRenderContext();
		Rectangle2D bounds = g.getFont().getStringBounds(s, frc);
		int width = (int) bounds.getWidth();
		g.drawString(s, centerX - width / 2, baselineY);
	}

	/**
	 * read camera preview frame into the internal image
	 * switch updateMode to reopening mode if the frame can't be read
	 */
	private void readFrameFromWebcam() {
		// A nonzero status closes the camera and shifts the thread into reopen mode until a device
		// opens again.
		int camstatus = LinuxJNI.readWebcamFrame(frameBuffer);
		if (camstatus != 0) {
			LinuxJNI.closeWebcam();
			updateMode=WEBCAM_PROBABLY_UNPLUGGED;
			showWebcamUnpluggedImage();			
			// Clearing the empty flag here lets getPlaythroughImage return the darkened image
			// instead of waiting forever.
			internalImageEmpty = false;
			fireChangeListeners();
			return;
		}
		synchronized (internalImg) {
			// We just update directly from the frame buffer.
			WritableRaster raster = internalImg.getRaster();
			// The raw bytes are written straight into the TYPE_3BYTE_BGR raster, so the buffer
			// must hold width*height*3 bytes in BGR order.
			raster.setDataElements(0, 0, internalImg.getWidth(), internalImg.getHeight(), frameBuffer);
		}
		internalImageEmpty = false;
	}

	/**
	 * @see AbstractVideoCapture#startPreviewing()
	 */
	@Override
	public void startPreviewing() throws Exception {
		// mode shares the values of the updateMode constants: 1 means running and 2 means stopped.
		if (mode == READING_WEBCAM) {
			return;
		}
		mode = READING_WEBCAM;
		Runnable updateRunnable = new Runnable() {
			public void run() {
				while (mode == READING_WEBCAM) {
					if (updateMode == READING_WEBCAM) {
						readFrameFromWebcam();
						fireChangeListeners();
					}
					else if(updateMode == WEBCAM_PROBABLY_UNPLUGGED) {
						// Waits 50 ms between reopen attempts so the loop does not spin on a
						// missing device.
						tryToSleep(50);
						int retVal= LinuxJNI.openWebcam(selectedWebcam);
						if(retVal!=-1) {
							updateMode = READING_WEBCAM;
						}
					}
				}
			}
		};
		updateThread = new Thread(updateRunnable, "LinuxVideoCapture update thread");
		updateThread.start();
	}

	/**
	 * @see AbstractVideoCapture#stopPreviewing()
	 */
	@Override
	public void stopPreviewing() throws Exception {
		// A value of 2 here means the thread is already stopped, so stopping twice does nothing.
		if (mode == WEBCAM_PROBABLY_UNPLUGGED) {
			return;
		}
		// The thread ends at its next loop check; join waits for it before the camera is closed
		// under it.
		mode = WEBCAM_PROBABLY_UNPLUGGED; // stops the update thread
		updateThread.join();
		LinuxJNI.closeWebcam();
	}

	/**
	 * @see AbstractVideoCapture#changeSettings(JFrame)
	 */
	@Override
	public void changeSettings(JFrame jFrame) {
		// Capture is stopped while the dialog is open and restarted at the end whether or not a
		// choice was made.
		try {
			stopPreviewing();
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		// make duplicate webcam names unique
		String[] webcams= LinuxJNI.getWebcamList();
		HashSet names = new HashSet();
		// Assumes the list has at least 10 entries; a second "Cam" becomes "Cam (2)", a third "Cam
		// (3)".
		for(int ctr=0;ctr<10;ctr++) {
			String originalName = webcams[ctr];
			if(!originalName.equals("")) { // empty entries are no device
				if(!names.contains(originalName)) {
					names.add(originalName);
				}
				else {
					int num = 2;
					String newName;
					do {
						newName=originalName+" ("+num+")";
						num++;
					} while(names.contains(newName));
					names.add(newName);
					webcams[ctr]=newName;//we'll update the array
				}
			}
		}
		Vector choiceVector = new Vector();
		for(int ctr=0;ctr<10;ctr++) {
			if(!webcams[ctr].equals("")) {
				choiceVector.addElement(webcams[ctr]);
			}
		}
		Object[] choices = choiceVector.toArray();
		// The current camera's name is the preselected choice; renamed duplicates keep their index
		// in webcams.
		String userChoice=(String)JOptionPane.showInputDialog(jFrame, Strings.Get("DIALOG_TITLE"), Strings.Get("INPUT_LABEL"), JOptionPane.PLAIN_MESSAGE, null, choices, webcams[selectedWebcam]);
		if(userChoice!=null) {
			for(int ctr=0;ctr<webcams.length;ctr++) {
				if(userChoice.equals(webcams[ctr])) {
					selectedWebcam = ctr;
				}
			}
		}
		
		// Reopens the chosen or previous camera; on failure the update thread starts straight in
		// reopen mode.
		int retVal= LinuxJNI.openWebcam(selectedWebcam);
		if(retVal==-1) {
			// camera didn't come back..we'll pretend it's unplugged
			updateMode=WEBCAM_PROBABLY_UNPLUGGED;
			showWebcamUnpluggedImage();			
			internalImageEmpty = false;
		}
		
		try {
			startPreviewing();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}
}
