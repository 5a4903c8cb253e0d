/*
 * Builds a Swing panel that edits a Chromakey filter through on/off radio buttons, an eyedropper
 * button, a tolerance slider and an apply-to-all checkbox. Each listener writes the touched
 * control's value into the filter and calls fireChangeListener for slider, radio and eyedropper
 * changes. It then calls updatePanel, which reloads every control from the filter. The
 * adjustingControls flag, shared by both listeners and updatePanel, makes the listeners ignore
 * events raised while code rather than the user is changing controls.
 */
package com.t4l.raster.filters.editors;

import com.t4l.Tech4Learning;
import com.t4l.raster.filters.Chromakey;
import com.t4l.raster.filters.ImageFilter;
import com.t4l.swing.FloatSlider;
import com.t4l.swing.ToolbarButton;
import com.t4l.util.Strings;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JToolBar;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class ChromakeyEditor extends ImageFilterEditor
{
	/**
	 * Filter read and written by every control. setImageFilter swaps it, and the controls show the
	 * new filter's values only after the next updatePanel call.
	 */
	Chromakey filter;
	SimplePanel simplePanel;
	
	public ChromakeyEditor(Chromakey filter)
	{
		super(filter);
		this.filter = filter;
		simplePanel = new SimplePanel();
	}
	
	/**
	 * True while a handler or updatePanel is running. Both listeners return at once when it is
	 * set, so control changes made from code do not loop back into the filter.
	 */
	boolean adjustingControls = false;

	class SimplePanel extends JPanel
	{
		/**
		 * Range -1 to 1, and the value is passed unchanged to setChromaRange.
		 */
		FloatSlider amountSlider =  new FloatSlider(-1.0f, 1.0f);
		
		ToolbarButton eyedropperButton =
				new ToolbarButton(
						Tech4Learning.getIcon("resources/eyedropper.gif"),
						null);
		
		JLabel chromaLabel = new JLabel(Strings.Get("ChromakeyEditor.Label") + ":");
		JRadioButton onButton = new JRadioButton(Strings.Get("ChromakeyEditor.On"));
		JRadioButton offButton = new JRadioButton(Strings.Get("ChromakeyEditor.Off"));
		JLabel chromaColorLabel = new JLabel(Strings.Get("ChromakeyEditor.Choose") + ":");
		JLabel chromaAmontLabel = new JLabel(Strings.Get("ChromakeyEditor.ToleranceLabel") + ":");
		JCheckBox chromaGlobalKey = new JCheckBox(Strings.Get("ChromakeyEditor.ApplyToAllCheckbox"));
		
		ChangeListener changeListener =
				new ChangeListener()
				{
					public void stateChanged(ChangeEvent e)
					{
						if (adjustingControls)
							return;

						adjustingControls = true;
						
						filter.setChromaRange(amountSlider.getFloatValue());
						
						fireChangeListener(e);
						adjustingControls = false;
						// Runs after the flag is cleared but sets it again itself, so the slider
						// value it writes does not re-enter this listener.
						updatePanel();
					}
				};

		ActionListener actionListener =
				new ActionListener()
				{
					public void actionPerformed(ActionEvent e)
					{
						if (adjustingControls)
							return;

						adjustingControls = true;
						
						Object obj = e.getSource();
						boolean needtoupdate = false;
						ChangeEvent evt = null;
						// The eyedropper forces keying on and selects the On button by hand. The
						// event it fires has the string eyedropperButton as its source rather than
						// the button itself.
						if (obj == eyedropperButton)
						{
							needtoupdate = true;
							evt = new ChangeEvent("eyedropperButton");
							filter.setChromaKeying(true);
							onButton.setSelected(true);
						}
						else if (obj == onButton || obj == offButton)
						{
							// Both radio buttons share a ButtonGroup, so for a click on either one
							// the On button's state alone decides whether keying is on.
							filter.setChromaKeying(onButton.isSelected());
							needtoupdate = true;
							evt = new ChangeEvent(obj);
						}
						else if (obj == chromaGlobalKey)
						{
							// The checkbox changes only the filter. needtoupdate stays false, so
							// no change event is fired.
							filter.setGlobalKey(chromaGlobalKey.isSelected());
						}
						
						if (needtoupdate)
							fireChangeListener(evt);
						
						adjustingControls = false;
						updatePanel();
					}
				};
				
		public void updatePanel()
		{
			adjustingControls = true;
			
			onButton.setSelected(filter.isChromaKeying());
			offButton.setSelected(!filter.isChromaKeying());
			
			amountSlider.setFloatValue(filter.getChromaRange());
			// The tolerance slider can be used only while keying is on.
			amountSlider.setEnabled(filter.isChromaKeying());
			
			chromaGlobalKey.setSelected(filter.isGlobalKey());
			
			adjustingControls = false;
		}
		
		public SimplePanel()
		{
			super(new GridBagLayout());
			
			ButtonGroup group = new ButtonGroup();
			group.add(onButton);
			group.add(offButton);
			
			JToolBar weeToolbar = new JToolBar();
			weeToolbar.setFloatable(false);
			weeToolbar.setBorder(new EmptyBorder(0, 0, 0, 0));
			weeToolbar.add(eyedropperButton);
			
			JPanel buttonPanel = new JPanel();
			buttonPanel.add(onButton);
			buttonPanel.add(offButton);
			
			amountSlider.addChangeListener(changeListener);
			
			onButton.addActionListener(actionListener);
			offButton.addActionListener(actionListener);
			eyedropperButton.addActionListener(actionListener);
			chromaGlobalKey.addActionListener(actionListener);
			
			// Labels go in column 0 and controls in column 1. A final empty panel with weighty 1
			// takes the spare height and keeps the rows at the top.
			GridBagConstraints c = new GridBagConstraints();
			c.gridx = 0;
			c.gridy = 0;
			c.weightx = 0.0;
			c.weighty = 0.0;
			c.anchor = GridBagConstraints.WEST;
			c.fill = GridBagConstraints.NONE;
			c.insets = ImageFilterEditor.normalInsets;
			
			add(chromaLabel, c);
			c.gridx++;
			add(buttonPanel, c);
			
			c.gridy++;
			c.gridx = 0;
			add(chromaColorLabel, c);
			c.gridx++;
			c.fill = GridBagConstraints.BOTH;
			c.weightx = 1.0;
			add(weeToolbar, c);
			
			c.gridwidth = 1;
			c.gridy++;
			c.gridx = 0;
			add(chromaAmontLabel, c);
			c.gridx++;
			c.fill = GridBagConstraints.BOTH;
			c.weightx = 1.0;
			
			add(amountSlider, c);
			
			c.gridx = 0;
			c.gridy++;
			c.gridwidth = 2;
			
			add(chromaGlobalKey, c);
			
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
	 * Accepts only a Chromakey, and any other filter throws IllegalArgumentException naming it.
	 */
	public void setImageFilter(ImageFilter filter)
	{
		if ((filter instanceof Chromakey))
		{
			this.filter = ((Chromakey)filter);
		}
		else
		{
			throw new IllegalArgumentException("Trying to set an unknown ImageFilter: " + filter.getName());
		}
	}
}
