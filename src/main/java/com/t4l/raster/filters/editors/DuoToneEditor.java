/*
 * Lets the user set the foreground and background colors of a DuoTone filter through two color
 * wells. Picking a color writes it into the filter and notifies change listeners, and updatePanel
 * copies the filter's colors back into the wells. The shared adjustingControls flag keeps either
 * direction from triggering the other.
 */
package com.t4l.raster.filters.editors;

import com.t4l.raster.filters.DuoTone;
import com.t4l.raster.filters.ImageFilter;
import com.t4l.swing.ColorWell;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;

public class DuoToneEditor extends ImageFilterEditor {

	String FGCOLOR_LABEL = "Foreground Color";
	String BGCOLOR_LABEL = "Background Color";

	DuoTone filter;
	SimplePanel simplePanel;

	public DuoToneEditor( DuoTone filter ) {
		super( filter );
		this.filter = filter;
		simplePanel = new SimplePanel();
	}

	/**
	 * Set while either direction runs, so events raised as a side effect are ignored rather than
	 * written back or fired again.
	 */
	boolean adjustingControls = false;

	class SimplePanel extends JPanel {

		ColorWell fgcolorwell;
		ColorWell bgcolorwell;

		/**
		 * Writes the picked well's color into the filter, and fires a change only when it differs
		 * by equals from the filter's current color, so re-picking the same color notifies no one.
		 */
		ActionListener actionListener = new ActionListener() {
			public void actionPerformed( ActionEvent e ) {
				if ( adjustingControls )
					return;

				adjustingControls = true;
				Object obj = e.getSource();
				boolean needtoupdate = false;
				if ( obj == fgcolorwell ) {
					if ( !filter.getFgcolor().equals( fgcolorwell.getColor() ) ) {
						filter.setFgcolor( fgcolorwell.getColor() );
						needtoupdate = true;
					}
				} else if ( obj == bgcolorwell ) {
					if ( !filter.getBgcolor().equals( bgcolorwell.getColor() ) ) {
						filter.setBgcolor( bgcolorwell.getColor() );
						needtoupdate = true;
					}
				}

				if ( needtoupdate )
					fireChangeListener( new ChangeEvent( e.getSource() ) );
				adjustingControls = false;
			}
		};

		public void updatePanel() {
			adjustingControls = true;

			fgcolorwell.setColor( filter.getFgcolor() );
			bgcolorwell.setColor( filter.getBgcolor() );

			adjustingControls = false;
		}

		/**
		 * Both wells start white and show white until updatePanel is first called.
		 */
		public SimplePanel() {
			super( new GridBagLayout() );

			fgcolorwell = new ColorWell( Color.white );
			bgcolorwell = new ColorWell( Color.white );

			fgcolorwell.addActionListener( actionListener );
			bgcolorwell.addActionListener( actionListener );

			// Labels sit right-aligned in column 0 with no weight, and the wells in column 1 take
			// all spare width.
			GridBagConstraints c = new GridBagConstraints();
			c.gridx = 0;
			c.gridy = 0;
			c.weightx = 0;
			c.weighty = 0;
			c.anchor = GridBagConstraints.EAST;
			c.fill = GridBagConstraints.NONE;
			c.insets = normalInsets;
			add( new JLabel( FGCOLOR_LABEL ), c );
			c.gridx++;
			c.anchor = GridBagConstraints.WEST;
			c.fill = GridBagConstraints.BOTH;
			c.weightx = 1.0;
			add( fgcolorwell, c );

			c.gridy++;
			c.gridx = 0;
			c.weighty = 0;
			c.weightx = 0;
			c.anchor = GridBagConstraints.EAST;
			c.fill = GridBagConstraints.NONE;
			c.insets = normalInsets;
			add( new JLabel( BGCOLOR_LABEL ), c );
			c.gridx++;
			c.anchor = GridBagConstraints.WEST;
			c.fill = GridBagConstraints.BOTH;
			c.weightx = 1.0;
			add( bgcolorwell, c );

			// Row 2 is an empty panel with weighty 1.0 that absorbs spare height, keeping both
			// color rows at the top.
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
	 * Only the reference changes, so the wells show the old colors until updatePanel runs; a null
	 * argument fails instanceof and then throws NullPointerException from getName.
	 */
	public void setImageFilter( ImageFilter filter ) {
		if ( filter instanceof DuoTone )
			this.filter = (DuoTone) filter;
		else
			throw new IllegalArgumentException( "Trying to set an unknown ImageFilter: " + filter.getName() );
	}
}
