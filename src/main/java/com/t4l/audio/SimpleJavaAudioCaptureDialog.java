/*
 * A modal recording dialog that captures audio through an AudioRecorder, shows elapsed time while
 * it records, lets the user play back the take, and hands back the recorded file through getFile.
 * The Record button alternates between startRecording and stopRecording. stopRecording stops the
 * recorder, resamples the captured AudioEntry to the stored quality preference and keeps its file,
 * which showMovie then loads into an AudioController for playback. A background timer thread posts
 * a text update to the event queue once a second until recordingInProgress is cleared and the
 * thread is interrupted. Cancel discards the file, so a caller reads getFile after
 * setVisible(true) returns.
 */
package com.t4l.audio;

import com.t4l.Application;
import com.t4l.SystemConfiguration;
import com.t4l.audio.swing.AudioController;
import com.t4l.awt.MiscAWT;
import com.t4l.error.ErrorManager;
import com.t4l.prefs.PreferenceManager;
import com.t4l.prefs.options.SoundRecordingOption;
import com.t4l.swing.JIdler;
import com.t4l.util.Strings;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.HeadlessException;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ContainerAdapter;
import java.awt.event.ContainerEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;

public class SimpleJavaAudioCaptureDialog extends JDialog
{

    /**
     * Counter thread created by startRecording and joined by stopRecording; it is null until the
     * first recording starts.
     */
    Thread timerThread = null;
    /**
     * Loop condition of the timer thread; stopRecording clears it before interrupting so the loop
     * exits after its sleep is cut short.
     */
    boolean recordingInProgress = false;
    /**
     * Stays null if the factory throws, in which case the Record and Save buttons are disabled and
     * only Cancel remains usable.
     */
    AudioRecorder recorder;
    JButton recordButton;
    JButton saveButton;
    JButton cancelButton;
    /**
     * Hidden together with the Save button so the button row shows no gap until a recording has
     * been stopped.
     */
    Component saveButtonStrut;
    ActionListener actionListener;
    JTextArea text;
    /**
     * Chooses whether Record starts or stops, and whether stopRecording must stop the recorder and
     * collect the file.
     */
    boolean recordingMode = false;
    JPanel buttonPanel;
    JPanel centerPanel;
    JIdler spinner = new JIdler();
    /**
     * Result for getFile; reset by startRecording and Cancel, and set only when a stopped
     * recording yields an AudioEntry.
     */
    File file;
    JLabel recordingLabel = new JLabel(Strings.Get("QTAudioToolkit.RecordingInProgressLabel"));
    GridBagConstraints saveConstraints;

    /**
     * Both constructors create a modal dialog, so setVisible(true) blocks the caller until the
     * dialog is hidden.
     */
    public SimpleJavaAudioCaptureDialog(Frame host) throws UnsupportedOperationException, Exception
    {
        super(host, Strings.Get("QTAudioToolkit.RecordDialogTitle"), true);

        initialize();
    }

    public SimpleJavaAudioCaptureDialog(Dialog host) throws UnsupportedOperationException, Exception
    {
        super(host, Strings.Get("QTAudioToolkit.RecordDialogTitle"), true);

        initialize();
    }

    /**
     * Builds the layout, wires one shared action listener, centres the packed dialog on screen and
     * only then creates the recorder, so a creation failure can replace the instructions with a
     * no-input message.
     */
    private void initialize()
    {
        // Closing the window goes through Cancel, so a running recording is stopped and the file
        // is discarded.
        addWindowListener(new WindowAdapter()
        {
            public void windowClosing(WindowEvent e)
            {
                cancelButton.doClick();
            }
            public void windowClosed(WindowEvent e)
            {
                cancelButton.doClick();
            }
        });

        // init the GUI
        setResizable(false);
        // The read-only, transparent, word-wrapping text area serves as a label for the
        // instructions, the elapsed time and any error text.
        text = new JTextArea(3, 3); // 3 is a minimum size
        text.setEditable(false);
        text.setOpaque(false);
        text.setLineWrap(true);
        text.setWrapStyleWord(true);
        text.setFont(new Font("Default", Font.PLAIN, 14));

        // The grid holds three rows that share constraints c, with gridy bumped between adds: text
        // at 0, centerPanel (spinner or player) at 1, buttons at 2.
        JPanel panel = new JPanel(new GridBagLayout());
        GridBagConstraints c = new GridBagConstraints();
        c.gridx = 0;
        c.gridy = 0;
        c.fill = GridBagConstraints.BOTH;
        c.weightx = 1.0;
        c.weighty = 1.0;
        c.insets = new Insets(10, 10, 10, 10);
        panel.add(text, c);
        c.gridy++;
        buttonPanel = new JPanel(new FlowLayout());
        centerPanel = new JPanel(new FlowLayout());
        panel.add(centerPanel, c);
        c.gridy++;

        recordButton = new JButton(Strings.Get("QTAudioToolkit.RecordButton"));
        cancelButton = new JButton(Strings.Get("QTAudioToolkit.CancelButton"));
        saveButton = new JButton(Strings.Get("QTAudioToolkit.OKButton"));

        buttonPanel.add(recordButton);
        buttonPanel.add(Box.createHorizontalStrut(12));
        buttonPanel.add(cancelButton);
        saveButtonStrut = Box.createHorizontalStrut(12);
        buttonPanel.add(saveButtonStrut);
        buttonPanel.add(saveButton);
        panel.add(buttonPanel, c);

        // Save stays hidden until stopRecording shows it, so it cannot be pressed before anything
        // was recorded.
        saveButtonStrut.setVisible(false);
        saveButton.setVisible(false);

        actionListener = new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                try
                {
                    if (e.getSource() == recordButton)
                    {
                        // Record doubles as Stop: the first click starts recording, and the second
                        // stops it and loads the take for playback.
                        if (!recordingMode)
                            startRecording();
                        else
                        {
                            stopRecording();
                            showMovie();
                        }
                    }
                    else if (e.getSource() == cancelButton)
                    {
                        // Failures while stopping are ignored here, which covers Cancel pressed
                        // before any recording while timerThread is still null. The file is
                        // cleared regardless.
                        try
                        {
                            stopRecording();
                        }
                        catch (Exception ee)
                        {}
                        file = null;
                        setVisible(false);
                    }
                    else if (e.getSource() == saveButton)
                    {
                        stopRecording();
                        setVisible(false);
                    }
                }
                catch (Exception ex)
                {
                    // The action command is the button text unless set otherwise, so the message
                    // names the action the user pressed.
                    System.err.println("The following error occurred while trying to " + e.getActionCommand().toLowerCase() + ".");
                    ErrorManager.println(ex);
                    text.setText(Strings.Get("QTAudioToolkit.ActionError") + " " + e.getActionCommand().toLowerCase() + ".");
                }

            }
        };
        recordButton.addActionListener(actionListener);
        cancelButton.addActionListener(actionListener);
        saveButton.addActionListener(actionListener);

        this.setContentPane(panel);
        text.setText(Strings.Get("QTAudioToolkit.InstructionalMessage"));
        text.setFocusable(false);
        // Packing first gives the real size used for centring; for example, a 1280-pixel-wide
        // screen and a 400-pixel-wide dialog give x = 640 - 200 = 440.
        this.pack();
        Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
        setLocation(screenSize.width / 2 - getWidth() / 2, screenSize.height / 2 - getHeight() / 2);

        // On Java versions above 1.4, the maximum size is pinned to the packed preferred size.
        if (SystemConfiguration.getJavaVersion() > 1.4)
        {
            Dimension maximumSize = new Dimension(getPreferredSize());
            setMaximumSize(maximumSize);
        }
        try
        {
            recorder = AudioRecorderFactory.get().create();
        }
        catch (Exception e)
        {
            ErrorManager.println(e);
            text.setText(Strings.Get("QTAudioToolkit.NoInputMessage"));
            saveButton.setEnabled(false);
            recordButton.setEnabled(false);
        }
    }

    /**
     * Returns null after Cancel, before any recording, or when no AudioEntry could be obtained.
     */
    public File getFile()
    {
        return file;
    }

    /**
     * Resets the timer and the UI first. It stops the recorder and collects the file only if the
     * dialog was still recording.
     */
    protected void stopRecording() throws Exception
    {
        recordingInProgress = false;
        timerThread.interrupt();
        // Joining ensures the timer loop has finished, so it posts no further ticks after this
        // point.
        timerThread.join();
        recordButton.setText(Strings.Get("QTAudioToolkit.RecordButton"));
        // The flag is captured before it is reset, so a second call (Save after Stop) skips the
        // recorder and keeps the file already collected.
        boolean wasInRecordingMode = this.recordingMode;
        recordingMode = false;
        saveButton.setEnabled(true);
        centerPanel.removeAll();
        spinner.stop();
        saveButtonStrut.setVisible(true);
        saveButton.setVisible(true);
        saveButton.grabFocus();
        pack();
        if (recorder != null && wasInRecordingMode)
        {
            recorder.stopRecording();
            file = null;
            AudioEntry audioEntry = null;
            try
            {
                audioEntry = recorder.getAudioEntry();
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }

            // The entry is resampled to the quality stored under sound.recording (or the default)
            // before its file is taken.
            String quality = PreferenceManager.roaming.getString("sound.recording", SoundRecordingOption.DEFAULT_QUALITY);
            AudioUtilities.resampleAudioEntry(audioEntry, quality);

            if (audioEntry != null)
                file = audioEntry.getFile();
        }
    }

    /**
     * Formats as mm:ss with zero padding; for example, 75 gives minutes 1 and seconds 15, which is
     * "01:15". From 100 minutes on, three digits appear, so 6000 gives "100:00".
     */
    private String getSecondsString(int seconds)
    {
        int minutes = seconds / 60;
        seconds = seconds % 60;
        return "" + (minutes < 10 ? "0" : "") + minutes + ":" + (seconds < 10 ? "0" : "") + seconds;
    }

    /**
     * Clears any earlier file, starts the recorder, swaps in the spinner and label, and starts the
     * once-a-second timer thread.
     */
    protected void startRecording() throws Exception
    {
        file = null;
        recordingMode = true;
        recorder.startRecording();
        recordButton.setText(Strings.Get("QTAudioToolkit.StopButton"));
        saveButton.setEnabled(false);
        centerPanel.removeAll();
        centerPanel.add(spinner);
        centerPanel.add(Box.createHorizontalStrut(2));
        centerPanel.add(recordingLabel);
        spinner.start();
        text.setText(Strings.Get("QTAudioToolkit.MessageStop"));
        pack();

        // Counts seconds from zero. Each tick hands the text change to the event thread, and an
        // interrupted sleep simply ends that tick early.
        Runnable timerRunnable = new Runnable()
        {
            public void run()
            {
                int seconds = 0;
                while (recordingInProgress)
                {
                    // The count is copied into a final local so the inner Runnable can capture the
                    // value for this tick.
                    final int finalSeconds = seconds;
                    Runnable updateTimerText = new Runnable()
                    {
                        public void run()
                        {
                            String s = getSecondsString(finalSeconds);
                            text.setText(Strings.Get("QTAudioToolkit.MessageStop") + "\n\n" + s);
                            pack();
                        }
                    };
                    MiscAWT.invokeLater(updateTimerText);
                    try
                    {
                        Thread.sleep(1000);
                    }
                    catch (InterruptedException e)
                    {}
                    seconds++;
                }
            }
        };

        timerThread = new Thread(timerRunnable, "Audio recording timer");
        // The flag is set before start so the thread's first loop check already sees true.
        recordingInProgress = true;
        timerThread.start();
    }

    /**
     * Does nothing when no file was produced. Otherwise it replaces the centre content with a
     * player fixed at 200 pixels wide and the controller's preferred height.
     */
    void showMovie() throws Exception
    {
        if (file != null)
        {
            final AudioController audioController = new AudioController(file);
            Dimension preferredSize = audioController.getPreferredSize();
            Dimension fixedSize = new Dimension(200, preferredSize.height);
            audioController.setMaximumSize(fixedSize);
            audioController.setMinimumSize(fixedSize);
            audioController.setPreferredSize(fixedSize);
            centerPanel.removeAll();
            centerPanel.add(audioController);
            // The next removeAll (from startRecording or stopRecording) stops this controller's
            // playback; each listener added here checks only its own controller.
            centerPanel.addContainerListener(new ContainerAdapter()
            {
                public void componentRemoved(ContainerEvent e)
                {
                    if (e.getChild() == audioController)
                    {
                        audioController.stopPlaying();
                    }
                }
            });
            text.setText(Strings.Get("QTAudioToolkit.MessagePlayback"));
            pack();
        }
    }

    /**
     * Runs the dialog standalone under a stub application, prints the file it returns, and exits.
     */
    public static void main(String[] args)
    {
        new Application.StubApplication("SimpleJavaAudioCapture");
        try
        {
            SimpleJavaAudioCaptureDialog dialog = new SimpleJavaAudioCaptureDialog(new JFrame());
            dialog.setVisible(true);
            System.err.println("Returned File: " + dialog.getFile());
        }
        catch (HeadlessException e)
        {
            e.printStackTrace();
        }
        catch (UnsupportedOperationException e)
        {
            e.printStackTrace();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        System.exit(0);
    }
}
