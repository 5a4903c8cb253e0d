/*
 * Lets the user set the amount of an Emboss filter with one labeled FloatSlider. Moving the slider
 * stores its value in the filter and passes the event on to change listeners, while updatePanel
 * loads the filter's amount into the slider. The adjustingControls flag stops each direction from
 * triggering the other.
 */
package com.t4l.raster.filters.editors;

import com.t4l.raster.filters.Emboss;
import com.t4l.raster.filters.ImageFilter;
import com.t4l.swing.FloatSlider;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class EmbossEditor extends ImageFilterEditor {

	String AMOUNT_LABEL = "Amount:";

	Emboss filter;
	SimplePanel simplePanel;

	public EmbossEditor( Emboss filter ) {
		super( filter );
		this.filter = filter;
		simplePanel = new SimplePanel();
	}

	boolean adjustingControls = false;

	class SimplePanel extends JPanel {

		FloatSlider amountSlider;

		/**
		 * Passes every accepted event on, even when the stored amount has not changed.
		 */
		ChangeListener changeListener = new ChangeListener() {
			public void stateChanged( ChangeEvent e ) {
				if ( adjustingControls )
					return;

				adjustingControls = true;
				Object obj = e.getSource();
				if ( obj == amountSlider ) {
					filter.setAmount( amountSlider.getFloatValue() );
				}
				fireChangeListener( e );
				adjustingControls = false;
			}
		};

		/**
		 * The flag makes the listener ignore any events the slider fires while being set here, so
		 * the filter is not rewritten and listeners are not notified.
		 */
		public void updatePanel() {
			adjustingControls = true;

			amountSlider.setFloatValue( filter.getAmount() );

			adjustingControls = false;
		}

		public SimplePanel() {
			super( new GridBagLayout() );

			amountSlider = new FloatSlider( 0, 1.0f );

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
			c.weightx = 1.0;
			add( amountSlider, c );

			// Row 1 is an empty panel with weighty 1.0 that soaks up spare height and keeps the
			// slider row at the top.
			c.gridy++;
			c.gridx = 0;
			c.gridwidth = GridBagConstraints.REMAINDER;
			c.weighty = 1.0;
			add( new JPanel(), c );
		}
	}

	public JPanel getPanel() {
		return simplePanel;
	}

	public void updatePanel() {
		simplePanel.updatePanel();
	}

	/**
	 * Only the reference is swapped; the slider keeps the old amount until updatePanel is called.
	 */
	public void setImageFilter( ImageFilter filter ) {
		if ( filter instanceof Emboss )
			this.filter = (Emboss) filter;
		else
			throw new IllegalArgumentException( "Trying to set an unknown ImageFilter: " + filter.getName() );
	}
}
