/*
 * Swing panel for previewing and editing an audio entry, built around a one-track timeline that
 * spans the entry's natural duration, with play/stop, trim, loop-or-stretch and restore controls.
 * Pressing play turns the timeline's selection and cursor into a start/end interval and a rate,
 * then queues a Job on a static JobManager that every instance shares; that job plays the interval
 * and posts cursor moves back to the event thread. Two counters keep code-driven updates apart
 * from user actions: adjustingTimeline makes timelineListener ignore cursor moves made during
 * playback, and adjusting lets duration and loop listeners skip the changes updatePanel makes.
 * setAudioEntry and setAllowEditing both end in updatePanel, which refreshes every control from
 * the current entry.
 */
package com.t4l.audio.swing;

import com.t4l.audio.AudioEntry;
import com.t4l.audio.AudioPlaybackPlan;
import com.t4l.audio.AudioUtilities;
import com.t4l.event.ProgressEvent;
import com.t4l.image.ImageUtilities;
import com.t4l.job.Job;
import com.t4l.job.JobManager;
import com.t4l.math.LinearFunction;
import com.t4l.swing.FloatPanel;
import com.t4l.swing.JTimeline;
import com.t4l.swing.timeline.SimpleTimelineTrack;
import com.t4l.util.ObservableList;
import com.t4l.util.Strings;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.UnsupportedEncodingException;

import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSeparator;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class AudioController extends JPanel
{
  /**
   * Static, so playback jobs from every AudioController go through one manager.
   */
  static JobManager audioController = new JobManager("Audio Controller");


  public static final Insets normalInsets = new Insets(3, 3, 3, 3);
  /**
   * Ten pixels more on the left than normalInsets.
   */
  public static final Insets indentInsets = new Insets(3, 13, 3, 3);

  /**
   * Holds the single track; the timeline reads it through a list-model view.
   */
  ObservableList timelineTracks = new ObservableList();
  JTimeline timeline;

  JLabel fileLabel = new JLabel(Strings.Get("AUDIO_FILENAME"));
  JLabel origDurationLabel = new JLabel();
  FloatPanel duration = new FloatPanel(6, 0.1f, 10000);
  JButton playButton = new JButton(Strings.Get("AUDIO_PLAY"));
  JButton stopButton = new JButton(Strings.Get("AUDIO_STOP"));
  JButton cutButton = new JButton(Strings.Get("AUDIO_TRIM"));

  JLabel startTimeLabel = new JLabel(Strings.Get("AUDIO_START_TIME"));
  JLabel startTime = new JLabel("");
  JButton resetButton = new JButton(Strings.Get("AUDIO_RESTORE"));
  /**
   * updatePanel sets its duration to the entry's natural duration, so the timeline covers the
   * whole source.
   */
  SimpleTimelineTrack track = new SimpleTimelineTrack();
  JRadioButton loopButton = new JRadioButton(Strings.Get("AUDIO_LOOP"), true);
  JRadioButton stretchButton = new JRadioButton(Strings.Get("AUDIO_SHRINK_STRETCH"), false);

  /**
   * Non-null while playback runs: the play handler sets it, and the thread started by stopPlaying
   * clears it.
   */
  AudioEntry playingEntry = null;

  /**
   * Rebuilt on each play from the final interval; playListener evaluates it at a progress
   * fraction, and at 1.0 on finish, to place the cursor.
   */
  LinearFunction function;

  AudioEntry audioEntry;
  boolean allowEditing = false;

  public AudioController ()
  {
    this ((AudioEntry)null, false);
  }
  public AudioController (File file) throws UnsupportedEncodingException
  {
    this (new AudioEntry(file), false);
  }

  public AudioController (AudioEntry audioEntry)
  {
    this (audioEntry, false);
  }
  public AudioController (AudioEntry audioEntry, boolean allowEditing)
  {
    super (new GridBagLayout());
    timelineTracks.add(track);
    timeline = new JTimeline(timelineTracks.getListModelView(true), 0, 24, null, null);
    timeline.setTimeSelectionEnabled(true);

    timeline.addKeyListener(new KeyListener()
    {
      public void keyPressed(KeyEvent e)
      {
        // Delete and Backspace do nothing unless editing is allowed.
        if (!isAllowEditing()) return;
        if (e.getKeyCode() == KeyEvent.VK_DELETE || e.getKeyCode() == KeyEvent.VK_BACK_SPACE)
        {
          trim();
        }
      }

      public void keyReleased(KeyEvent e)
      {
      }

      public void keyTyped(KeyEvent e)
      {
      }
    });
    GridBagConstraints c = new GridBagConstraints();

    c.gridx = 0;
    c.gridy = 0;
    c.insets = normalInsets;
    c.weightx = 1;
    c.weighty = 0;


    c.anchor = GridBagConstraints.CENTER;
    c.fill = GridBagConstraints.HORIZONTAL;
    c.gridy++;
    c.anchor = GridBagConstraints.WEST;
    c.weightx = 0.0;
    c.weighty = 1.0;
    c.gridwidth = GridBagConstraints.REMAINDER;
    c.gridy++;
    

    c.insets = indentInsets;
    c.gridwidth = 1;
    c.fill = GridBagConstraints.NONE;


    c.gridy++;
    c.anchor = GridBagConstraints.EAST;
    c.weightx = 0.0;

    c.gridx = 0;

    c.insets = normalInsets;
    c.gridx = 0;
    c.fill = GridBagConstraints.HORIZONTAL;
    c.gridwidth = GridBagConstraints.REMAINDER;
    // Rows from top: loop/stretch radio panel, separator, timeline, play/stop/trim panel,
    // separator, restore button.
    JPanel buttons = new JPanel(new GridBagLayout());
    add(buttons, c);

    c.gridy++;
    JSeparator js = new JSeparator();
    js.setMinimumSize(new Dimension(200, 12));
    add(js, c);

    c.gridy++;
    add(timeline, c);

    c.gridy++;
    JPanel buttons2 = new JPanel(new GridBagLayout());
    add(buttons2, c);

    c.gridy++;
    c.fill = GridBagConstraints.HORIZONTAL;
    c.weightx = 1;
    c.gridwidth = GridBagConstraints.REMAINDER;
    js = new JSeparator();
    js.setMinimumSize(new Dimension(200, 12));
    add(js, c);

    c.fill = GridBagConstraints.NONE;

    c.gridy++;

    add(resetButton, c);

    c.gridx = 0;
    c.gridy = 0;
    c.weightx = 1.0;
    c.weighty = 1.0;
    c.anchor = GridBagConstraints.WEST;

    c.fill = GridBagConstraints.NONE;
    c.insets = new Insets(0, 0, 0, 6);
    c.gridwidth = 1;
    buttons.add(loopButton, c);
    c.gridx++;
    buttons.add(stretchButton, c);

    // Grouping the radio buttons means selecting one deselects the other.
    ButtonGroup bg = new ButtonGroup();
    bg.add(loopButton);
    bg.add(stretchButton);

    c.gridx = 0;
    c.gridy = 0;
    c.weightx = 1.0;
    c.weighty = 1.0;
    c.fill = GridBagConstraints.NONE;
    c.anchor = GridBagConstraints.WEST;
    c.insets = new Insets(0, 0, 0, 5);
    // Play and stop share one cell with the same gridx; only one is visible at a time, swapped
    // here and in stopPlaying.
    buttons2.add(playButton, c);
    buttons2.add(stopButton, c);
    stopButton.setVisible(false);
    c.gridx++;
    buttons2.add(cutButton, c);

    cutButton.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        trim();
      }
    });
    resetButton.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        restore();
      }
    });
    stopButton.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        if (playingEntry != null)
        {
          stopPlaying();
        }
      }
    });

    playButton.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        AudioEntry entry = getAudioEntry();
        // With no entry the click does nothing and the buttons stay as they were.
        if (entry == null) return;
        playButton.setVisible(false);
        stopButton.setVisible(true);
        playingEntry = entry;
        float realStart, realEnd, rate;

        double intervalStart, intervalEnd;
        // Loop mode plays at normal speed; stretch mode changes the rate so the natural length
        // fits the entry's duration.
        if (entry.isLooping())
        {
          rate = 1.0f;
          // A selection narrower than 0.1 s counts as just a cursor: play from the cursor to the
          // end, or from 0 if the cursor sits within 0.1 s of the end. Example: natural length 10
          // s, cursor 9.95 s, so the range is 0 to 10.
          if (Math.abs(timeline.getSelectionEndTime() - timeline.getSelectionStartTime()) < 0.1)
          {
            if (Math.abs(entry.getNaturalDuration() - timeline.getSelectedTime()) < 0.1)
            {
              intervalStart = 0;
              double startTime = 0;
            }
            else
            {
              intervalStart = timeline.getSelectedTime();
              double startTime = timeline.getSelectedTime();
            }
            intervalEnd = entry.getNaturalDuration();
          }
          else
          {
            intervalStart = Math.min(timeline.getSelectionEndTime(), timeline.getSelectionStartTime());
            intervalEnd = Math.max(timeline.getSelectionEndTime(), timeline.getSelectionStartTime());
            double startTime = timeline.getSelectedTime();
          }
        }
        else
        {
          // Example: natural duration 10 s and duration 5 s give rate 2.0; duration 20 s gives
          // 0.5.
          rate = (float)(entry.getNaturalDuration() / entry.getDuration());
          if (Math.abs(timeline.getSelectionEndTime() - timeline.getSelectionStartTime()) < 0.1)
          {
            if (Math.abs(entry.getNaturalDuration() - timeline.getSelectedTime()) < 0.1)
            {
              intervalStart = 0;
              double startTime = 0;
            }
            else
            {
              intervalStart = timeline.getSelectedTime();
              double startTime = timeline.getSelectedTime();
            }
            intervalEnd = entry.getNaturalDuration();
          }
          else
          {
            double t1 = Math.min(timeline.getSelectionEndTime(), timeline.getSelectionStartTime());
            double t2 = Math.max(timeline.getSelectionEndTime(), timeline.getSelectionStartTime());
            double startTime;
            // A cursor on the selection's later edge (within 0.001) plays the whole selection from
            // t1. Otherwise start is max(cursor, t1). Example: selection 2–6, cursor 4 gives 4 to
            // 6; cursor 1 gives 2 to 6.
            if (Math.abs(timeline.getSelectedTime() - t2) < 0.001)
            {
              startTime = t1;
              intervalStart = t1;
              intervalEnd = t2;
            }
            else
            {
              startTime = timeline.getSelectedTime();
              intervalStart = Math.max(timeline.getSelectedTime(), t1);
              intervalEnd = Math.max(timeline.getSelectedTime(), t2);
            }
          }
        }

        // Sorting the bounds guarantees realStart is not after realEnd before they are used to
        // build function and the plan.
        realStart = (float)Math.min(intervalStart, intervalEnd);
        realEnd = (float)Math.max(intervalStart, intervalEnd);
        function = new LinearFunction(0, realStart, 1, realEnd);

        Job t = new Job()
        {
          // Priority 50 for the shared JobManager.
          public int getPriority()
          {
            return 50;
          }

          public void run()
          {
            AudioEntry audio = getAudioEntry();
            // The interval worked out above plays once, at the loop or stretch rate.
            AudioPlaybackPlan plan = AudioPlaybackPlan.getSinglePlayback(realStart, realEnd, rate);
            AudioPlaybackPlan.PlaybackIterationListener progressListener = new AudioPlaybackPlan.PlaybackIterationListener()
            {
              public void playbackUpdate(AudioPlaybackPlan.PlaybackIteration iteration, final double audioTime, double audioTrackTime)
              {
                SwingUtilities.invokeLater(new Runnable()
                {
                  public void run()
                  {
                    // Raising adjustingTimeline around this cursor move makes timelineListener
                    // treat it as playback progress rather than a user seek, which would stop
                    // playback.
                    adjustingTimeline ++;
                    try
                    {
                      timeline.setSelectedTime(audioTime);
                    }
                    finally
                    {
                      adjustingTimeline --;
                    }}
                });
              }
            };
            AudioUtilities.play(audio, plan, progressListener);
            // Runs after play returns, restoring the play button and clearing playingEntry.
            stopPlaying();
          }
        };
        audioController.addJob(t);
      }
    });

    loopButton.addActionListener(loopListener);
    stretchButton.addActionListener(loopListener);
    duration.addChangeListener(durationListener);
    timeline.addPropertyChangeListener(timelineListener);

    timeline.setToolTipText(Strings.Get("AUDIO_TIMELINE_TIP"));
    duration.setToolTipText(Strings.Get("AUDIO_DURATION_TIP"));
    playButton.setToolTipText(Strings.Get("AUDIO_PLAY_TIP"));
    stopButton.setToolTipText(Strings.Get("AUDIO_STOP_TIP"));
    cutButton.setToolTipText(Strings.Get("AUDIO_TRIM_TIP"));
    resetButton.setToolTipText(Strings.Get("AUDIO_RESTORE_TIP"));
    loopButton.setToolTipText(Strings.Get("AUDIO_LOOP_TIP"));
    stretchButton.setToolTipText(Strings.Get("AUDIO_SHRINK_STRETCH_TIP"));

    setAudioEntry(audioEntry);
    setAllowEditing(allowEditing);
  }

  /**
   * Stops playback when an event with action command "play" arrives.
   */
  ActionListener playbackListener = new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        String t = e.getActionCommand();
        if (t.equals("play"))
        {
          stopPlaying();
        }
      }
    };


  /**
   * Collapses the selection onto its earlier edge and moves the cursor there, stopping any
   * playback first.
   */
  public void trim()
  {
    double time1 = Math.min(timeline.getSelectionStartTime(), timeline.getSelectionEndTime());
    double time2 = Math.max(timeline.getSelectionStartTime(), timeline.getSelectionEndTime());
    // A selection narrower than 0.001 s is already collapsed, so nothing happens and playback
    // continues. updateButtons uses a 0.1 s threshold instead, so a 0.05 s selection disables the
    // trim button but can still be trimmed with Delete.
    if (Math.abs(time1 - time2) < 0.001) return;
    stopPlaying();
    timeline.setSelectedTime(time1);
    timeline.setSelectionStartTime(time1);
    timeline.setSelectionEndTime(time1);
  }

  ChangeListener durationListener = new ChangeListener()
    {
      public void stateChanged(ChangeEvent e)
      {
        if (adjusting > 0) return;
      }
    };
  /**
   * Non-zero while code moves the timeline cursor; timelineListener then leaves playback running.
   */
  int adjustingTimeline = 0;

  ChangeListener playListener = new ChangeListener()
  {
    public void stateChanged(ChangeEvent e)
    {
      // The counter stays raised for both branches so the cursor moves below do not count as user
      // seeks.
      adjustingTimeline ++;
      if (((ProgressEvent)e).isFinished())
      {
        stopPlaying();
        timeline.setSelectedTime(function.evaluate(1.0));
      }
      else
      {
        float progress = (float) (((ProgressEvent) e).getProgress());
        timeline.setSelectedTime(function.evaluate(progress));
      }
      adjustingTimeline --;
    }
  };

  PropertyChangeListener timelineListener = new PropertyChangeListener()
  {
    public void propertyChange(PropertyChangeEvent e)
    {
      // A cursor change the user makes while audio plays stops playback. Every property change,
      // including selection edges, re-evaluates the trim button.
      if (e.getPropertyName().equals("selected time"))
      {
        if (adjustingTimeline == 0)
          if (playingEntry != null)
          {
            stopPlaying();
          }
      }
      updateButtons();
    }
  };
  private void updateButtons()
  {
    double time1 = timeline.getSelectionStartTime();
    double time2 = timeline.getSelectionEndTime();
    // Trim is enabled only for a selection wider than 0.1 s, in either direction, since the
    // absolute difference is used.
    boolean b = Math.abs(time1 - time2) > 0.1;
    cutButton.setEnabled(b);
  }

  /**
   * Enables or disables play, stop, trim and restore together.
   */
  private void setButtonEnabled(boolean b)
  {
    playButton.setEnabled(b);
    stopButton.setEnabled(b);
    cutButton.setEnabled(b);
    resetButton.setEnabled(b);
  }

  ActionListener loopListener = new ActionListener()
  {
    public void actionPerformed(ActionEvent e)
    {
      // Returns while updatePanel sets the radio buttons; otherwise a user switch between loop and
      // stretch stops playback.
      if (adjusting > 0) return;
      Object src = e.getSource();
      stopPlaying();
      if ((src == loopButton && loopButton.isSelected()))
      {
      }
      else if (src == stretchButton && stretchButton.isSelected())
      {
      }
    }
  };

  /**
   * Raised by updatePanel while it writes entry values into controls, so durationListener and
   * loopListener return at once.
   */
  private int adjusting = 0;
  /**
   * Entry whose selection was last reset; lets updatePanel keep the user's selection when it
   * refreshes the same entry again.
   */
  AudioEntry lastShownEntry;

  public void updatePanel()
  {
    AudioEntry e = getAudioEntry();
    // Switching to a different entry stops audio still playing from the old one.
    if (e != playingEntry && playingEntry != null)
    {
      stopPlaying();
    }
    // A null entry leaves the controls showing their previous values and only forgets the last
    // shown entry, so the next non-null entry gets a fresh selection.
    if (e == null)
    {
      lastShownEntry = null;
      return;
    }
    adjusting++;
    fileLabel.setText(e.getName());
    BufferedImage b;
    b = ImageUtilities.getFileIconImage(e.getOriginalFile());
    // Icons larger than 24 pixels on either side are scaled down to 24×24; smaller ones are used
    // as they are.
    if (b != null && (b.getHeight() > 24 || b.getWidth() > 24))
      b = ImageUtilities.createScaledImage(b, 24, 24, true, true);
    if (b != null)
      fileLabel.setIcon(new ImageIcon(b));
    else
      fileLabel.setIcon(null);
    startTime.setText(Strings.Get("AUDIO_SECONDS_ABBREVIATION", round(e.getStartTime(), 1)));
    origDurationLabel.setText(Strings.Get("AUDIO_SECONDS_ABBREVIATION", round(e.getNaturalDuration(), 1)));
    duration.setFloat(duration.getMinimum());
    duration.setFloat((float)e.getDuration());

    track.setDuration(e.getNaturalDuration());
    timeline.setZoom(1.0f);
    timeline.setZoom(0.0f);
    // Only a newly shown entry resets the cursor and selection to 0. The constructor's second
    // updatePanel call, from setAllowEditing, and later refreshes keep the current selection.
    if (e != lastShownEntry)
    {
      double startTime = 0;
      timeline.setSelectedTime(startTime);
      timeline.setSelectionStartTime(startTime);
      timeline.setSelectionEndTime(startTime);
      lastShownEntry = e;
    }

    loopButton.setSelected(e.isLooping());
    stretchButton.setSelected(!e.isLooping());
    adjusting--;
    // Restore is enabled when the working file is not the same object as the original file, a
    // reference comparison, or when the duration differs from the natural duration.
    resetButton.setEnabled(e.getOriginalFile() != e.getFile() || e.getDuration() != e.getNaturalDuration());
    updateButtons();
  }

  /**
   * The buttons switch back right away on the calling thread, while the stop runs on a new thread.
   */
  public void stopPlaying()
  {
    playButton.setVisible(true);
    stopButton.setVisible(false);
    Thread stopAudioThread = new Thread()
    {
      public void run()
      {
        try
        {
          if (playingEntry != null)
          {
            AudioUtilities.stop(playingEntry);
          }
        }
        finally
        {
          // Clearing in finally leaves playingEntry null even if stopping throws, so play can
          // start again.
          playingEntry = null;
        }
      }
    };
    stopAudioThread.start();
  }


  /**
   * Restore currently only stops playback.
   */
  public void restore()
  {
    stopPlaying();
  }

  public AudioEntry getAudioEntry()
  {
    return audioEntry;
  }

  /**
   * Stores the entry and refreshes every control from it; null is accepted.
   */
  public void setAudioEntry(AudioEntry audioEntry)
  {
    this.audioEntry = audioEntry;
    updatePanel();
  }

  public boolean isAllowEditing()
  {
    return allowEditing;
  }

  /**
   * Hides or shows the editing controls and the timeline's range selection, then refreshes the
   * panel.
   */
  public void setAllowEditing(boolean allowEditing)
  {
    this.allowEditing = allowEditing;
    cutButton.setVisible(allowEditing);
    loopButton.setVisible(allowEditing);
    stretchButton.setVisible(allowEditing);
    startTime.setVisible(allowEditing);
    startTimeLabel.setVisible(allowEditing);
    resetButton.setVisible(allowEditing);
    duration.setVisible(allowEditing);
    timeline.setTimeSelectionEnabled(allowEditing);
    updatePanel();
  }
  /**
   * Truncates toward zero, not rounds: round(2.67, 1) scales to 26.7, cuts to 26 and divides back
   * to "2.6"; -2.67 gives "-2.6". The int cast saturates for values beyond int range after
   * scaling.
   */
  public static String round(double d, int places)
  {
    for (int i = 0; i < places; i ++) d *= 10;
    int x = (int)d;
    d = x;
    for (int i = 0; i < places; i ++) d /= 10;
    return Double.toString(d);
  }
}
