/*
 * Shows a single slider that sets a ColoredPencil filter's amount between 0 and 1. The slider's
 * listener writes the value into the filter and calls fireChangeListener. updatePanel copies the
 * filter's amount back into the slider, and the shared adjustingControls flag makes the listener
 * ignore that change made from code.
 */
package com.t4l.raster.filters.editors;

import com.t4l.raster.filters.ColoredPencil;
import com.t4l.raster.filters.ImageFilter;
import com.t4l.swing.FloatSlider;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class ColoredPencilEditor extends ImageFilterEditor
{
	
	String AMOUNT_LABEL = "Amount:";
	ColoredPencil filter;
	SimplePanel simplePanel;
	
	public ColoredPencilEditor(ColoredPencil filter)
	{
		super(filter);
		this.filter = filter;
		simplePanel = new SimplePanel();
	}
	
	/**
	 * Set while the listener or updatePanel runs, so a slider change made from code is not written
	 * back to the filter.
	 */
	boolean adjustingControls = false;
	
	class SimplePanel extends JPanel
	{
		
		FloatSlider amountSlider;
		
		ChangeListener changeListener =
			new ChangeListener()
			{
				public void stateChanged(ChangeEvent e)
				{
					if (adjustingControls)
						return;

					adjustingControls = true;
					
					Object obj = e.getSource();
					if (obj == amountSlider)
					{
						filter.setAmount(amountSlider.getFloatValue());
					}

					fireChangeListener(e);
					adjustingControls = false;

					
				}
			};

		public void updatePanel()
		{
			adjustingControls = true;
			amountSlider.setFloatValue(filter.getAmount());
  		    adjustingControls = false;
		}
		
		public SimplePanel()
		{
			super(new GridBagLayout());
			
			// The changeListener field initialiser runs before this constructor body, so the
			// listener attached here is already built.
			amountSlider = new FloatSlider(0.0f, 1.0f);
			amountSlider.addChangeListener(changeListener);
			
			GridBagConstraints c = new GridBagConstraints();
			c.gridx = 0;
			c.gridy = 0;
			c.weightx = 0.0;
			c.weighty = 0.0;
			c.anchor = GridBagConstraints.EAST;
			c.fill = GridBagConstraints.NONE;
			c.insets = ImageFilterEditor.normalInsets;
			
			add(new JLabel(AMOUNT_LABEL), c);
			c.gridx++;
			c.anchor = GridBagConstraints.WEST;
			c.fill = GridBagConstraints.BOTH;
			c.weightx = 1.0;
			add(amountSlider, c);
			
			// An empty filler panel with weighty 1 takes the spare height, so the label and slider
			// stay at the top.
			c.gridy++;
			c.gridx = 0;
			c.gridwidth = GridBagConstraints.REMAINDER;
			c.weighty = 1.0;
			
			add(new JPanel(), c);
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
	 * Accepts only a ColoredPencil, and anything else throws IllegalArgumentException.
	 */
	public void setImageFilter(ImageFilter filter)
	{
		if ((filter instanceof ColoredPencil))
		{
			this.filter = ((ColoredPencil)filter);
		}
		else
		{
			throw new IllegalArgumentException("Trying to set an unknown ImageFilter: " + filter.getName());
		}
	}
}
