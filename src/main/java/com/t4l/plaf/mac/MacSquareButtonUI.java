package com.t4l.plaf.mac;

import com.t4l.OSTricks;
import com.t4l.awt.ComponentIndicator;
import com.t4l.awt.MiscAWT;
import com.t4l.plaf.AbstractButtonUI;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;

import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.JToolBar;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;

/**
 * A button UI implementation that paints square buttons with a shaded
 * background, optionally joined with adjacent buttons.
 * 
 */
public class MacSquareButtonUI extends AbstractButtonUI {
	
	Color frame;
	Color shadow;
	Color highlight;
	Color alphaShadow;
	Color[] shades;
	Color selectedFrame;
	Color selectedShadow;
	Color selectedHighlight;
	Color selectedAlphaShadow;
	Color[] selectedShades;
	boolean alwaysPaintBackground;
	boolean omitFrameIfAdjacentButton;
	
	int insets;
	
	/**
	 * Constructor.
	 * 
	 * @param button
	 *            the button to install itself onto
	 * @param omitFrameIfAdjacentButton
	 *            if true then no frame will be displayed around the button if
	 *            there is another button immediately to its right or below it,
	 *            so that you can create a joined button effect
	 * @param alwaysPaintBackground
	 *            if true then the button will always paint its background, even
	 *            when it isn't selected or being moused over
	 */
	public MacSquareButtonUI(AbstractButton button,
			boolean omitFrameIfAdjacentButton,
			boolean alwaysPaintBackground) {
		// The defaults are, in order: frame, shadow, highlight, selected frame, selected shadow
		// and selected highlight, followed by an insets value of 5.
		this(button, new Color(130, 131, 135), new Color(222, 222, 222),
				Color.white, new Color(64, 64, 64), new Color(115, 115, 115),
				new Color(146, 146, 146), omitFrameIfAdjacentButton, 5,
				alwaysPaintBackground);
	}
	
	/**
	 * Constructor.
	 * 
	 * @param button
	 *            the button to install itself onto
	 * @param tint
	 *            the base tint to be used in several
	 *            darkened/brightened colors in the button
	 * @param omitFrameIfAdjacentButton
	 *            if true then no frame will be displayed around the button if
	 *            there is another button immediately to its right or below it,
	 *            so that you can create a joined button effect
	 * @param alwaysPaintBackground
	 *            if true then the button will always paint its background, even
	 *            when it isn't selected or being moused over
	 */
	public MacSquareButtonUI(AbstractButton button, Color tint,
			boolean omitFrameIfAdjacentButton,
			boolean alwaysPaintBackground) {
		// The frame is always dark gray and the selected frame black. Shadow is 70% of the tint,
		// highlight is the tint plus 40 clamped at 255, the selected shadow is 20% of the tint,
		// and the selected highlight is the tint minus 40 clamped at 0.
		this(button, Color.darkGray,
				new Color((int) (tint.getRed() * .7f), (int) (tint
						.getGreen() * .7f), (int) (tint.getBlue() * .7f)),
				new Color(Math.min(255, tint.getRed() + 40), Math.min(255,
						tint.getGreen() + 40), Math
						.min(255, tint.getBlue() + 40)),
				Color.black, new Color((int) (tint.getRed() * .2f),
						(int) (tint.getGreen() * .2f),
						(int) (tint.getBlue() * .2f)),
				new Color(Math.max(0, tint.getRed() - 40), Math.max(0, tint
						.getGreen() - 40), Math.max(0, tint.getBlue() - 40)),
				omitFrameIfAdjacentButton, 5, alwaysPaintBackground);
	}
	
	/**
	 * Constructor
	 * 
	 * @param button
	 *            the button to install itself onto
	 * @param frame
	 *            the frame color
	 * @param shadow
	 *            the shadow color for the center of the object
	 * @param highlight
	 *            the shadow color for the top of the object
	 * @param selectedFrame
	 *            the frame color itself for the selected version of the button
	 * @param selectedShadow
	 *            the shadow color for the center of the object when selected
	 * @param selectedHighlight
	 *            the shadow color for the top of the object when selected
	 * @param omitFrameIfAdjacentButton
	 *            if true then no frame will be displayed around the button if
	 *            there is another button immediately to its right or below it,
	 *            so that you can create a joined button effect
	 * @param insets
	 *            the insets of the button
	 * @param alwaysPaintBackground
	 *            if true then the button will always paint its background, even
	 *            when it isn't selected or being moused over
	 */
	public MacSquareButtonUI(AbstractButton button, Color frame, Color shadow,
			Color highlight, Color selectedFrame,
			Color selectedShadow, Color selectedHighlight,
			boolean omitFrameIfAdjacentButton,
			int insets,
			boolean alwaysPaintBackground) {
		// The border is always a fixed 5-pixel EmptyBorder and does not depend on the insets
		// parameter, which is only stored.
		button.setBorder(new EmptyBorder(5, 5, 5, 5));
		this.insets = insets;
		this.omitFrameIfAdjacentButton = omitFrameIfAdjacentButton;
		this.frame = frame;
		this.shadow = shadow;
		this.alwaysPaintBackground = alwaysPaintBackground;
		this.highlight = highlight;
		alphaShadow = new Color(shadow.getRed(), shadow.getGreen(), shadow
				.getBlue(), 120);
		
		// shades[i] blends shadow toward highlight by i/20, so index 0 is pure shadow and index 19
		// is 95% of the way to highlight; the highlight itself is never reached.
		shades = new Color[20];
		for (int i = 0; i < shades.length; i++) {
			float f = i;
			f /= shades.length;
			shades[i] = MiscAWT.blendColors(shadow, highlight, f);
		}
		this.selectedFrame = selectedFrame;
		this.selectedShadow = selectedShadow;
		this.selectedHighlight = selectedHighlight;
		selectedAlphaShadow = new Color(selectedShadow.getRed(), selectedShadow
				.getGreen(), selectedShadow.getBlue(), 120);
		selectedShades = new Color[20];
		for (int i = 0; i < selectedShades.length; i++) {
			float f = i;
			f /= selectedShades.length;
			selectedShades[i] = MiscAWT.blendColors(selectedShadow,
					selectedHighlight, f);
		}
	}
	
	/**
	 * Determines if there is a button adjacent to the given component below
	 * it.
	 * 
	 * @param c
	 *            the component
	 * @return true if its adjacent
	 */
	public boolean hasAdjacentVerticalButton(Component c) {
		if (!(c instanceof AbstractButton))
			return false;
		AbstractButton b = (AbstractButton) c;
		Container c2 = b.getParent();
		if (c2 instanceof JToolBar) {
			JToolBar tb = (JToolBar) c2;
			if (tb.getOrientation() != JToolBar.VERTICAL)
				return false;
			// If c is the last toolbar item, i + 1 is out of range. JToolBar.getComponentAtIndex
			// returns null in that case, so instanceof gives false.
			int i = tb.getComponentIndex(c);
			if (tb.getComponentAtIndex(i + 1) instanceof AbstractButton)
				return true;
		}
		return false;
	}
	
	/**
	 * Determines if there is a button adjacent to the given component to the
	 * right.
	 * 
	 * @param c
	 *            the component
	 * @return true if its adjacent
	 */
	public boolean hasAdjacentHorizontalButton(Component c) {
		if (!(c instanceof AbstractButton))
			return false;
		AbstractButton b = (AbstractButton) c;
		Container c2 = b.getParent();
		if (c2 instanceof JToolBar) {
			JToolBar tb = (JToolBar) c2;
			if (tb.getOrientation() != JToolBar.HORIZONTAL)
				return false;
			int i = tb.getComponentIndex(c);
			if (tb.getComponentAtIndex(i + 1) instanceof AbstractButton)
				return true;
		} else {
			Rectangle r = c.getBounds();
			// Outside a toolbar, this probes one pixel to the right of the button's vertical
			// midpoint. It assumes c has a parent; a parentless button would throw here.
			Component c3 = c2.getComponentAt(r.x + r.width + 1, r.y + r.height
					/ 2);
			if (c3 instanceof AbstractButton)
				return true;
		}
		return false;
	}
	
	private static Border focusedBorder = new LineBorder(new Color(149, 194,
			224), 2);
	private static Border selectedFocusedBorder = new LineBorder(new Color(61,
			97, 132), 2);
	private static Border indicatedBorder = new LineBorder(new Color(167, 179,
			192), 1);
	
	protected boolean installDarkenedIcons() {
		return false;
	}
	
	protected void paintBackground(Graphics2D g, JComponent c,
			boolean isEnabled,
			boolean hasFocus,
			boolean isSelected,
			boolean isMouseOver,
			boolean isMouseDown,
			boolean isKeyPressed,
			ComponentIndicator indicator) {
		
		int w = c.getWidth();
		int h = c.getHeight();
		
		// Pressed or selected states take priority over focus and hover. Without any of those
		// states and without alwaysPaintBackground, nothing is painted at all.
		if (isSelected || isMouseDown || isKeyPressed) {
			paintBackground(c, g, 0, 0, w, h, selectedFrame, selectedShadow,
					selectedHighlight, selectedShades, selectedAlphaShadow);
		} else if (hasFocus || isMouseOver || alwaysPaintBackground) {
			paintBackground(c, g, 0, 0, w, h, frame, shadow, highlight, shades,
					alphaShadow);
		}
		
	}
	
	protected void paintForeground(Graphics2D g, JComponent c,
			boolean isEnabled,
			boolean hasFocus,
			boolean isSelected,
			boolean isMouseOver,
			boolean isMouseDown,
			boolean isKeyPressed,
			ComponentIndicator indicator) {
		if (!isEnabled)
			return;
		
		int yFix = getYFix();
		
		if (hasFocus) {
			if (isSelected) {
				// These borders are static and always non-null, so these checks never fail.
				if (selectedFocusedBorder != null)
					selectedFocusedBorder.paintBorder(c, g, 1, 1 + yFix, c
							.getWidth() - 2,
							c.getHeight() - 2 - yFix);
			} else {
				if (focusedBorder != null)
					focusedBorder.paintBorder(c, g, 1, 1 + yFix, c.getWidth() - 2,
							c.getHeight() - 2 - yFix);
			}
		} else if (isMouseOver && !isSelected && c instanceof AbstractButton) {
			AbstractButton b = (AbstractButton) c;
			if (b.isBorderPainted()) {
				indicatedBorder.paintBorder(c, g, 1, 1 + yFix, c.getWidth() - 2,
						c.getHeight() - 2 - yFix);
			}
		}
		
	}
	
	private int getYFix() {
		int y = 0;
		if (OSTricks.usingTiger) {
			y += 1;
		}
		return y;
	}
	
	protected void paintBackground(Component c, Graphics g, int x, int y,
			int w, int h, Color frame, Color shadow, Color highlight,
			Color[] shades, Color alphaShadow) {
		// Under Tiger everything shifts down one pixel and loses one pixel of height. The fix is
		// recomputed each call, so it must stay consistent with paintForeground.
		y += getYFix();
		h -= getYFix();
		g.setColor(highlight);
		g.fillRect(x, y, w, h);
		// Widening the rectangle by one pushes its right frame edge just outside the clip, which
		// joins this button visually to its neighbour. A horizontal neighbour takes precedence
		// over a vertical one.
		if (omitFrameIfAdjacentButton && hasAdjacentHorizontalButton(c)) {
			w++;
		} else if (omitFrameIfAdjacentButton && hasAdjacentVerticalButton(c)) {
			h++;
		}
		
		g.setColor(frame);
		g.drawRect(x, y, w - 1, h - 1);
		
		g.setColor(highlight);
		// Row lines start at x = 1 but use y as an offset. Since x is always passed as 0, only the
		// vertical position honours the origin.
		g.drawLine(1, y + 1, w - 2, y + 1);
		
		g.setColor(shades[shades.length / 2]);
		g.drawLine(1, y + 2, w - 2, y + 2);
		
		g.setColor(shadow);
		g.drawLine(1, y + 3, w - 2, y + 3);
		
		g.setColor(shades[(int) (shades.length * .125)]);
		g.drawLine(1, y + 4, w - 2, y + 4);
		
		g.setColor(shades[(int) (shades.length * .25)]);
		g.drawLine(1, y + 5, w - 2, y + 5);
		
		// Body rows run from 6 to h - 5 - y. Each row's shade index follows 0.3 + 0.6 * sqrt(t),
		// where t = (row - 6) / (h - 4) and stays below 1. The index therefore lies in the range
		// 6..17 of 20 and never overflows.
		for (int row = 6; row < h - 4 - y; row++) {
			float f = (float) (row - 6) / (h - 4);
			f = (float) Math.pow(f, .5);
			f = f * .6f + .3f;
			// For example, when h = 24, row 6 uses shade 6 and row 19 uses 0.3 + 0.6 * sqrt(0.65),
			// which is about 0.78, giving shade 15.
			g.setColor(shades[(int) (f * shades.length)]);
			g.drawLine(1, row, w - 2, row);
		}
		
		g.setColor(shades[(int) (shades.length * .57)]);
		g.drawLine(1, h - 2 - y, w - 2, h - 2 - y);
		
		g.setColor(alphaShadow);
		
		// vertical shadows on the edges
		g.drawLine(1, y + 1, 1, h - 2 - y);
		// Each side gets nested alpha-shadow lines ending at fractions of the height. The lines
		// overlap, so the translucent colour builds up darker near the top edges.
		g.drawLine(1, y + 2, 1, (int) (h - 2 - h * .8) - y);
		g.drawLine(1, y + 3, 1, (int) (h - 2 - h * .6) - y);
		g.drawLine(2, y + 2, 2, (int) (h - 2 - h * .2) - y);
		g.drawLine(2, y + 3, 2, (int) (h - 2 - h * .4) - y);
		g.drawLine(w - 2, y + 1, w - 2, h - 2);
		g.drawLine(w - 2, y + 2, w - 2, (int) (h - 2 - h * .8) - y);
		g.drawLine(w - 2, y + 3, w - 2, (int) (h - 2 - h * .6) - y);
		g.drawLine(w - 3, y + 2, w - 3, (int) (h - 2 - h * .2) - y);
		g.drawLine(w - 3, y + 3, w - 3, (int) (h - 2 - h * .4) - y);
		
	}
	
}
