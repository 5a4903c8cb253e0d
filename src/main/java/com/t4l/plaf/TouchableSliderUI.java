/*
 * Gives a JSlider a flat rounded track and a tall thumb sized by the constructor, and makes a
 * press anywhere on the track jump the value to the pointer instead of stepping by blocks.
 * calculateTrackRect and calculateThumbSize override the geometry that BasicSliderUI's painting
 * relies on, and paintTrack and paintThumb draw into those rectangles. installUI swaps the
 * inherited track mouse listener for snapListener and registers a repaint listener for the
 * DISPLAYED_TEXT client property. paintTrack draws that property's string on the track beside the
 * thumb, and uninstallUI removes both listeners again.
 */
package com.t4l.plaf;

import com.sun.glf.goodies.GradientPaintExt;
import com.t4l.awt.MiscAWT;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.event.MouseEvent;
import java.awt.font.LineMetrics;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RoundRectangle2D;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JComponent;
import javax.swing.JSlider;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.MouseInputAdapter;
import javax.swing.event.MouseInputListener;
import javax.swing.plaf.basic.BasicSliderUI;

public class TouchableSliderUI extends BasicSliderUI {

	/**
	 * Client property key: a String stored under it on the slider is drawn over the track, and
	 * changing it triggers a repaint through propertyChangeListener.
	 */
	public static final String DISPLAYED_TEXT = "TouchableSliderUI.displayedText";

	protected int thumbSize = 20;
	protected int totalHeight = 30;

	/**
	 * Reused by paintTrack for both the filled track and its outer grey outline, so it is
	 * rewritten on every paint.
	 */
	RoundRectangle2D roundRect = new RoundRectangle2D.Float();

	/**
	 * totalHeight sets the cross-axis size reported by the size methods; thumbSize sets the
	 * thumb's extent along the slider and how far the track is inset at each end.
	 */
	public TouchableSliderUI(JSlider slider, int totalHeight, int thumbSize) {
		super(slider);
		this.totalHeight = totalHeight;
		this.thumbSize = thumbSize;
	}

	@Override
	public Dimension getMaximumSize(JComponent c) {
		if (c instanceof JSlider) {
			JSlider slider = (JSlider) c;
			if (slider.getOrientation() == JSlider.VERTICAL) {
				return new Dimension(totalHeight, 2000);
			}
		}
		return new Dimension(2000, totalHeight);
	}

	@Override
	public Dimension getMinimumSize(JComponent c) {
		// Starts from the preferred size and shrinks only the main axis to 50, so a horizontal
		// slider with totalHeight 30 gives 50x30.
		Dimension size = getPreferredSize(c);
		if (c instanceof JSlider && ((JSlider) c).getOrientation() == JSlider.VERTICAL) {
			size.height = 50;
		} else {
			size.width = 50;
		}
		return size;
	}

	@Override
	public Dimension getPreferredSize(JComponent c) {
		if (c instanceof JSlider) {
			JSlider slider = (JSlider) c;
			if (slider.getOrientation() == JSlider.VERTICAL) {
				return new Dimension(totalHeight, 160);
			}
		}
		return new Dimension(160, totalHeight);
	}

	@Override
	protected void calculateTrackRect() {
		int w = slider.getWidth();
		int h = slider.getHeight();
		if (slider.getOrientation() == SwingConstants.HORIZONTAL) {
			// Insetting by half the thumb lets the thumb's center reach both ends of the track:
			// for a 200-wide slider and thumbSize 20 the track spans x 10 to 190, and the 7-pixel
			// margins leave a 16-pixel-high track in a 30-high slider.
			trackRect.x = thumbSize / 2;
			trackRect.width = w - thumbSize;
			trackRect.y = 7;
			trackRect.height = h - 14;
		} else {
			trackRect.y = thumbSize / 2;
			trackRect.height = h - thumbSize;
			trackRect.x = 7;
			trackRect.width = w - 14;
		}
	}

	@Override
	protected void calculateThumbSize() {
		super.calculateThumbSize();
		// custom width
		if (slider.getOrientation() == SwingConstants.HORIZONTAL) {
			// Keeps the center of the rectangle computed by super and resizes it to thumbSize
			// along the axis, while letting it fill the slider's whole depth across it.
			int center = thumbRect.x + thumbRect.width / 2;
			thumbRect.x = center - thumbSize / 2;
			thumbRect.width = thumbSize;
			thumbRect.y = 0;
			thumbRect.height = slider.getHeight();
		} else {
			int center = thumbRect.y + thumbRect.height / 2;
			thumbRect.y = center - thumbSize / 2;
			thumbRect.height = thumbSize;
			thumbRect.x = 0;
			thumbRect.width = slider.getWidth();
		}
	}

	@Override
	public void paintFocus(Graphics g) {
		// suppress focus painting
	}

	@Override
	public void paintThumb(Graphics graphics) {
		// Paints on a copy of the graphics so the half-transparent composite and antialiasing set
		// here do not carry over into later painting; the copy is disposed at the end.
		final Graphics2D g2d = (Graphics2D) graphics.create();

		if (!slider.isEnabled()) {
			g2d.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.5f));
		}

		g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		// The thumb spans the full cross-axis of the slider and sits at the thumb position along
		// the slider's orientation.
		boolean horizontal = slider.getOrientation() == SwingConstants.HORIZONTAL;
		int x = horizontal ? thumbRect.x : 0;
		int y = horizontal ? 0 : thumbRect.y;
		int w = horizontal ? thumbRect.width : slider.getWidth();
		int h = horizontal ? slider.getHeight() : thumbRect.height;
		// Draw outer glow

		RoundRectangle2D thumbBorder = new RoundRectangle2D.Float(x + 2, y + 2, w - 4, h - 4, 7, 7);
		// Two wide, nearly transparent strokes over the same outline overlap, so the shadow is
		// darker close to the edge and fades outward.
		g2d.setColor(new Color(0, 0, 0, 20));
		g2d.setStroke(new BasicStroke(5));
		g2d.draw(thumbBorder);
		g2d.setStroke(new BasicStroke(3));
		g2d.draw(thumbBorder);

		// Draw inner border
		thumbBorder = new RoundRectangle2D.Float(x + 1, y + 2, w - 2, h - 4, 3, 3);
		g2d.setColor(new Color(0xABABAB));
		g2d.setStroke(new BasicStroke(1));
		g2d.draw(thumbBorder);

		final Point top = new Point(0, 0);
		final Point bottom = new Point(0, slider.getHeight());
		// The gradient runs from the top to the bottom of the slider, so its shading stays put
		// while the thumb moves.
		g2d.setPaint(getThumbPaint(top, bottom));
		g2d.fillRect(x + 2, y + 3, w - 4, h - 6);

		g2d.setColor(Color.white);
		g2d.setStroke(new BasicStroke(1));
		g2d.drawRect(x + 2, y + 3, w - 4, h - 6);

		g2d.dispose();

	}

	@Override
	public void paintTrack(Graphics g) {
		final Graphics2D g2d = (Graphics2D) g;

		// The graphics is painted on directly rather than copied, so the previous antialiasing
		// hint is saved here and restored at the end.
		final Object oldHint = g2d.getRenderingHint(RenderingHints.KEY_ANTIALIASING);
		g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

		final Point2D start, end;
		// The gradient runs across the track: top to bottom when horizontal, left to right when
		// vertical.
		if (slider.getOrientation() == SwingConstants.HORIZONTAL) {
			start = new Point2D.Float(contentRect.x, contentRect.y);
			end = new Point2D.Float(contentRect.x, contentRect.y + contentRect.height);
		} else {
			start = new Point2D.Float(contentRect.x, contentRect.y);
			end = new Point2D.Float(contentRect.x + contentRect.width, contentRect.y);
		}

		roundRect.setRoundRect(trackRect.x, trackRect.y, trackRect.width, trackRect.height, 4, 4);

		if (slider.hasFocus()) {
			MiscAWT.paintFocus(g2d, roundRect);
		} else if (!slider.isEnabled()) {
			g2d.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.5f));
		}

		final Paint paint = getTrackPaint(start, end);
		g2d.setPaint(paint);
		g2d.fill(roundRect);
		g2d.setColor(Color.white);
		g2d.draw(roundRect);

		// A second outline one pixel outside the white one frames the track in grey.
		g2d.setColor(new Color(0xa9a9a9));
		roundRect.setRoundRect(trackRect.x - 1, trackRect.y - 1, trackRect.width + 2, trackRect.height + 2, 4, 4);
		g2d.draw(roundRect);

		// Text painting
		String text = (String) slider.getClientProperty(DISPLAYED_TEXT);
		if (text != null) {
			g2d.setColor(Color.black);
			final Font font = slider.getFont();
			g2d.setFont(font);
			LineMetrics metrics = g2d.getFont().getLineMetrics(text, g2d.getFontRenderContext());
			Rectangle2D textBounds = g2d.getFont().getStringBounds(text, g2d.getFontRenderContext());
			// The text first goes 5 pixels inside the track's left end; only its width and height
			// are kept from the string bounds.
			textBounds.setFrame(trackRect.x + 5, 0, textBounds.getWidth(), textBounds.getHeight());
			// paint text in such a way as not to interfere with thumb
			if (textBounds.intersects(thumbRect)) {
				// On overlap the text moves 5 pixels past the thumb's right edge and is drawn only
				// if it then still ends more than 5 pixels short of the track's right end;
				// otherwise it is not painted.
				textBounds.setFrame(thumbRect.x + thumbRect.width + 5, 0, textBounds.getWidth(), textBounds.getHeight());
				if (textBounds.getMaxX() < trackRect.getMaxX() - 5) {
					// The baseline centers the text in the track: a track at y 7 with height 16
					// has middle 15, so text 14 high with ascent 11 gets baseline 15 - 7 + 11 =
					// 19.
					g2d.drawString(text, (float) textBounds.getX(),
							(float) (trackRect.y + trackRect.height / 2 - textBounds.getHeight() / 2.0 + metrics.getAscent()));
				}
			} else {
				g2d.drawString(text, (float) textBounds.getX(),
						(float) (trackRect.y + trackRect.height / 2 - textBounds.getHeight() / 2.0 + metrics.getAscent()));
			}
		}

		g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, oldHint);

	}

	private Paint getTrackPaint(Point2D start, Point2D end) {
		// Three fractions for four colours, the same array shape VerticalGradientPanelUI passes to
		// GradientPaintExt; the 0.01 band makes the shade change almost abruptly halfway across
		// the track.
		final float[] fractions = { 0.49f, 0.01f, 0.5f, };
		final Color[] colors = { new Color(0xf2f2f2), new Color(0xececec), new Color(0xdbdbdb), new Color(0xcfcfcf) };
		return new GradientPaintExt(start, end, fractions, colors);
	}

	private Paint getThumbPaint(Point2D start, Point2D end) {
		// Light at both edges and darker in the middle, with the two halves weighted equally.
		final float[] fractions = { 0.5f, 0.5f, };
		final Color[] colors = { new Color(0xf2f2f2), new Color(0xd1d1d1), new Color(0xf2f2f2) };
		return new GradientPaintExt(start, end, fractions, colors);
	}

	@Override
	public void installUI(JComponent c) {
		super.installUI(c);
		// The inherited track listener would move the value by blocks on a press; removing it
		// keeps a press from both paging and snapping.
		c.removeMouseListener(trackListener);
		c.removeMouseMotionListener(trackListener);
		c.addMouseListener(snapListener);
		c.addMouseMotionListener(snapListener);

		// Registered for this one property name, so only changes of the displayed text cause the
		// extra repaint.
		c.addPropertyChangeListener(DISPLAYED_TEXT, propertyChangeListener);
	}

	@Override
	public void uninstallUI(JComponent c) {
		super.uninstallUI(c);
		c.removeMouseListener(snapListener);
		c.removeMouseMotionListener(snapListener);
		c.removePropertyChangeListener(DISPLAYED_TEXT, propertyChangeListener);
	}

	/*
	 * =================================================
	 * 
	 * LISTENERS
	 */

	PropertyChangeListener propertyChangeListener = new PropertyChangeListener() {
		@Override
		public void propertyChange(PropertyChangeEvent e) {
			JComponent jc = (JComponent) e.getSource();
			jc.repaint();
		}
	};

	MouseInputListener snapListener = new MouseInputAdapter() {
		@Override
		public void mousePressed(final MouseEvent e) {
			JSlider slider = (JSlider) e.getSource();
			if (!slider.isEnabled()) {
				return;
			}

			if (!SwingUtilities.isLeftMouseButton(e)) {
				return;
			}

			if (slider.isRequestFocusEnabled()) {
				slider.requestFocus();
			}

			// The value is marked as adjusting before the first setValue, so listeners can tell
			// interim values from the final one; calculateGeometry refreshes trackRect so the
			// pointer maps against the current size.
			slider.setValueIsAdjusting(true);
			calculateGeometry();
			snapTo(e);
		}

		private void snapTo(MouseEvent e) {
			JSlider slider = (JSlider) e.getSource();
			if (!slider.isEnabled()) {
				return;
			}

			if (!SwingUtilities.isLeftMouseButton(e)) {
				return;
			}

			final int value;
			if (slider.getOrientation() == JSlider.HORIZONTAL) {
				// valueForXPosition and valueForYPosition map the pointer to a value through
				// trackRect, clamping positions beyond the ends to the minimum or maximum.
				value = valueForXPosition(e.getPoint().x);
			} else {
				value = valueForYPosition(e.getPoint().y);
			}
			slider.setValue(value);
		}

		@Override
		public void mouseDragged(MouseEvent e) {
			snapTo(e);
		}

		@Override
		public void mouseReleased(final MouseEvent e) {
			// The release position is applied while the value is still adjusting, and clearing the
			// flag afterwards lets the model report the final value.
			snapTo(e);
			final JSlider slider = (JSlider) e.getSource();
			if (!slider.isEnabled()) {
				return;
			}
			if (!SwingUtilities.isLeftMouseButton(e)) {
				return;
			}
			slider.setValueIsAdjusting(false);
		}
	};

}
