/*
 * Paints a slider whose track is an antialiased black wedge, dimmed to 30% opacity when disabled,
 * with focus drawn around the wedge instead of the usual focus rectangle. paintTrack rebuilds the
 * shared strip polygon on each paint. paint uses the strip from the previous paint for the focus
 * outline, and then super.paint redraws the track. When autoSnap is set, installUI swaps the basic
 * track listener for snapListener.
 */
package com.t4l.plaf;

import com.t4l.awt.MiscAWT;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.MouseEvent;

import javax.swing.JComponent;
import javax.swing.JSlider;
import javax.swing.SwingConstants;
import javax.swing.event.MouseInputAdapter;
import javax.swing.event.MouseInputListener;
import javax.swing.plaf.basic.BasicSliderUI;

/*
 * A slider user interface that paints its track as a black wedge. With autoSnap
 * set, a press or drag moves the thumb straight to the mouse position.
 */
public class IncrementalSliderUI extends BasicSliderUI {
	Polygon strip;
	boolean autoSnap;
	JSlider slider;

	public IncrementalSliderUI(JSlider slider, boolean autoSnap) {
		super(slider);
		this.slider = slider;
		this.autoSnap = autoSnap;
	}

	/**
	 * Replaces the basic paging behavior. A press or drag converts the mouse x (horizontal) or y
	 * (vertical) into a value with the superclass mapping, sets that value, then takes focus.
	 */
	MouseInputListener snapListener = new MouseInputAdapter() {
		public void mousePressed(MouseEvent e) {
			JSlider slider = (JSlider) e.getSource();
			int v;
			if (slider.getOrientation() == SwingConstants.HORIZONTAL)
				v = valueForXPosition(e.getPoint().x);
			else
				v = valueForYPosition(e.getPoint().y);
			slider.setValue(v);
			if (!slider.hasFocus())
				slider.requestFocus();
		}

		public void mouseDragged(MouseEvent e) {
			mousePressed(e);
		}
	};
	Polygon lower;

	/*
	 * The focus is painted around the track in paint() instead.
	 */
	public void paintFocus(Graphics g) {

	}

	public void paint(Graphics g, JComponent component) {
		Graphics2D g2 = (Graphics2D) g;
		// All sorts of graphics settings
		// -------------------------------------------------
		Composite oldComposite = g2.getComposite();
		// The old composite is saved first and restored after painting, so the translucency does
		// not carry over into later drawing with the same Graphics.
		if (!component.isEnabled()) {
			Composite disabledComposite = AlphaComposite.getInstance(
					AlphaComposite.SRC_OVER, 0.3F);
			g2.setComposite(disabledComposite);
		}
		// All sorts of executions
		// ----------------------------------------------------

		calculateGeometry(); // Update thumbRect if moving
		if (component.hasFocus())
			MiscAWT.paintFocus(g2, strip);
		super.paint(g, component);
		// All sorts of resets
		// -------------------------------------------------------
		g2.setComposite(oldComposite);
	}

	public void paintTrack(Graphics g) {
		Graphics2D g2 = (Graphics2D) g;
		Object v = g2.getRenderingHint(RenderingHints.KEY_ANTIALIASING);
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
				RenderingHints.VALUE_ANTIALIAS_ON);
		Rectangle d = slider.getBounds();
		strip = new Polygon();
		// The wedge spans the whole component bounds. Horizontally its tip is at the left middle
		// and it widens to the right edge, between a quarter and three quarters of the height, so
		// a height of 20 gives (0,10), (w,5) and (w,15).
		if (slider.getOrientation() == SwingConstants.HORIZONTAL) {
			int o = d.height / 4;
			strip.addPoint(0, d.height / 2);
			strip.addPoint(d.width, o);
			strip.addPoint(d.width, d.height - o);
		} else {
			int o = d.width / 4;
			strip.addPoint(d.width / 2, 0);
			strip.addPoint(d.width - o, d.height);
			strip.addPoint(o, d.height);
		}
		g2.setColor(Color.black);
		g2.fill(strip);
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, v);
	}

	public void installUI(JComponent c) {
		super.installUI(c);
		if (autoSnap && (c instanceof JSlider)) {
			c.removeMouseListener(trackListener);
			c.removeMouseMotionListener(trackListener);
			c.addMouseListener(snapListener);
			c.addMouseMotionListener(snapListener);
		}
	}
}
