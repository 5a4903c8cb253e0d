/*
 * Records audio through a QuickTime sequence grabber into a temporary movie file and hands the
 * result out as an AudioEntry. The outer recorder owns the file and the recording flag. The inner
 * recorder writes into that file, with a background thread idling the grabber every 20 ms until it
 * is stopped. Each stop drops the inner recorder, so the next start builds a new one.
 */
package com.t4l.audio;

import com.t4l.UserFriendlyException;
import com.t4l.error.ErrorManager;
import com.t4l.io.FileManager;
import com.t4l.qt.MiscQT;
import com.t4l.util.Strings;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

import quicktime.QTException;
import quicktime.io.QTFile;
import quicktime.std.sg.SGSoundChannel;
import quicktime.std.sg.SequenceGrabber;
import quicktime.util.QTUtils;

public class QTAudioRecorder implements AudioRecorder {
	
	File file;
	QTRecorder recorder;
	
	/** This is the class for recording sound from the QuickTime SequenceGrabber class**/
	class QTRecorder {
		private SGSoundChannel mAudio = null;
		private SequenceGrabber mGrabber = null;
		/**
		 * A thread can only be started once, so each inner recorder serves one take.
		 */
		private Thread recordThread;
		
		public QTRecorder() throws QTException {
			createSGObject();
		}
		/**
		 * Set by stopRecording and checked after each 20 ms sleep, ending the idle loop.
		 */
		private boolean tStop = false;
		

		/** Starts recording into a new temporary file.
		 * @throws QTException, IOException 
		 * if QTException is set, this tells us something went wrong with initializing the capture session */
		public void startRecording() throws QTException, IOException{
			// Clears the shared file so getQTFile creates a new temporary file for this take.
			if (file!=null) file.delete();
			file = null;
			
			QTFile f = getQTFile();
			
			// Rebuilds the grabber and channel if they were cleared.
			if (mAudio == null)
				createSGObject();
			
			System.out.println(mAudio.getUsage()+"--"+mAudio.getRecordChunkSize());
			
			mGrabber.setDataOutput(f, 521);
			mGrabber.prepare(false, true);
			mGrabber.startRecord();
			recordThread.start();
		}
		
		
		public void stopRecording()
		throws QTException
		{
			tStop = true; // cause the record thread to stop
			
			if (mGrabber != null) {
				if (mGrabber.isRecordMode()) {
					mGrabber.stop();
				}
				// The grabber is released only when a channel is still attached.
				if (mAudio != null) {
					mGrabber.disposeChannel(mAudio);
					mAudio = null;
					
					mGrabber.release();
				}
			} 
			
			
			mGrabber = null;
		}
		

		void createSGObject() throws QTException {
			mGrabber = new SequenceGrabber();
				mAudio = new SGSoundChannel(mGrabber);
				mAudio.setUsage(1);
			
			recordThread = new Thread()
		       { 
		         public void run()
		         {
		           try {
		             do {
		             mGrabber.idle();
		             Thread.sleep(20); 
		             } while (! tStop);
		           } catch (Exception e) {
		             ErrorManager.printOnce(e);
		           } 
		         }
		       };
		}
		
		public void changeSettings()
			throws QTException
		{
			if (mAudio==null) createSGObject();
			if (!recordingMode) mAudio.settingsDialog();
		}
	}
		
	boolean recordingMode=false;

	
	protected QTFile getQTFile() throws quicktime.QTException, IOException
	{
		if (file==null) file = FileManager.createTempFile(-1L,null,"capture",".mov",true);
				
		return MiscQT.getQTFile(file,true);		
	}
	
	public boolean isRecording()
	{
		return recordingMode;
	}
	
	public void stopRecording()
	throws quicktime.QTException, java.io.IOException
	{
		recordingMode=false;
		try {
			// Drops the recorder so the next startRecording goes through initRecorder and gets a
			// fresh grabber and thread.
			if (recorder!=null) {
				recorder.stopRecording();
				recorder = null;
			}
		} catch(Exception e) {	
			System.err.println("QTAudioRecorder.stopRecording: "+e);
		}
				
		QTUtils.reclaimMemory();
	}
	
	public void initRecorder()	throws QTException
	{
		try {
			recorder = new QTRecorder();
			
		} catch (QTException e) {
			// Error code -9405 is logged and rethrown as a UserFriendlyException with a localized
			// message; any other QuickTime error is rethrown unchanged.
			if (e.errorCode()==-9405) {
				ErrorManager.println(e);
				throw new UserFriendlyException(Strings.Get("UnableToRecord"));
			} else throw e;
		}				
		
	}

	public void startRecording()
	throws quicktime.QTException, java.io.IOException
	{
		if (file!=null) file.delete();
		recordingMode=true;
		
		if (recorder == null) {
			initRecorder();
		}
		
		if (recorder!=null) recorder.startRecording();
	}
	

	public AudioEntry getAudioEntry()
	throws UnsupportedOperationException, UnsupportedEncodingException
	{
		// Returns null when no take exists. If no entry can be built from the file, the file is
		// deleted and null is returned.
		if (file!=null&&file.exists()) {
			AudioEntry ae = null;
			
			try {
				ae = new AudioEntry(0.0,file,Strings.Get("RecordedAudio"));
			} catch(Exception e) {
				// discard a recording that cannot be used
				file.delete();
				ae = null;
			}
			
			return ae;
		}
		return null;
	}
	
}
