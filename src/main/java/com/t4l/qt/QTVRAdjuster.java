/*
 * Turns a QuickTime VR object into a frame sequence by panning it instead of playing it. A caller
 * first asks getInterestingTimes for frame times. That call shows a modal dialog, copies the
 * chosen frame rate, start angle, loop length, loop count and direction into this object's fields,
 * and saves them as roaming preferences. adjustMovie then maps each requested time to a pan angle
 * from those fields. The dialog is built once, reads the saved preferences when constructed and is
 * reused on later calls; cancelling it raises UserCancelledException out of getInterestingTimes.
 */
package com.t4l.qt;

import com.t4l.UserCancelledException;
import com.t4l.prefs.PreferenceManager;
import com.t4l.swing.FloatSlider;

import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;
import java.util.Vector;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextArea;

import quicktime.std.movies.Movie;
import quicktime.std.movies.MovieController;
import quicktime.vr.QTVRInstance;

public class QTVRAdjuster
  implements QTMovieAdjuster
{
  QTVRInstance qtvr;
  /**
   * Sign applied to the angle sweep in adjustMovie: -1 when the Right button was chosen, 1
   * otherwise.
   */
  int multiplier = 1;
  VRDialog dialog = null;
  /**
   * These defaults apply only until OK is pressed; the dialog then overwrites startingAngle,
   * loopCount, fps and period.
   */
  float startingAngle = 0;
  int loopCount = 1;
  int fps = 24;
  /**
   * Loop length in seconds; the dialog sets it to 60 times the minutes slider.
   */
  float period = 60;
  
  class VRDialog
    extends JDialog 
  {
    /**
     * Each slider subclass rewrites its label only when the value actually changes, then passes
     * the value on; the labels below start with text matching the initial values so they agree
     * before any change.
     */
    FloatSlider fpsSlider = new FloatSlider(0, 1, 30, 24) {
        public void setValue(int n) {
          if (n != getValue()) {
            // A value of 1 gets the singular wording.
            if (n==1) fpsLabel.setText("1 Frame Per Second");
            else fpsLabel.setText(""+n+" Frames Per Second");
            super.setValue(n);
          }
        }
      };
    FloatSlider angleSlider = new FloatSlider(0, 0, 360, 0) {
        public void setValue(int n) {
          if (n != getValue()) {
            angleLabel.setText(""+n+" Degrees");
            super.setValue(n);
          }
        }
      };
    FloatSlider periodSlider = new FloatSlider(0, 1, 10, 1) {
        public void setValue(int n) {
          if (n != getValue()) {
            if (n==1) periodLabel.setText("1 Minute Per Loop");
            else periodLabel.setText(""+n+" Minutes Per Loop");
            super.setValue(n);
          }
        }
      };
    /**
     * Holds the strings "1" to "10"; OK parses the selected string into the outer loopCount field,
     * which this field hides inside the dialog.
     */
    JComboBox loopCount = new JComboBox();
    JRadioButton rightButton = new JRadioButton("Right");
    JRadioButton leftButton = new JRadioButton("Left");
    JButton okButton = new JButton("OK");
    JButton cancelButton = new JButton("Cancel");
    /**
     * Set by Cancel and reset at each show; show reads it after the modal dialog returns.
     */
    boolean cancelled = false;
    JLabel fpsLabel = new JLabel("24 Frames Per Second");
    JLabel angleLabel = new JLabel("0 Degrees");
    JLabel periodLabel = new JLabel("1 Minute Per Loop");
    
    public VRDialog(JFrame frame) {
      // Modal, so show blocks until OK or Cancel hides the dialog.
      super(frame, "QuickTime Object", true);
      JPanel priP = new JPanel(new GridBagLayout());
      JTextArea OPText = new JTextArea("The file you are importing is not actually a movie; it is a QuickTime object.  The following controls will import this object like a movie:", 2, 2);
      OPText.setEditable(false);
      OPText.setOpaque(false);
      OPText.setLineWrap(true);
      OPText.setWrapStyleWord(true);
      fpsLabel.setFont(fpsLabel.getFont().deriveFont(12.0f));
      periodLabel.setFont(fpsLabel.getFont().deriveFont(12.0f));
      angleLabel.setFont(fpsLabel.getFont().deriveFont(12.0f));
      GridBagConstraints gbc = new GridBagConstraints();
      gbc.gridx = 0;
      gbc.gridy = 0;
      gbc.weightx = 1;
      gbc.weighty = 0;
      gbc.fill = GridBagConstraints.HORIZONTAL;
      gbc.insets = new Insets(4,4,4,4);
      gbc.anchor = GridBagConstraints.CENTER;
      // The intro text spans both columns; labels go in column 0 and controls in column 1.
      gbc.gridwidth = 2;
      priP.add(OPText, gbc);
      gbc.anchor = GridBagConstraints.EAST;
      gbc.gridwidth = 1;
      gbc.weightx = 0;
      gbc.fill = GridBagConstraints.NONE;
      gbc.gridy++;
      JLabel label = new JLabel("Frames Per Second:");
      OPText.setFont(label.getFont());
      priP.add(label, gbc);
      // Labels skip every other row because column 1 puts each slider and its value label on
      // separate rows.
      gbc.gridy++;
      gbc.gridy++;
      priP.add(new JLabel("Starting Angle:"), gbc);
      gbc.gridy++;
      gbc.gridy++;
      priP.add(new JLabel("Loop Duration:"), gbc);
      gbc.gridy++;
      gbc.gridy++;
      priP.add(new JLabel("Total Loops:"), gbc);
      gbc.gridy++;
      priP.add(new JLabel("Direction:"), gbc);
      gbc.gridx = 1;
      gbc.gridy = 1;
      gbc.anchor = GridBagConstraints.WEST;
      priP.add(fpsSlider, gbc);
      gbc.gridy++;
      priP.add(fpsLabel, gbc);
      gbc.gridy++;
      priP.add(angleSlider, gbc);
      gbc.gridy++;
      priP.add(angleLabel, gbc);
      gbc.gridy++;
      priP.add(periodSlider, gbc);
      gbc.gridy++;
      priP.add(periodLabel, gbc);
      gbc.gridy++;
      priP.add(loopCount, gbc);
      gbc.gridy++;
      JPanel temp = new JPanel(new FlowLayout());
      temp.add(leftButton);
      temp.add(rightButton);
      priP.add(temp, gbc);
      gbc.gridx = 0;
      gbc.gridy++;
      gbc.gridwidth = 2;
      gbc.fill = GridBagConstraints.HORIZONTAL;
      gbc.weightx = 1;
      gbc.weighty = 0;
      temp = new JPanel(new FlowLayout());
      temp.add(okButton);
      temp.add(cancelButton);
      priP.add(temp, gbc);
      Dimension d = new Dimension(100,20);
      fpsSlider.setMinimumSize(d);
      angleSlider.setMinimumSize(d);
      periodSlider.setMinimumSize(d);
      fpsSlider.setPreferredSize(d);
      angleSlider.setPreferredSize(d);
      periodSlider.setPreferredSize(d);
      for (int i = 0; i < 10; i++)
        loopCount.addItem(""+(i+1));
      okButton.addActionListener(new ActionListener() {
          public void actionPerformed(ActionEvent e) {
            try {
              // If parsing fails, the exception is swallowed and the previous loop count stays.
              QTVRAdjuster.this.loopCount = new Integer(VRDialog.this.loopCount.getSelectedItem().toString()).intValue();
            } catch (Exception ex) {
            }
            fps = fpsSlider.getValue();
            startingAngle = (float)angleSlider.getValue();
            // Minutes to seconds: a slider value of 2 gives a period of 120.
            period = 60*periodSlider.getValue();
            if (rightButton.isSelected()) multiplier = -1;
            else multiplier = 1;
            PreferenceManager.roaming.setBoolean("com.qt.QTVRAdjuster.directionIsRight", rightButton.isSelected());
            // The period is saved in seconds and divided by 60 again when restored, so 2 minutes
            // is stored as 120.
            PreferenceManager.roaming.setInt("com.qt.QTVRAdjuster.periodValue", periodSlider.getValue()*60);
            PreferenceManager.roaming.setInt("com.qt.QTVRAdjuster.angleValue", angleSlider.getValue());
            PreferenceManager.roaming.setInt("com.qt.QTVRAdjuster.fpsValue", fpsSlider.getValue());
            // Hiding ends the modal show call, which then returns normally because cancelled is
            // still false.
            hide();
          }
        });
      cancelButton.addActionListener(new ActionListener() {
          public void actionPerformed(ActionEvent e) {
            cancelled = true;
            hide();
          }
        });
      ButtonGroup bg = new ButtonGroup();
      bg.add(rightButton);
      bg.add(leftButton);
      rightButton.setSelected(true);
      setContentPane(priP);
      okButton.setDefaultCapable(true);
      getRootPane().setDefaultButton(okButton);
      setLocationRelativeTo(null);
      (PreferenceManager.roaming.getBoolean("com.qt.QTVRAdjuster.directionIsRight", true) ? rightButton : leftButton).setSelected(true);
      periodSlider.setValue(PreferenceManager.roaming.getInt("com.qt.QTVRAdjuster.periodValue", 60)/60);
      angleSlider.setValue(PreferenceManager.roaming.getInt("com.qt.QTVRAdjuster.angleValue", 0));
      fpsSlider.setValue(PreferenceManager.roaming.getInt("com.qt.QTVRAdjuster.fpsValue", 24));
      pack();
    }
    
    /**
     * Resets the flag so a dialog reused after a cancel can be confirmed again; this returns only
     * after OK and throws otherwise.
     */
    public void show() {
      cancelled = false;
      super.show();
      if (cancelled) throw new UserCancelledException();
    }
  }

  public QTVRAdjuster(QTVRInstance _qtvr)
  {
    qtvr = _qtvr;
  }

  public List getInterestingTimes(int timeScale, int duration)
  {
    // Blocks on the dialog; a cancel propagates out of here as UserCancelledException before any
    // times are built.
    doDialog(null);
    Vector v = new Vector();
    // Example: fps 24, two loops and period 60 give 24*2*60/60 = 48 steps; the loop runs while i
    // is below this float, so a fractional count rounds up.
    float numSteps = fps*loopCount*period/60;
    for (int i = 0; i < numSteps; i++) {
      // Frame i at fps is converted to the caller's time scale and rounded: with timeScale 600 and
      // fps 24, i=1 gives 25 and i=2 gives 50.
      int t = (int)(i*(float)timeScale/fps+0.5f);
      v.add(new Integer(t));
    }
    return(v);
  }

  public void adjustMovie(MovieController mc, Movie movie, int time, int duration, int timeScale)
                   throws Exception
  {
    // The pan angle sweeps loopCount full turns across duration from startingAngle: halfway
    // through, with two loops and Right chosen, 0 + 0.5*360*2*-1 = -360.
    float angle = startingAngle+(float)time/duration*360*loopCount*multiplier;
    qtvr.setPanAngle(angle);
    // Refreshes the movie so the new pan angle shows.
    movie.update();
  }

  protected void finalize() 
  {
    // Releases the dialog's window resources if a dialog was ever created.
    if (dialog != null) dialog.dispose();
  }
  
  public void doDialog(JFrame f)
  {
    // Built lazily on first use and then reused, so the owner frame passed on later calls is
    // ignored.
    if (dialog == null)
      dialog = new VRDialog(f);
    dialog.show();
  }

  public int getMinimumAlpha()
  {
    return 255;
  }
}
