/*
 * Builds and runs the QuickTime movie options in an export dialog: a file-type combo box, labels
 * describing the video and audio settings, an optional settings button and a combo box of size
 * presets. The constructor fills the file types, picks the preferred one from roaming preferences
 * and shows its settings. Picking a file type reloads those settings into the labels and the
 * exporter's size spinners. Picking a size preset rescales the document's dimensions onto the
 * exporter and then calls updateControls, which rebuilds the size combo box. The adjustingControls
 * counter keeps that rebuild from re-entering the listener.
 */
package com.t4l.export;

import com.t4l.animation.export.QTAnimationExporter;
import com.t4l.animation.export.QuicktimeSettings;
import com.t4l.awt.InspectorLayout;
import com.t4l.i18n.LocalizedButton;
import com.t4l.i18n.LocalizedComboBox;
import com.t4l.i18n.LocalizedLabel;
import com.t4l.i18n.LocalizedString;
import com.t4l.prefs.PreferenceManager;
import com.t4l.qt.MiscQT;
import com.t4l.util.Strings;
import com.t4l.window.WindowManager;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Arrays;
import java.util.Vector;

import javax.swing.JFrame;
import javax.swing.JLabel;

import quicktime.std.qtcomponents.MovieExporter;

public class MovieExporterViewer
{
  // Parent
  private Exporter movieExporter;

  // Utilities
  private QTAnimationExporter qtAnimationExporter;

  LocalizedLabel fileTypeLabel = new LocalizedLabel("PixieExportDialog.movieFileType");
  LocalizedComboBox fileType = new LocalizedComboBox("PixieExportDialog.movieFileTypeTip");

  LocalizedLabel audioLabelID = new LocalizedLabel("PixieExportDialog.audioLabel");
  JLabel audioLabel = new JLabel();

  LocalizedLabel videoLabelID = new LocalizedLabel("PixieExportDialog.videoLabel");
  JLabel videoLabel = new JLabel();

  LocalizedButton changeSettingsButton = new LocalizedButton("PixieExportDialog.changeSettingsButton");


  // Size presets pull-down
  LocalizedComboBox sizeComboBox = new LocalizedComboBox("PixieExportDialog.sizeComboBox");
  private LocalizedString.Basic sizeActual = new LocalizedString.Basic("PixieExportDialog.sizeComboBox.actual");
  private LocalizedString.Basic sizeSmall  = new LocalizedString.Basic("PixieExportDialog.sizeComboBox.small");
  private LocalizedString.Basic sizeMedium = new LocalizedString.Basic("PixieExportDialog.sizeComboBox.medium");
  private LocalizedString.Basic sizeLarge  = new LocalizedString.Basic("PixieExportDialog.sizeComboBox.large");
  private LocalizedString.Basic sizeCustom = new LocalizedString.Basic("PixieExportDialog.sizeComboBox.custom");

  /**
   * Nesting depth of updateControls; while above zero, both the listener and updateControls return
   * at once, so selection events fired by rebuilding the size combo box are ignored.
   */
  int adjustingControls;

  ActionListener actionListener = new ActionListener()
  {
    @Override
    public void actionPerformed(ActionEvent e)
    {
      if (adjustingControls > 0)
        return;

      if( e.getSource() == fileType )
      {
        updateMovieDescription();
      }
      else if( e.getSource() == changeSettingsButton )
      {
        // The item text is the upper-cased suffix added in the constructor.
        String suffix = fileType.getSelectedItem().toString();
        qtAnimationExporter.editMovieType(suffix, (JFrame)WindowManager.getForemostFrame(), null, PreferenceManager.roaming);
        updateMovieDescription();
      }
      else if (e.getSource() == sizeComboBox)
      {
        Exportable doc = movieExporter.getDocument();
        // Presets bound the larger side; e.g. a 1280x720 document with Medium gives newMax 640,
        // ratio 0.5, width 640 and height 360, with the +0.5 rounding to the nearest pixel.
        int maxDimension = Math.max(doc.getWidth(), doc.getHeight());
        int newMax;

        if (sizeComboBox.getSelectedItem() == sizeSmall)
        {
          newMax = 320;
        }
        else if (sizeComboBox.getSelectedItem() == sizeMedium)
        {
          newMax = 640;
        }
        else if (sizeComboBox.getSelectedItem() == sizeLarge)
        {
          newMax = 800;
        }
        else if (sizeComboBox.getSelectedItem() == sizeActual)
        {
          newMax = maxDimension;
        }
        else if (sizeComboBox.getSelectedItem() == sizeCustom)
        {
          // Custom keeps the current size.
          return;
        }
        else
        {
          // An unrecognised item falls back to the document width as the new larger side.
          System.err.println("MovieExporterControls: warning, unexpected item: " + sizeComboBox.getSelectedItem());
          newMax = doc.getWidth();
        }

        double ratio = (double)newMax / (double)maxDimension;
        movieExporter.setWidth(new Integer((int)(doc.getWidth() * ratio + 0.5)));
        movieExporter.setHeight(new Integer((int)(doc.getHeight() * ratio + 0.5)));
        // The stored ratio is always the document's own aspect, e.g. 1280/720 ≈ 1.778, whatever
        // preset was chosen.
        movieExporter.setRatio(new Double((double)doc.getWidth() / (double)doc.getHeight()));

        // Rebuilding the combo box reselects the preset that matches the new size, with events
        // suppressed by adjustingControls.
        updateControls();   // Updates sizeComboBox too
      }
    }
  };


  /***************************************************************************
   * Construction
   **************************************************************************/

  public
  MovieExporterViewer(Exporter movieExporter, QTAnimationExporter qtAnimationExporter)
  {
    this.movieExporter = movieExporter;
    this.qtAnimationExporter = qtAnimationExporter;

    movieExporter.customSizeCheckbox.setVisible(false);
    movieExporter.autohideCheckbox.setVisible(false);

    String[] formats = qtAnimationExporter.getExportFormats();
    // Sorting in place orders the formats alphabetically before they are filtered and added.
    Arrays.sort(formats);

    /*
     * Remember the previously used file type, so we can default to that
     */
    String desiredSuffix = PreferenceManager.roaming.getString("qtExporter.defaultSuffix", "mp4");
    // Stays -1 when no format matches the stored suffix, leaving the combo box on the first item
    // added.
    int desiredIndex = -1;

    for(int i=0; i<formats.length; i++)
    {
      // DV formats are not offered
      if ( "DV".equalsIgnoreCase(formats[i]) ||
           "DVC".equalsIgnoreCase(formats[i]))
      {
        // NOP
      }
      else
      {
        fileType.addItem( formats[i].toUpperCase() );
      }

      if( formats[i].equalsIgnoreCase(desiredSuffix) )
      {
        // The index comes from the combo box's item count rather than i, because skipped formats
        // shift the positions.
        desiredIndex = fileType.getItemCount()-1;
      }
    }

    if( desiredIndex != -1 )
      fileType.setSelectedIndex(desiredIndex);

    // Listeners are attached only after filling and selecting, so the initial population fires no
    // handler; the description is then loaded explicitly.
    fileType.addActionListener(actionListener);
    sizeComboBox.addActionListener(actionListener);

    changeSettingsButton.addActionListener(actionListener);

    updateMovieDescription();
  }

  public
  String getSuffix()
  {
    return fileType.getSelectedItem().toString();
  }

  void updateMovieDescription()
  {
    // Null when the combo box is empty; the null passes through the mapping below.
    String suffix = (String) fileType.getSelectedItem();

    if (suffix != null)
      suffix = suffix.toLowerCase();

    // Maps the suffix to the QuickTime type: 3gp becomes 3gpp and mp4 becomes mpg4; other suffixes
    // pass through unchanged.
    String macType = suffix;
    if ("3gp".equals(macType)) macType = "3gpp";
    if ("mp4".equals(macType)) macType = "mpg4";

    try
    {
      MovieExporter me = MiscQT.getMovieExporter(macType, "defaults", false, PreferenceManager.roaming);
      String vs = QuicktimeSettings.getVideoString(me, macType);
      String as = QuicktimeSettings.getAudioString(me, macType);

      videoLabel.setText(vs);
      audioLabel.setText(as);

      // Update dimension fields
      Dimension d = QuicktimeSettings.getSize(me, macType);
      // A non-null size means the format fixes the dimensions, so the spinners show it and, with
      // the size combo box, are disabled; otherwise all three are enabled.
      if (d != null)
      {
        movieExporter.widthSpinner.setValue(new Integer(d.width));
        movieExporter.heightSpinner.setValue(new Integer(d.height));
      }

      movieExporter.heightSpinner.setEnabled(d==null);
      movieExporter.widthSpinner.setEnabled(d==null);
      sizeComboBox.setEnabled(d==null);
    }
    catch(Exception e)
    {
      // Any failure while reading settings disables the size controls and shows the
      // unknown-settings text in both labels.
      e.printStackTrace();
      movieExporter.heightSpinner.setEnabled(false);
      movieExporter.widthSpinner.setEnabled(false);
      sizeComboBox.setEnabled(false);

      videoLabel.setText(Strings.Get("PixieExportDialog.unknownSettings"));
      audioLabel.setText(Strings.Get("PixieExportDialog.unknownSettings"));
    }
  }

  public
  void install(InspectorLayout layout)
  {
    // Rows appear in this order: size presets, the exporter's basic controls, file type, video,
    // audio; the settings button is added only when the preference is set (default false).
    layout.addRow(movieExporter.sizeLabel, sizeComboBox, false);
    movieExporter.installBasicControls(layout);

    layout.addRow(fileTypeLabel, fileType, false);

    layout.addRow(videoLabelID, videoLabel, false);
    layout.addRow(audioLabelID, audioLabel, false);
    if (PreferenceManager.roaming.getBoolean("quicktime.enableSettingsDialog", false))
    {
      layout.addRow(null, changeSettingsButton, false);
    }
  }

  // At the end of an operation - sync up the interface controls to the
  // underlying object values
  public
  void updateControls()
  {
    if (adjustingControls > 0)
      return;

    // The increment and the decrement in finally bracket the update, so the counter returns to
    // zero even if an update throws.
    adjustingControls += 1;
    try
    {
      updateSizeComboBox();
      movieExporter.updateBasicControls();

      // Re-enables spinners that updateMovieDescription may have disabled.
      if( !movieExporter.widthSpinner.isEnabled() )
        movieExporter.widthSpinner.setEnabled(true);
      if( !movieExporter.heightSpinner.isEnabled() )
        movieExporter.heightSpinner.setEnabled(true);
    }
    finally
    {
      adjustingControls -= 1;
    }
  }

  /***************************************************************************
   * Accessors
   **************************************************************************/

  protected
  boolean isCustomSizeActive()
  {
    // Always true.
    return true;
  }

  // Update the size combo box to the currently connected movie document
  void updateSizeComboBox()
  {
    int width = movieExporter.getWidth();
    int height = movieExporter.getHeight();
    int max = Math.max(width, height);

    LocalizedString.Basic selectedSize;

    // Custom is offered only when the current size matches no preset, so it appears only while it
    // is the selection.
    Vector<LocalizedString.Basic> comboBoxOptions = new Vector<LocalizedString.Basic>();

    comboBoxOptions.add(sizeActual);
    comboBoxOptions.add(sizeSmall);
    comboBoxOptions.add(sizeMedium);
    comboBoxOptions.add(sizeLarge);

    Exportable doc = movieExporter.getDocument();
    // An exact match with the document is checked first, so a document whose larger side is 640,
    // shown at actual size, selects Actual rather than Medium.
    if (width == doc.getWidth() && height == doc.getHeight())
    {
      selectedSize = sizeActual;
    }
    else if (max == 320)
    {
      selectedSize = sizeSmall;
    }
    else if (max == 640)
    {
      selectedSize = sizeMedium;
    }
    else if (max == 800)
    {
      selectedSize = sizeLarge;
    }
    else
    {
      selectedSize = sizeCustom;
      comboBoxOptions.add(sizeCustom);
    }

    LocalizedString.Basic[] comboBoxOptionsArray = comboBoxOptions.toArray(new LocalizedString.Basic[comboBoxOptions.size()]);
    // Options are ordered with the exporter's comparator; the selected option is then found by
    // identity, so sorting cannot misplace it.
    Arrays.sort(comboBoxOptionsArray, movieExporter.basicStringComparator);

    sizeComboBox.removeAllItems();

    int selectedIndex = -1;

    for (int i = 0; i < comboBoxOptionsArray.length; i++)
    {
      sizeComboBox.addItem(comboBoxOptionsArray[i]);
      if (comboBoxOptionsArray[i] == selectedSize)
      {
        selectedIndex = i;
      }
    }

    // selectedSize is always one of the options added, so a match is always found.
    sizeComboBox.setSelectedIndex(selectedIndex);
  }
}
