/*
 * Builds a Swing panel that edits a BlockPrint filter's amount and its foreground and background
 * colours, and syncs them with the filter both ways. updatePanel pushes filter values into the
 * controls with adjustingControls raised, so their events are ignored. User edits arrive through
 * two listeners, a ChangeListener for the slider and an ActionListener for the two colour wells.
 * Each listener updates the filter and then notifies this editor's listeners through
 * fireChangeListener. setImageFilter only replaces the filter reference, so updatePanel must
 * follow it before the controls reflect the new filter.
 */
package com.t4l.raster.filters.editors;

import com.t4l.raster.filters.BlockPrint;
import com.t4l.raster.filters.ImageFilter;
import com.t4l.swing.ColorWell;
import com.t4l.swing.FloatSlider;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Editor for the BlockPrint filter.
 */
public class BlockPrintEditor extends ImageFilterEditor {
  String AMOUNT_LABEL = "Amount:";
  String FGCOLOR_LABEL = "Foreground Color";
  String BGCOLOR_LABEL = "Background Color";

  BlockPrint filter;
  // the panel containing the editing controls.
  SimplePanel simplePanel;

  public BlockPrintEditor(BlockPrint filter) {
    super(filter);
    this.filter = filter;

    simplePanel = new SimplePanel();
  }

  /**
   * Shared guard: updatePanel and both listeners set it, so programmatic updates and nested
   * notifications are not fed back into the filter.
   */
  boolean adjustingControls = false; 

  class SimplePanel extends JPanel {
    FloatSlider amountSlider;
    ColorWell fgcolorwell;
    ColorWell bgcolorwell;

    ChangeListener changeListener;
    ActionListener actionListener;

    public void updatePanel() {
      adjustingControls = true;
      // The slider range matches the filter's amount directly (0..1), so no scaling is applied:
      // 0.4 shows as 0.4.
      amountSlider.setFloatValue(filter.getAmount());
      fgcolorwell.setColor(filter.getFgcolor());
      bgcolorwell.setColor(filter.getBgcolor());
      adjustingControls = false;
    }

    public SimplePanel() {
      super(new GridBagLayout());

      changeListener = new ChangeListener() {
        public void stateChanged(ChangeEvent e) {

          // Only amountSlider is registered with this listener, so any event that gets past the
          // guard comes from the slider.
          if (adjustingControls == true)
            return; // don't trigger when we're adjustingControls controls.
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

      actionListener = new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          // Colour wells report through ActionEvents, so they need this separate listener that
          // shares the same guard.
          if (adjustingControls == true)
            return; // don't trigger when we're adjustingControls controls.
          adjustingControls = true;

          Object obj = e.getSource();

          boolean needtoupdate = false;

          if (obj == fgcolorwell) {
            // The filter changes only when the well's colour differs by equals. Choosing white
            // when the filter is already white sends no event.
            if (!filter.getFgcolor().equals(fgcolorwell.getColor())) {
              filter.setFgcolor(fgcolorwell.getColor());
              needtoupdate = true;
            }
          } else if (obj == bgcolorwell) {
            if (!filter.getBgcolor().equals(bgcolorwell.getColor())) {
              filter.setBgcolor(bgcolorwell.getColor());
              needtoupdate = true;
            }
          }

          if (needtoupdate) {
            // fireChangeListener takes a ChangeEvent, so the action's source is wrapped in a new
            // one.
            fireChangeListener(new ChangeEvent(e.getSource()));
          }
          adjustingControls = false;
        }
      };

      amountSlider = new FloatSlider(0f, 1f);
      amountSlider.addChangeListener(changeListener);

      // Both wells start white; they show the filter's colours only after updatePanel runs.
      fgcolorwell = new ColorWell(Color.white);
      bgcolorwell = new ColorWell(Color.white);

      fgcolorwell.addActionListener(actionListener);
      bgcolorwell.addActionListener(actionListener);

      // Three rows, each with a right-aligned label in column 0 and a stretching control in column
      // 1, for the amount, foreground colour and background colour in that order.
      GridBagConstraints c = new GridBagConstraints();

      // Do row 1
      c.gridx = 0;
      c.gridy = 0;
      c.weightx = 0.0;
      c.weighty = 0.0;
      c.anchor = GridBagConstraints.EAST;
      c.fill = GridBagConstraints.NONE;
      c.insets = normalInsets;
      add(new JLabel(AMOUNT_LABEL), c);

      c.gridx++;
      c.anchor = GridBagConstraints.WEST;
      c.fill = GridBagConstraints.BOTH;
      c.weightx = 1.0;
      add(amountSlider, c);

      c.gridy++;

      // do row 2
      c.gridx = 0;

      // Constraints are reset for each row because the previous row left weightx at 1 and fill at
      // BOTH for its control.
      c.weighty = 0.0;
      c.weightx = 0.0;
      c.anchor = GridBagConstraints.EAST;
      c.fill = GridBagConstraints.NONE;
      c.insets = normalInsets;
      add(new JLabel(FGCOLOR_LABEL), c);

      c.gridx++;
      c.anchor = GridBagConstraints.WEST;
      c.fill = GridBagConstraints.BOTH;
      c.weightx = 1.0;
      add(fgcolorwell, c);

      // do row 3
      c.gridy++;
      c.gridx = 0;

      c.weighty = 0.0;
      c.weightx = 0.0;
      c.anchor = GridBagConstraints.EAST;
      c.fill = GridBagConstraints.NONE;
      c.insets = normalInsets;
      add(new JLabel(BGCOLOR_LABEL), c);

      c.gridx++;
      c.anchor = GridBagConstraints.WEST;
      c.fill = GridBagConstraints.BOTH;
      c.weightx = 1.0;
      add(bgcolorwell, c);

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
    // Only a BlockPrint is accepted; any other filter type raises IllegalArgumentException
    // carrying that filter's name.
    if (filter instanceof BlockPrint)
      this.filter = (BlockPrint) filter;
    else
      throw new IllegalArgumentException("Trying to set an unknown ImageFilter: "+filter.getName());
  }

}
