/*
 * Builds a two-slider panel for a Pastel filter. The row labelled Amount drives the stroke width
 * and the row labelled Length drives the stroke, each ranging from 0 to 1. Slider changes are
 * written into the filter and reported through fireChangeListener. updatePanel copies the filter's
 * values back into the sliders, with the adjustingControls flag raised so those code-driven moves
 * are not written back.
 */
package com.t4l.raster.filters.editors;

import com.t4l.raster.filters.ImageFilter;
import com.t4l.raster.filters.Pastel;
import com.t4l.swing.FloatSlider;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class PastelEditor extends ImageFilterEditor {

  String AMOUNT_LABEL = "Amount:";
  String STROKE_LABEL = "Length:";
  Pastel filter;
  SimplePanel simplePanel;

  /**
   * The panel is built only after the filter field is assigned, but updatePanel must be called
   * before the sliders show the filter's values.
   */
  public PastelEditor(Pastel filter) {
    super(filter);
    this.filter = filter;
    simplePanel = new SimplePanel();
  }

  boolean adjustingControls = false;

  class SimplePanel extends JPanel {
    FloatSlider amountSlider;
    FloatSlider strokeSlider;

    ChangeListener changeListener = new ChangeListener() {
      public void stateChanged(ChangeEvent e) {
        if (adjustingControls)
          return;
        adjustingControls = true;
        Object obj = e.getSource();
        // The stroke slider sets the stroke and the amount slider sets the stroke width.
        if (obj == strokeSlider)
          filter.setStroke(strokeSlider.getFloatValue());
        else if (obj == amountSlider)
          filter.setStrokewidth(amountSlider.getFloatValue());
        // Fires on every event that gets past the flag, even when the value is unchanged or the
        // source is neither slider.
        fireChangeListener(e);
        adjustingControls = false;
      }
    };

    public void updatePanel() {
      adjustingControls = true;
      // Each setFloatValue may raise a change event, which the raised flag causes the listener to
      // ignore.
      strokeSlider.setFloatValue(filter.getStroke());
      amountSlider.setFloatValue(filter.getStrokewidth());
      adjustingControls = false;
    }

    public SimplePanel() {
      super(new GridBagLayout());

      strokeSlider = new FloatSlider(0f, 1f);
      amountSlider = new FloatSlider(0f, 1f);
      strokeSlider.addChangeListener(changeListener);
      amountSlider.addChangeListener(changeListener);

      GridBagConstraints c = new GridBagConstraints();
      c.gridx = 0;
      c.gridy = 0;
      c.weightx = 0;
      c.weighty = 0;
      c.anchor = GridBagConstraints.EAST;
      c.fill = GridBagConstraints.NONE;
      c.insets = ImageFilterEditor.normalInsets;
      // Row 0 pairs the Amount label with amountSlider, and row 1 pairs the Length label with
      // strokeSlider.
      add(new JLabel(AMOUNT_LABEL), c);
      c.gridy++;
      add(new JLabel(STROKE_LABEL), c);
      c.gridy = 0;
      c.gridx++;
      c.anchor = GridBagConstraints.WEST;
      c.fill = GridBagConstraints.BOTH;
      c.weightx = 1;
      add(amountSlider, c);
      c.gridy++;
      add(strokeSlider, c);

      c.gridy++;
      c.gridx = 0;
      // The spanning filler panel with weighty 1 absorbs the spare height so both slider rows stay
      // at the top.
      c.gridwidth = GridBagConstraints.REMAINDER;
      c.weighty = 1;
      add(new JPanel(), c);
    }
  }

  /**
   * PastelEditor has no advanced control panel.
   */
  public JPanel getPanel() {
    return simplePanel;
  }

  public void updatePanel() {
    simplePanel.updatePanel();
  }

  /**
   * Replaces the target filter without refreshing the sliders; call updatePanel afterwards. A null
   * argument reaches getName and throws NullPointerException.
   */
  public void setImageFilter(ImageFilter filter) {
    if (filter instanceof Pastel)
      this.filter = (Pastel) filter;
    else
      throw new IllegalArgumentException(
          "Trying to set an unknown ImageFilter: " + filter.getName());
  }
}
