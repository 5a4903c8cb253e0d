/*
 * Builds a Swing panel with two localized sliders that edit a BrightnessContrast filter's
 * brightness and contrast. updatePanel copies both values from the filter into the sliders under
 * the adjustingControls guard. The single ChangeListener tells the sliders apart by event source,
 * writes the matching property to the filter, then calls fireChangeListener. Both directions set
 * the shared flag, so events raised during either one are dropped. setImageFilter swaps only the
 * filter reference, so updatePanel has to follow it before the sliders show the new values.
 */
package com.t4l.raster.filters.editors;

import com.t4l.editor.Editor;
import com.t4l.i18n.LocalizedFloatSlider;
import com.t4l.i18n.LocalizedLabel;
import com.t4l.raster.filters.BrightnessContrast;
import com.t4l.raster.filters.ImageFilter;
import com.t4l.util.Strings;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class BrightnessContrastEditor extends ImageFilterEditor {

  /**
   * Label keys are resolved by LocalizedLabel; the two tip keys are handed to the sliders.
   */
  String BRI_LABEL_KEY = "BrightnessContrastEditor.BrightnessLabel";
  String CON_LABEL_KEY = "BrightnessContrastEditor.ContrastLabel";

  String CON_TIP_KEY = "BrightnessContrastEditor.ContrastSliderTooltip";
  String BRI_TIP_KEY = "BrightnessContrastEditor.BrightnessSliderContrast";

  BrightnessContrast filter;
  // the panel containing the editing controls.
  SimplePanel simplePanel;

  public BrightnessContrastEditor(BrightnessContrast filter) {
    super(filter);
    this.filter = filter;

    simplePanel = new SimplePanel();
  }

  /**
   * True while controls are being set programmatically or listeners are being notified; the
   * listener returns at once while it is set.
   */
  boolean adjustingControls = false; 

  class SimplePanel extends JPanel {
    LocalizedFloatSlider conSlider;
    LocalizedFloatSlider briSlider;

    ChangeListener changeListener;

    public void updatePanel() {
      adjustingControls = true;
      // Both sliders span 0..1 like the filter's properties, so the values are copied unscaled.
      // The order of the two calls does not matter because events are ignored while the guard is
      // up.
      conSlider.setFloatValue(filter.getContrast());
      briSlider.setFloatValue(filter.getBrightness());
      adjustingControls = false;
    }

    public SimplePanel() {
      super(new GridBagLayout());

      changeListener = new ChangeListener() {
        public void stateChanged(ChangeEvent e) {

          if (adjustingControls == true)
            return; // don't trigger when we're adjustingControls controls.
          // Raised before the filter write and the notification, so a slider moved by a downstream
          // listener cannot loop back here.
          adjustingControls = true;

          Object obj = e.getSource();
          // Dispatch is by identity with the two registered sliders; any other source changes
          // nothing on the filter but still triggers notification.
          if (obj == conSlider) {

            filter.setContrast(conSlider.getFloatValue());
          } else if (obj == briSlider) {
            filter.setBrightness(briSlider.getFloatValue());
          }

          // tell the people about the change!
          fireChangeListener(e);
          adjustingControls = false;
        }
      };

      conSlider = new LocalizedFloatSlider(0f, 1f, CON_TIP_KEY);
      briSlider = new LocalizedFloatSlider(0f, 1f, BRI_TIP_KEY);

      conSlider.addChangeListener(changeListener);
      briSlider.addChangeListener(changeListener);

      GridBagConstraints c = new GridBagConstraints();

      // do labels

      c.gridx = 0;
      c.gridy = 0;
      c.weightx = 0.0;
      c.weighty = 0.0;
      c.anchor = GridBagConstraints.EAST;
      c.fill = GridBagConstraints.NONE;
      c.insets = normalInsets;

      LocalizedLabel brightLabel = new LocalizedLabel(BRI_LABEL_KEY);
      brightLabel.setFont(Editor.defaultFont);
      add(brightLabel, c);

      c.gridy++;
      
      LocalizedLabel conLabel = new LocalizedLabel(CON_LABEL_KEY);
      conLabel.setFont(Editor.defaultFont);
      add(conLabel, c);

      // Back to row 0 in column 1, so briSlider sits beside the brightness label and conSlider
      // beside the contrast label.
      c.gridy = 0;
      c.gridx++;

      c.anchor = GridBagConstraints.WEST;
      c.fill = GridBagConstraints.BOTH;
      c.weightx = 1.0;

      add(briSlider, c);

      c.gridy++;
      add(conSlider, c);

      c.gridy++;
      c.gridx = 0;
      // The filler panel spans both columns with weighty 1 and takes the extra height, pinning the
      // slider rows to the top.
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
    // Only a BrightnessContrast is accepted. For any other type, the localized error text has the
    // filter's name appended and is thrown as an IllegalArgumentException.
    if (filter instanceof BrightnessContrast)
      this.filter = (BrightnessContrast) filter;
    else
      throw new IllegalArgumentException(Strings.Get("BrightnessContrastEditor.ImageFilterError")+filter.getName());
  }

}
