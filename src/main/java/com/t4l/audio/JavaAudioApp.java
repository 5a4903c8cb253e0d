package com.t4l.audio;

import com.t4l.error.ErrorManager;
import com.t4l.util.Strings;

import java.awt.FlowLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * A small recording panel over Java Sound: Record starts capturing from the default input line,
 * Stop ends it, OK keeps the recording in {@link #file} and closes the window, Cancel closes it
 * and leaves {@link #file} null.
 */
public class JavaAudioApp extends JPanel {
	private static final long serialVersionUID = 1L;

	/** The recorded WAV file once OK was pressed, else null. */
	public File file = null;

	private final JavaAudioRecorder recorder = new JavaAudioRecorder();
	private final JButton recordButton = new JButton(Strings.Get("QTAudioToolkit.RecordButton"));
	private final JButton okButton = new JButton(Strings.Get("QTAudioToolkit.OKButton"));
	private final JButton cancelButton = new JButton(Strings.Get("QTAudioToolkit.CancelButton"));
	private final JLabel status = new JLabel(Strings.Get("QTAudioToolkit.InstructionalMessage"));

	public JavaAudioApp() {
		super(new FlowLayout());
		add(status);
		add(recordButton);
		add(okButton);
		add(cancelButton);
		// OK stays off until a recording has stopped with a file.
		okButton.setEnabled(false);

		recordButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				try {
					if (recorder.isRecording()) {
						recorder.stopRecording();
						recordButton.setText(Strings.Get("QTAudioToolkit.RecordButton"));
						status.setText(Strings.Get("QTAudioToolkit.MessageStop"));
						okButton.setEnabled(recorder.recordedFile != null);
					} else {
						recorder.startRecording();
						recordButton.setText(Strings.Get("QTAudioToolkit.StopButton"));
						status.setText(Strings.Get("QTAudioToolkit.RecordingInProgressLabel"));
						okButton.setEnabled(false);
					}
				} catch (Exception ex) {
					ErrorManager.println(ex);
					// The action command of a JButton defaults to its text, so the message names
					// the button pressed.
					status.setText(Strings.Get("QTAudioToolkit.ActionError") + " " + e.getActionCommand().toLowerCase() + ".");
				}
			}
		});
		okButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// OK is enabled only while recordedFile is set, so a file is kept here.
				file = recorder.recordedFile;
				close();
			}
		});
		cancelButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				file = null;
				close();
			}
		});
	}

	/** Stops any recording still running and closes the window that holds the panel. */
	private void close() {
		try {
			// Called even when nothing is recording; its errors are printed so the window still
			// closes.
			recorder.stopRecording();
		} catch (Exception e) {
			ErrorManager.println(e);
		}
		Window w = SwingUtilities.getWindowAncestor(this);
		// A panel outside any window only stops the recording.
		if (w != null) {
			w.dispose();
		}
	}
}
