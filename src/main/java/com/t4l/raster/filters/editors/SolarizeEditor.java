/*
 * Builds a Swing panel with a single 0-to-1 slider bound to a Solarize filter's amount. User moves
 * go through the change listener into setAmount and then on to the editor's listeners. updatePanel
 * sets the slider from the filter while adjustingControls is true, so the listener drops the
 * change that results. Because the listener reads filter at event time, it follows whatever
 * setImageFilter last assigned.
 */
package com.t4l.raster.filters.editors;

import com.t4l.raster.filters.ImageFilter;
import com.t4l.raster.filters.Solarize;
import com.t4l.swing.FloatSlider;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class SolarizeEditor extends ImageFilterEditor {


	String AMOUNT_LABEL = "Amount:";

	Solarize filter;

	SimplePanel simplePanel;

	public SolarizeEditor(Solarize filter) {
		super( filter );
		this.filter = filter;
		simplePanel = new SimplePanel();
	}

	/**
	 * This guard is true while the listener or updatePanel is handling the slider. It blocks
	 * nested events so the filter is not set twice and listeners are not notified twice.
	 */
	boolean adjustingControls = false;

	class SimplePanel extends JPanel {
		FloatSlider amountSlider;

		ChangeListener changeListener = new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				if ( adjustingControls )
					return;
				adjustingControls = true;
				Object obj = e.getSource();
				if ( obj == amountSlider )
					filter.setAmount( amountSlider.getFloatValue() );
				// Listeners are notified on each event that passes the guard, whether or not the
				// amount really changed.
				fireChangeListener( e );
				adjustingControls = false;
			}
		};

		public void updatePanel() {
			adjustingControls = true;
			// The change event this raises meets adjustingControls set to true and returns without
			// touching the filter.
			amountSlider.setFloatValue( filter.getAmount() );
			adjustingControls = false;
		}


		public SimplePanel() {
			super( new GridBagLayout() );
			amountSlider = new FloatSlider( 0f, 1f );
			amountSlider.addChangeListener( changeListener );
			GridBagConstraints c = new GridBagConstraints();
			c.gridx = 0;
			c.gridy = 0;
			c.weightx = 0;
			c.weighty = 0;
			c.anchor = GridBagConstraints.EAST;
			c.fill = GridBagConstraints.NONE;
			c.insets = normalInsets;
			add( new JLabel( AMOUNT_LABEL ), c );
			c.gridx++;
			c.anchor = GridBagConstraints.WEST;
			c.fill = GridBagConstraints.BOTH;
			c.weightx = 1;
			add( amountSlider, c );
			c.gridy++;
			c.gridx = 0;
			// A filler spans every column of the last row with weighty 1, which pins the label and
			// slider to the top of the panel.
			c.gridwidth = GridBagConstraints.REMAINDER;
			c.weighty = 1;
			add( new JPanel(), c );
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
		// Only the filter reference is swapped, and updatePanel must follow to show the new
		// values. A null argument throws NullPointerException from filter.getName().
		if ( filter instanceof Solarize )
			this.filter = (Solarize) filter;
		else
			throw new IllegalArgumentException(
					"Trying to set an unknown ImageFilter: "
							+ filter.getName() );
	}

}
