/*
 * Runs the "Export Animation" dialog, which writes an Animation out as a movie or as a folder of
 * numbered frame images. A CardLayout switches among three cards. BasicPanel offers fixed presets.
 * ExpertPanel offers a format tree, a size editor and codec settings. The progress card shows
 * while an export runs. The Export button starts exportRunnable on a background thread. That
 * thread calls export(), which asks for a destination on the event thread, switches to the
 * progress card and hands off to the active panel's export method. Both panels resolve formats
 * through the lazily built exporter list and read and write the shared static PreferenceManager.
 */
package com.t4l.animation.export;

import com.t4l.OSTricks;
import com.t4l.SystemConfiguration;
import com.t4l.UserCancelledException;
import com.t4l.animation.Animation;
import com.t4l.animation.BricAwareAnimation;
import com.t4l.animation.MovieToolkit;
import com.t4l.animation.ScaledAnimation;
import com.t4l.animation.ScaledBricAwareAnimation;
import com.t4l.awt.EmptyIcon;
import com.t4l.awt.MiscAWT;
import com.t4l.awt.SimpleTextBox;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.doc.swing.FakeModalDialog;
import com.t4l.i18n.LocalizedLabel;
import com.t4l.i18n.LocalizedRadioButton;
import com.t4l.image.ImageUtilities;
import com.t4l.io.FileManager;
import com.t4l.io.MiscFileDialog;
import com.t4l.io.MiscIO;
import com.t4l.io.location.IOLocation;
import com.t4l.prefs.PreferenceManager;
import com.t4l.qt.MiscQT;
import com.t4l.qt.QTMiddleMan;
import com.t4l.swing.FeedbackPanel;
import com.t4l.swing.MessageDialog;
import com.t4l.swing.SimpleTextBoxComponent;
import com.t4l.swing.TaskDescription;
import com.t4l.util.Strings;

import java.awt.AlphaComposite;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.Properties;
import java.util.TreeSet;
import java.util.Vector;

import javax.swing.ButtonGroup;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTree;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

import quicktime.std.qtcomponents.MovieExporter;

public class AnimationExportDialog extends FakeModalDialog {
  /**
   * Bounds of the expert width and height spinners, in pixels.
   */
  public final static int MINIMUM_EXPORT_DIMENSION = 16;
  public final static int MAXIMUM_EXPORT_DIMENSION = 1920;
  
  /**
   * Mode values accepted by setMode. Each one selects a card in cardPanel.
   */
  public final static int BASIC_MODE = 43;
  public final static int EXPERT_MODE = 44;
  public final static int PROGRESS_MODE = 49;
  /**
   * Picks Mac-specific containers (M4V/MOV) over the others (MOV/AVI) in the basic presets.
   */
  public final static boolean usingMac = OSTricks.usingMac;
  protected final static float SMALL_FONT_SIZE = 11.0f;

  /**
   * Static, so a new dialog opens in the last basic or expert mode chosen in any instance; setMode
   * stores only those two modes here, never PROGRESS_MODE.
   */
  private static int staticMode = BASIC_MODE;

  /**
   * One preference store shared by every dialog instance; it holds last selections, the size
   * preset, the constrain flag and cached format descriptions.
   */
  static PreferenceManager preferences = new PreferenceManager(Strings.Get("ExportDialogPreferencesTitle"), new Properties());

  CardLayout cardLayout = new CardLayout();
  JPanel cardPanel = new JPanel(cardLayout);
  JPanel buttonRow = new JPanel(new GridBagLayout());
  JDialog simpleDialog;
  JButton toggleButton = new JButton();
  JButton exportButton = new JButton(Strings.Get("Export"));
  JButton cancelButton = new JButton(Strings.Get("Cancel"));
  BasicPanel basicPanel;
  ExpertPanel expertPanel;
  JPanel progressPanel = new JPanel(new GridBagLayout());
  static final Dimension DEFAULT_FULL_SIZE = new Dimension(800, 600);
  /**
   * Targets that setAnimation scales the animation's own size into, giving the web, phone and
   * presentation presets.
   */
  static final Dimension DEFAULT_WEB_SIZE = new Dimension(320, 240);
  static final Dimension DEFAULT_PHONE_SIZE = new Dimension(176, 144);
  static final Dimension DEFAULT_PRESENTATION_SIZE = new Dimension(640, 480);
  static final Dimension DEFAULT_SCREEN_SIZE = new Dimension(1024, 768);
  Animation animation;
  /**
   * Preset sizes derived in setAnimation; the expert size combo applies them, and proofDimensions
   * matches spinner values back against them.
   */
  Dimension animationFullSize, animationWebSize, animationPhoneSize, animationPresentationSize;
  JFrame host;
  /**
   * Progress and cancellation handle. It is created here only when the host is not an
   * ApplicationFrame; otherwise it stays null and export() gets one from the frame instead.
   */
  TaskDescription taskDescription;

  public AnimationExportDialog(JFrame container, Animation animation) {
    this(container, animation, null);
  }

  /**
   * simpleDialog, when given, is an alternate dialog shown instead of the basic card, both by
   * setMode(BASIC_MODE) and by the toggle button in expert mode.
   */
  public AnimationExportDialog(JFrame container, Animation animation, JDialog simpleDialog) {
    super(container, Strings.Get("ExportAnimation"));

    host = container;
    setAnimation(animation);
    // Adds the roaming store as a backup of the shared preferences; this runs on every
    // construction.
    preferences.addBackup(PreferenceManager.roaming);

    basicPanel = new BasicPanel();
    expertPanel = new ExpertPanel();
    this.simpleDialog = simpleDialog;

    setResizable(false);

    // Card panel on row 0 takes the spare space; the button row on row 1 stretches horizontally
    // only.
    getContentPane().setLayout(new GridBagLayout());
    GridBagConstraints c = new GridBagConstraints();
    c.gridx = 0;
    c.gridy = 0;
    c.weightx = 1.0;
    c.weighty = 1.0;
    c.fill = GridBagConstraints.NONE;
    c.insets = new Insets(5, 5, 5, 5);
    getContentPane().add(cardPanel, c);

    c.gridy++;
    c.weighty = 0.0;
    c.fill = GridBagConstraints.HORIZONTAL;
    getContentPane().add(buttonRow, c);

    c.gridx = 0;
    c.gridy = 0;
    c.insets = new Insets(3, 3, 3, 3);
    c.fill = GridBagConstraints.NONE;
    c.anchor = GridBagConstraints.WEST;
    c.weightx = 0.0;
    c.weighty = 0.0;
    buttonRow.add(toggleButton, c);

    c.gridx++;
    c.weightx = 1.0;
    // Empty panel with weightx 1 absorbs the extra width, so the toggle button sits left and
    // Cancel/Export sit right.
    buttonRow.add(new JPanel(), c);

    c.gridx++;
    c.weightx = 0.0;
    buttonRow.add(cancelButton, c);

    c.gridx++;
    buttonRow.add(exportButton, c);

    // First setMode call also adds the three cards to cardPanel; in basic mode with a
    // simpleDialog, it hides this dialog and shows that one instead.
    setMode(staticMode);

    toggleButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        // Toggle flips between basic and expert; in progress mode it does nothing (the button is
        // disabled there too).
        if (getMode() == BASIC_MODE) {
          setMode(EXPERT_MODE);
        } else if (getMode() == EXPERT_MODE) {
          if (AnimationExportDialog.this.simpleDialog != null) {
            AnimationExportDialog.this.setVisible(false);
            AnimationExportDialog.this.simpleDialog.setVisible(true);
            // Re-entering EXPERT_MODE after handing over to simpleDialog keeps this dialog, and
            // staticMode, on the expert card for the next time it is shown.
            AnimationExportDialog.this.setMode(EXPERT_MODE);
          } else {
            AnimationExportDialog.this.setMode(BASIC_MODE);
          }
        }
      }
    });

    exportButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        // Export runs off the event thread so the progress card can repaint; clicks while an
        // export is running are ignored.
        if (!exportInProgress) {
          Thread t = new Thread(exportRunnable, "export-thread");
          t.start();
        }
      }
    });

    cancelButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        // Cancelling the task lets a running export stop at its next cancellation check; the
        // dialog is hidden either way.
        if (taskDescription != null) {
          taskDescription.cancel();
        }
        setVisible(false);
      }
    });

    // Closing the window cancels a running task just as the Cancel button does.
    addWindowListener(new WindowAdapter() {
      @Override
      public void windowClosed(WindowEvent e) {
        if (taskDescription != null) {
          taskDescription.cancel();
        }
      }
    });

    // The progress card shows an in-dialog FeedbackPanel only when there is no ApplicationFrame to
    // report progress for us.
    if (!(host instanceof ApplicationFrame)) {
      taskDescription = new TaskDescription(0, 100, Strings.Get("Exporting"), "");
      c.gridx = 0;
      c.gridy = 0;
      c.weightx = 1.0;
      c.weighty = 1.0;
      c.fill = GridBagConstraints.NONE;
      c.anchor = GridBagConstraints.CENTER;
      progressPanel.add(new FeedbackPanel(taskDescription), c);
    }

    pack();
    setLocationRelativeTo(null);
  }

  /**
   * Set for the duration of each export by exportRunnable and cleared in its finally block, even
   * when export() throws.
   */
  boolean exportInProgress = false;
  Runnable exportRunnable = new Runnable() {
    public void run() {
      exportInProgress = true;
      
      // don't allow two exports to go on at the same time.
      try {
        export();
      } finally { // if we crash, still unset the exportInProgress var.
        exportInProgress = false;
      }
    }
  };

  /**
   * Runs on the export thread; it validates, asks for a destination, exports with the active
   * panel, then offers to open the result.
   */
  public void export() {
    TaskDescription td = taskDescription;
    String fileType;
    if (getMode() == BASIC_MODE) {
      fileType = basicPanel.getFileType();
    } else {
      fileType = expertPanel.getFileType();
    }
    // Only the expert GIF movie case can fail this check (see ExpertPanel.canExport); the error is
    // shown before any save dialog appears.
    if ((getMode() == EXPERT_MODE) && !(expertPanel.canExport())) {
      MessageDialog.showErrorDialog(host, Strings.Get("AnimationExportDialog.AnimationTooBig"));
      return;
    }
    final String finalFileType = fileType;
    // One-element array lets the event-thread Runnable hand the chosen location back to this
    // thread.
    final IOLocation[] dest = new IOLocation[1];
    
    // Save dialog must run on the event dispatch thread; the true argument is expected to make
    // this call wait, because dest[0] is read right after.
    MiscAWT.runInEventDispatchThread(true, new Runnable() {
      public void run() {
        dest[0] = AnimationExportHandler.showSaveVideoDialog(
            host, 
            animation.getName(), 
            finalFileType);
      }
    });
    // A cancelled save dialog ends the export with UserCancelledException before any mode or
    // visibility change, so the dialog stays as it was.
    if (dest[0] == null) {
      throw new UserCancelledException();
    }
    // With an ApplicationFrame host the dialog closes at once and progress is reported through the
    // frame's own task description.
    if (host instanceof ApplicationFrame) {
      setVisible(false);
      td = ((ApplicationFrame)host).createTaskDescription(
          0, 100, Strings.Get("Exporting..."), Strings.Get("Exporting"));
    }

    
    IOLocation exportedLoc = null;
    boolean launch = false;
    boolean showDialog = true;
    try {
      if (getMode() == BASIC_MODE) {
        // Basic exports let their exceptions propagate, after td.finish() in the outer finally; on
        // success the finished dialog offers Launch.
        setMode(PROGRESS_MODE);
        exportedLoc = basicPanel.export(td, dest[0]);
        this.setVisible(false);
        launch = true;
        showDialog = true;
      } else if (getMode() == EXPERT_MODE) {
        setMode(PROGRESS_MODE);
        try {
          exportedLoc = expertPanel.export(td, dest[0]);
        } catch (IOException e2) {
          e2.printStackTrace();
          showDialog = false;
        } finally {
          this.setVisible(false);
          // Launch is offered only for a movie that produced a location; frame-sequence exports
          // always return null.
          launch = expertPanel.isMovieMode() && (exportedLoc != null);
        }
      }
    } finally {
      // Finishing the task in a finally means the progress indicator ends even when the export
      // throws.
      td.finish();
    }

    // don't show the finished dialog if someone cancelled.
    if (!td.isCancelled() && showDialog) {
      // The finished dialog is skipped when the user cancelled or when an expert export failed
      // with IOException.
      String[] options;
      String text;
      if (launch) {
        options = new String[] {Strings.Get("Launch"), Strings.Get("OK")};
        text = Strings.Get("FinishedMessage");
      } else {
        options = new String[] {Strings.Get("OK")};
        text = Strings.Get("FinishedMessageNoLaunch");
      }
      int c = MessageDialog.showDialog(
          host, 
          Strings.Get("FinishedExportingDialogTitle"),
          MessageDialog.INFORMATION_ICON, 
          text,
          null, options, null, null, null, true);
      // Index 0 is "Launch" only when launch is true; otherwise the sole option "OK" is also index
      // 0, hence the extra launch test.
      if ((c == 0) && launch) {
        if (!OSTricks.open(exportedLoc)) {
          System.err.println(Strings.Get("OpenError", exportedLoc.getPath()));
        }
      }
    }
  }

  /**
   * Built once by getAnimationExporters; its order sets lookup priority in getAnimationExporter.
   */
  AnimationExporter[] exporters;
  /**
   * Last value passed to setMode; getMode reports it.
   */
  int currentMode;

  /**
   * QuickTime exporter goes first when QuickTime for Java works; any Throwable from that probe
   * (such as missing native classes) just leaves it out. GIF is always appended, so the list is
   * never empty.
   */
  protected AnimationExporter[] getAnimationExporters() {
    if (exporters == null) {
      Vector<AnimationExporter> list = new Vector<AnimationExporter>();
      try {
        if (QTMiddleMan.isQTJavaWorking()) {
          list.add(new QTAnimationExporter());
        }
      } catch (Throwable t) {
      }
      list.add(new GifAnimationExporter(null, null));
      exporters = list.toArray(new AnimationExporter[list.size()]);
    }
    return exporters;
  }

  /**
   * Returns the first exporter, in list order, whose format list contains fileType ignoring case,
   * so QuickTime wins over GIF for any format both report; returns null when none matches.
   */
  protected AnimationExporter getAnimationExporter(String fileType) {
    AnimationExporter[] e = getAnimationExporters();
    for (int a = 0; a < e.length; a++) {
      String[] s = e[a].getExportFormats();
      for (int b = 0; b < s.length; b++) {
        if (s[b].equalsIgnoreCase(fileType)) {
          return e[a];
        }
      }
    }
    return null;
  }

  /**
   * Must run before either panel is built, since both read animation and the derived preset sizes.
   */
  public void setAnimation(Animation animation) {
    this.animation = animation;
    animationFullSize = new Dimension(animation.getWidth(), animation.getHeight());
    animationWebSize = MiscAWT.scaleInto(animationFullSize, DEFAULT_WEB_SIZE);
    animationPhoneSize = MiscAWT.scaleInto(animationFullSize, DEFAULT_PHONE_SIZE);
    animationPresentationSize = MiscAWT.scaleInto(animationFullSize, DEFAULT_PRESENTATION_SIZE);
  }

  public int getMode() {
    return currentMode;
  }

  public void setToggleModeButtonVisible(boolean b) {
    toggleButton.setVisible(b);
  }

  /**
   * Switches cards and button states. In progress mode both Toggle and Export are disabled, and
   * nothing in the mode-switch itself re-enables them.
   */
  public void setMode(int mode) {
    if (mode != BASIC_MODE && mode != EXPERT_MODE && mode != PROGRESS_MODE) {
      throw new IllegalArgumentException("The mode must be either BASIC_MODE or EXPERT_MODE.");
    }
    // the cards are added lazily, on the first mode change
    if (cardPanel.getComponentCount() == 0) {
      // The component count of 0 marks the first call; cards are added once, under the names the
      // show calls below use.
      cardPanel.add(basicPanel, "basic");
      cardPanel.add(expertPanel, "expert");
      cardPanel.add(progressPanel, "progress");
    }
    currentMode = mode;
    if (mode == BASIC_MODE) {
      // With a simpleDialog, basic mode means showing that dialog; currentMode is already
      // BASIC_MODE, but the basic card is not shown and staticMode is left unchanged.
      if (simpleDialog != null) {
        setVisible(false);
        simpleDialog.setVisible(true);
        return;
      }
      cardLayout.show(cardPanel, "basic");
      toggleButton.setText(Strings.Get("ExpertSettings"));
      toggleButton.setEnabled(true);
      exportButton.setEnabled(true);
      staticMode = currentMode;
    } else if (mode == EXPERT_MODE) {
      cardLayout.show(cardPanel, "expert");
      toggleButton.setText(Strings.Get("BasicSettings"));
      toggleButton.setEnabled(true);
      exportButton.setEnabled(true);
      staticMode = currentMode;
    } else if (mode == PROGRESS_MODE) {
      cardLayout.show(cardPanel, "progress");
      toggleButton.setEnabled(false);
      exportButton.setEnabled(false);
    }
  }

  /**
   * Preset card: each radio option fixes a format, an exporter and sometimes a scale; the
   * selection index persists in preferences.
   */
  class BasicPanel extends JPanel {
    /**
     * One radio button, with an optional small caption below it indented 24 pixels; the button
     * joins the enclosing panel's ButtonGroup g.
     */
    class Option extends JPanel {
      JRadioButton radioButton;
      JLabel label;
      public Option(String radioButtonKey, String labelKey) {
        super(new GridBagLayout());
        if (labelKey != null) {
          label = new LocalizedLabel(Strings.getDefaultStrings(), labelKey);
        }
        radioButton = new LocalizedRadioButton(Strings.getDefaultStrings(), radioButtonKey);
        Insets labelInsets = new Insets(0, 24, 12, 2);
        GridBagConstraints c = new GridBagConstraints();
        c.insets = new Insets(0, 0, 0, 0);
        c.gridx = 0;
        c.gridy = 0;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.weightx = 1.0;
        c.weighty = 1.0;
        add(radioButton, c);
        if (label != null) {
          c.gridy++;
          c.insets = labelInsets;
          add(label, c);
          Font labelFont = label.getFont().deriveFont(SMALL_FONT_SIZE);
          label.setFont(labelFont);
        }

        // g must already exist here: field initializers run in source order, so g has to stay
        // declared above the Option fields that construct these instances.
        g.add(radioButton);
      }
      public boolean isSelected() {
        return radioButton.isSelected();
      }

      public void setSelected(boolean b) {
        radioButton.setSelected(b);
      }
    }

    ButtonGroup g = new ButtonGroup();
    /**
     * Caption keys depend on usingMac so the caption names the container that getFileType and
     * export actually use on this platform.
     */
    Option
        podcast = new Option("Podcast", usingMac ? "320x240M4V" : "320x240MOV"),
        web = new Option("Web", "320x240MOV"),
        presentation = new Option("Presentation", usingMac ? "640x480MOV" : "640x480AVI"),
        full = new Option("FullQuality", usingMac ? "ActualMOV" : "ActualAVI"),
        gif = new Option("AnimatedGIF", "ActualGIF"),
        swf = new Option("SWF", "ActualSWF"),
        swf320 = new Option("SWF320", null),
        swf480 = new Option("SWF480", null),
        swf800 = new Option("SWF800", null),
        swf1024 = new Option("SWF1024", null);

    /**
     * Maps the selected preset to the extension given to the save dialog; the checks stop at the
     * first selected option, and having none selected throws.
     */
    public String getFileType() {
      if (web.isSelected()) {
        return "MOV";
      }
      if (podcast.isSelected()) {
        if (usingMac) {
          return "M4V";
        } else {
          return "MOV";
        }
      }
      if (presentation.isSelected() || full.isSelected()) {
        if (usingMac) {
          return "MOV";
        } else {
          return "AVI";
        }
      }
      if (gif.isSelected()) {
        return "GIF";
      }
      if (swf.isSelected() ||
          swf1024.isSelected() ||
          swf320.isSelected() ||
          swf480.isSelected() ||
          swf800.isSelected()) {
        return "SWF";
      }
      throw new RuntimeException("Unrecognized selection.");
    }

    /**
     * Order of this array fixes the stored preference index: podcast 0, presentation 1, full 2,
     * gif 3, swf 4, swf320 5, swf480 6, swf800 7, swf1024 8.
     */
    Option[] options = {podcast, presentation, full, gif, swf, swf320, swf480, swf800, swf1024};

    public BasicPanel() {
      super(new GridBagLayout());

      GridBagConstraints c = new GridBagConstraints();
      c.gridx = 0;
      c.gridy = 0;
      c.weightx = 1.0;
      c.weighty = 0.0;
      c.insets = new Insets(10, 0, 10, 10);
      c.anchor = GridBagConstraints.WEST;
      add(new JLabel(Strings.Get("ExportFor")), c);
      // Options are indented 37 pixels under the "Export for" heading.
      c.insets = new Insets(2, 37, 2, 2);
      for (int a = 0; a < options.length; a++) {
        c.gridy++;
        add(options[a], c);
      }
      c.gridy++;
      c.weighty = 1.0;
      c.fill = GridBagConstraints.VERTICAL;
      add(new JPanel(), c);

      // With QuickTime, the scaled SWF presets are hidden; without it, only those scaled SWF
      // presets remain visible.
      if (QTMiddleMan.isQTJavaWorking()) {
        swf320.setVisible(false);
        swf480.setVisible(false);
        swf800.setVisible(false);
        swf1024.setVisible(false);
      } else {
        podcast.setVisible(false);
        presentation.setVisible(false);
        web.setVisible(false);
        swf.setVisible(false);
        gif.setVisible(false);
        full.setVisible(false);
      }

      // Restores the last preset, defaulting to index 3 (gif). Out-of-range indices revert to 3,
      // and a hidden choice falls back to gif when gif is visible.
      int i = preferences.getInt("animation.export.dialog.basic.selected.button", 3);
      if (i >= options.length) {
        i = 3;
      }
      if (!options[i].isVisible() && options[3].isVisible()) {
        i = 3;
      }
      if (!options[i].isVisible()) {
        // Otherwise the first visible option wins: without QuickTime a stored 3 finds gif hidden,
        // so i becomes 5 (swf320) and the loop stops there.
        for (int a = 0; (a < options.length) && !options[i].isVisible(); a++) {
          if (options[a].isVisible()) {
            i = a;
          }
        }
      }
      options[i].setSelected(true);
    }

    /**
     * Builds the animation to export for the selected preset, then lets the matching exporter
     * write it to dest. The second exportMovie argument names the preset settings the exporter
     * should use.
     */
    public IOLocation export(TaskDescription td, IOLocation dest) {
      Animation t = animation;
      IOLocation returnValue = null;
      if (podcast.isSelected()) {
        // Scales to 320×240 for the podcast preset; the same constructor is used for the other
        // fixed-size movie presets below.
        t = new ScaledAnimation(t, true, 320, 240, false);
        AnimationExporter e = getAnimationExporter(usingMac ? "MP4" : "MOV");
        returnValue = e.exportMovie(t, "podcast", td, dest, preferences);
      } else if (web.isSelected()) {
        t = new ScaledAnimation(t, true, 320, 240, false);
        AnimationExporter e = getAnimationExporter(usingMac ? "MP4" : "MOV");
        returnValue = e.exportMovie(t, "web", td, dest, preferences);
      } else if (presentation.isSelected()) {
        t = new ScaledAnimation(t, true, 640, 480, false);
        AnimationExporter e = getAnimationExporter(usingMac ? "MOV" : "AVI");
        returnValue = e.exportMovie(t, "presentation", td, dest, preferences);
      } else if (full.isSelected()) {
        AnimationExporter e = getAnimationExporter(usingMac ? "MOV" : "AVI");
        returnValue = e.exportMovie(t, "fullQuality", td, dest, preferences);
      } else if (gif.isSelected()) {
        AnimationExporter e = getAnimationExporter("GIF");
        returnValue = e.exportMovie(t, "factory", td, dest, preferences);
      } else if (swf.isSelected()) {
        AnimationExporter e = getAnimationExporter("SWF");
        returnValue = e.exportMovie(t, "default", td, dest, preferences);
      } else if (swf320.isSelected()) {
        // The scaled SWF presets cast the animation to BricAwareAnimation, so they require that
        // the dialog was given one.
        t = new ScaledBricAwareAnimation((BricAwareAnimation)t, true, 320, 240, false);
        AnimationExporter e = getAnimationExporter("SWF");
        returnValue = e.exportMovie(t, "default", td, dest, preferences);
      } else if (swf480.isSelected()) {
        t = new ScaledBricAwareAnimation((BricAwareAnimation)t, true, 480, 360, false);
        AnimationExporter e = getAnimationExporter("SWF");
        returnValue = e.exportMovie(t, "default", td, dest, preferences);
      } else if (swf800.isSelected()) {
        t = new ScaledBricAwareAnimation((BricAwareAnimation)t, true, 800, 600, false);
        AnimationExporter e = getAnimationExporter("SWF");
        returnValue = e.exportMovie(t, "default", td, dest, preferences);
      } else if (swf1024.isSelected()) {
        t = new ScaledBricAwareAnimation((BricAwareAnimation)t, true, 1024, 768, false);
        AnimationExporter e = getAnimationExporter("SWF");
        returnValue = e.exportMovie(t, "default", td, dest, preferences);
      } else {
        throw new RuntimeException("Couldn't identify the selected export type.");
      }
      // Selection index is saved only after exportMovie returns, so a failed export does not
      // overwrite the stored preference.
      for (int a = 0; a < options.length; a++) {
        if (options[a].isSelected()) {
          preferences.setInt("animation.export.dialog.basic.selected.button", a);
        }
      }
      return returnValue;
    }
  }

  private File createTempCopy(IOLocation loc) throws IOException {
    String locName = loc.getName();
    String name = MiscIO.getFileNameWithoutSuffix(locName);
    String suffix = MiscIO.getSuffix(locName);
    
    File f = FileManager.createTempFile(-1, null, name, suffix, true);
    InputStream in = null;
    OutputStream out = null;
    try {
      f.createNewFile();
      in = new FileInputStream(f);
      out = loc.createOutputStream();
      MiscIO.write(in, out);
      return f;
    } finally {
      try {
        in.close();
      } catch (IOException e) {
        
      }
      try {
        out.close();
      } catch (IOException e) {
        
      }
    }
  }

  /**
   * Expert card. A tree lists movie formats (from the exporters) and frame-image formats. A size
   * area toggles between editable spinners and a fixed size an exporter dictates. Labels describe
   * the current codec settings.
   */
  class ExpertPanel extends JPanel {
    /**
     * Only a GIF movie is size-checked, using the current spinner dimensions; every other choice
     * passes.
     */
    protected boolean canExport() {
      if (getFileType().equals("GIF") && isMovieMode()) {
        return GifAnimationExporter.canExport(animation, getExportWidth(), getExportHeight());
      }
      return true;
    }

    /**
     * Lower-cases the format and maps "dv" to "dvc"; the six listed containers are described
     * through QuickTime, anything else through its own exporter.
     */
    private void describeSettings(String fileType) throws Exception {
      String originalFileType = fileType;
      fileType = fileType.toLowerCase();
      if (fileType.equals("dv")) {
        fileType = "dvc";
      }
      if (fileType.equals("avi") ||
          fileType.equals("dvc") ||
          fileType.equals("mov") ||
          fileType.equals("3gp") ||
          fileType.equals("m4v") ||
          fileType.equals("mp4")) {
        describeQTFormatSettings(fileType, originalFileType);
      } else {
        describeNonQTFormatSettings(fileType, originalFileType);
      }
    }

    /**
     * Converts "3gp" and "mp4" to the codes MiscQT.getMovieExporter is given. For example, "MP4"
     * becomes "mpg4" for the exporter, while "MP4" itself is still passed to QuickTimeSettings.
     */
    private void describeQTFormatSettings(String fileType, String originalFileType) throws Exception {
      if (fileType.equals("3gp")) {
        fileType = "3gpp";
      }
      if (fileType.equals("mp4")) {
        fileType = "mpg4";
      }
      MovieExporter me = MiscQT.getMovieExporter(
          fileType,
          MovieToolkit.ExportType.USER_CHOICE.toString(),
          false,
          preferences);
      String vs = QuicktimeSettings.getVideoString(me, originalFileType);
      String as = QuicktimeSettings.getAudioString(me, originalFileType);
      settingInfo1.setText(vs);
      settingInfo2.setText(as);
      Dimension d = QuicktimeSettings.getSize(me, originalFileType);
      if (d != null) {
        // A non-null size means the format dictates dimensions, so the fixed card replaces the
        // spinners.
        showFixedSize(d);
      } else {
        cardLayout.show(sizePanel, "resize");
      }

      // Caches descriptions per format under keys like "animation.export.dialog.mp4.video";
      // changeSettings clears them after an edit.
      String t = originalFileType.toLowerCase();
      preferences.setString("animation.export.dialog." + t + ".video", vs);
      preferences.setString("animation.export.dialog." + t + ".audio", as);
      preferences.setDimension("animation.export.dialog." + t + ".size", d);
    }

    private void describeNonQTFormatSettings(String fileType, String originalFileType) {
      // Returned array is read as video text at index 0, audio text at index 1, and a fixed
      // Dimension or null at index 2.
      Object[] k = getAnimationExporter(fileType).getMovieTypeDescription(fileType, preferences);
      String vs = k[0].toString();
      String as = k[1].toString();
      settingInfo1.setText(vs);
      settingInfo2.setText(as);
      String t = originalFileType.toLowerCase();
      Dimension d = (Dimension)k[2];
      if (d != null) {
        showFixedSize(d);
      } else {
        cardLayout.show(sizePanel, "resize");
      }

      preferences.setString("animation.export.dialog." + t + ".video", vs);
      preferences.setString("animation.export.dialog." + t + ".audio", as);
      preferences.setDimension("animation.export.dialog." + t + ".size", d);
    }

    JTree tree = new JTree();
    JComboBox size = new JComboBox();
    /**
     * Shadows the dialog's cardLayout: inside ExpertPanel, cardLayout switches sizePanel between
     * "resize" and "fixed".
     */
    CardLayout cardLayout = new CardLayout();
    JPanel sizePanel = new JPanel(cardLayout);
    JPanel resizePanel = new JPanel(new GridBagLayout());
    JPanel fixedPanel = new JPanel(new GridBagLayout());
    JLabel fixedWidth = new JLabel();
    JLabel fixedHeight = new JLabel();
    /**
     * Spinners start at 640×480 within the export bounds; the size combo and the preference
     * restore replace these values during construction.
     */
    JSpinner width = new JSpinner(new SpinnerNumberModel(640, MINIMUM_EXPORT_DIMENSION, MAXIMUM_EXPORT_DIMENSION, 1));
    JSpinner height = new JSpinner(new SpinnerNumberModel(480, MINIMUM_EXPORT_DIMENSION, MAXIMUM_EXPORT_DIMENSION, 1));
    JScrollPane scrollPane = new JScrollPane(tree);
    JCheckBox constrain = new JCheckBox(Strings.Get("ConstraintProportions"));
    JLabel settingsLabel = new JLabel();
    JLabel settingDesc1 = new JLabel();
    JLabel settingDesc2 = new JLabel();
    JLabel settingInfo1 = new JLabel();
    JLabel settingInfo2 = new JLabel();
    /**
     * Text box on the fixed-size card explains whether the dictated dimensions can be changed;
     * showFixedSize fills it in.
     */
    SimpleTextBox stb = new SimpleTextBox(settingInfo1.getFont(), " ", Color.black, true);
    SimpleTextBoxComponent stbc = new SimpleTextBoxComponent(stb);
    JButton saveSettings = new JButton(Strings.Get("SaveSettings"));
    JLabel sizeLabel;
    /**
     * Reacts to tree selection. Group nodes are refused by restoring the previous leaf. A leaf
     * updates the labels, the Change button, the accessory and the size card for that format.
     */
    TreeSelectionListener treeListener = new TreeSelectionListener() {
      DefaultMutableTreeNode lastSelection;

      public void valueChanged(TreeSelectionEvent e) {
        TreePath p = tree.getSelectionPath();
        if (p != null) {
          DefaultMutableTreeNode selection = ((DefaultMutableTreeNode)p.getLastPathComponent());
          // Rebuilds the full root → group → leaf path from lastSelection, because a TreePath
          // needs every ancestor.
          if (!selection.isLeaf()) {
            tree.setSelectionPath(new TreePath(new Object[] {lastSelection.getParent().getParent(), lastSelection.getParent(), lastSelection}));
          } else {
            String s = selection.getUserObject().toString().toUpperCase();
            // Any selected leaf is saved as the preferred type, frame formats included;
            // selectDefault looks this key up only among the movie formats.
            preferences.setString("animation.export.movie.type", s);
            // Frame formats have no audio and no editable settings, and they always use the resize
            // card.
            if (selection.getParent() == frameNode) {
              settingsLabel.setText(Strings.Get("ImageSettings"));
              settingDesc1.setText(Strings.Get("Format"));
              settingInfo1.setText(Strings.Get("AnimationExportDialog.Images", s));
              settingDesc2.setText(Strings.Get("AnimationExportDialog.Audio"));
              settingInfo2.setText(Strings.Get("NotSupported"));
              changeButton.setEnabled(false);
              setAccessory(null);
              cardLayout.show(sizePanel, "resize");
              sizeLabel.setText(Strings.Get("ImageSize"));
            } else {
              settingsLabel.setText(Strings.Get("MovieSettings"));
              settingDesc1.setText(Strings.Get("AnimationExportDialog.Video"));
              settingInfo1.setText(Strings.Get("Searching"));
              settingDesc2.setText(Strings.Get("AnimationExportDialog.Audio"));
              settingInfo2.setText(Strings.Get("Searching"));
              AnimationExporter e2 = getAnimationExporter(s);
              changeButton.setEnabled(e2.isMovieTypeEditable(s));
              // Accessory comes from the exporter for this format; setAccessory skips the swap
              // when it is the same component already shown.
              setAccessory(e2.createAccessory(null));
              try {
                // If describing fails, the labels keep the "Searching" text set just above.
                describeSettings(s);
              } catch (Exception e1) {
              }
              sizeLabel.setText(Strings.Get("MovieSize"));
            }
            lastSelection = selection;
          }
        }
      }
    };
    JButton changeButton = new JButton(Strings.Get("ChangeSettings"));
    /**
     * Re-entry counter: a spinner listener that sets the other spinner raises it, so the other
     * listener returns at once instead of recomputing back.
     */
    int adjusting = 0;
    /**
     * Width/height ratio while "constrain" is checked, or -1 when unconstrained; it is captured at
     * the moment the box is checked.
     */
    float ratio = -1.0f;

    /**
     * Holds at most one accessory component; the container is fixed at 150×40 so the layout does
     * not jump when accessories change.
     */
    public void setAccessory(JComponent newAccessory) {
      if ((accessoryContainer.getComponentCount() == 1) &&
          accessoryContainer.getComponent(0) == newAccessory) {
        return;
      }
      accessoryContainer.removeAll();
      if (newAccessory != null) {
        GridBagConstraints c = new GridBagConstraints();
        c.gridx = 0;
        c.gridy = 0;
        c.weightx = 1.0;
        c.weighty = 1.0;
        c.anchor = GridBagConstraints.WEST;
        accessoryContainer.add(newAccessory, c);
      }
      accessoryContainer.revalidate();
      accessoryContainer.setPreferredSize(new Dimension(150, 40));
      accessoryContainer.repaint();
    }
    JPanel accessoryContainer = new JPanel(new GridBagLayout());

    /**
     * Builds the layout, fills the tree and selects a default before the size listeners exist.
     * Restores the size preset, then the constrain flag, so the ratio is taken from the restored
     * preset.
     */
    public ExpertPanel() {
      super(new GridBagLayout());

      JPanel options = new JPanel(new GridBagLayout());

      size.addItem(Strings.Get("ActualSize"));
      size.addItem(Strings.Get("WebOrPodcast"));
      size.addItem(Strings.Get("Phone"));
      size.addItem(Strings.Get("Presentation"));
      size.addItem(Strings.Get("CustomSize"));

      GridBagConstraints c = new GridBagConstraints();
      // New constraints start gridx and gridy at RELATIVE (-1), so incrementing places the tree in
      // cell (0,0) and, after the next increment, the options panel in cell (1,0).
      c.gridx++;
      c.gridy++;
      c.weightx = 0.0;
      c.weighty = 1.0;
      c.fill = GridBagConstraints.VERTICAL;
      scrollPane.setPreferredSize(new Dimension(160, 200));
      c.insets = new Insets(0, 0, 0, 20);
      add(scrollPane, c);

      c.gridx++;
      c.weightx = 1.0;
      c.fill = GridBagConstraints.NONE;
      c.anchor = GridBagConstraints.NORTH;
      add(options, c);

      // SIZE AREA
      c.gridx = 0;
      c.gridy = 0;
      c.weightx = 1.0;
      c.weighty = 1.0;
      c.anchor = GridBagConstraints.WEST;
      c.insets = new Insets(0, 0, 0, 0);
      c.gridwidth = GridBagConstraints.REMAINDER;
      c.fill = GridBagConstraints.HORIZONTAL;
      options.add(sizePanel, c);
      sizePanel.add(resizePanel, "resize");
      sizePanel.add(fixedPanel, "fixed");

      // Settings
      c.gridx = 0;
      c.gridwidth = 2;
      c.weightx = 0.0;
      c.gridy++;
      c.insets = new Insets(12, 3, 3, 3);
      JPanel settingsRow = new JPanel(new GridBagLayout());
      c.fill = GridBagConstraints.HORIZONTAL;
      options.add(settingsRow, c);

      c.insets = new Insets(3, 3, 3, 3);
      c.fill = GridBagConstraints.NONE;
      c.gridy++;
      c.gridwidth = 1;
      c.anchor = GridBagConstraints.NORTHEAST;
      c.weightx = 0.0;
      options.add(settingDesc1, c);
      c.gridy++;
      options.add(settingDesc2, c);
      c.gridx++;
      c.gridy--;
      c.anchor = GridBagConstraints.WEST;
      c.weightx = 1.0;
      options.add(settingInfo1, c);
      c.gridy++;
      options.add(settingInfo2, c);
      c.gridy++;
      options.add(changeButton, c);
      c.gridy++;
      options.add(accessoryContainer, c);
      // end settings

      c.gridx = 0;
      c.gridy = 0;
      c.weightx = 1.0;
      c.weighty = 0.0;
      c.fill = GridBagConstraints.HORIZONTAL;
      c.insets = new Insets(0, 0, 0, 0);
      c.gridwidth = 1;
      c.anchor = GridBagConstraints.WEST;
      settingsRow.add(settingsLabel, c);
      c.gridx++;
      c.weightx = 0.0;
      c.anchor = GridBagConstraints.NORTHEAST;
      c.fill = GridBagConstraints.NONE;

      // SIZE
      c.gridx = 0;
      c.gridy = 0;
      c.weightx = 0.0;
      c.weighty = 1.0;
      c.anchor = GridBagConstraints.NORTHEAST;
      c.insets = new Insets(3, 3, 3, 3);
      sizeLabel = new JLabel(Strings.Get("MovieSize"));
      resizePanel.add(sizeLabel, c);
      c.gridy++;
      resizePanel.add(new JLabel(Strings.Get("Width")), c);
      c.gridy++;
      resizePanel.add(new JLabel(Strings.Get("Height")), c);

      c.gridy = 0;
      c.gridx++;
      c.anchor = GridBagConstraints.WEST;
      c.weightx = 1.0;
      resizePanel.add(size, c);
      c.gridy++;
      resizePanel.add(width, c);
      c.gridy++;
      resizePanel.add(height, c);
      c.gridy++;
      resizePanel.add(constrain, c);

      // FIXED SIZE
      c.gridy = 0;
      c.weighty = 0.0;
      fixedPanel.add(new JLabel(Strings.Get("MovieSize")), c);
      c.gridy++;
      c.insets = new Insets(3, 23, 3, 3);
      fixedPanel.add(fixedWidth, c);
      c.gridy++;
      fixedPanel.add(fixedHeight, c);
      c.gridy++;
      c.weighty = 1.0;
      c.insets = new Insets(3, 3, 3, 3);
      c.weightx = 1.0;
      c.fill = GridBagConstraints.HORIZONTAL;
      stb.setHorizontalAlignment(0.0f);
      fixedPanel.add(stbc, c);

      Font labelFont = settingInfo1.getFont().deriveFont(SMALL_FONT_SIZE);
      settingInfo1.setFont(labelFont);
      settingInfo2.setFont(labelFont);
      settingDesc1.setFont(labelFont);
      settingDesc2.setFont(labelFont);

      // Listener is attached before selectDefault, so the initial selection fills in the settings
      // labels and the size card.
      populateTree();
      tree.addTreeSelectionListener(treeListener);
      selectDefault();

      // Writes the QuickTime exporter's atom data for the selected format into a properties file
      // under "qt.export.defaults.<type>.<os>"; non-QuickTime formats are refused with a message.
      saveSettings.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          try {
            String fileType =
              ((DefaultMutableTreeNode)tree.getSelectionPath().getLastPathComponent()).getUserObject().toString();
            AnimationExporter e2 = getAnimationExporter(fileType);
            if (!(e2 instanceof QTAnimationExporter)) {
              MessageDialog.showErrorDialog(host, "This is a development tool available only for QT-supported image formats.  See Alex or Sam for more info.  This button will not be present in release candidates.");
              return;
            }
            QTAnimationExporter qt = (QTAnimationExporter)e2;
            Properties p = new Properties();
            String os = OSTricks.getOSNameKernel();
            p.put("qt.export.defaults." + fileType.toLowerCase() + "." + os,
                qt.getAtomData(fileType, preferences));
            File dest = MiscFileDialog.saveFileDialog(null, ExpertPanel.this, fileType + " " + Strings.Get("Settings", os), "prefs");
            dest.createNewFile();
            FileOutputStream out = new FileOutputStream(dest);
            p.store(out,
                fileType + " " + os +
                " " + SystemConfiguration.getUserName());
            out.close();
          } catch (Exception e2) {
            e2.printStackTrace();
          }
        }
      });

      // Applies a size preset. Index 4 (custom) leaves the spinners alone, and every index is
      // saved as the combo preference.
      ActionListener sizeListener = new ActionListener() {
        // Last index handled; selecting the same index again does nothing.
        int k = -1;
        public void actionPerformed(ActionEvent e) {
          int i = size.getSelectedIndex();
          if (i == k) {
            return;
          }
          k = i;
          boolean wasConstrainSelected = constrain.isSelected();
          // Unchecking constrain resets ratio to -1, so the preset values are applied exactly.
          // Re-checking it then derives a new ratio from the preset.
          constrain.setSelected(false);
          if (i == 0) {
            width.setValue(new Integer(animation.getWidth()));
            height.setValue(new Integer(animation.getHeight()));
          } else if (i == 1) {
            width.setValue(new Integer(animationWebSize.width));
            height.setValue(new Integer(animationWebSize.height));
          } else if (i == 2) {
            width.setValue(new Integer(animationPhoneSize.width));
            height.setValue(new Integer(animationPhoneSize.height));
          } else if (i == 3) {
            width.setValue(new Integer(animationPresentationSize.width));
            height.setValue(new Integer(animationPresentationSize.height));
          }
          preferences.setInt("animation.export.expert.size.comboBox", i);
          constrain.setSelected(wasConstrainSelected);
        }
      };
      size.addActionListener(sizeListener);
      // Runs before the spinner listeners are registered, so the restored preset is applied
      // without proofDimensions reselecting the combo.
      size.setSelectedIndex(preferences.getInt("animation.export.expert.size.comboBox", 0));

      width.addChangeListener(new ChangeListener() {
        public void stateChanged(ChangeEvent e) {
          if (adjusting > 0) {
            return;
          }
          adjusting++;
          // Keeps the proportions: with ratio 640/480 ≈ 1.333, a width of 320 gives 320/1.333 =
          // 240, rounded by adding 0.5 before truncation.
          if (ratio != -1) {
            float w = getExportWidth();
            float h = w / ratio;
            height.setValue(new Integer((int)(h + 0.5f)));
          }
          // Rechecks which preset, if any, the new size matches, so the combo follows manual
          // edits.
          proofDimensions();
          adjusting--;
        }
      });

      height.addChangeListener(new ChangeListener() {
        public void stateChanged(ChangeEvent e) {
          if (adjusting > 0) {
            return;
          }
          adjusting++;
          if (ratio != -1) {
            float h = getExportHeight();
            // Same rule from the height side: a height of 200 at ratio 1.333 gives 266.67 + 0.5,
            // truncated to 267.
            float w = h * ratio;
            width.setValue(new Integer((int)(w + 0.5f)));
          }
          proofDimensions();
          adjusting--;
        }
      });

      changeButton.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          changeSettings();
        }
      });

      // Checking the box captures the current width/height as the ratio, and unchecking clears it.
      // Either way the choice is stored as a preference.
      constrain.addItemListener(new ItemListener() {
        public void itemStateChanged(ItemEvent e) {
          if (constrain.isSelected()) {
            float w = getExportWidth();
            float h = getExportHeight();
            ratio = w / h;
          } else {
            ratio = -1;
          }
          preferences.setBoolean("animation.export.constrain", constrain.isSelected());
        }
      });

      // Checking the box fires the item listener, which computes ratio from the preset values
      // already in the spinners; an unchecked stored value leaves ratio at -1.
      constrain.setSelected(preferences.getBoolean("animation.export.constrain", true));
      Dimension d = options.getPreferredSize();
      // Widens the options column by 70 pixels beyond its computed preferred width.
      d.width += 70;
      options.setPreferredSize(d);
    }

    /**
     * Only movie formats are editable. After the exporter's editor returns, the cached
     * descriptions are cleared and the tree listener re-runs to describe the new settings; it
     * reads the current tree selection rather than the null event.
     */
    public void changeSettings() {
      TreePath p = tree.getSelectionPath();
      DefaultMutableTreeNode n = (DefaultMutableTreeNode)p.getLastPathComponent();
      String s = n.getUserObject().toString();
      if (n.getParent() == movieNode) {
        AnimationExporter e = getAnimationExporter(s);
        if (e.editMovieType(s, host, animation, preferences)) {
          // edit success; nothing to do.
        }
        String key = "animation.export.dialog." + s.toLowerCase() + ".video";
        preferences.setString(key, null);
        preferences.setString("animation.export.dialog." + s.toLowerCase() + ".audio", null);
        treeListener.valueChanged(null);
      }
    }

    /**
     * Returns the selected leaf's label, such as "MOV" or "PNG". A selection is assumed;
     * selectDefault makes one during construction, and the tree listener restores the last leaf
     * when a group is selected.
     */
    public String getFileType() {
      TreePath p = tree.getSelectionPath();
      return ((DefaultMutableTreeNode)p.getLastPathComponent()).getUserObject().toString();
    }

    /**
     * True when the selected leaf sits under the movie group rather than the frames group.
     */
    public boolean isMovieMode() {
      TreePath p = tree.getSelectionPath();
      TreeNode parent = ((DefaultMutableTreeNode)p.getLastPathComponent()).getParent();
      return parent == movieNode;
    }

    /**
     * Scales the animation to the spinner size, keeping brick awareness when the animation has it.
     * Movie formats go to their exporter. Frame formats write one image per frame and return null.
     */
    public IOLocation export(TaskDescription td, IOLocation dest) throws IOException {
      Animation scaledAnimation;
      if (animation instanceof BricAwareAnimation) {
        scaledAnimation = new ScaledBricAwareAnimation((BricAwareAnimation)animation, true, getExportWidth(), getExportHeight(), true);
      } else {
        scaledAnimation = new ScaledAnimation(animation, true, getExportWidth(), getExportHeight(), true);
      }
      TreePath p = tree.getSelectionPath();
      DefaultMutableTreeNode n = (DefaultMutableTreeNode)p.getLastPathComponent();
      String s = n.getUserObject().toString();
      if (n.getParent() == movieNode) {
        AnimationExporter e = getAnimationExporter(s);
        return e.exportMovie(scaledAnimation, null, td, dest, preferences);
      }
      // One pooled ARGB image is reused for every frame and returned to the pool in the finally
      // block.
      BufferedImage bi = ImageUtilities.checkoutImage(scaledAnimation.getWidth(), scaledAnimation.getHeight(), BufferedImage.TYPE_INT_ARGB, false);
      int i = dest.getName().lastIndexOf('.');
      IOLocation parent = dest.getParent();
      // A destination without an extension gets ".<format>" appended, so "Clip" with PNG becomes
      // "Clip.PNG" before the name is split.
      if (i == -1) {
        dest = parent.getChild(dest.getName() + '.' + s);
        i = dest.getName().lastIndexOf('.');
      }
      // Frames go into a folder named after the base name. For example, "Clip.png" with 120 frames
      // yields folder "Clip" holding "Clip 001.png" through "Clip 120.png".
      String prefix = dest.getName().substring(0, i);
      String suffix = dest.getName().substring(i);
      IOLocation parentFile = parent.getChild(prefix);
      parentFile.mkdir();
      if (!prefix.endsWith(" ")) {
        prefix += " ";
      }
      try {
        // Pad width is the digit count of the frame total: 120 frames give 3 digits, so frame 7
        // becomes "007".
        int numDigits = (scaledAnimation.getFrameCount() + "").length();
        td.setMaximum(scaledAnimation.getFrameCount());
        for (int a = 0; a < scaledAnimation.getFrameCount(); a++) {
          if (td != null) {
            td.checkCancellation();
            td.setNote(Strings.Get("WritingFrame", a + 1));
            td.setProgress(a);
          }
          Graphics2D g = bi.createGraphics();
          // Clearing to transparent first matters because the image is reused, and the previous
          // frame would otherwise show through.
          g.setComposite(AlphaComposite.Clear);
          g.fillRect(0, 0, bi.getWidth(), bi.getHeight());
          g.setComposite(AlphaComposite.SrcOver);
          g.setRenderingHints(ImageUtilities.qualityHints);
          scaledAnimation.paint(g, a);
          g.dispose();
          String number = "";
          number = a + 1 + "";
          while (number.length() < numDigits) {
            number = 0 + number;
          }
          IOLocation f = parentFile.getChild(prefix + number + suffix);
          // Format is matched ignoring case; only BMP, GIF, JPEG and PNG are written, matching the
          // frame group built in populateTree.
          if (s.equalsIgnoreCase("bmp")) {
            ImageUtilities.writeBMP(bi, f.createOutputStream());
          } else if (s.equalsIgnoreCase("gif")) {
            ImageUtilities.writeGIF(bi, f.createOutputStream());
          } else if (s.equalsIgnoreCase("jpeg")) {
            ImageUtilities.writeJPEG(bi, f.createOutputStream());
          } else if (s.equalsIgnoreCase("png")) {
            ImageUtilities.writePNG(bi, f.createOutputStream());
          }
        }
      } catch (IOException e) {
        e.printStackTrace();
        // I/O and runtime failures are printed and yield null, so export() shows the non-launch
        // finished message instead of an error.
        return null;
      } catch (RuntimeException e) {
        e.printStackTrace();
        return null;
      } finally {
        ImageUtilities.checkinImage(bi);
      }
      return null;
    }

    private int getExportHeight() {
      return ((Number)height.getValue()).intValue();
    }

    private int getExportWidth() {
      return ((Number)width.getValue()).intValue();
    }

    /**
     * Shows the dimensions a format dictates. For "dvc" the note says they cannot be changed; for
     * any other format it shows the "ChangeDimensions" text.
     */
    public void showFixedSize(Dimension d) {
      if (getFileType().equalsIgnoreCase("dvc")) {
        stbc.setText(Strings.Get("CannotChangeDimensions"));
      } else {
        stbc.setText(Strings.Get("ChangeDimensions"));
      }
      fixedWidth.setText(Strings.Get("Width") + " " + d.width);
      fixedHeight.setText(Strings.Get("Height") + " " + d.height);
      cardLayout.show(sizePanel, "fixed");
    }

    /**
     * Picks the first preset equal to the current width and height, checked in the order actual,
     * web, phone, presentation; anything else selects custom (4).
     */
    protected void proofDimensions() {
      int w = getExportWidth();
      int h = getExportHeight();
      if ((w == animation.getWidth()) && (h == animation.getHeight())) {
        size.setSelectedIndex(0);
      } else if ((w == animationWebSize.width) && (h == animationWebSize.height)) {
        size.setSelectedIndex(1);
      } else if ((w == animationPhoneSize.width) && (h == animationPhoneSize.height)) {
        size.setSelectedIndex(2);
      } else if ((w == animationPresentationSize.width) && (h == animationPresentationSize.height)) {
        size.setSelectedIndex(3);
      } else {
        size.setSelectedIndex(4);
      }
    }

    /**
     * Selects the initial tree leaf from preferences, so the panel always starts with some
     * selection.
     */
    private void selectDefault() {
      boolean b = preferences.getBoolean("animation.export.isMoviePreferred", true);
      TreeNode root = (TreeNode)tree.getModel().getRoot();
      if (b) {
        DefaultMutableTreeNode n;
        String s = preferences.getString("animation.export.movie.type", null);
        // Movie candidates are tried in order: the stored type, then MOV, then SWF. The comparison
        // is exact, which works because stored types come from upper-cased tree labels.
        String[] choices = new String[] {s, "MOV", "SWF"};
        for (int i = 0; i < choices.length; i++) {
          for (int a = 0; a < movieNode.getChildCount(); a++) {
            n = (DefaultMutableTreeNode)movieNode.getChildAt(a);
            if ((choices[i] != null) && n.getUserObject().equals(choices[i])) {
              tree.setSelectionPath(new TreePath(new Object[] {root, movieNode, n}));
              return;
            }
          }
        }
        n = (DefaultMutableTreeNode)movieNode.getChildAt(0);
        tree.setSelectionPath(new TreePath(new Object[] {root, movieNode, n}));
        return;
      } else {
        DefaultMutableTreeNode n;
        // Frame mode looks for the stored frame type, defaulting to JPEG; if it is not found,
        // control falls through to the first movie format below.
        String s = preferences.getString("animation.export.frame.type", "JPEG");
        for (int a = 0; a < frameNode.getChildCount(); a++) {
          n = (DefaultMutableTreeNode)frameNode.getChildAt(a);
          if (n.getUserObject().equals(s)) {
            tree.setSelectionPath(new TreePath(new Object[] {root, frameNode, n}));
            return;
          }
        }
      }
      // Last fallback: the first movie format. The GIF exporter is always present, so the movie
      // group has at least one child.
      DefaultMutableTreeNode n = (DefaultMutableTreeNode)movieNode.getChildAt(0);
      tree.setSelectionPath(new TreePath(new Object[] {root, movieNode, n}));
    }

    /**
     * Group nodes; isMovieMode, changeSettings and export compare a leaf's parent to movieNode by
     * identity.
     */
    DefaultMutableTreeNode movieNode = new DefaultMutableTreeNode(Strings.Get("Animation"));
    DefaultMutableTreeNode frameNode = new DefaultMutableTreeNode(Strings.Get("Frames"));

    /**
     * Fills the hidden root with two groups: every exporter format as a movie type, then four
     * fixed frame types. Both groups are sorted and free of duplicates.
     */
    private void populateTree() {
      AnimationExporter[] e = getAnimationExporters();
      TreeSet<String> list = new TreeSet<String>();

      // Make a sorted list of all export formats, without duplicates.
      for (int a = 0; a < e.length; a++) {
        String[] s = e[a].getExportFormats();
        for (int b = 0; b < s.length; b++) {
          // Upper-casing before adding to the TreeSet merges duplicates, so exporters reporting
          // "mov" and "MOV" produce one "MOV" node.
          list.add(s[b].toUpperCase());
        }
      }

      // This section here is for movies.
      Iterator<String> i = list.iterator();
      while (i.hasNext()) {
        String s = i.next();
        movieNode.add(new DefaultMutableTreeNode(s));
      }

      // This section here is for frame types.
      list.clear();
      // Sorted through the TreeSet, the frame group reads BMP, GIF, JPEG, PNG.
      String[] s = {"bmp", "gif", "jpeg", "png"};
      for (int a = 0; a < s.length; a++) {
        list.add(s[a].toUpperCase());
      }
      i = list.iterator();
      while (i.hasNext()) {
        String s2 = i.next();
        if (s2.equals("JPEG") || s2.equals("BMP") || s2.equals("GIF") || s2.equals("PNG")) {
          frameNode.add(new DefaultMutableTreeNode(s2));
        }
      }

      // And now add them to the tree.
      tree.setRootVisible(false);
      DefaultMutableTreeNode root = new DefaultMutableTreeNode();
      ((DefaultTreeModel)tree.getModel()).setRoot(root);
      ((DefaultTreeModel)tree.getModel()).insertNodeInto(movieNode, root, 0);
      ((DefaultTreeModel)tree.getModel()).insertNodeInto(frameNode, root, 1);
      tree.expandPath(new TreePath(new Object[] {root}));
      // Row 1 (Frames) is expanded before row 0, because expanding Animation first would push
      // Frames to a later row index.
      tree.expandRow(1);
      tree.expandRow(0);
      tree.setShowsRootHandles(true);
      DefaultTreeCellRenderer r = new DefaultTreeCellRenderer();
      // Zero-size icons hide the open and closed folder icons on the two group nodes.
      Icon emptyIcon = new EmptyIcon(0, 0);
      r.setOpenIcon(emptyIcon);
      r.setClosedIcon(emptyIcon);
      tree.setCellRenderer(r);
    }
  }
}
