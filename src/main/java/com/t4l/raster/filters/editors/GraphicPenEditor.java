/*
 * Builds a Swing panel with two sliders, each ranging from 0 to 1, that edit a GraphicPen filter's
 * amount and stroke length. Slider moves go through one shared listener, which writes the value
 * into the filter and then forwards the event to the editor's change listeners. updatePanel goes
 * the other way, copying the filter's values into the sliders. The adjustingControls flag, shared
 * by both directions, keeps either path from setting off the other.
 */
package com.t4l.raster.filters.editors;

import com.t4l.raster.filters.GraphicPen;
import com.t4l.raster.filters.ImageFilter;
import com.t4l.swing.FloatSlider;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class GraphicPenEditor
  extends ImageFilterEditor
{
  String AMOUNT_LABEL="Amount:";
  String STROKE_LABEL="Length:";

  GraphicPen filter;
  SimplePanel simplePanel;

  public GraphicPenEditor(GraphicPen filter)
  {
    super(filter);
    this.filter=filter;
    simplePanel=new SimplePanel();
  }

  /**
   * True while either direction is running, and events that arrive then are dropped. This way a
   * slider change made from code is neither written back to the filter nor fired again.
   */
  boolean adjustingControls=false;

  class SimplePanel extends JPanel
  {
    FloatSlider amountSlider;
    FloatSlider strokeSlider;

    ChangeListener changeListener=new ChangeListener()
    {
      public void stateChanged(ChangeEvent e)
      {
        if (adjustingControls)
          return;
        adjustingControls=true;
        Object obj=e.getSource();
        if (obj==strokeSlider)
          filter.setStroke(strokeSlider.getFloatValue());
        else if (obj==amountSlider)
          filter.setAmount(amountSlider.getFloatValue());
        fireChangeListener(e);
        adjustingControls=false;
      }
    };

    public void updatePanel()
    {
      adjustingControls=true;
      strokeSlider.setFloatValue(filter.getStroke());
      amountSlider.setFloatValue(filter.getAmount());
      adjustingControls=false;
    }

    public SimplePanel()
    {
      super(new GridBagLayout());

      strokeSlider=new FloatSlider(0,1);
      amountSlider=new FloatSlider(0,1);

      strokeSlider.addChangeListener(changeListener);
      amountSlider.addChangeListener(changeListener);

      GridBagConstraints c=new GridBagConstraints();
      c.gridx=0;
      c.gridy=0;
      c.weightx=0;
      c.weighty=0;
      c.anchor=c.EAST;
      c.fill=c.NONE;
      c.insets=ImageFilterEditor.normalInsets;
      add(new JLabel(AMOUNT_LABEL),c);
      c.gridy++;
      add(new JLabel(STROKE_LABEL),c);
      c.gridy=0;
      c.gridx++;
      c.anchor=c.WEST;
      c.fill=c.BOTH;
      c.weightx=1;
      add(amountSlider,c);
      c.gridy++;
      add(strokeSlider,c);
      c.gridy++;
      c.gridx=0;
      // This empty filler spans the row and takes all vertical weight, which keeps the
      // controls at the top.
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
   * Only this editor's own filter reference changes, so call updatePanel afterward to make the
   * sliders show the new filter's values. A null argument fails the instanceof test and then
   * throws a NullPointerException from getName.
   */
  public void setImageFilter(ImageFilter filter)
  {
    if (filter instanceof GraphicPen)
    {
      this.filter=(GraphicPen)filter;
    }
    else
    {
      throw new IllegalArgumentException(
        "Trying to set an unknown ImageFilter: "+filter.getName());
    }
  }
}
