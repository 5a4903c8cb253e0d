/*
 * Builds a one-slider Swing panel that edits a Scatter filter's amount, in the range 0 to 1, and
 * notifies the editor's change listeners. Slider events go through the shared listener into
 * setAmount. updatePanel copies the amount back into the slider, under the adjustingControls guard
 * so the copy is not echoed back into the filter.
 */
package com.t4l.raster.filters.editors;

import com.t4l.raster.filters.ImageFilter;
import com.t4l.raster.filters.Scatter;
import com.t4l.swing.FloatSlider;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class ScatterEditor extends ImageFilterEditor {


	String AMOUNT_LABEL = "Amount:";

	Scatter filter;

	SimplePanel simplePanel;

	public ScatterEditor(Scatter filter) {
		super( filter );
		this.filter = filter;
		simplePanel = new SimplePanel();
	}

	/**
	 * This flag is true while the listener or updatePanel is running, and any slider event raised
	 * during that time is dropped.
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
				// Listeners are told of every event that passes the guard, even when the amount is
				// unchanged.
				fireChangeListener( e );
				adjustingControls = false;
			}
		};

		public void updatePanel() {
			// The flag is set first so that the change event from setFloatValue returns early
			// instead of calling setAmount and fireChangeListener.
			adjustingControls = true;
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
			// This filler row spans both columns with weighty 1 and takes the spare height,
			// keeping the label and slider at the top.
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
		// Only the reference is replaced, so call updatePanel afterwards to show the new filter's
		// amount. A null argument reaches filter.getName() and throws NullPointerException.
		if ( filter instanceof Scatter )
			this.filter = (Scatter) filter;
		else
			throw new IllegalArgumentException(
					"Trying to set an unknown ImageFilter: "
							+ filter.getName() );
	}

}
