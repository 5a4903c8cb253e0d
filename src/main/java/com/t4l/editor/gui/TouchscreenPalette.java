/*
 * Lays out large touch swatches in a grid of five columns when severalColors is set, or four
 * otherwise, with the lightness slider spanning the grid below it. An optional component sits in
 * the column just right of the slider. When only the primary swatches are shown, white and black
 * are added in that extra column beside the first two rows. installUI clears the panel and
 * rebuilds the whole layout, so it can be called again.
 */
package com.t4l.editor.gui;

import com.t4l.awt.MiscAWT;
import com.t4l.i18n.Localizable;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Rectangle;

import javax.swing.JComponent;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.border.LineBorder;

/**
 * 
 * The touchscreen palette lays its swatches out in a grid of four or five columns with a lightness slider below.
 * With only the primary swatches, white and black swatches are placed on the right.
 * 
 */
public class TouchscreenPalette extends VariableLightnessPalette implements Localizable {
	private static final long serialVersionUID = 1L;

	public static class TouchableColorSwatch extends ColorSwatch {
		private static final long serialVersionUID = 1L;

		/**
		 * A compound border: the dark line is drawn outside and the white line inside it.
		 */
		Border darkBorder = new LineBorder(new Color(0x627BB4));
		Border lightBorder = new LineBorder(Color.white);
		Border border = new CompoundBorder(darkBorder, lightBorder);
		
		public TouchableColorSwatch(VariableLightnessPalette palette, Color color) {
			super(palette, color);
			setBorder(border);
			setMinimumSize(new Dimension(38, 38));
			setPreferredSize(new Dimension(38, 38));
			setFocusable(true);
		}

		// override
		protected void paintComponent(Graphics graphics) {
			Graphics2D g = (Graphics2D) graphics;
			Color foreground = getForeground();

			g.setColor(foreground);
			g.fillRect(0, 0, getWidth(), getHeight());
			// The focus mark is painted inside a 2-pixel inset so it stays clear of the compound
			// border.
			if (selected || hasFocus())
				MiscAWT.paintFocus(g, new Rectangle(2, 2, getWidth()-5, getHeight()-5));
		}
	}

	public TouchscreenPalette(boolean severalColors, JComponent bottomRightComponent) {
		super(severalColors);
		installUI(bottomRightComponent);
	}

	public void installUI(JComponent bottomright) {
    	removeAll();
    	setLayout(new GridBagLayout());
    	
    	int columns = severalColors ? 5 : 4;
    	
    	GridBagConstraints c = new GridBagConstraints();
    	c.fill = GridBagConstraints.BOTH;
    	c.weightx = 1.0;
    	c.weighty = 1.0;
    	c.gridx = 0;
    	c.gridy = 0;
		ColorSwatch[] swatches = severalColors ? allSwatches : primarySwatches;
		for (ColorSwatch swatch : swatches) {
			// Outer columns get half the slider thumb size as their outside margin, with 4-pixel
			// gaps between columns and between rows; for example, with 4 columns, the swatch at
			// gridx 3 gets the wider right inset.
			if (c.gridx == 0)
				c.insets.left = touchableSliderThumbSize/2;
			else
				c.insets.left = 4;
			if (c.gridx == columns - 1)
				c.insets.right = touchableSliderThumbSize/2;
			else
				c.insets.right = 0;
			if (c.gridy == 0)
				c.insets.top = 0;
			else
				c.insets.top = 4;
			// Hidden swatches, and one that is the bottomright component itself, take no cell, so
			// the swatches after them close the gap.
			if (swatch.isVisible() && swatch != bottomright) {
				add(swatch, c);
				c.gridx++;
				if (c.gridx == columns) {
					c.gridx = 0;
					c.gridy++;
				}
			}
		}
		// Moves past a partly filled last row so the slider gets its own row; for example, 7
		// swatches in 4 columns end at gridx 3, gridy 1, and the slider then goes to row 2.
		if (c.gridx != 0) {
			c.gridx = 0;
			c.gridy++;
		}
		
		c.insets = new Insets(5,0,0,0);
		c.gridx = 0;
		c.weighty = 0.0;
		c.gridwidth = columns;
		c.fill = GridBagConstraints.HORIZONTAL;
		add(slider, c);

		// The optional component shares the slider's row in the column just past the grid.
		c.gridx = columns;
		c.gridwidth = 1;
		c.fill = GridBagConstraints.NONE;
		if (bottomright != null)
			add(bottomright, c);

		// Places white at (columns, 0) and black at (columns, 1), with a 10-pixel left gap
		// separating them from the grid.
		if (swatches == primarySwatches) {
			c.fill = GridBagConstraints.BOTH;
			c.gridwidth = 1;
			c.insets = new Insets(0,10,0,4);
			c.gridx = columns;
			c.gridy = 0;
			add(whiteSwatch, c);
			c.insets = new Insets(4,10,0,4);
			c.gridx = columns;
			c.gridy = 1;
			add(blackSwatch, c);
		}
		
		slider.setPreferredSize(new Dimension(20, 45));
	}

	// Override
	protected ColorSwatch createSwatch(Color color) {
		return new TouchableColorSwatch(this, color);
	}
}
