/*
 * Builds a Swing panel that edits a Bevel filter's size, depth and angle, and keeps the controls
 * and the filter in step in both directions. updatePanel copies the filter's values into the
 * controls, and one shared ChangeListener writes any user edit back to the filter and then calls
 * fireChangeListener. The adjustingControls flag, shared by both paths, stops each from setting
 * off the other. setImageFilter only swaps the filter reference, so updatePanel has to run
 * afterwards for the controls to show the new filter's values.
 */
package com.t4l.raster.filters.editors;

import com.t4l.raster.filters.Bevel;
import com.t4l.raster.filters.ImageFilter;
import com.t4l.swing.AnglePanel;
import com.t4l.swing.FloatSlider;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * An editor for a Bevel filter.
 */
public class BevelEditor extends ImageFilterEditor {

  String SIZE_LABEL = "Size:";
  String DEPTH_LABEL = "Depth:";
  String ANGLE_LABEL = "Angle:";

  /**
   * The listener and updatePanel read this field when they run, so replacing it in setImageFilter
   * redirects later edits to the new filter.
   */
  Bevel filter;

  // the panel containing the editing controls.
  SimplePanel simplePanel;

  public BevelEditor(Bevel filter) {
    super(filter);
    this.filter = filter;

    simplePanel = new SimplePanel();
  }

  /**
   * Re-entrancy guard shared by updatePanel and the listener: while it is true, change events from
   * the controls are ignored.
   */
  boolean adjustingControls = false; 

  class SimplePanel extends JPanel {
  
    FloatSlider sizeSlider;
    FloatSlider heightSlider;
    AnglePanel anglePanel;

    ChangeListener changeListener;

    public void updatePanel() {
      // Raise the guard so that any change events from programmatic setting are not echoed back
      // into the filter.
      adjustingControls = true;
      // Sliders work in 0..100 while the filter holds a fraction, so a filter height of 0.35 shows
      // as 35; the Depth label sits beside this slider.
      heightSlider.setFloatValue(filter.getHeight() * 100f);
      sizeSlider.setFloatValue(filter.getAmount() * 100f);
      anglePanel.setAngle(filter.getAngle());
      adjustingControls = false;
    }

    public SimplePanel() {
      super(new GridBagLayout());

      changeListener = new ChangeListener() {
        public void stateChanged(ChangeEvent e) {

          if (adjustingControls == true)
            return; // don't trigger when we're adjustingControls controls.
          // Set before writing and firing, so a control changed by a downstream listener cannot
          // re-enter this handler.
          adjustingControls = true;

          Object obj = e.getSource();
          if (obj == heightSlider) {
            // Reverses the scaling: slider value 35 becomes height 0.35.
            filter.setHeight(heightSlider.getFloatValue() / 100.0f);
          } else if (obj == sizeSlider) {
            filter.setAmount(sizeSlider.getFloatValue() / 100.0f);
          } else if (obj == anglePanel) {
            filter.setAngle(anglePanel.getAngle());
          }

          // tell the people about the change!
          fireChangeListener(e);
          adjustingControls = false;
        }
      };

      heightSlider = new FloatSlider(0f, 100f);
      sizeSlider = new FloatSlider(0f, 100f);
      anglePanel = new AnglePanel(true);
      anglePanel.setEditingDisplacement(false);
      anglePanel.setPaintingTicks(false);
      anglePanel.addChangeListener(changeListener);

      heightSlider.addChangeListener(changeListener);
      sizeSlider.addChangeListener(changeListener);

      // Two-column grid: right-aligned labels in column 0, and controls in column 1 that stretch
      // with the width. Rows 0 to 2 hold size, depth and angle.
      GridBagConstraints c = new GridBagConstraints();

      // do labels

      c.gridx = 0;
      c.gridy = 0;
      c.weightx = 0.0;
      c.weighty = 0.0;
      c.anchor = GridBagConstraints.EAST;
      c.fill = GridBagConstraints.NONE;
      c.insets = normalInsets;
      add(new JLabel(SIZE_LABEL), c);

      c.gridy++;
      add(new JLabel(DEPTH_LABEL), c);

      c.gridy++;
      add(new JLabel(ANGLE_LABEL), c);

      // Return to row 0 in column 1, so each control lines up with the label added for it above.
      c.gridy = 0;
      c.gridx++;

      c.anchor = GridBagConstraints.WEST;
      c.fill = GridBagConstraints.BOTH;
      c.weightx = 1.0;

      add(sizeSlider, c);

      c.gridy++;
      add(heightSlider, c);

      c.gridy++;
      add(anglePanel, c);

      // An empty panel spans both columns with weighty 1, takes up the spare height and keeps the
      // rows at the top.
      c.gridy++;
      c.gridx = 0;
      c.gridwidth = GridBagConstraints.REMAINDER;
      c.weighty = 1.0;

      add(new JPanel(), c);

    }
  }

  public JPanel getPanel() {
    return simplePanel;
  }

  public void updatePanel() {
    simplePanel.updatePanel();
  }

  public void setImageFilter(ImageFilter filter) {
    // Only a Bevel is accepted; any other filter type raises IllegalArgumentException carrying
    // that filter's name.
    if (filter instanceof Bevel)
      this.filter = (Bevel) filter;
    else
      throw new IllegalArgumentException("Trying to set an unknown ImageFilter: "+filter.getName());
  }

}
