/*
 * Runs a modal record, review and keep dialog around a QuickTime sequence grabber. The inner
 * recorder writes sound into a temporary movie file owned by the outer dialog's file field, and a
 * background thread idles the grabber every 20 ms. The record button alternates between
 * startRecording and stopRecording. Each stop tears the recorder down, builds a fresh one for the
 * next take and loads the file into a playback timeline. Save keeps the file for getFile, while
 * cancel or closing the window deletes it.
 */
package com.t4l.audio;

import com.t4l.error.ErrorManager;
import com.t4l.io.FileManager;
import com.t4l.qt.MiscQT;
import com.t4l.swing.JIdler;
import com.t4l.util.Strings;

import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;

import quicktime.QTException;
import quicktime.io.OpenMovieFile;
import quicktime.io.QTFile;
import quicktime.std.StdQTConstants;
import quicktime.std.movies.Movie;
import quicktime.std.sg.SGSoundChannel;
import quicktime.std.sg.SequenceGrabber;
import quicktime.util.QTUtils;

/**
 *
 * A modal dialog that records audio through QuickTime and lets the
 * user play the recording back before keeping it.
 *
 */

class QTAudioCaptureDialog extends JDialog implements StdQTConstants {
	/**
	 * Replaced by a new instance after every stop, and stays null if QuickTime could not open an
	 * input when the dialog was built.
	 */
	QTRecorder recorder;
	
	
	JButton recordButton;
	JButton saveButton;
	JButton cancelButton;
	ActionListener actionListener;
	JTextArea text;
	
	/** This is the class for recording sound from the QuickTime SequenceGrabber class**/
	class QTRecorder {
		private SGSoundChannel mAudio = null;
		private SequenceGrabber mGrabber = null;
		/**
		 * Created with the grabber but only started in startRecording; a Java thread cannot be
		 * started twice, so each recorder serves one take.
		 */
		private Thread recordThread;
		
		public QTRecorder() throws QTException {
			createSGObject();
		}
		/**
		 * Set by stopRecording and polled by the idle loop after each 20 ms sleep, so the thread
		 * ends within one pass after a stop.
		 */
		private boolean tStop = false;
		

		/** Starts recording into a new temporary file.
		 * @throws QTException, IOException 
		 * if QTException is set, this tells us something went wrong with initializing the capture session */
		public void startRecording() throws QTException, IOException{
			// Deletes the previous take and clears the shared field so that getQTFile below
			// creates a fresh temporary file.
			if (file!=null) file.delete();
			file = null;
			
			QTFile f = getQTFile();
			mGrabber.setDataOutput(f, 521);
			// Readies the grabber for recording rather than preview before startRecord; the idle
			// thread started next keeps the capture running.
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
				// Disposing the channel and releasing the grabber leave this recorder unusable, so
				// the dialog builds a new one after each stop.
				mGrabber.disposeChannel(mAudio);
				mAudio = null;
				
				mGrabber.release();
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
		               e.printStackTrace();
		           } 
		         }
		       };
		}
		
		public void changeSettings()
			throws QTException
		{
			// Rebuilds the grabber and channel if a stop has cleared the channel; the settings
			// dialog only opens while the outer dialog is not recording.
			if (mAudio==null) createSGObject();
			if (!recordingMode) mAudio.settingsDialog();
		}
	}
		
	/**
	 * True between startRecording and stopRecording. It decides what the record button's next
	 * click does and whether settings may be changed.
	 */
	boolean recordingMode=false;
	JPanel buttonPanel;
	JPanel centerPanel;
	JIdler spinner = new JIdler();
	/**
	 * Temporary movie of the latest take: the recorder writes to it, playback reads it, and only
	 * save leaves it in place.
	 */
	File file;
	JLabel recordingLabel = new JLabel(Strings.Get("QTAudioToolkit.RecordingInProgressLabel"));
	
	GridBagConstraints saveConstraints;
	public QTAudioCaptureDialog(Frame host) throws UnsupportedOperationException, QTException {
		super(host, Strings.Get("QTAudioToolkit.RecordDialogTitle"), true);
		initialize();
	}
	public QTAudioCaptureDialog(Dialog host) throws UnsupportedOperationException, QTException {
		super(host, Strings.Get("QTAudioToolkit.RecordDialogTitle"), true);
		initialize();
	}
	
	private void initialize() throws UnsupportedOperationException, QTException {
		
		// Both closing and closed fire a cancel click, so dismissing the window stops any
		// recording and deletes the file.
		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				cancelButton.doClick();
			}
			public void windowClosed(WindowEvent e) {
				cancelButton.doClick();
			}
		});
		
		setResizable(false);
		text = new JTextArea(3,3);
		text.setEditable(false);
		text.setOpaque(false);
		text.setLineWrap(true);
		text.setWrapStyleWord(true);
		text.setFont(new Font("Default", Font.PLAIN , 14));
		JPanel panel = new JPanel(new GridBagLayout());
		
		GridBagConstraints c = new GridBagConstraints();
		c.gridx=0; c.gridy=0;
		c.fill=GridBagConstraints.BOTH; c.weightx=1.0d; c.weighty=1.0d; c.insets = new Insets(10,10,10,10);
		// The instruction text goes in row 0, the status or playback panel in row 1 and the
		// buttons in row 2.
		panel.add(text, c); c.gridy++;
		
		buttonPanel = new JPanel(new GridBagLayout());
		centerPanel = new JPanel(new GridBagLayout());
		
		
		panel.add(centerPanel, c);
		c.gridy++;
		panel.add(buttonPanel, c);
		
		c.gridx=0;c.gridy=0;
		c.fill=GridBagConstraints.NONE;
		c.insets = new Insets(2,10,10,2);
		c.anchor=GridBagConstraints.EAST;
		
		c.gridwidth = 1;
		c.weighty = 0.0d;
		c.weightx = 1.0d;
		
		recordButton = new JButton(Strings.Get("QTAudioToolkit.RecordButton"));
		cancelButton = new JButton(Strings.Get("QTAudioToolkit.CancelButton"));
		
		saveButton = new JButton(Strings.Get("QTAudioToolkit.OKButton"));
		
		// Only cancel gets horizontal weight 1 and an east anchor, so it takes the spare width and
		// the record and save buttons sit packed to its right at weight 0.
		buttonPanel.add(cancelButton,c);c.gridx++;c.weightx-=1.0d;
		buttonPanel.add(recordButton,c); c.gridx++;
		saveConstraints = (GridBagConstraints)c.clone();
		buttonPanel.add(saveButton,saveConstraints);
		// Hidden until the first stop, so nothing can be kept before a take exists.
		saveButton.setVisible(false);
		
		actionListener = new ActionListener() {
			/** Handles the record, cancel and save buttons.
			 * @param e action event of the button */
			public void actionPerformed(ActionEvent e) {
				try {
					if (e.getSource()==recordButton) {
						// When idle, a click discards the old take and starts recording; when
						// recording, it stops and loads the take for playback.
						if (!recordingMode) {
							if (file!=null&&file.exists()) file.delete();
							startRecording();
							
						} else {
							stopRecording();
							showMovie();
						}
					} else if (e.getSource()==cancelButton) {
						// Hides the dialog first, then stops and deletes the take, so getFile
						// returns null after a cancel.
						hide();
						stopRecording();
						if (file!=null)
						{
							file.delete();
							file=null;
						}
					} else if (e.getSource()==saveButton) {
						
						// Keeps the file; the caller reads it through getFile after the modal
						// dialog returns.
						stopRecording();
						hide();
						
					}
				} catch (Exception ex) {
					// The action command defaults to the button's text, so the message names the
					// failed action by its lower-cased button label.
					System.err.println("The following error occurred while trying to "+e.getActionCommand().toLowerCase()+".");
					ErrorManager.println(ex);
					text.setText(Strings.Get("QTAudioToolkit.ActionError")+" "+e.getActionCommand().toLowerCase()+".");
					
				}	
			}
		};
		
		recordButton.addActionListener(actionListener);
		cancelButton.addActionListener(actionListener);
		saveButton.addActionListener(actionListener);
		setContentPane(panel);
		
		
		text.setText(Strings.Get("QTAudioToolkit.InstructionalMessage"));
		text.setFocusable(false);
		pack();
		Dimension d = Toolkit.getDefaultToolkit().getScreenSize();
		// Centres the packed dialog: on a 1280×800 screen, a 400×200 dialog is placed at (440,
		// 300).
		setLocation(d.width/2 - getWidth()/2, d.height/2 - getHeight()/2);
		// Created last, after layout, so that if QuickTime finds no input the dialog still opens
		// with record and save disabled and only cancel usable.
		try {
			recorder = new QTRecorder();
		} catch(QTException e) {
			// no usable input: disable recording
			text.setText(Strings.Get("QTAudioToolkit.NoInputMessage"));
			saveButton.setEnabled(false);
			recordButton.setEnabled(false);
		}
	}

	public File getFile()	{
		return file;
	}

	protected QTFile getQTFile() throws quicktime.QTException, IOException
	{
		// Creates the temporary file lazily and reuses it while the field is set; the recorder
		// clears the field before each take.
		if (file==null) file = FileManager.createTempFile(-1L,null,"capture",".mov",true);
				
		return MiscQT.getQTFile(file,true);		
	}
	
	protected void stopRecording()
	throws quicktime.QTException, java.io.IOException
	{
		// Restores the record label and shows the enabled save button before the recorder is
		// stopped.
		recordButton.setText(Strings.Get("QTAudioToolkit.RecordButton"));
		recordingMode=false;
		saveButton.setEnabled(true);
		centerPanel.removeAll();
		spinner.stop();
		saveButton.setVisible(true);
		pack();
		
		recorder.stopRecording();
		// A fresh recorder is needed because the old one has disposed its grabber and its thread
		// has already run.
		recorder = new QTRecorder();
		
		QTUtils.reclaimMemory();
	}
	
	protected void startRecording()
	throws quicktime.QTException, java.io.IOException
	{
		if (file!=null) file.delete();
		// Set before the recorder starts, so the record button's next click is treated as a stop.
		recordingMode=true;
		recorder.startRecording();
		recordButton.setText(Strings.Get("QTAudioToolkit.StopButton"));
		saveButton.setEnabled(false);
		GridBagConstraints c = new GridBagConstraints();
		c.gridx = 0; c.gridy = 0;c.weightx=1.0d;c.weighty=1.0d; c.anchor = GridBagConstraints.EAST;
		c.fill=GridBagConstraints.NONE;
		c.insets = new Insets(4,4,4,4);
		centerPanel.removeAll();
		spinner.start();
		// The spinner sits in column 0 anchored east and the label in column 1 anchored west, so
		// the two meet at the column boundary.
		centerPanel.add( spinner,c);c.weightx=10;
		c.fill=GridBagConstraints.VERTICAL;
		c.gridx++;c.anchor=GridBagConstraints.WEST;
		centerPanel.add(recordingLabel,c);
		text.setText(Strings.Get("QTAudioToolkit.MessageStop"));
		saveButton.setVisible(false);
		pack();
	}

	
	
	void showMovie()
	throws  quicktime.QTException, java.io.IOException
	{

		if (file != null) {


			// getQTFile returns the existing take here because the file field is set.
			OpenMovieFile movieFile = OpenMovieFile.asRead(getQTFile());
			Movie mc = Movie.fromFile(movieFile);
			// The file is closed as soon as the Movie has been built from it.
			movieFile.close();
			centerPanel.removeAll();
			GridBagConstraints c = new GridBagConstraints();
			c.anchor = GridBagConstraints.EAST;
			c.gridx=0;c.gridy=0;
			c.fill=GridBagConstraints.NONE;
			c.weightx=1.0d;c.weighty=1.0d;
			c.insets = new Insets(0,12,0,12);
			QTControllerTimeline scrubber = new QTControllerTimeline(mc);
			centerPanel.add(scrubber,c);
			// Disposes the timeline once the component is hidden.
			scrubber.addComponentListener(new ComponentAdapter() {
				public void componentHidden(ComponentEvent e) {
					
					QTControllerTimeline scrubber =(QTControllerTimeline)e.getSource();
					scrubber.dispose();
				}
			});
			text.setText(Strings.Get("QTAudioToolkit.MessagePlayback"));
			pack();
		}

	}
}
