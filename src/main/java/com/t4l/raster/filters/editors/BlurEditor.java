/*
 * Builds a one-slider Swing panel that edits a Blur filter's amount, with label and tooltip text
 * looked up through localization keys. updatePanel copies the filter's amount into the slider
 * while adjustingControls is raised, so the resulting event is ignored. A user move of the slider
 * passes through the ChangeListener, which sets the amount on the filter and then calls
 * fireChangeListener. setImageFilter only swaps the filter reference, so updatePanel is needed
 * afterwards to show the new amount.
 */
package com.t4l.raster.filters.editors;

import com.t4l.editor.Editor;
import com.t4l.i18n.LocalizedFloatSlider;
import com.t4l.i18n.LocalizedLabel;
import com.t4l.raster.filters.Blur;
import com.t4l.raster.filters.ImageFilter;
import com.t4l.util.Strings;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class BlurEditor extends ImageFilterEditor {
  String AMOUNT_LABEL_KEY = "Blur.Amount";
  String AMOUNT_TIP_KEY = "Blur.AmountSliderTip";

  Blur filter;
  // the panel containing the editing controls.
  SimplePanel simplePanel;

  public BlurEditor(Blur filter) {
    super(filter);
    this.filter = filter;

    simplePanel = new SimplePanel();
  }

  /**
   * Guard shared by updatePanel and the listener to stop programmatic slider updates from being
   * written back into the filter.
   */
  boolean adjustingControls = false; 

  class SimplePanel extends JPanel {
    LocalizedFloatSlider amountSlider;

    ChangeListener changeListener;

    public void updatePanel() {
      adjustingControls = true;
      // The slider's 0..1 range matches the filter's amount, so the value passes through unscaled.
      amountSlider.setFloatValue(filter.getAmount());
      adjustingControls = false;
    }

    public SimplePanel() {
      super(new GridBagLayout());

      changeListener = new ChangeListener() {
        public void stateChanged(ChangeEvent e) {

          if (adjustingControls == true)
            return; // don't trigger when we're adjustingControls controls.
          // Held true while listeners are notified, so a nested change to the slider does not
          // re-enter.
          adjustingControls = true;

          Object obj = e.getSource();
          if (obj == amountSlider) {
            filter.setAmount(amountSlider.getFloatValue());
          } 

          // tell the people about the change!
          fireChangeListener(e);
          adjustingControls = false;
        }
      };

      // The tip key is passed to the localized slider; the label text below comes from
      // AMOUNT_LABEL_KEY.
      amountSlider = new LocalizedFloatSlider(0f, 1f, AMOUNT_TIP_KEY);
      amountSlider.addChangeListener(changeListener);

      GridBagConstraints c = new GridBagConstraints();

      // Do row 1
      c.gridx = 0;
      c.gridy = 0;
      c.weightx = 0.0;
      c.weighty = 0.0;
      c.anchor = GridBagConstraints.EAST;
      c.fill = GridBagConstraints.NONE;
      c.insets = normalInsets;
      // The label text is looked up in the default strings table under the key, and the label uses
      // the editor's shared font.
      LocalizedLabel label = new LocalizedLabel(Strings.getDefaultStrings(), AMOUNT_LABEL_KEY);
      label.setFont(Editor.defaultFont);
      add(label, c);

      c.gridx++;
      c.anchor = GridBagConstraints.WEST;
      c.fill = GridBagConstraints.BOTH;
      c.weightx = 1.0;
      add(amountSlider, c);

      c.gridy++;

      c.gridx = 0;

      // row of space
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
    // Only a Blur is accepted; any other filter type raises IllegalArgumentException carrying that
    // filter's name.
    if (filter instanceof Blur)
      this.filter = (Blur) filter;
    else
      throw new IllegalArgumentException("Trying to set an unknown ImageFilter: "+filter.getName());
  }

}
