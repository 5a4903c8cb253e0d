/*
 * Builds a Swing panel with two 0-to-1 sliders that edit a StainedGlass filter's amount and
 * thickness. Both sliders share one change listener, which picks the setter by comparing the event
 * source. updatePanel copies both values back into the sliders. The adjustingControls flag is
 * shared by both paths, so the copy does not call the setters again or notify the editor's
 * listeners.
 */
package com.t4l.raster.filters.editors;

import com.t4l.raster.filters.ImageFilter;
import com.t4l.raster.filters.StainedGlass;
import com.t4l.swing.FloatSlider;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class StainedGlassEditor extends ImageFilterEditor {


	String AMOUNT_LABEL = "Amount:";

	String THICKNESS_LABEL = "Thickness:";

	StainedGlass filter;

	SimplePanel simplePanel;

	public StainedGlassEditor(StainedGlass filter) {
		super( filter );
		this.filter = filter;
		simplePanel = new SimplePanel();
	}

	/**
	 * This is true while the listener or updatePanel is running, and slider events arriving then
	 * are ignored.
	 */
	boolean adjustingControls = false;

	class SimplePanel extends JPanel {
		FloatSlider thicknessSlider;
		FloatSlider amountSlider;

		ChangeListener changeListener = new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				if ( adjustingControls )
					return;
				adjustingControls = true;
				Object obj = e.getSource();
				// The source is compared by identity to pick which setter runs. For any other
				// source neither setter runs, but listeners are still notified.
				if ( obj == thicknessSlider )
					filter.setThickness( thicknessSlider.getFloatValue() );
				else if ( obj == amountSlider )
					filter.setAmount( amountSlider.getFloatValue() );
				// Listeners hear of every event that passes the guard, even if the value did not
				// change.
				fireChangeListener( e );
				adjustingControls = false;
			}
		};

		public void updatePanel() {
			adjustingControls = true;
			// Both setFloatValue calls run under the same guard, so neither slider's resulting
			// event reaches a setter.
			thicknessSlider.setFloatValue( filter.getThickness() );
			amountSlider.setFloatValue( filter.getAmount() );
			adjustingControls = false;
		}


		public SimplePanel() {
			super( new GridBagLayout() );
			thicknessSlider = new FloatSlider( 0f, 1f );
			amountSlider = new FloatSlider( 0f, 1f );
			thicknessSlider.addChangeListener( changeListener );
			amountSlider.addChangeListener( changeListener );
			GridBagConstraints c = new GridBagConstraints();
			c.gridx = 0;
			c.gridy = 0;
			c.weightx = 0;
			c.weighty = 0;
			c.anchor = GridBagConstraints.EAST;
			c.fill = GridBagConstraints.NONE;
			c.insets = normalInsets;
			// The label rows are amount, then thickness, and the slider rows added below follow
			// the same order. The order in which the sliders were created has no effect on the
			// layout.
			add( new JLabel( AMOUNT_LABEL ), c );
			c.gridy++;
			add( new JLabel( THICKNESS_LABEL ), c );
			c.gridy = 0;
			c.gridx++;
			c.anchor = GridBagConstraints.WEST;
			c.fill = GridBagConstraints.BOTH;
			c.weightx = 1;
			add( amountSlider, c );
			c.gridy++;
			add( thicknessSlider, c );
			c.gridy++;
			c.gridx = 0;
			c.gridwidth = GridBagConstraints.REMAINDER;
			c.weighty = 1;
			// This filler spans both columns with weighty 1 and absorbs extra height, keeping the
			// two rows at the top.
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
		// This changes only the reference, so call updatePanel afterwards to show the new filter's
		// values. A null argument reaches filter.getName() and throws NullPointerException.
		if ( filter instanceof StainedGlass )
			this.filter = (StainedGlass) filter;
		else
			throw new IllegalArgumentException(
					"Trying to set an unknown ImageFilter: "
							+ filter.getName() );
	}

}
