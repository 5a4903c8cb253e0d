/*
 * Builds the Swing settings panel for an Opacity filter: one labelled slider over 0 to 1 whose
 * value becomes the filter's amount. Slider moves write the amount and pass the event on via
 * fireChangeListener. updatePanel sets the slider from the filter's amount with the
 * adjustingControls flag raised, so that update is not treated as a user edit.
 */
package com.t4l.raster.filters.editors;

import com.t4l.raster.filters.ImageFilter;
import com.t4l.raster.filters.Opacity;
import com.t4l.swing.FloatSlider;
import com.t4l.util.Strings;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class OpacityEditor extends ImageFilterEditor {
	/**
	 * Looked up once per editor instance during field initialisation, before the constructor body
	 * builds the panel that uses it.
	 */
	String OPACITY_LABEL = Strings.Get("OpacityEditor.Label");

	Opacity filter;

	SimplePanel simplePanel;

	public OpacityEditor(Opacity filter) {
		super(filter);
		this.filter = filter;
		simplePanel = new SimplePanel();
	}

	boolean adjustingControls = false;

	/** JPanel containing a slider. */
	class SimplePanel extends JPanel {
		FloatSlider slider;

		ChangeListener changeListener = new ChangeListener() {
			@Override
			public void stateChanged(ChangeEvent e) {
				if (adjustingControls)
					return;
				adjustingControls = true;
				Object obj = e.getSource();
				if (obj == slider)
					filter.setAmount(slider.getFloatValue());
				fireChangeListener(e);
				adjustingControls = false;
			}
		};

		public void updatePanel() {
			adjustingControls = true;
			slider.setFloatValue(filter.getAmount());
			adjustingControls = false;
		}

		public SimplePanel() {
			super(new GridBagLayout());
			slider = new FloatSlider(0, 1);
			slider.setToolTipText(Strings.Get("OpacityEditor.SliderTooltip"));
			slider.addChangeListener(changeListener);
			GridBagConstraints c = new GridBagConstraints();
			c.gridx = 0;
			c.gridy = 0;
			c.weightx = 0;
			c.weighty = 0;
			// The label goes in column 0 anchored east. The slider in column 1 takes all extra
			// width, and the filler row below takes the spare height.
			c.anchor = GridBagConstraints.EAST;
			c.fill = GridBagConstraints.NONE;
			c.insets = ImageFilterEditor.normalInsets;
			add(new JLabel(OPACITY_LABEL), c);
			c.gridy = 0;
			c.gridx++;
			c.anchor = GridBagConstraints.WEST;
			c.fill = GridBagConstraints.BOTH;
			c.weightx = 1;
			add(slider, c);
			c.gridy++;
			c.gridx = 0;
			c.gridwidth = GridBagConstraints.REMAINDER;
			c.weighty = 1;
			add(new JPanel(), c);
		}
	}

	@Override
	public JPanel getPanel() {
		return simplePanel;
	}

	@Override
	public void updatePanel() {
		simplePanel.updatePanel();
	}

	@Override
	public void setImageFilter(ImageFilter filter) {
		// Any other filter type is rejected, with a localized message followed by the filter's
		// name.
		if (filter instanceof Opacity)
			this.filter = (Opacity) filter;
		else
			throw new IllegalArgumentException(Strings.Get("OpacityEditor.UnknownFilterError") + filter.getName());
	}
}
