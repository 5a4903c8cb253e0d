/*
 * Builds a Swing panel of three labeled sliders that edit a Ripple filter's diameter, wavelength
 * and amplitude, and reports real changes to the editor's change listeners. A slider move goes
 * through the one shared listener into the matching filter setter. updatePanel works the other way
 * and copies the filter's values back into the sliders. The adjustingControls flag is shared by
 * both paths, so the slider events that updatePanel raises are never written back to the filter or
 * reported.
 */
package com.t4l.raster.filters.editors;

import com.t4l.editor.Editor;
import com.t4l.i18n.LocalizedFloatSlider;
import com.t4l.i18n.LocalizedLabel;
import com.t4l.raster.filters.ImageFilter;
import com.t4l.raster.filters.Ripple;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class RippleEditor extends ImageFilterEditor {


	String DIAMETER_LABEL_KEY = "Ripple.Diameter";

	String WAVELENGTH_LABEL_KEY = "Ripple.Wavelength";

	String AMPLITUDE_LABEL_KEY = "Ripple.Amplitude";

	String DIAMETER_TIP_KEY = "Ripple.DiameterTip";

	String WAVELENGTH_TIP_KEY = "Ripple.WavelengthTip";

	String AMPLITUDE_TIP_KEY = "Ripple.AmplitudeTip";

	/**
	 * The slider listener and updatePanel read this field when they run, not when the panel is
	 * built. Reassigning it in setImageFilter therefore points the existing panel at another
	 * Ripple without rebuilding it.
	 */
	Ripple filter;

	SimplePanel simplePanel;

	public RippleEditor(Ripple filter) {
		super( filter );
		this.filter = filter;
		// The panel is created after filter is assigned because its controls act on the filter
		// through this editor.
		simplePanel = new SimplePanel();
	}

	/**
	 * This is a reentrancy guard, true while the listener or updatePanel is handling controls. Any
	 * slider event raised during that time returns at once.
	 */
	boolean adjustingControls = false;

	class SimplePanel extends JPanel {
		LocalizedFloatSlider diameterSlider;
		LocalizedFloatSlider wavelengthSlider;
		LocalizedFloatSlider amplitudeSlider;
		ChangeListener changeListener = new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				if ( adjustingControls )
					return;
				adjustingControls = true;
				Object obj = e.getSource();
				boolean fireChanges = false;
				if ( obj == wavelengthSlider ) {
					// Exact float comparison: if the slider reports 0.5 and the wavelength is
					// already 0.5, fireChanges stays false and no listener hears of it. The setter
					// below runs in both cases.
					if ( filter.getWavelength() != wavelengthSlider.getFloatValue() )
						fireChanges = true;
					filter.setWavelength( wavelengthSlider.getFloatValue() );
				}
				else if ( obj == diameterSlider ) {
					if ( filter.getDiameter() != diameterSlider.getFloatValue() )
						fireChanges = true;
					filter.setDiameter( diameterSlider.getFloatValue() );
				}
				else if ( obj == amplitudeSlider ) {
					if ( filter.getAmplitude() != amplitudeSlider.getFloatValue() )
						fireChanges = true;
					filter.setAmplitude( amplitudeSlider.getFloatValue() );
				}
				if ( fireChanges )
					fireChangeListener( e );
				adjustingControls = false;
			}
		};

		public void updatePanel() {
			adjustingControls = true;
			wavelengthSlider.setFloatValue( filter.getWavelength() );
			diameterSlider.setFloatValue( filter.getDiameter() );
			amplitudeSlider.setFloatValue( filter.getAmplitude() );
			adjustingControls = false;
		}


		public SimplePanel() {
			super( new GridBagLayout() );
			// Each slider spans 0.1 to 1.0, and the third argument is the key for its tip.
			wavelengthSlider = new LocalizedFloatSlider( 0.1f, 1.0f, WAVELENGTH_TIP_KEY );
			diameterSlider = new LocalizedFloatSlider( 0.1f, 1.0f, DIAMETER_TIP_KEY );
			amplitudeSlider = new LocalizedFloatSlider( 0.1f, 1.0f, AMPLITUDE_TIP_KEY );
			wavelengthSlider.addChangeListener( changeListener );
			diameterSlider.addChangeListener( changeListener );
			amplitudeSlider.addChangeListener( changeListener );
			GridBagConstraints c = new GridBagConstraints();
			c.gridx = 0;
			c.gridy = 0;
			c.weightx = 0;
			c.weighty = 0;
			// Column 0 holds the labels, right-aligned and at their natural size, in the rows
			// diameter, wavelength, amplitude.
			c.anchor = GridBagConstraints.EAST;
			c.fill = GridBagConstraints.NONE;
			c.insets = normalInsets;
			LocalizedLabel diameterLabel = new LocalizedLabel( DIAMETER_LABEL_KEY );
			diameterLabel.setFont( Editor.defaultFont );
			add( diameterLabel, c );
			c.gridy++;
			LocalizedLabel wavelengthLabel = new LocalizedLabel( WAVELENGTH_LABEL_KEY );
			wavelengthLabel.setFont( Editor.defaultFont );
			add( wavelengthLabel, c );
			c.gridy++;
			LocalizedLabel amplitudeLabel = new LocalizedLabel( AMPLITUDE_LABEL_KEY );
			amplitudeLabel.setFont( Editor.defaultFont );
			add( amplitudeLabel, c );
			c.gridy = 0;
			c.gridx++;
			c.anchor = GridBagConstraints.WEST;
			c.fill = GridBagConstraints.BOTH;
			// With weightx 1, column 1 takes all the extra width, so the sliders stretch while the
			// labels keep their size.
			c.weightx = 1;
			add( diameterSlider, c );
			c.gridy++;
			add( wavelengthSlider, c );
			c.gridy++;
			add( amplitudeSlider, c );
			c.gridy++;
			c.gridx = 0;
			// This filler spans both columns with weighty 1 and takes any extra height, which
			// keeps the three rows packed at the top.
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
		// Only the reference changes here, and the sliders keep their old values until updatePanel
		// runs. A null argument fails the instanceof test and then throws NullPointerException at
		// filter.getName().
		if ( filter instanceof Ripple )
			this.filter = (Ripple) filter;
		else
			throw new IllegalArgumentException(
					"Trying to set an unknown ImageFilter: "
							+ filter.getName() );
	}

}
