/*
 * Shows an export dialog with two linked previews: the original image on the left and the encoded
 * result on the right. Beside them are a format combo box and a CardLayout of per-format editor
 * panels. The static export methods build and show the dialog on the event thread while the
 * calling thread polls until that Runnable returns. They then read the result code and either save
 * the single image or write one numbered file per paintable. Property-change listeners keep both
 * previews at the same zoom and relative centre, and send the info panels' dimensions to
 * setExportSize. A "current file" change queues a reload of the right preview.
 */
package com.t4l.image.export;

import com.t4l.OSTricks;
import com.t4l.UserCancelledException;
import com.t4l.awt.MiscAWT;
import com.t4l.awt.Paintable;
import com.t4l.awt.ScalablePaintable;
import com.t4l.border.RoundedBorder;
import com.t4l.image.BufferedImagePaintable;
import com.t4l.image.ImageUtilities;
import com.t4l.image.editors.BmpImageToolkitEditor;
import com.t4l.image.editors.GifImageToolkitEditor;
import com.t4l.image.editors.ImageToolkitEditor;
import com.t4l.image.editors.JpegImageToolkitEditor;
import com.t4l.image.editors.PictImageToolkitEditor;
import com.t4l.image.editors.PngImageToolkitEditor;
import com.t4l.image.editors.TiffImageToolkitEditor;
import com.t4l.io.MiscFileDialog;
import com.t4l.io.MiscIO;
import com.t4l.prefs.PreferenceManager;
import com.t4l.prefs.general.UIPreference;
import com.t4l.swing.FeedbackPanel;
import com.t4l.swing.ScrollablePaintable;
import com.t4l.swing.ScrollablePreview;
import com.t4l.swing.TaskDescription;
import com.t4l.swing.Toolbar;
import com.t4l.swing.ToolbarButton;
import com.t4l.util.Strings;

import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.util.Locale;
import java.util.Vector;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class BasicExportDialog extends ExportDialog {

  /**
   * Result codes: the dialog starts as CANCELED, show() sets VISIBLE, and hiding while still
   * VISIBLE turns it back into CANCELED.
   */
  public static final int EXPORTED = 1;
  public static final int CANCELED = 2;
  public static final int VISIBLE = 3;

  /**
   * A null paintable becomes an empty array, so the overload below returns false without showing
   * anything.
   */
  public static boolean export(JFrame f, Paintable p) {
    if (p == null)
      return export(f, new Paintable[0]);
    else
      return export(f, new Paintable[] { p });
  }

  /**
   * The caller blocks in a sleep loop until the event-thread Runnable has run, so calling this on
   * that thread would never let the Runnable start; hence the exception.
   */
  public static boolean export(JFrame f, Paintable[] p) {
    if (SwingUtilities.isEventDispatchThread())
      throw new RuntimeException("This method must be called from outside the AWT thread.");
    if (p.length == 0)
      return false;

    final BasicExportDialog fd[] = new BasicExportDialog[1];
    // Stays null until the Runnable's call to show() has returned, which is what the loop below
    // waits for.
    final Boolean state[] = new Boolean[] { null };

    MiscAWT.invokeLater(new Runnable() {
      public void run() {
        fd[0] = new BasicExportDialog(f, p[0]);
        // Turns off saving from the export button, so the dialog only stores settings and this
        // method decides how to write the file or files.
        fd[0].setAutomaticExport(false);
        fd[0].show();
        state[0] = Boolean.TRUE;
      }
    });

    while (state[0] == null) {
      try {
        // Polls every 50 ms; an interruption just yields and the loop keeps waiting.
        Thread.sleep(50);
      } catch (Exception e) {
        Thread.yield();
      }
    }

    final int i = fd[0].getResult();
    if (i == CANCELED)
      return false;

    // With one paintable the dialog's own save() writes it; with several, export2 writes numbered
    // copies.
    if (p.length == 1) {
      fd[0].save();
      return true;
    }

    return fd[0].export2(p);
  }

  /**
   * Asks for one destination and writes each paintable beside it, scaled by the ratio of the
   * chosen export size to the first paintable. Returns false and deletes the files already written
   * if anything fails. A cancelled file chooser throws UserCancelledException, which is raised
   * before the try block and reaches the caller.
   */
  private boolean export2(Paintable[] p) {
    ImageToolkitEditor editor = getSelectedEditor();
    final String ext = editor.getFileSuffix().toLowerCase();

    final File destFile[] = new File[1];
    // The file chooser is created on the event thread, and destFile carries its answer back to
    // this thread.
    MiscAWT.runInEventDispatchThread(true, new Runnable() {
      public void run() {
        destFile[0] = MiscFileDialog.saveFileDialog(null, BasicExportDialog.this, Strings.Get("ExportDialog.DefaultExportImageName"), ext);
      }
    });

    File file = destFile[0];
    if (file == null)
      throw new UserCancelledException();

    String suffix = MiscIO.getSuffix(file);
    String name = MiscIO.getFileNameWithoutSuffix(file.getName()).trim();

    Dimension d = getExportSize();
    // Example: export size 400x300 from a first paintable of 800x600 gives ratios of 0.5, which
    // are then applied to every paintable.
    float widthRatio = (float) d.width / p[0].getWidth();
    float heightRatio = (float) d.height / p[0].getHeight();

    Vector written = new Vector();
    try {
      TaskDescription taskDescription = new TaskDescription(0, p.length, Strings.Get("ExportDialog.SavingProgressTitle"), "");
      new FeedbackPanel(taskDescription);

      for (int a = 0; a < p.length; a++) {
        // Lets a user cancel from the feedback panel between files; any exception it raises falls
        // into the catch, which removes files already written.
        taskDescription.checkCancellation();

        if (widthRatio != 1 || heightRatio != 1) {
          // Adding .5 before the int cast rounds to nearest: a 1001x500 paintable at ratio 0.5
          // becomes 501x250. The scaled wrapper replaces the element in the caller's array.
          final Dimension newDimension = new Dimension((int) (p[a].getWidth() * widthRatio + .5f), (int) (p[a].getHeight() * heightRatio + .5f));
          p[a] = new ScalablePaintable(p[a], newDimension);
        }

        // Names are one-based, with the chosen file's base name and suffix: choosing "Shot.png"
        // writes "Shot 1.png", "Shot 2.png", and so on.
        File dest = new File(file.getParentFile(), name + " " + (a + 1) + "." + suffix);
        export(p[a], null, dest, editor);
        written.add(dest);
        taskDescription.setProgress(a);
      }
      return true;
    } catch (Exception e) {
      e.printStackTrace();
      for (int a = 0; a < written.size(); a++) {
        try {
          File f = (File) written.get(a);
          f.delete();
        } catch (Exception e2) {
        }
      }
      return false;
    }
  }

  /**
   * When true, the export button saves immediately; when false it only saves settings and leaves
   * writing to the caller.
   */
  boolean automaticExport = true;

  public void setAutomaticExport(boolean b) {
    this.automaticExport = b;
  }

  public boolean isAutomaticExport() {
    return automaticExport;
  }

  /**
   * Stand-alone demo with an 800x600 red-to-yellow gradient; preferences are initialized before
   * the dialog is built.
   */
  public static void main(String[] args) {
    JFrame f = new JFrame();
    Paintable p = new Paintable() {
      public int getWidth() {
        return 800;
      }

      public int getHeight() {
        return 600;
      }

      public void paint(Graphics g, boolean someBoolean) {
        Graphics2D g2 = (Graphics2D) g;
        g2.setPaint(new GradientPaint(0, 0, Color.red, getWidth(), getHeight(), Color.yellow));
        g2.fillRect(0, 0, getWidth(), getHeight());
      }
    };

    PreferenceManager.initialize("a", "b");

    BasicExportDialog d = new BasicExportDialog(f, p);
    d.pack();
    d.setVisible(true);
  }

  /**
   * Starts as CANCELED, so reading the result before the dialog was ever shown reports a cancel.
   */
  int result = CANCELED;

  ActionListener actionListener = new ActionListener() {
    public void actionPerformed(ActionEvent e) {
      Object source = e.getSource();
      // Toolbar buttons are compared by their Action, while the export and cancel buttons are
      // compared by the original event source.
      if (source instanceof AbstractButton)
        source = ((AbstractButton) source).getAction();
      // The hand and magnify tools are mutually exclusive, and both previews switch mode together
      // so they stay in step.
      if (source == actions.magnifyTool) {
        handButton.setSelected(false);
        magnifyButton.setSelected(true);
        leftPreview.setMode(ScrollablePreview.ZOOM_IN_MODE);
        rightPreview.setMode(ScrollablePreview.ZOOM_IN_MODE);
      } else if (source == actions.handTool) {
        handButton.setSelected(true);
        magnifyButton.setSelected(false);
        leftPreview.setMode(ScrollablePreview.MOVE_MODE);
        rightPreview.setMode(ScrollablePreview.MOVE_MODE);
      } else if (e.getSource() == exportButton) {
        // EXPORTED is set before hiding so that setVisible(false) does not overwrite it with
        // CANCELED.
        setResult(EXPORTED);
        setVisible(false);

        if (automaticExport)
          save();
        else
          saveSettings();
      } else if (e.getSource() == cancelButton) {
        setResult(CANCELED);
        setVisible(false);
      } else
        System.out.println(e);
    }
  };

  /**
   * Field initializers run in textual order, so actionListener above is already set when it is
   * handed to the actions object.
   */
  ExportDialogActions actions = new ExportDialogActions(actionListener);

  JPanel split = new JPanel(new GridBagLayout());
  Toolbar toolbar = new Toolbar(1);

  ToolbarButton handButton;
  ToolbarButton magnifyButton;

  ScrollablePaintable leftPreview;
  ScrollablePaintable rightPreview;
  FileInformationPanel leftInfo;
  FileInformationPanel rightInfo;

  JPanel rightControls = new JPanel(new GridBagLayout());
  CardLayout cardLayout = new CardLayout();
  JPanel editorPanel = new JPanel(cardLayout);
  JButton exportButton = new JButton();
  JButton cancelButton = new JButton();
  JLabel formatLabel = new JLabel();
  JComboBox comboBox = new JComboBox();

  public BasicExportDialog(Frame f, Paintable p)
  {
    this(f, p, false, null);
  }
  
  /**
   * Builds one editor per recognized suffix in the order given, ignoring unknown suffixes.
   * Combo-box indices therefore match indices into editors, and each editor's file suffix is also
   * its card name.
   */
  public BasicExportDialog(Frame f, Paintable p, boolean useSimpleText, String[] supportedSuffixes) {
    super(f, p);

    // With no list, the offered formats are BMP, PNG, GIF and JPEG, in that order.
    if (supportedSuffixes == null)
      supportedSuffixes = new String[] { "bmp", "png", "gif", "jpg" };

    for (int a = 0; a < supportedSuffixes.length; a++) {
      String s = supportedSuffixes[a];
      if (s.equalsIgnoreCase("bmp"))
        editors.add(new BmpImageToolkitEditor(useSimpleText));
      if (s.equalsIgnoreCase("png"))
        editors.add(new PngImageToolkitEditor(useSimpleText, true, false));
      if (s.equalsIgnoreCase("gif"))
        editors.add(new GifImageToolkitEditor(useSimpleText, true, false));
      if (s.equalsIgnoreCase("jpg") || s.equalsIgnoreCase("jpeg"))
        editors.add(new JpegImageToolkitEditor(useSimpleText, true));
      if (s.equalsIgnoreCase("pic") || s.equalsIgnoreCase("pict"))
        editors.add(new PictImageToolkitEditor());
      if (s.equalsIgnoreCase("tif") || s.equalsIgnoreCase("tiff"))
        editors.add(new TiffImageToolkitEditor());
    }

    Dimension d = new Dimension(p.getWidth(), p.getHeight());

    leftInfo = new FileInformationPanel(false, d);
    rightInfo = new FileInformationPanel(true, d);

    leftPreview = new ScrollablePaintable(p);
    // The right preview starts as a scaled copy of the source at the export dimensions;
    // updateRightPreview later swaps in the decoded file.
    ScalablePaintable sp = new ScalablePaintable(p);
    sp.setWidth(rightInfo.getDimensions().width);
    sp.setHeight(rightInfo.getDimensions().height);
    rightPreview = new ScrollablePaintable(sp);

    leftPreview.setZoomRange(.25, 2);
    leftPreview.setZoomMultiplier(1.25);
    rightPreview.setZoomRange(.25, 2);
    rightPreview.setZoomMultiplier(1.25);

    handButton = actions.makeToolbarButton(actions.handTool, true, true);
    magnifyButton = actions.makeToolbarButton(actions.magnifyTool, true, true);
    toolbar.add(handButton);
    toolbar.add(magnifyButton);

    getContentPane().setLayout(new GridBagLayout());
    GridBagConstraints c = new GridBagConstraints();

    // The same constraints object is reused for every add below, so earlier insets, anchor and
    // fill carry over until reset.
    c.gridx = 0;
    c.gridy = 0;
    c.weightx = 0;
    // The toolbar column spans all rows, the preview grid takes the spare space, and the controls
    // sit in the third column.
    c.gridheight = GridBagConstraints.REMAINDER;
    c.gridwidth = 1;
    c.anchor = GridBagConstraints.NORTH;
    c.insets = new Insets(4, 4, 4, 4);
    getContentPane().add(toolbar, c);

    c.gridx++;
    c.fill = GridBagConstraints.BOTH;
    c.weighty = 1;
    c.weightx = 1;
    getContentPane().add(split, c);

    c.gridx++;
    getContentPane().add(rightControls, c);

    c.gridx = 0;
    c.gridy = 0;
    c.weightx = 1;
    c.fill = GridBagConstraints.BOTH;
    c.weighty = 1;
    c.gridwidth = 1;
    c.gridheight = 1;
    split.add(leftPreview, c);

    c.gridx++;
    split.add(rightPreview, c);

    c.gridx = 0;
    c.gridy++;
    c.weighty = 0;
    split.add(leftInfo, c);

    c.gridx++;
    split.add(rightInfo, c);

    JPanel row = new JPanel(new GridBagLayout());

    JPanel buttonRow = new JPanel(new GridBagLayout());

    c.gridx = 0;
    c.gridy = 0;
    c.weighty = 0;
    c.weightx = 1;
    c.fill = GridBagConstraints.HORIZONTAL;
    rightControls.add(row, c);

    c.gridy++;
    c.weighty = 1;
    c.fill = GridBagConstraints.BOTH;
    rightControls.add(editorPanel, c);

    c.gridy++;
    c.insets = new Insets(4, 4, 4, 4);
    c.weighty = 0;
    c.fill = GridBagConstraints.NONE;
    rightControls.add(buttonRow, c);

    getRootPane().setDefaultButton(exportButton);

    Color bkgnd = MiscAWT.getDarkenedBackgroundColor();
    editorPanel.setBackground(bkgnd);
    editorPanel.setBorder(new RoundedBorder(bkgnd));

    c.gridx = 0;
    c.gridy = 0;
    c.weightx = 0;
    c.weighty = 0;
    c.fill = GridBagConstraints.NONE;
    buttonRow.add(cancelButton, c);
    c.gridx++;
    buttonRow.add(exportButton, c);

    c.gridx = 0;
    c.anchor = GridBagConstraints.WEST;
    row.add(formatLabel, c);
    c.gridx++;
    row.add(comboBox, c);
    c.gridx++;
    c.weightx = 1;
    row.add(new JPanel(), c);

    Dimension d2 = new Dimension(300, 120);
    if (UIPreference.isSmallScreen())
      d2 = new Dimension(220, 120);

    rightInfo.setPreferredSize(d2);
    leftInfo.setPreferredSize(d2);

    rightInfo.setMinimumSize(d2);
    leftInfo.setMinimumSize(d2);

    d2 = new Dimension(300, 300);
    if (UIPreference.isSmallScreen())
      d2 = new Dimension(200, 200);

    leftPreview.setPreferredSize(d2);
    rightPreview.setPreferredSize(d2);

    leftPreview.setMinimumSize(d2);
    rightPreview.setMinimumSize(d2);

    // Small screens lower only the minimum zoom to 0.15 and keep the maximum set above.
    if (UIPreference.isSmallScreen()) {
      leftPreview.setZoomRange(.15, leftPreview.getZoomRange()[1]);
      rightPreview.setZoomRange(.15, rightPreview.getZoomRange()[1]);
    }

    // Each preview reports its zoom to its info panel, and the two previews are tied so moving or
    // zooming one moves the other.
    bind(leftPreview, leftInfo);
    bind(rightPreview, rightInfo);
    bind(leftPreview, rightPreview);

    rightInfo.showDownloadInfo(true);
    // Uncompressed size at four bytes per pixel: 800x600 gives 1,920,000 bytes.
    leftInfo.updateFileBytes(d.width * d.height * 4);

    leftPreview.setScrollbarVisible(false);
    rightPreview.setScrollbarVisible(false);

    for (int a = 0; a < editors.size(); a++) {
      ImageToolkitEditor e = (ImageToolkitEditor) editors.get(a);
      comboBox.addItem(e.getFileSuffix());
    }

    // Sets the dialog's texts in the current locale now that the toolbar buttons exist.
    updateLocale(null);

    for (int a = 0; a < editors.size(); a++) {
      ImageToolkitEditor e = (ImageToolkitEditor) editors.get(a);
      editorPanel.add(e, e.getFileSuffix());
      MiscAWT.tintPanel(e, bkgnd);
    }

    comboBox.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        int i = comboBox.getSelectedIndex();
        // An empty selection falls back to the first editor.
        if (i == -1)
          i = 0;

        ImageToolkitEditor e2 = (ImageToolkitEditor) editors.get(i);
        cardLayout.show(editorPanel, e2.getFileSuffix());
        setSelectedEditorIndex(i);
      }
    });

    // Restores the stored format choice and resets it to 0 if it is missing or beyond the formats
    // offered now. The listener is attached first so that it can show the matching card.
    int i = getSelectedEditorIndex();
    if (i == -1)
      i = 0;

    if (i >= comboBox.getItemCount())
      i = 0;

    comboBox.setSelectedIndex(i);

    d2 = new Dimension(201, 300);
    editorPanel.setPreferredSize(d2);
    editorPanel.setMinimumSize(d2);

    addPropertyChangeListener(new PropertyChangeListener() {
      public void propertyChange(PropertyChangeEvent e) {
        String s = e.getPropertyName();
        if (s.equals("current file")) {
          File file = getFile();
          // A missing destination file starts the right panel's idle indicator until
          // updateRightPreview stops it.
          if (file == null || !file.exists()) {
            rightInfo.startIdler();
            rightInfo.update(Strings.Get("ExportDialog.DestinationLabel"), null);
          }

          // The reload is queued on manager rather than run inside the property-change callback.
          manager.addJob(new Runnable() {
            public void run() {
              updateRightPreview();
            }
          });
        }
      }
    });

    cancelButton.addActionListener(actionListener);
    exportButton.addActionListener(actionListener);

    updateRightPreview();
    updateZoom(leftPreview);
    updateZoom(rightPreview);
    leftInfo.update(Strings.Get("ExportDialog.OriginalLabel"), null);

    // Packs, centres on screen, clicks the hand tool so both previews begin in move mode, then
    // fixes the size. This runs on the event thread, directly or queued.
    Runnable r = new Runnable() {
      public void run() {
        pack();
        setLocationRelativeTo(null);
        handButton.doClick();
        setResizable(false);
      }
    };

    if (SwingUtilities.isEventDispatchThread())
      r.run();
    else
      MiscAWT.invokeLater(r);
  }

  /**
   * Does nothing when there is no file. Otherwise it decodes the file, swaps it into the right
   * preview under a lock on that preview, and checks in the replaced image if it was one. The
   * first swap replaces the ScalablePaintable, so nothing is checked in then.
   */
  private void updateRightPreview() {
    File file = getFile();
    if (file != null) {
      BufferedImage bi = ImageUtilities.createBufferedImage(file);
      rightInfo.stopIdler();

      synchronized (rightPreview) {
        Paintable origPaintable = rightPreview.getPaintable();
        BufferedImagePaintable b = new BufferedImagePaintable(bi);
        rightPreview.setPaintable(b);
        if (origPaintable instanceof BufferedImagePaintable) {
          BufferedImagePaintable b2 = (BufferedImagePaintable) origPaintable;
          ImageUtilities.checkinImage(b2.getBufferedImage());
        }
      }

      rightInfo.update(Strings.Get("ExportDialog.DestinationLabel"), file);
      updateZoom(rightPreview);
    }
  }

  protected void setResult(int s) {
    result = s;
  }

  /**
   * Marks the dialog VISIBLE before handing over to the superclass show().
   */
  public void show() {
    result = VISIBLE;
    super.show();
  }

  /**
   * Calls that would not change visibility return at once. Showing sets VISIBLE, and hiding while
   * VISIBLE sets CANCELED, so an EXPORTED result survives being hidden.
   */
  public void setVisible(final boolean b) {
    if (isVisible() == b)
      return;

    Runnable r = new Runnable() {
      public void run() {
        if (b)
          setResult(VISIBLE);
        else if (result == VISIBLE)
          setResult(CANCELED);

        setVisible2(b);

        // On Mac, hiding pauses the running thread for half a second after the dialog is hidden;
        // when run on the event thread this holds up other events too.
        if (!b && OSTricks.usingMac) {
          try {
            Thread.sleep(500);
          } catch (InterruptedException e) {
            Thread.yield();
          }
        }
      }
    };

    if (SwingUtilities.isEventDispatchThread())
      r.run();
    else
      MiscAWT.invokeLater(r);
  }

  /**
   * Gives the Runnable above a way to reach the superclass setVisible without re-entering this
   * override.
   */
  private void setVisible2(boolean b) {
    super.setVisible(b);
  }

  public int getResult() {
    return result;
  }

  /**
   * The listener ignores its parameters and always links leftPreview and rightPreview, copying
   * from whichever fired the event to the other. It reacts to every property change, not only
   * zoom.
   */
  protected void bind(final ScrollablePreview p1, final ScrollablePreview p2) {
    PropertyChangeListener l = new PropertyChangeListener() {
      int adjusting;

      public void propertyChange(PropertyChangeEvent e) {
        // The counter blocks the events that the setZoom and setCenter calls below fire back into
        // this listener, preventing an endless ping-pong.
        if (adjusting > 0)
          return;

        adjusting++;
        try {
          ScrollablePreview p1 = leftPreview;
          ScrollablePreview p2 = rightPreview;

          if (e.getSource() == rightPreview) {
            p2 = leftPreview;
            p1 = rightPreview;
          }

          p2.setZoom(p1.getZoom());

          try {
            // Centres map by proportion: a centre of 400 in contents 800 wide becomes 200 in
            // contents 400 wide. Any RuntimeException here is ignored, but the zoom already copied
            // is kept.
            p2.setCenterX(p1.getCenterX() / p1.getContentsWidth() * p2.getContentsWidth());
            p2.setCenterY(p1.getCenterY() / p1.getContentsHeight() * p2.getContentsHeight());
          } catch (RuntimeException e1) {
          }
        } finally {
          adjusting--;
        }
      }
    };

    p1.addPropertyChangeListener(l);
    p2.addPropertyChangeListener(l);
  }

  /**
   * Shows zoom as a truncated percentage: 1.25 shows as 125. A value that truncates to 0 or below
   * leaves the info panel unchanged.
   */
  private void updateZoom(ScrollablePreview preview) {
    int zoom = (int) (100 * preview.getZoom());
    if (zoom <= 0)
      return;

    if (preview == leftPreview)
      leftInfo.setZoom(zoom);
    else
      rightInfo.setZoom(zoom);
  }

  protected void bind(final ScrollablePreview preview, final FileInformationPanel info) {
    preview.addPropertyChangeListener(new PropertyChangeListener() {
      public void propertyChange(PropertyChangeEvent e) {
        String s = e.getPropertyName();
        if (s.equals("zoom"))
          updateZoom(preview);
      }
    });

    // Dimensions edited in the info panel become the export size that export2 later reads through
    // getExportSize.
    info.addChangeListener(new ChangeListener() {
      public void stateChanged(ChangeEvent e) {
        Dimension d = info.getDimensions();
        setExportSize(d);
      }
    });
  }

  /**
   * A null locale keeps the current strings and only refreshes the texts. The handButton check
   * makes calls before the toolbar buttons exist do nothing.
   */
  public void updateLocale(Locale l) {
    if (l != null)
      Strings.getDefaultStrings().setLocale(l);

    if (handButton != null) {
      if (l != null) {
        handButton.updateLocale(l);
        magnifyButton.updateLocale(l);
      }

      setTitle(Strings.Get("ExportDialog.ExportTitle"));
      cancelButton.setText(Strings.Get("ExportDialog.CancelButton"));
      cancelButton.setToolTipText(Strings.Get("ExportDialog.CancelButtonTip"));
      exportButton.setText(Strings.Get("ExportDialog.ExportButton"));
      exportButton.setToolTipText(Strings.Get("ExportDialog.ExportButtonTip"));
      formatLabel.setText(Strings.Get("ExportDialog.FormatLabel"));
    }
  }
}
