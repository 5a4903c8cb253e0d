/*
 * Slider delegate that maps slider values onto a multi-stop color gradient. setColors validates
 * and copies matching color and weight arrays; getTrackPaint turns them into a gradient paint for
 * the track, and getColor interpolates the color for a given value. With autoSnap, installUI swaps
 * the default track listener for snapListener, which jumps the value straight to the pointer on
 * press and drag.
 */
package com.t4l.plaf;

import com.sun.glf.goodies.GradientPaintExt;
import com.t4l.TechnicalException;
import com.t4l.awt.MiscAWT;

import java.awt.Color;
import java.awt.Paint;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;

import javax.swing.JComponent;
import javax.swing.JSlider;
import javax.swing.event.MouseInputAdapter;
import javax.swing.event.MouseInputListener;
import javax.swing.plaf.basic.BasicSliderUI;

/**
 * Slider UI whose track is painted with a color gradient.
 */
public abstract class AbstractColorSliderUI extends BasicSliderUI {
	/**
	 * Gradient stop colors, parallel to weights and copied by setColors.
	 */
	Color[] colors;
	/**
	 * Stop positions in 0..1, starting at 0 and ending at 1; getColor's interval search assumes
	 * they rise.
	 */
	float[] weights;
	boolean autoSnap;
	MouseInputListener snapListener = new MouseInputAdapter() {

		// Sets the value from the pointer position and marks the slider as adjusting; mouseDragged
		// reuses this method, so dragging keeps following the pointer.
		public void mousePressed(MouseEvent e) {
			JSlider slider = (JSlider) e.getSource();

			if (!slider.isEnabled()) {
				return;
			}
			int v;
			if (slider.getOrientation() == JSlider.HORIZONTAL) {
				v = valueForXPosition(e.getPoint().x);
			} else {
				v = valueForYPosition(e.getPoint().y);
			}
			slider.setValueIsAdjusting(true);
			slider.setValue(v);
			if (!slider.hasFocus()) {
				slider.requestFocus();
			}
		}

		// Ends the adjusting state started in mousePressed, so listeners see the final value.
		public void mouseReleased(MouseEvent e) {
			JSlider slider = (JSlider) e.getSource();

			if (!slider.isEnabled()) {
				return;
			}

			slider.setValueIsAdjusting(false);

			slider.repaint();

		}

		public void mouseDragged(MouseEvent e) {
			mousePressed(e);
		}

	};

	public AbstractColorSliderUI(
		JSlider slider,
		float[] weights,
		Color[] colors,
		boolean autoSnap) {
		super(slider);
		setColors(colors, weights);
		this.slider = slider;
		this.autoSnap = autoSnap;
	}

	public AbstractColorSliderUI(
		JSlider slider,
		Color left,
		Color right,
		boolean autoSnap) {
		this(slider, new float[] { 0, 1 }, new Color[] { left, right }, autoSnap);

	}

	public void setColors(Color[] colors, float[] weights) {
		if (colors.length != weights.length) {
			throw new IllegalArgumentException();
		}
		if (weights[0] != 0) {
			throw new IllegalArgumentException();
		}
		if (weights[weights.length - 1] != 1) {
			throw new IllegalArgumentException();
		}

		// Normalize our weights.  Weights must begin with 0 and end with 1.
		this.weights = new float[weights.length];
		// Rescales so the smallest weight maps to 0 and the largest to 1; weights already inside
		// 0..1, such as [0, 0.25, 1], come out unchanged.
		float max = Float.MIN_VALUE;
		float min = Float.MAX_VALUE;
		for (int i = 0; i < weights.length; i++) {
			max = Math.max(max, weights[i]);
			min = Math.min(min, weights[i]);
		}
		for (int i = 0; i < weights.length; i++) {
			this.weights[i] = (weights[i] - min) / (max - min);
		}

		// Store our colors.
		this.colors = new Color[colors.length];
		for (int i = 0; i < colors.length; i++) {
			this.colors[i] = colors[i];
		}

		// Update our component if possible.
		if (slider != null) {
			slider.repaint();
		}
	}

	public void installUI(final JComponent c) {
		super.installUI(c);
		// The snap listeners replace trackListener only when autoSnap is set and the component is
		// a JSlider.
		if (autoSnap && c instanceof JSlider) {
			c.removeMouseListener(trackListener);
			c.removeMouseMotionListener(trackListener);
			c.addMouseListener(snapListener);
			c.addMouseMotionListener(snapListener);
		}
	}

	public void uninstallUI(JComponent c) {
		super.uninstallUI(c);
		c.removeMouseListener(snapListener);
		c.removeMouseMotionListener(snapListener);
	}

	public String toString() {
		return "AbstractColorSliderUI[ autoSnap = "
			+ autoSnap
			+ " colors = "
			+ toString(colors)
			+ " weights = "
			+ toString(weights)
			+ "]";
	}

	private static String toString(Object[] array) {
		StringBuffer sb = new StringBuffer();
		sb.append('[');
		for (int i = 0; i < array.length; i++) {
			if (i != 0) {
				sb.append(", ");
			}
			sb.append(array[i]);
		}
		sb.append(']');
		return sb.toString();
	}

	private static String toString(float[] array) {
		StringBuffer sb = new StringBuffer();
		sb.append('[');
		for (int i = 0; i < array.length; i++) {
			if (i != 0) {
				sb.append(", ");
			}
			sb.append(array[i]);
		}
		sb.append(']');
		return sb.toString();
	}

	public Paint getTrackPaint(Point2D start, Point2D end) {
		// The leading 0 weight is dropped, so GradientPaintExt receives one fewer position than
		// there are colors; for example, weights [0, 0.5, 1] pass [0.5, 1].
		float[] f = new float[weights.length - 1];
		if (weights[0] != 0) {
			throw new RuntimeException("The first weight must be zero.");
		}
		System.arraycopy(weights, 1, f, 0, weights.length - 1);
		return new GradientPaintExt(start, end, f, colors);
	}

	public Color getColor(JSlider slider, int value) {

		// Converts the value to a fraction clamped to 0..1, finds the weight interval holding it
		// and blends that interval's two colors. With range 0..100, value 25 and weights [0, 0.5,
		// 1], the fraction 0.25 falls in the first interval, k = 0.25 / 0.5 = 0.5, so colors[0]
		// and colors[1] blend at 0.5.
		float fraction = value - slider.getMinimum();
		fraction /= (slider.getMaximum() - slider.getMinimum());
		if (fraction < 0) {
			fraction = 0;
		}
		if (fraction > 1) {
			fraction = 1;
		}

		for (int i = 0; i < weights.length - 1; i++) {

			if (fraction >= weights[i] && fraction <= weights[i + 1]) {

				float k =
					(fraction - weights[i]) / (weights[i + 1] - weights[i]);
				return MiscAWT.blendColors(colors[i], colors[i + 1], k);
			}
		}
		// Reached only when no interval contains the fraction, for example when the weights do not
		// rise; the UI state is printed before the exception is thrown.
		System.err.println(this);
		throw new TechnicalException("fraction = " + fraction);
	}
}
