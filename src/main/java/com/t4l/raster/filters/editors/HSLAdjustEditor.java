/*
 * Edits an HSLAdjust filter with three sliders for hue, saturation and lightness, each ranging
 * from -1 to 1. Its labels, tooltips and error text are given as string keys instead of fixed
 * text. Each slider change is written into the filter by one shared listener and then forwarded to
 * the editor's change listeners, while updatePanel pushes filter values back into the sliders. The
 * adjustingControls flag stays set for the length of either direction, so the listener skips
 * events raised in the meantime.
 */
package com.t4l.raster.filters.editors;

import com.t4l.editor.Editor;
import com.t4l.i18n.LocalizedFloatSlider;
import com.t4l.i18n.LocalizedLabel;
import com.t4l.raster.filters.HSLAdjust;
import com.t4l.raster.filters.ImageFilter;
import com.t4l.util.Strings;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class HSLAdjustEditor
  extends ImageFilterEditor
{
  /**
   * These fields hold lookup keys, not display text. They are passed to LocalizedLabel and
   * LocalizedFloatSlider when the panel is built.
   */
  String HUE_LABEL_KEY="HSLAdjustEditor.HueLabel";
  String SAT_LABEL_KEY="HSLAdjustEditor.SaturationLabel";
  String LIG_LABEL_KEY="HSLAdjustEditor.LightnessLabel";

  String HUE_TIP="HSLAdjustEditor.HueSliderTooltip";
  String SAT_TIP="HSLAdjustEditor.SaturationSliderSliderTooltip";
  String LIG_TIP="HSLAdjustEditor.LightnessSliderTooltip";

  HSLAdjust filter;
  SimplePanel simplePanel;

  public HSLAdjustEditor(HSLAdjust filter)
  {
    super(filter);
    this.filter=filter;
    simplePanel=new SimplePanel();
  }

  /**
   * Shared by the listener and updatePanel. While it is true, slider events are ignored, so values
   * set from the filter are not written back or fired again.
   */
  boolean adjustingControls=false;

  class SimplePanel extends JPanel
  {
    LocalizedFloatSlider hueSlider;
    LocalizedFloatSlider satSlider;
    LocalizedFloatSlider ligSlider;

    ChangeListener changeListener=new ChangeListener()
    {
      public void stateChanged(ChangeEvent e)
      {
        if (adjustingControls)
          return;
        adjustingControls=true;
        Object obj=e.getSource();
        if (obj==hueSlider)
          filter.setHue(hueSlider.getFloatValue());
        else if (obj==satSlider)
          filter.setSat(satSlider.getFloatValue());
        else if (obj==ligSlider)
          filter.setLig(ligSlider.getFloatValue());
        fireChangeListener(e);
        adjustingControls=false;
      }
    };

    public void updatePanel()
    {
      adjustingControls=true;
      hueSlider.setFloatValue(filter.getHue());
      satSlider.setFloatValue(filter.getSat());
      ligSlider.setFloatValue(filter.getLig());
      adjustingControls=false;
    }

    public SimplePanel()
    {
      super(new GridBagLayout());

      hueSlider=new LocalizedFloatSlider(-1,1,HUE_TIP);
      satSlider=new LocalizedFloatSlider(-1,1,SAT_TIP);
      ligSlider=new LocalizedFloatSlider(-1,1,LIG_TIP);

      hueSlider.addChangeListener(changeListener);
      satSlider.addChangeListener(changeListener);
      ligSlider.addChangeListener(changeListener);

      GridBagConstraints c=new GridBagConstraints();
      c.gridx=0;
      c.gridy=0;
      c.weightx=0;
      c.weighty=0;
      c.anchor=c.EAST;
      c.fill=c.NONE;
      c.insets=ImageFilterEditor.normalInsets;
      // Each label is given Editor.defaultFont explicitly, while the sliders in column 1 get no
      // font setting here.
      LocalizedLabel hueLabel=new LocalizedLabel(HUE_LABEL_KEY);
      hueLabel.setFont(Editor.defaultFont);
      add(hueLabel,c);
      c.gridy++;
      LocalizedLabel satLabel=new LocalizedLabel(SAT_LABEL_KEY);
      satLabel.setFont(Editor.defaultFont);
      add(satLabel,c);
      c.gridy++;
      LocalizedLabel lightLabel=new LocalizedLabel(LIG_LABEL_KEY);
      lightLabel.setFont(Editor.defaultFont);
      add(lightLabel,c);
      c.gridy=0;
      c.gridx++;
      c.anchor=c.WEST;
      c.fill=c.BOTH;
      c.weightx=1;
      add(hueSlider,c);
      c.gridy++;
      add(satSlider,c);
      c.gridy++;
      add(ligSlider,c);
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
   * Only the filter reference is replaced, so call updatePanel afterward to bring the sliders in
   * line. The exception message is the localized error text with the rejected filter's name
   * appended. A null argument throws a NullPointerException at getName instead.
   */
  public void setImageFilter(ImageFilter filter)
  {
    if (filter instanceof HSLAdjust)
    {
      this.filter=(HSLAdjust)filter;
    }
    else
    {
      throw new IllegalArgumentException(
        Strings.Get("HSLAdjustEditor.imageFilterError")
        +filter.getName());
    }
  }
}
