/*
 * Edits a Jumble filter through an amount slider ranging from 0 to 1 and a combo box that chooses
 * offset or shuffle mode. Slider changes arrive through a ChangeListener and combo selections
 * through an ActionListener; both write into the filter and forward a ChangeEvent to the editor's
 * change listeners. updatePanel sets both controls from the filter. The shared adjustingControls
 * flag keeps those updates made from code from looping back into the filter or the listeners.
 */
package com.t4l.raster.filters.editors;

import com.t4l.raster.filters.ImageFilter;
import com.t4l.raster.filters.Jumble;
import com.t4l.swing.FloatSlider;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class JumbleEditor
  extends ImageFilterEditor
{
  String AMOUNT_LABEL="Amount:";
  String MODE_LABEL="Mode:";
  String MODE_OFFSET_ITEM="Offset";
  String MODE_SHUFFLE_ITEM="Shuffle";

  Jumble filter;
  SimplePanel simplePanel;

  public JumbleEditor(Jumble filter)
  {
    super(filter);
    this.filter=filter;
    simplePanel=new SimplePanel();
  }

  boolean adjustingControls=false;

  class SimplePanel extends JPanel
  {
    FloatSlider amountSlider;
    JComboBox modeCombo;

    ChangeListener changeListener=new ChangeListener()
    {
      public void stateChanged(ChangeEvent e)
      {
        if (adjustingControls)
          return;
        adjustingControls=true;
        Object obj=e.getSource();
        if (obj==amountSlider)
          filter.setAmount(amountSlider.getFloatValue());
        fireChangeListener(e);
        adjustingControls=false;
      }
    };

    ActionListener actionListener=new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        if (adjustingControls)
          return;
        adjustingControls=true;
        Object obj=e.getSource();
        if (obj==modeCombo)
        {
          // The reference comparison matches because the combo holds the same String objects that
          // were added from these fields, and getSelectedItem returns one of them.
          if (modeCombo.getSelectedItem()==MODE_OFFSET_ITEM)
          {
            filter.setMode(Jumble.MODE_OFFSET);
          }
          else if (modeCombo.getSelectedItem()==MODE_SHUFFLE_ITEM)
          {
            filter.setMode(Jumble.MODE_SHUFFLE);
          }
        }
        // The combo supplies an ActionEvent, so a new ChangeEvent with the combo as its source is
        // built for the change listeners. It is sent even when neither mode item matched.
        fireChangeListener(new ChangeEvent(obj));
        adjustingControls=false;
      }
    };

    public void updatePanel()
    {
      // The guard prevents the slider and combo updates from being reapplied to the filter or
      // fired to listeners.
      adjustingControls=true;
      amountSlider.setFloatValue(filter.getAmount());
      // Any mode other than shuffle shows as Offset, so an unrecognized mode value selects the
      // first item.
      if (filter.getMode()==Jumble.MODE_SHUFFLE)
        modeCombo.setSelectedItem(MODE_SHUFFLE_ITEM);
      else
        modeCombo.setSelectedItem(MODE_OFFSET_ITEM);
      adjustingControls=false;
    }

    public SimplePanel()
    {
      super(new GridBagLayout());

      amountSlider=new FloatSlider(0,1);

      amountSlider.addChangeListener(changeListener);

      modeCombo=new JComboBox();
      modeCombo.addItem(MODE_OFFSET_ITEM);
      modeCombo.addItem(MODE_SHUFFLE_ITEM);
      modeCombo.addActionListener(actionListener);
      // Widens the combo by 10 pixels beyond its preferred width and uses that size as its minimum
      // too, so the layout cannot shrink it below that.
      Dimension d=modeCombo.getPreferredSize();
      d=new Dimension(d.width+10,d.height);
      modeCombo.setPreferredSize(d);
      modeCombo.setMinimumSize(d);

      GridBagConstraints c=new GridBagConstraints();
      c.gridx=0;
      c.gridy=0;
      c.weightx=0;
      c.weighty=0;
      c.anchor=c.EAST;
      c.fill=c.NONE;
      c.insets=ImageFilterEditor.normalInsets;
      add(new JLabel(AMOUNT_LABEL),c);
      c.gridx++;
      c.anchor=c.WEST;
      c.fill=c.BOTH;
      c.weightx=1;
      add(amountSlider,c);

      c.gridy++;
      c.gridx=0;
      // The slider row left weightx at 1 and fill at BOTH, and both are reset here. As a result
      // the mode label and the combo sit at their own sizes rather than stretching.
      c.weightx=0;
      c.anchor=c.EAST;
      c.fill=c.NONE;
      c.insets=ImageFilterEditor.normalInsets;
      add(new JLabel(MODE_LABEL),c);
      c.gridx++;
      c.anchor=c.WEST;
      add(modeCombo,c);

      c.gridy++;
      c.gridx=0;
      c.gridwidth=GridBagConstraints.REMAINDER;
      c.weighty=1;
      add(new JPanel(),c);

    }

  }

  public JPanel getPanel()
  {
    return simplePanel;
  }

  public void updatePanel()
  {
    simplePanel.updatePanel();
  }

  /**
   * Replaces only the filter reference, so call updatePanel to make the slider and combo reflect
   * the new filter.
   */
  public void setImageFilter(ImageFilter filter)
  {
    if (filter instanceof Jumble)
    {
      this.filter=(Jumble)filter;
    }
    else
    {
      throw new IllegalArgumentException(
        "Trying to set an unknown ImageFilter: "+filter.getName());
    }
  }
}
