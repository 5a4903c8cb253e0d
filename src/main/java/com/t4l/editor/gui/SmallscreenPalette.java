/*
 * Builds a compact palette in which every swatch except white and black sits in one row, with
 * white stacked above black in a final column and a lightness slider below. During layout each
 * SmallColorSwatch gets a position code, and that code decides which edges of its black border it
 * paints, so neighbouring swatches share one outline instead of drawing double lines. The
 * constructor fills swatchesPanel once, and installUI can be called again to rebuild the outer
 * layout with optional components at the top left and bottom left.
 */
package com.t4l.editor.gui;

import com.t4l.i18n.Localizable;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JComponent;
import javax.swing.JPanel;

/**
 * 
 * The smallscreen palette has a one-row swatch pane at the top with a lightness slider just below.
 *
 */
public class SmallscreenPalette extends VariableLightnessPalette implements Localizable {
	private static final long serialVersionUID = 1L;
	/**
	 * Position codes for SmallColorSwatch.position; the default of -1 matches none of them, so
	 * such a swatch paints no border lines.
	 */
	static final int LEFT = 0, NORMAL = 1, TOP_RIGHT = 2, BOTTOM_RIGHT = 3;
	
	class SmallColorSwatch extends ColorSwatch {
		private static final long serialVersionUID = 1L;
		int position = -1;

		public SmallColorSwatch(VariableLightnessPalette palette, Color color) {
			super(palette, color);
			// A 2-pixel minimum and preferred width lets the one-row strip shrink to fit small
			// screens, with the grid weights sharing out the extra width.
			setMinimumSize(new Dimension(2, 12));
			setPreferredSize(new Dimension(2, 12));
			setFocusable(true);
	    	updateLocale(null);
	     }

		public void setPosition(int pos) {
			this.position = pos;
		}
		
		// override
		protected void paintComponent(Graphics graphics) {
			Graphics2D g = (Graphics2D) graphics;
			int w = getWidth();
			int h = getHeight();
			Color c = getForeground();

			// Fill color
			g.setColor(c);
			g.fillRect(0, 0, w, h);

			// Border
			g.setColor(Color.black);
			// White (TOP_RIGHT) draws only a top edge and black (BOTTOM_RIGHT) only a bottom edge,
			// so no line separates the two stacked cells. Row swatches draw no side lines except
			// the LEFT one, and the right column closes the outline at w - 1.
			if (position == LEFT || position == NORMAL || position == TOP_RIGHT)
				g.drawLine(0, 0, w, 0);
			if (position == LEFT || position == NORMAL || position == BOTTOM_RIGHT)
				g.drawLine(0, h-1, w, h-1);
			if (position == LEFT)
				g.drawLine(0, 0, 0, h);
			if (position == TOP_RIGHT || position == BOTTOM_RIGHT)
				g.drawLine(w - 1, 0, w - 1, h);

			// Focus
			if (selected || hasFocus()) {
				// The inverted fill colour gives the focus rectangle contrast; for example, a red
				// fill (255,0,0) gets a cyan (0,255,255) outline.
				g.setColor(new Color(255 - c.getRed(), 255 - c.getGreen(), 255 - c.getBlue()));
				g.drawRect(0, 0, getWidth() - 1, getHeight() - 1);
			}
		}
	}

	JPanel swatchesPanel = new JPanel(new GridBagLayout());
	
	public SmallscreenPalette() {
		super(false);
		setLayout(new GridBagLayout());
    	GridBagConstraints c = new GridBagConstraints();
    	c.gridx = 0;
    	c.gridy = 0;
    	c.weightx = 1.0;
    	c.weighty = 1.0;
    	c.fill = GridBagConstraints.BOTH;
    	// Each row swatch spans two grid rows so it matches the combined height of the white and
    	// black cells in the last column.
    	c.gridheight = 2;
		for (int i=0;i<allSwatches.length;++i) {
			if (allSwatches[i] == blackSwatch || allSwatches[i] == whiteSwatch)
				continue;
			swatchesPanel.add(allSwatches[i], c);
			// White and black are skipped, so the first swatch actually added is the one marked
			// LEFT.
			if (swatchesPanel.getComponentCount() == 1)
				((SmallColorSwatch) allSwatches[i]).setPosition(LEFT);
			else
				((SmallColorSwatch) allSwatches[i]).setPosition(NORMAL);
			c.gridx++;
		}
    	// After the loop, gridx points at the next free column, where white takes row 0 and black
    	// takes row 1.
    	c.gridheight = 1;
		swatchesPanel.add(whiteSwatch, c);
    	c.gridy++;
		swatchesPanel.add(blackSwatch, c);
		((SmallColorSwatch) whiteSwatch).setPosition(TOP_RIGHT);
		((SmallColorSwatch) blackSwatch).setPosition(BOTTOM_RIGHT);
		
		swatchesPanel.setOpaque(false);
        installUI(null, null);
	}

	public void installUI(JComponent topleft, JComponent bottomleft) {
    	// Clears the palette first, so repeated calls rebuild the layout instead of adding a
    	// second copy.
    	removeAll();
    	
    	GridBagConstraints c = new GridBagConstraints();
    	
    	c.weightx = 0.0;
    	c.weighty = 1.0;
    	c.gridx = 0;
    	c.gridy = 0;
    	c.fill = GridBagConstraints.NONE;
    	c.insets = new Insets(3,3,3,3);
    	if (topleft != null)
    		add(topleft, c);

    	c.gridx++;
    	c.weightx = 1.0;
    	c.fill = GridBagConstraints.BOTH;
    	c.insets.top = 0;
    	c.insets.bottom = 0;
    	// The swatch row is inset by half the slider thumb size on each side, while the slider
    	// below it uses 1-pixel side insets.
    	c.insets.left = touchableSliderThumbSize/2;
    	c.insets.right = touchableSliderThumbSize/2;
    	add(swatchesPanel, c);
    	c.gridy = 1;
    	c.insets.left = 1;
    	c.insets.right = 1;
    	add(slider, c);
    	
    	// The bottom-left component reuses the same Insets object, so it gets the slider's zero
    	// top and bottom and 1-pixel side insets rather than the 3-pixel ones used at the top
    	// left.
    	c.gridy = 1;
    	c.weightx = 0.0;
    	c.fill = GridBagConstraints.NONE;
    	c.gridx = 0;
    	if (bottomleft != null)
    		add(bottomleft, c);
	}

	// Override
	protected ColorSwatch createSwatch(Color color) {
		return new SmallColorSwatch(this, color);
	}
}
