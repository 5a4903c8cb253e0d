/*
 * Offers a combo box that chooses the RemoveNoise filter's type from five named methods. A
 * selection is mapped from its display string to a RemoveNoise type constant, and listeners are
 * notified only when the filter's type actually changes. updatePanel maps the filter's type back
 * to its string. An adjustingControls flag stops selections made by code from being written back
 * to the filter.
 */
package com.t4l.raster.filters.editors;

import com.t4l.raster.filters.ImageFilter;
import com.t4l.raster.filters.RemoveNoise;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;

public class RemoveNoiseEditor extends ImageFilterEditor {

  /**
   * The display strings double as the lookup keys, since the listener converts a selection by
   * matching these exact strings.
   */
  String TYPE_LABEL = "Type:";

  String MEAN = "Mean";
  String MEDIAN = "Median";
  String MAX = "Max Value";
  String MIN = "Min Value";
  String ERODE = "Erode";

  RemoveNoise filter;
  SimplePanel simplePanel;

  public RemoveNoiseEditor(RemoveNoise filter) {
    super(filter);
    this.filter = filter;
    simplePanel = new SimplePanel();
  }

  boolean adjustingControls = false;

  class SimplePanel extends JPanel {
    JComboBox<?> typeBox;

    public void updatePanel() {
      adjustingControls = true;
      // A type that matches none of the five constants leaves the box's current selection
      // unchanged.
      int t = filter.getType();
      if (t == RemoveNoise.TYPE_MEAN) {
        typeBox.setSelectedItem(MEAN);
      } else if (t == RemoveNoise.TYPE_MEDIAN) {
        typeBox.setSelectedItem(MEDIAN);
      } else if (t == RemoveNoise.TYPE_MAX) {
        typeBox.setSelectedItem(MAX);
      } else if (t == RemoveNoise.TYPE_MIN) {
        typeBox.setSelectedItem(MIN);
      } else if (t == RemoveNoise.TYPE_ERODE) {
        typeBox.setSelectedItem(ERODE);
      }
      adjustingControls = false;
    }

    public SimplePanel() {
      super(new GridBagLayout());

      // The list order sets the indexes, so index 0, the initial selection, is Mean.
      String list[] = { MEAN, MEDIAN, MAX, MIN, ERODE };
      typeBox = new JComboBox<Object>(list);
      typeBox.setSelectedIndex(0);
      typeBox.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          if (adjustingControls)
            return;
          adjustingControls = true;
          String sel = (String) typeBox.getSelectedItem();
          // -1 marks a selection that matched no known string. Every entry in the list matches
          // one, so the filter is only updated with a real type constant.
          int t = -1;
          if (sel.equals(MEAN))
            t = RemoveNoise.TYPE_MEAN;
          else if (sel.equals(MEDIAN))
            t = RemoveNoise.TYPE_MEDIAN;
          else if (sel.equals(MAX))
            t = RemoveNoise.TYPE_MAX;
          else if (sel.equals(MIN))
            t = RemoveNoise.TYPE_MIN;
          else if (sel.equals(ERODE))
            t = RemoveNoise.TYPE_ERODE;
          if (t > -1) {
            // Setting the same type again does nothing, so re-selecting the current entry notifies
            // no one.
            if (filter.getType() != t) {
              filter.setType(t);
              // The event's source is the combo box itself.
              fireChangeListener(new ChangeEvent(e.getSource()));
            }
          }
          adjustingControls = false;
        }
      });

      GridBagConstraints c = new GridBagConstraints();
      c.gridx = 0;
      c.gridy = 0;
      c.weightx = 0;
      c.weighty = 0;
      c.weightx = 0;
      c.anchor = GridBagConstraints.EAST;
      c.fill = GridBagConstraints.NONE;
      c.insets = ImageFilterEditor.normalInsets;
      add(new JLabel(TYPE_LABEL), c);
      c.gridx++;
      c.anchor = GridBagConstraints.WEST;
      // Column 1 gets weightx 1 and fills its cell, so the combo box takes the extra width.
      c.fill = GridBagConstraints.BOTH;
      c.weightx = 1;
      add(typeBox, c);

      c.gridy++;
      c.gridx = 0;
      // The spanning filler with weighty 1 takes the spare height, which keeps the type row at the
      // top.
      c.gridwidth = GridBagConstraints.REMAINDER;
      c.weighty = 1;
      add(new JPanel(), c);
    }
  }

  /**
   * RemoveNoiseEditor has no advanced control panel.
   */
  public JPanel getPanel() {
    return simplePanel;
  }

  public void updatePanel() {
    simplePanel.updatePanel();
  }

  /**
   * Only the filter reference changes; the box keeps showing the old type until updatePanel runs.
   * A null argument throws NullPointerException from getName.
   */
  public void setImageFilter(ImageFilter filter) {
    if (filter instanceof RemoveNoise)
      this.filter = (RemoveNoise) filter;
    else
      throw new IllegalArgumentException(
          "Trying to set an unknown ImageFilter: " + filter.getName());
  }
}
