/*
 * A modal dialog that records audio from a DirectShow capture device into a temp WAV file and lets
 * the user play it back before keeping it. The record button switches between startRecording and
 * stopRecording. After a stop, showMovie loads the file into a filtergraph and puts a playback
 * controller in centerPanel. The inner DSRecorder owns the capture object, guards it with
 * lockObject and writes into the dialog's file field. Cancel, which closing the window also
 * triggers, deletes the file and sets it to null, so a null from getFile tells the caller the user
 * cancelled; Save only stops and hides.
 */
package com.t4l.ds;

import com.t4l.error.ErrorManager;
import com.t4l.io.FileManager;
import com.t4l.swing.JIdler;
import com.t4l.util.Strings;

import de.rennotro.dsj.DSCapture;
import de.rennotro.dsj.DSFilterInfo;
import de.rennotro.dsj.DSFiltergraph;
import de.rennotro.dsj.SwingMovieController;

import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.KeyboardFocusManager;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ContainerAdapter;
import java.awt.event.ContainerEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;

class DSAudioCaptureDialog extends JDialog {
	private static final long serialVersionUID = 1L;

  class DSRecorder {

    Object lockObject = new Object();

    private DSCapture capture;

    private Thread t;

    /**
     * Builds the device and then disposes of it right away, which checks that a capture device
     * exists. The exception reaches initialize, which then disables recording. The device is built
     * again on each startRecording.
     */
    public DSRecorder() throws Exception {

      createCaptureDevice();

      stopRecording();

    }

    private boolean tStop = false;

    public void startRecording() throws Exception {

      // Each recording gets a new ".wav" temp file, which goes into the dialog's file field that
      // getFile returns.
      file = FileManager.createTempFile(file != null ? file.hashCode() : -1, null, "capture", ".wav", true);

      // stopRecording always sets capture to null, so the device is rebuilt here for each new
      // recording.
      if (capture == null)
        createCaptureDevice();

      synchronized (lockObject) {

        capture.setCaptureFile(file.getAbsolutePath(), DSFilterInfo.doNotRender(),
            DSFilterInfo.doNotRender(), false);

        capture.record();

      }

    }

    public void stopRecording() throws Exception {

      tStop = true;

      if (capture != null) {

        synchronized (lockObject) {

          // stop is called only on a valid capture, but dispose is always called. Setting capture
          // to null lets createCaptureDevice build a fresh one.
          if (capture.isValid())
            capture.stop();
          capture.dispose();
          capture = null;

        }

      }

    }

    public void changeSettings() throws Exception {

    }

    void createCaptureDevice() throws Exception {

      // Returns early if a device already exists, so repeated calls do not replace a live capture.
      if (capture != null)
        return;

      synchronized (lockObject) {

        // The device table is queried once and cached in the static field of DSAudioToolkit.
        // [1][0] takes the first entry of the table's second row.
        if (DSAudioToolkit.devices == null)
          DSAudioToolkit.devices = DSCapture.queryDevices();
        capture = new DSCapture(4, DSFilterInfo.doNotRender(), false,
            DSAudioToolkit.devices[1][0], null);

      }

    }

  }

  DSRecorder recorder;

  DSFiltergraph dsfg;

  JButton recordButton;

  JButton saveButton;

  JButton cancelButton;

  ActionListener actionListener;

  JTextArea text;

  boolean recordingMode = false;

  JPanel buttonPanel;

  JPanel centerPanel;

  JIdler spinner = new JIdler();

  /**
   * The current recording; null when nothing has been recorded or after a cancel.
   */
  File file;

  JLabel recordingLabel = new JLabel(Strings.Get("QTAudioToolkit.RecordingInProgressLabel"));

  GridBagConstraints saveConstraints;

  public DSAudioCaptureDialog(Dialog host) throws UnsupportedOperationException, Exception {
    super(host, Strings.Get("QTAudioToolkit.RecordDialogTitle"), true);
    initialize();
  }

  public DSAudioCaptureDialog(Frame host) throws UnsupportedOperationException, Exception {
    super(host, Strings.Get("QTAudioToolkit.RecordDialogTitle"), true);
    initialize();
  }

  private void initialize() {

    // Both window events go through the cancel path, so closing the window throws the recording
    // away.
    addWindowListener(new WindowAdapter() {
      public void windowClosing(WindowEvent e) {
        cancelButton.doClick();
      }

      public void windowClosed(WindowEvent e) {
        cancelButton.doClick();
      }

    });

    setResizable(false);

    text = new JTextArea(3, 3);
    text.setEditable(false);
    text.setOpaque(false);
    text.setLineWrap(true);
    text.setWrapStyleWord(true);
    text.setFont(new Font("Default", Font.PLAIN, 14));

    JPanel panel = new JPanel(new GridBagLayout());

    GridBagConstraints c = new GridBagConstraints();

    c.gridx = 0;
    c.gridy = 0;
    c.fill = GridBagConstraints.BOTH;

    c.weightx = 1;
    c.weighty = 1;

    c.insets = new Insets(10, 10, 10, 10);

    panel.add(text, c);

    c.gridy++;

    buttonPanel = new JPanel(new GridBagLayout());

    centerPanel = new JPanel(new GridBagLayout());

    panel.add(centerPanel, c);

    c.gridy++;
    panel.add(buttonPanel, c);

    c.gridx = 0;
    c.gridy = 0;
    c.fill = GridBagConstraints.NONE;
    c.insets = new Insets(2, 10, 10, 10);
    recordButton = new JButton(Strings.Get("QTAudioToolkit.RecordButton"));
    cancelButton = new JButton(Strings.Get("QTAudioToolkit.CancelButton"));
    saveButton = new JButton(Strings.Get("QTAudioToolkit.OKButton"));
    buttonPanel.add(recordButton, c);
    c.gridx++;
    buttonPanel.add(cancelButton, c);
    c.gridx++;
    // The save button's constraints are kept as a separate copy, so later changes to c do not
    // affect it.
    saveConstraints = (GridBagConstraints) c.clone();
    buttonPanel.add(saveButton, saveConstraints);

    saveButton.setVisible(false);

    actionListener = new ActionListener() {

      public void actionPerformed(ActionEvent e) {

        try {

          if (e.getSource() == recordButton) {

            // recordingMode decides whether this click starts or stops. Starting deletes any
            // earlier recording first.
            if (!recordingMode) {

              if (file != null && file.exists())
                file.delete();

              startRecording();

            }
            else {

              stopRecording();

              showMovie();

            }

          }
          else if (e.getSource() == cancelButton) {

            hide();

            // abort recording.

            stopRecording();

            // Deleting the file and setting it to null is what makes getFile report a cancel to
            // the caller.
            if (file != null) {

              file.delete();

              file = null;

            }

          }
          else if (e.getSource() == saveButton) {

            // Save stops any recording that is running and keeps the file, so getFile returns it.
            stopRecording();

            hide();

          }

        }
        catch (Exception ex) {

          // The action command is the button's text, so the message names the action that failed
          // in lower case.
          System.err.println("The following error occurred while trying to "
              + e.getActionCommand().toLowerCase() + ".");

          ErrorManager.println(ex);

          text.setText(Strings.Get("QTAudioToolkit.ActionError") + " "
              + e.getActionCommand().toLowerCase() + ".");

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

    setLocation(d.width / 2 - getWidth() / 2, d.height / 2 - getHeight() / 2);

    // activate recording device.

    try {

      // If there is no capture device, the constructor throws. Record and Save are then disabled,
      // so only Cancel, which gives a null file, is left.
      recorder = new DSRecorder();

    }
    catch (Exception e) {

      // no recording device.

      ErrorManager.println(e);

      text.setText(Strings.Get("QTAudioToolkit.NoInputMessage"));

      saveButton.setEnabled(false);

      recordButton.setEnabled(false);

    }

  }

  public File getFile() {
    return file;
  }

  /**
   * Resets the buttons and panel to the stopped state and shows the Save button, then stops the
   * device. recorder may be null when setup failed, and cancel and save call this even when
   * nothing is recording.
   */
  protected void stopRecording() throws Exception {

    recordButton.setText(Strings.Get("QTAudioToolkit.RecordButton"));

    recordingMode = false;

    saveButton.setEnabled(true);

    centerPanel.removeAll();

    spinner.stop();

    saveButton.setVisible(true);

    pack();

    if (recorder != null)
      recorder.stopRecording();

  }

  /**
   * Any earlier file is deleted before the recorder makes a new one. The record button is disabled
   * whenever recorder failed to build, so recorder is expected to be non-null here.
   */
  protected void startRecording() throws Exception {

    if (file != null)
      file.delete();

    recordingMode = true;

    recorder.startRecording();

    recordButton.setText(Strings.Get("QTAudioToolkit.StopButton"));

    saveButton.setEnabled(false);

    // Puts the spinner on the right of its cell and the label on the left of its cell; the label's
    // larger weightx gives it most of the extra width.
    GridBagConstraints c = new GridBagConstraints();
    c.gridx = 0;
    c.gridy = 0;
    c.weightx = 1;
    c.weighty = 1;
    c.anchor = GridBagConstraints.EAST;
    c.fill = GridBagConstraints.NONE;
    c.insets = new Insets(4, 4, 4, 4);
    centerPanel.removeAll();
    spinner.start();
    centerPanel.add(spinner, c);
    c.weightx = 10;
    c.fill = GridBagConstraints.VERTICAL;
    c.gridx++;
    c.anchor = GridBagConstraints.WEST;
    centerPanel.add(recordingLabel, c);

    text.setText(Strings.Get("QTAudioToolkit.MessageStop"));

    pack();

  }

  /**
   * Loads the recording into a filtergraph and shows a controller for it; nothing happens when
   * there is no file.
   */
  void showMovie() throws Exception {

    if (file != null) {

      dsfg = DSFiltergraph.createDSFiltergraph(this.getFile().getAbsolutePath(),
          2, null);

      SwingMovieController mc = new SwingMovieController() {
		// While the controller is disabled it passes keys on by returning false, instead of acting
		// on them.
		public boolean dispatchKeyEvent(KeyEvent e) {
          if (getEnabled())
            return super.dispatchKeyEvent(e);
          return false;
        }
      };

      mc.setFiltergraph(dsfg);

      centerPanel.removeAll();

      GridBagConstraints c = new GridBagConstraints();

      c.anchor = GridBagConstraints.CENTER;

      c.gridx = 0;
      c.gridy = 0;
      c.fill = GridBagConstraints.HORIZONTAL;

      c.weightx = 1;
      c.weighty = 1;

      c.insets = new Insets(0, 12, 0, 12);

      centerPanel.add(mc, c);

      // Any later removeAll on centerPanel, when recording starts or stops, disables the
      // controller, unregisters its key dispatcher and disposes of the graph, so the recording
      // file is released.
      centerPanel.addContainerListener(new ContainerAdapter() {
        public void componentRemoved(ContainerEvent e) {
          mc.setEnabled(false);
          KeyboardFocusManager.getCurrentKeyboardFocusManager().removeKeyEventDispatcher(mc);

          if (dsfg != null) {

            dsfg.dispose();
            dsfg = null;

          }

        }

      });

      // update text.

      text.setText(Strings.Get("QTAudioToolkit.MessagePlayback"));

      pack();

    }

  }

}
