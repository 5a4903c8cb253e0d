/*
 * Captures webcam frames through native calls on a background thread. That thread opens the
 * camera, copies each frame into a shared image and notifies change listeners. The calling thread
 * waits in startUpdateThread until the open has been attempted, which gives getSetupError its
 * answer. If a read fails, the thread closes the camera, darkens the last image and retries the
 * open every 50 ms. Setting mode to anything but READING_WEBCAM ends the loop and closes the
 * camera; dispose, stopPreviewing and changeSettings do this and then join the thread.
 */
package com.t4l.animation;

import com.t4l.util.Strings;
import com.t4l.util.jni.WinJNI;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.font.FontRenderContext;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.WritableRaster;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

public class WindowsVideoCapture extends AbstractVideoCapture{
	int imageWidth = -1;
	int imageHeight = -1;
	/**
	 * Static, so every instance shares it. It holds three bytes per pixel, so a 640x480 camera
	 * needs 921600 bytes.
	 */
	static byte[] webcamBuffer = null;
	/**
	 * Written by the update thread and copied into handoutImg by getPlaythroughImage, both while
	 * holding the lock on this image.
	 */
	static volatile BufferedImage internalImg=null;
	static BufferedImage handoutImg=null;
	Thread updateThread = null;
	/**
	 * The update loop runs only while this equals READING_WEBCAM. It starts at 2, the same value
	 * as WEBCAM_PROBABLY_UNPLUGGED.
	 */
	int mode = 2;
	
	/**
	 * Cleared by the update thread once the first frame, or the darkened fallback, has been
	 * written; getPlaythroughImage waits until then.
	 */
	boolean internalImageEmpty=true;
	
	final int READING_WEBCAM = 1;
	final int WEBCAM_PROBABLY_UNPLUGGED = 2;
	int updateMode = READING_WEBCAM; //alternates between reading webcam and waiting for it to become available
	
	/**
	 * Set by the update thread and polled by startUpdateThread. Attempted must become true only
	 * after succeeded holds its final value.
	 */
	boolean webcamInitAttempted=false;
	boolean webcamInitSucceeded=false;

	/**
	 * Queries the native layer for the current camera size and reallocates only storage whose size
	 * no longer matches. It must run after a successful open, so a reopened camera with a new
	 * resolution gets fresh buffers.
	 */
	void ensureCorrectBufferSizes(){
		imageWidth = WinJNI.getImageWidth();
		imageHeight = WinJNI.getImageHeight();

		if(webcamBuffer==null||webcamBuffer.length!=imageWidth*imageHeight*3) webcamBuffer = new byte[imageWidth*imageHeight*3];
		if(internalImg==null||internalImg.getWidth()!=imageWidth||internalImg.getHeight()!=imageHeight) 
			internalImg = new BufferedImage(imageWidth, imageHeight, BufferedImage.TYPE_3BYTE_BGR);
		if(handoutImg==null||handoutImg.getWidth()!=imageWidth||handoutImg.getHeight()!=imageHeight) 
			handoutImg = new BufferedImage(imageWidth, imageHeight, BufferedImage.TYPE_3BYTE_BGR);
	}

	/**
	 * Returns 0 if the new background thread opened the camera and -1 if not, sleeping 1 ms at a
	 * time until the attempt is recorded.
	 */
	int startUpdateThread(){
		//the webcam is opened in the update thread, which then reports whether that worked
		webcamInitAttempted=false;
		webcamInitSucceeded=false;
		Runnable updateRunnable = (new Runnable(){
			public void run(){
				int status = WinJNI.openWebcam();
				if(status==-1) webcamInitSucceeded=false;
				else webcamInitSucceeded=true;
				webcamInitAttempted=true;							
				// When the open fails, the thread ends before the loop, so no frames or listener
				// events ever arrive.
				if(status==-1) return;				
				
				//enter the loop; the webcam is closed after it ends
				mode = READING_WEBCAM;
				ensureCorrectBufferSizes();
				while(mode==READING_WEBCAM){
					if(updateMode == READING_WEBCAM){
						readFrameFromWebcam();
						// Listeners are notified after every read, including a failed one that
						// only darkened the previous image.
						fireChangeListeners();
					}else if(updateMode == WEBCAM_PROBABLY_UNPLUGGED){
						//every 50 ms or so, we try to open the webcam and if we can, do so.
						tryToSleep(50);
						int retVal = WinJNI.openWebcam();	
						if(retVal!=-1){
							// The camera may come back at a different resolution, so the buffers
							// are resized before reading resumes.
							ensureCorrectBufferSizes();
							updateMode = READING_WEBCAM;
							//now it's okay to try reading again 
						}
					}
				}
				WinJNI.closeWebcam();
			}
		});
		
		
		updateThread = new Thread(updateRunnable,"WindowsVideoCapture update thread");
		updateThread.start();
		while(!webcamInitAttempted){
			tryToSleep(1);
		}
		if(webcamInitSucceeded) return 0;
		else return -1;
		
	}
	public String getSetupError(Dimension size) {
		int initializeStatus = startUpdateThread();
		if(initializeStatus==-1) return "Error initializing webcam";
		return null;
	}
	public void dispose(){
		// Ends the update loop, then waits for the thread to close the camera before returning.
		mode = WEBCAM_PROBABLY_UNPLUGGED;
		if(updateThread!=null){
			try {
				updateThread.join();
			} catch (InterruptedException e) {}
		}
	}
	public BufferedImage getPlaythroughImage() {
		while(internalImageEmpty){
			tryToSleep(1);
		}
		
		// Copying under the lock means a frame is never handed out half-written. Callers get the
		// same handoutImg object each time, overwritten by the next call.
		synchronized (internalImg) { 
			final Graphics2D g= handoutImg.createGraphics();
			g.drawImage(internalImg, 0,0,null);
			g.dispose();
		}

		return handoutImg;
	}
	private void tryToSleep(long millis){
		try { 
			Thread.sleep(millis);
		} catch (java.lang.InterruptedException ie){ 
		}
	}
	/**
	 * Halves every colour byte, so 200 becomes 100, which shows the last frame dimmed while the
	 * camera is missing.
	 */
	private void showWebcamUnpluggedImage(){
		//darken the picture.
		synchronized(internalImg){
			byte[] b = new byte[imageWidth*imageHeight*3];
			
			WritableRaster raster = internalImg.getRaster();
			raster.getDataElements(0, 0, imageWidth, imageHeight, b);
			for(int ctr =0; ctr<b.length; ctr++){
				// Masking turns the signed byte into 0 to 255; without it, bytes above 127 would
				// be negative and the halving would give wrong colours.
				int val = b[ctr]&0xff;//get unsigned val
				val /= 2; 
				b[ctr] = (byte) val; 
			}
			raster.setDataElements(0, 0, imageWidth, imageHeight, b);
		}
		
	}


	private void centerText(Graphics2D g, String s, int centerX, int baselineY){
		FontRenderContext frc = g.getFontRenderContext();
		Rectangle2D bounds = g.getFont().getStringBounds(s, frc);
		int width = (int)bounds.getWidth();
		g.drawString(s,centerX-width/2 , baselineY);
	}
	private void readFrameFromWebcam()
	{
		int camstatus = WinJNI.readWebcamFrame(webcamBuffer);
		if(camstatus!=0){
			//the webcam could not be read: close it and poll for it in the update thread
			WinJNI.closeWebcam();
			updateMode = WEBCAM_PROBABLY_UNPLUGGED;
			
			showWebcamUnpluggedImage();
			
			// The image counts as filled even on failure, so getPlaythroughImage does not keep
			// waiting while the camera is gone.
			internalImageEmpty=false;
			return; 
		}
		
		synchronized(internalImg){
			WritableRaster raster = internalImg.getRaster();
			raster.setDataElements(0,0,internalImg.getWidth(),internalImg.getHeight(), webcamBuffer);
		}
		
		internalImageEmpty=false;
	}

	public void startPreviewing() throws Exception{
		//sets mode, and restarts the update thread if it has ended; the update thread does the rest.
		mode = READING_WEBCAM;
		// A new thread is started only if an earlier one exists and has finished. Before
		// getSetupError has created a thread, this only sets mode.
		if(updateThread!=null&&!updateThread.isAlive()) startUpdateThread();
	}
	
	public void stopPreviewing() throws Exception{
		mode = WEBCAM_PROBABLY_UNPLUGGED;
		try {
			updateThread.join();
		} catch (InterruptedException e) {}
	}

	
	public void changeSettings(JFrame jFrame) {
		mode = WEBCAM_PROBABLY_UNPLUGGED;
		try {
			updateThread.join();
		} catch (InterruptedException e) {}
		// The dialog opens after the update thread has closed the camera. A fresh thread then
		// reopens it so the new settings apply.
		WinJNI.showVideoSourceDialog();
		int initializeStatus = startUpdateThread();
		if(initializeStatus==-1){
			String errMsg = Strings.Get("Frames.changingSettingsError");
			JOptionPane.showMessageDialog(null,errMsg);
		}
		
	}
	
	
}
