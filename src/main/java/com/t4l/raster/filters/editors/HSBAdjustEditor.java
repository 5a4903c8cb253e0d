/*
 * Edits an HSBAdjust filter through a panel of three sliders for hue, saturation and brightness,
 * each ranging from -1 to 1. A single listener maps the event source to the matching setter, then
 * passes the event on to the editor's registered change listeners. updatePanel copies the filter's
 * current values back into the sliders. The shared adjustingControls flag makes each direction
 * ignore the slider events the other produces.
 */
package com.t4l.raster.filters.editors;

import com.t4l.raster.filters.HSBAdjust;
import com.t4l.raster.filters.ImageFilter;
import com.t4l.swing.FloatSlider;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class HSBAdjustEditor
  extends ImageFilterEditor
{
  String HUE_LABEL="Hue:";
  String SAT_LABEL="Saturation:";
  String BRI_LABEL="Brightness:";

  HSBAdjust filter;
  SimplePanel simplePanel;

  public HSBAdjustEditor(HSBAdjust filter)
  {
    super(filter);
    this.filter=filter;
    simplePanel=new SimplePanel();
  }

  boolean adjustingControls=false;

  class SimplePanel extends JPanel
  {
    FloatSlider hueSlider;
    FloatSlider satSlider;
    FloatSlider briSlider;

    ChangeListener changeListener=new ChangeListener()
    {
      public void stateChanged(ChangeEvent e)
      {
        // The early return while the flag is set covers updatePanel's own setFloatValue calls. It
        // also covers any slider change caused by a listener reacting to this event.
        if (adjustingControls)
          return;
        adjustingControls=true;
        Object obj=e.getSource();
        if (obj==hueSlider)
          filter.setHue(hueSlider.getFloatValue());
        else if (obj==satSlider)
          filter.setSat(satSlider.getFloatValue());
        else if (obj==briSlider)
          filter.setBri(briSlider.getFloatValue());
        fireChangeListener(e);
        adjustingControls=false;
      }
    };

    public void updatePanel()
    {
      adjustingControls=true;
      hueSlider.setFloatValue(filter.getHue());
      satSlider.setFloatValue(filter.getSat());
      briSlider.setFloatValue(filter.getBri());
      adjustingControls=false;
    }

    public SimplePanel()
    {
      super(new GridBagLayout());

      hueSlider=new FloatSlider(-1,1);
      satSlider=new FloatSlider(-1,1);
      briSlider=new FloatSlider(-1,1);

      hueSlider.addChangeListener(changeListener);
      satSlider.addChangeListener(changeListener);
      briSlider.addChangeListener(changeListener);

      GridBagConstraints c=new GridBagConstraints();
      c.gridx=0;
      c.gridy=0;
      c.weightx=0;
      c.weighty=0;
      // Column 0 holds right-aligned labels with no horizontal weight. Column 1, set up below,
      // holds the sliders, which take all extra width.
      c.anchor=c.EAST;
      c.fill=c.NONE;
      c.insets=ImageFilterEditor.normalInsets;
      add(new JLabel(HUE_LABEL),c);
      c.gridy++;
      add(new JLabel(SAT_LABEL),c);
      c.gridy++;
      add(new JLabel(BRI_LABEL),c);
      c.gridy=0;
      c.gridx++;
      c.anchor=c.WEST;
      c.fill=c.BOTH;
      c.weightx=1;
      add(hueSlider,c);
      c.gridy++;
      add(satSlider,c);
      c.gridy++;
      add(briSlider,c);
      c.gridy++;
      c.gridx=0;
      // REMAINDER filler with weighty 1 absorbs extra height so the rows stay at the top.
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
   * Swaps the filter reference only, so the sliders keep showing the old values until updatePanel
   * runs.
   */
  public void setImageFilter(ImageFilter filter)
  {
    if (filter instanceof HSBAdjust)
    {
      this.filter=(HSBAdjust)filter;
    }
    else
    {
      throw new IllegalArgumentException(
        "Trying to set an unknown ImageFilter: "+filter.getName());
    }
  }
}
