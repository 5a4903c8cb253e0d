/*
 * A side-panel editor for the line tool, offered only while the canvas is in LINE_MODE and the
 * leading selection is a VisualImage. Three mutually exclusive toggle buttons choose the line
 * ends, stored as two roaming boolean preferences, and a slider stores the stroke width as a
 * roaming float. Each control writes its preference as soon as it changes. updateSettings reads
 * the preferences back into the controls whenever getComponents or updateComponents is called.
 */
package com.t4l.ib.editors;

import com.t4l.awt.MiscAWT;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.editor.Editor;
import com.t4l.ib.ImageBlender;
import com.t4l.ib.ImageBlenderPreview;
import com.t4l.ib.painttools.Lines;
import com.t4l.image.ImageUtilities;
import com.t4l.prefs.PreferenceManager;
import com.t4l.swing.FloatSlider;
import com.t4l.swing.ScrollablePreview;
import com.t4l.tree.DocumentNode;
import com.t4l.util.Strings;
import com.t4l.visual.VisualImage;
import com.t4l.visual.swing.VisualCanvasPanel;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

@SuppressWarnings("serial")
public class IBLinesEditor extends Editor {
  /**
   * These are localized label texts for the two rows of the panel.
   */
  String SHAPE = Strings.Get("IBLinesEditor.End");
  String STROKEWIDTH = Strings.Get("IBLinesEditor.Width");
  JToggleButton lineButton;
  JToggleButton singleArrowButton;
  JToggleButton doubleArrowButton;
  SimplePanel simplePanel = new SimplePanel();
  FloatSlider thicknessSlider;
  private final boolean adjustingControls = false;

  public IBLinesEditor(ApplicationFrame appFrame) {
    // The editor is tied to a single workspace mode, the line mode.
    super(appFrame, null, new ScrollablePreview.WorkspaceMode[] { ImageBlenderPreview.LINE_MODE });
  }

  public UpdateModel createUpdateModel() {
    return null;
  }

  class SimplePanel extends JPanel {
    public SimplePanel() {
      super(new GridBagLayout());

      ActionListener actionListener;
      // The button that fired selects the flag pair: line clears both flags, single arrow sets
      // only beginarrow, and double arrow sets both.
      actionListener = new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          if (e.getSource().equals(lineButton)) {
            PreferenceManager.roaming.setBoolean(Lines.beginarrow, false);
            PreferenceManager.roaming.setBoolean(Lines.endarrow, false);
          } else if (e.getSource().equals(singleArrowButton)) {
            PreferenceManager.roaming.setBoolean(Lines.beginarrow, true);
            PreferenceManager.roaming.setBoolean(Lines.endarrow, false);
          } else if (e.getSource().equals(doubleArrowButton)) {
            PreferenceManager.roaming.setBoolean(Lines.beginarrow, true);
            PreferenceManager.roaming.setBoolean(Lines.endarrow, true);
          }
        }
      };

      // The icons are loaded from the resources folder beside the ImageBlender class.
      ImageIcon lineButtonIcon = ImageUtilities.getIcon(ImageBlender.class.getResource("resources/line_noarrows.png"));
      ImageIcon singleArrowButtonIcon = ImageUtilities.getIcon(ImageBlender.class.getResource("resources/line_endarrow.png"));
      ImageIcon doubleArrowButtonIcon = ImageUtilities.getIcon(ImageBlender.class.getResource("resources/line_botharrows.png"));
      lineButton = new JToggleButton(lineButtonIcon);
      singleArrowButton = new JToggleButton(singleArrowButtonIcon);
      doubleArrowButton = new JToggleButton(doubleArrowButtonIcon);

      lineButton.addActionListener(actionListener);
      singleArrowButton.addActionListener(actionListener);
      doubleArrowButton.addActionListener(actionListener);

      lineButton.setOpaque(false);
      singleArrowButton.setOpaque(false);
      doubleArrowButton.setOpaque(false);

      lineButton.setRolloverEnabled(true);
      singleArrowButton.setRolloverEnabled(true);
      doubleArrowButton.setRolloverEnabled(true);

      // The group keeps at most one of the three buttons selected.
      ButtonGroup g = new ButtonGroup();
      g.add(lineButton);
      g.add(singleArrowButton);
      g.add(doubleArrowButton);

      // A fixed, non-floatable toolbar holds the three buttons, tinted to match the panel's light
      // orange background.
      final JToolBar weeToolbar = new JToolBar();
      weeToolbar.setFloatable(false);
      weeToolbar.setBackground(ImageBlender.LIGHT_ORANGE);

      weeToolbar.add(lineButton);
      weeToolbar.add(singleArrowButton);
      weeToolbar.add(doubleArrowButton);

      MiscAWT.tintPanel(weeToolbar, ImageBlender.LIGHT_ORANGE);

      // The width range runs from 1 to 50.
      thicknessSlider = new FloatSlider(1f, 50f);

      // Each slider change stores the new width right away, so the line tool reads the latest
      // value from preferences.
      thicknessSlider.addChangeListener(new ChangeListener() {
        public void stateChanged(ChangeEvent event) {
          float v = thicknessSlider.getFloatValue();
          PreferenceManager.roaming.setFloat(Lines.widthsetting, v);
        }
      });

      setOpaque(false);
      GridBagConstraints c = new GridBagConstraints();

      // The layout has two rows. Labels sit right-aligned in column 0 and controls left-aligned in
      // column 1, and the width slider alone stretches horizontally because weightx is 1.
      c.fill = GridBagConstraints.NONE;
      c.gridx = 0;
      c.gridy = 0;
      c.weightx = 0.0;
      c.weighty = 0.0;
      c.gridwidth = 1;
      c.insets = Editor.normalInsets;
      c.anchor = GridBagConstraints.EAST;
      add(new JLabel(SHAPE), c);
      c.gridx++;
      c.anchor = GridBagConstraints.WEST;
      add(weeToolbar, c);

      c.gridwidth = 1;
      c.anchor = GridBagConstraints.EAST;
      c.gridx = 0;
      c.weightx = 0.0;
      c.gridy++;
      add(new JLabel(STROKEWIDTH), c);
      c.gridx++;
      c.anchor = GridBagConstraints.WEST;
      c.fill = GridBagConstraints.HORIZONTAL;
      c.weightx = 1.0;
      add(thicknessSlider, c);
    }
  }

  @Override
  public boolean acceptsSelection() {
    // Acceptance depends only on the leading selection.
    return acceptsLeadingSelection();
  }

  @Override
  public boolean acceptsObject(DocumentNode obj) {
    // If there is no canvas panel, the mode cannot be checked, so nothing is accepted.
    VisualCanvasPanel vcp = appFrame.getVisualCanvasPanel();
    if (vcp == null) {
      return false;
    }
    ScrollablePreview.WorkspaceMode mode = vcp.getMode();
    // A VisualImage is accepted only in line mode. The same image in any other mode returns false.
    if (mode == ImageBlenderPreview.LINE_MODE) {
      return obj instanceof VisualImage;
    }
    return false;
  }

  /**
   * The flags are read in order of priority: endarrow is checked first. For example, endarrow true
   * and beginarrow false still selects the double-arrow button, and only when both are false is
   * the plain line button chosen.
   */
  private void updateSettings() {
    try {
      boolean b = PreferenceManager.roaming.getBoolean(Lines.endarrow, false);
      if (b) {
        doubleArrowButton.setSelected(true);
      } else {
        b = PreferenceManager.roaming.getBoolean(Lines.beginarrow, false);
        if (b) {
          singleArrowButton.setSelected(true);
        } else {
          lineButton.setSelected(true);
        }
      }
      // An unset width defaults to 2.
      float f = PreferenceManager.roaming.getFloat(Lines.widthsetting, 2);
      thicknessSlider.setFloatValue(f);
    } catch (Exception e) {

    }
  }

  public JComponent[][] getComponents() {
    // The controls are refreshed from preferences before the panel is returned, so it shows the
    // stored values.
    updateSettings();
    return new JComponent[][] { { simplePanel } };
  }

  public void updateComponents() {
    updateSettings();
  }
}
