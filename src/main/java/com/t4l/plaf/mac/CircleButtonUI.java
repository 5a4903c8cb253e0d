/*
 * Paints a Swing button as a circle by scaling fixed vector paths, drawn in a 38 by 38 unit space,
 * to fit the component inside a 3-pixel margin on each side. paintBackground draws two translucent
 * outlines and a filled, outlined body. paintForeground adds a translucent gradient sheen whose
 * path it builds on first use and keeps in static arrays shared by all instances. Both methods
 * switch to darker paints when the button is selected, mouse-pressed or key-pressed.
 * getFocusOutline scales the body path the same way so the focus ring matches it, and
 * getPreferredSize supplies the square size that this scaling expects.
 */
package com.t4l.plaf.mac;

import com.t4l.awt.ComponentIndicator;
import com.t4l.plaf.AbstractButtonUI;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;

/**
 * A button UI implementation that draws the button as a circle.
 * 
 */
public class CircleButtonUI extends AbstractButtonUI {
	
	/**
	 * The five background arrays are parallel: entry i of each holds the path, normal fill,
	 * pressed fill, stroke and stroke paint of layer i. A null fill or stroke skips that step for
	 * that layer, and layers are painted in index order, so later ones lie on top.
	 */
	private static GeneralPath[] backgroundShapes;
	private static Paint[] backgroundPaints;
	private static Paint[] backgroundDarkPaints;
	private static Stroke[] backgroundStrokes;
	private static Paint[] backgroundStrokePaints;
	
	private static boolean initializedBackground = false;
	
	/**
	 * Size of the space the paths were drawn in; the component's size less 6 divided by it gives
	 * the scale, e.g. a 44-pixel width gives (44 - 6) / 38 = 1.
	 */
	private static Dimension originalDimension = new Dimension(38, 38);
	
	static {
		
		if (!initializedBackground) {
			initializedBackground = true;
			
			backgroundShapes = new GeneralPath[3];
			backgroundPaints = new Paint[3];
			backgroundDarkPaints = new Paint[3];
			backgroundStrokes = new Stroke[3];
			backgroundStrokePaints = new Paint[3];
			
			backgroundShapes[0] = new GeneralPath();
			backgroundShapes[0].moveTo(36.875f, 18.75f);
			backgroundShapes[0].curveTo(36.875f, 28.760159f, 28.760159f, 36.875f,
					18.75f, 36.875f);
			backgroundShapes[0].curveTo(8.73984f, 36.875f, 0.625f, 28.760159f,
					0.625f, 18.75f);
			backgroundShapes[0].curveTo(0.625f, 8.73984f, 8.73984f, 0.625f,
					18.75f, 0.625f);
			backgroundShapes[0].curveTo(28.760159f, 0.625f, 36.875f, 8.73984f,
					36.875f, 18.75f);
			// Layer 0 has no fill, so it is only a translucent dark outline around the circle.
			backgroundPaints[0] = null;
			backgroundDarkPaints[0] = null;
			// 10 is the miter limit.
			backgroundStrokes[0] = new BasicStroke(1.4276f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10.0f);
			backgroundStrokePaints[0] = new Color(0, 0, 0, 54);
			
			// Layer 1 repeats the circle about one unit lower, with no fill and a translucent
			// white stroke.
			backgroundShapes[1] = new GeneralPath();
			backgroundShapes[1].moveTo(36.875f, 19.75278f);
			backgroundShapes[1].curveTo(36.875f, 29.76294f, 28.760159f,
					37.877777f, 18.75f, 37.877777f);
			backgroundShapes[1].curveTo(8.73984f, 37.877777f, 0.625f,
					29.76294f, 0.625f, 19.75278f);
			backgroundShapes[1].curveTo(0.625f, 9.74262f, 8.73984f,
					1.6277806f, 18.75f, 1.6277806f);
			backgroundShapes[1].curveTo(28.760159f, 1.6277806f, 36.875f,
					9.74262f, 36.875f, 19.75278f);
			backgroundShapes[1].closePath();
			backgroundPaints[1] = null;
			backgroundDarkPaints[1] = null;
			backgroundStrokes[1] = new BasicStroke(1.289f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10.0f);
			backgroundStrokePaints[1] = new Color(255, 255, 255, 54);
			
			// Layer 2 is the visible body: the circle shifted 0.375 units down, filled with a
			// light gradient, or a bluish one when pressed, and outlined in solid grey.
			backgroundShapes[2] = new GeneralPath();
			backgroundShapes[2].moveTo(36.875f, 19.125f);
			backgroundShapes[2].curveTo(36.875f, 29.135159f, 28.760159f,
					37.25f, 18.75f, 37.25f);
			backgroundShapes[2].curveTo(8.73984f, 37.25f, 0.625f,
					29.135159f, 0.625f, 19.125f);
			backgroundShapes[2]
					.curveTo(0.625f, 9.11484f, 8.73984f, 1.0f, 18.75f, 1.0f);
			backgroundShapes[2].curveTo(28.760159f, 1.0f, 36.875f,
					9.11484f, 36.875f, 19.125f);
			backgroundShapes[2].closePath();
			backgroundPaints[2] = new GradientPaint(18.55f, 2.05f, new Color(
					227, 227, 227), 0.825f, 25.325f, new Color(249, 249, 249));
			backgroundDarkPaints[2] = new GradientPaint(18.55f, 2.05f,
					new Color(142, 159, 171), 0.825f, 25.325f, new Color(208,
							223, 232));
			backgroundStrokes[2] = new BasicStroke(1.0f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10.0f);
			backgroundStrokePaints[2] = new Color(102, 102, 102);
		}
		
	}
	
	/**
	 * Read only by getPreferredSize; DIAMETER_UNDEFINED there means the size comes from the
	 * button's contents.
	 */
	float diameter;
	
	/**
	 * No-argument constructor that auto-fits object size to component size.
	 */
	public CircleButtonUI() {
		this(DIAMETER_UNDEFINED);
	}
	
	/**
	 * Compared with == in getPreferredSize, so only exactly -4 selects auto sizing; any other
	 * value, even negative, is used as a diameter.
	 */
	public static final float DIAMETER_UNDEFINED = -4f;
	
	/**
	 * Constructor
	 * 
	 * @param diameter
	 *            the diameter of the background circle, or -4 if the diameter
	 *            should be derived from the button's preferred size
	 */
	public CircleButtonUI(float diameter) {
		this.diameter = diameter;
	}
	
	/**
	 * Overriden to provide a circle shaped focus outline.
	 */
	protected Shape getFocusOutline(JComponent c) {
		// Copied so that the transform below does not alter the shared static path that
		// paintBackground fills.
		GeneralPath p = backgroundShapes[2];
		p = new GeneralPath(p);
		float scaleX = (c.getWidth() - 6f) / originalDimension.width;
		float scaleY = (c.getHeight() - 6f) / originalDimension.height;
		
		AffineTransform t = new AffineTransform();
		// Translating before scaling keeps the 3-pixel margin in device pixels rather than in
		// scaled units, matching paintBackground.
		t.translate(3, 3);
		t.scale(scaleX, scaleY);
		p.transform(t);
		return p;
	}
	
	protected void paintBackground(Graphics2D g, JComponent c,
			boolean isEnabled,
			boolean hasFocus,
			boolean isSelected,
			boolean isMouseOver,
			boolean isMouseDown,
			boolean isKeyPressed,
			ComponentIndicator indicator) {
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
				RenderingHints.VALUE_ANTIALIAS_ON);
		// With 6 pixels or less there is no room inside the margin, and a zero scale would make
		// the inverse scale at the end divide by zero.
		if (c.getWidth() <= 6 || c.getHeight() <= 6)
			return;
		float scaleX = (c.getWidth() - 6f) / originalDimension.width;
		float scaleY = (c.getHeight() - 6f) / originalDimension.height;
		g.translate(3, 3);
		g.scale(scaleX, scaleY);
		for (int index = 0; index < backgroundShapes.length; index++) {
			GeneralPath p = backgroundShapes[index];
			// A pressed state uses only the dark paint: if that is null the layer gets no fill,
			// even when a normal paint exists.
			if (isSelected || isMouseDown || isKeyPressed) {
				if (backgroundDarkPaints[index] != null) {
					g.setPaint(backgroundDarkPaints[index]);
					g.fill(p);
				}
			} else if (backgroundPaints[index] != null) {
				g.setPaint(backgroundPaints[index]);
				g.fill(p);
			}
			
			try {
				if (backgroundStrokes[index] != null) {
					g.setPaint(backgroundStrokePaints[index]);
					g.setStroke(backgroundStrokes[index]);
					g.draw(p);
				}
			} catch (Exception e) {
				System.out.println("Hi from exception");
			}
			
		}
		// Undoes the scale and then the translation, the reverse of the order they were applied,
		// so the caller's transform is restored apart from float rounding. The last paint and
		// stroke are left set on g.
		g.scale(1 / scaleX, 1 / scaleY);
		g.translate(-3, -3);
	}
	
	private static GeneralPath[] foregroundShapes;
	private static Paint[] foregroundPaints;
	private static Paint[] foregroundDarkPaints;
	private static Stroke[] foregroundStrokes;
	private static Paint[] foregroundStrokePaints;
	
	private static boolean initializedForeground = false;
	
	protected void paintForeground(Graphics2D g, JComponent c,
			boolean isEnabled,
			boolean hasFocus,
			boolean isSelected,
			boolean isMouseOver,
			boolean isMouseDown,
			boolean isKeyPressed,
			ComponentIndicator indicator) {
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
				RenderingHints.VALUE_ANTIALIAS_ON);
		float scaleX = (c.getWidth() - 6f) / originalDimension.width;
		float scaleY = (c.getHeight() - 6f) / originalDimension.height;
		g.translate(3, 3);
		g.scale(scaleX, scaleY);
		
		// Built lazily on the first paint and then reused by every instance through the static
		// fields.
		if (!initializedForeground) {
			initializedForeground = true;
			
			foregroundShapes = new GeneralPath[1];
			foregroundPaints = new Paint[1];
			foregroundDarkPaints = new Paint[1];
			foregroundStrokes = new Stroke[1];
			foregroundStrokePaints = new Paint[1];
			
			// The single shape runs along the lower arc from the right edge to the lower left,
			// then along an S-curve up through the centre to the upper right. This bounds the
			// lower part of the circle.
			foregroundShapes[0] = new GeneralPath();
			foregroundShapes[0].moveTo(36.875f, 19.125f);
			foregroundShapes[0].curveTo(36.875f, 29.135159f, 28.760159f,
					37.25f, 18.75f, 37.25f);
			foregroundShapes[0].curveTo(12.368523f, 37.25f, 6.1152563f,
					32.740246f, 2.875f, 27.5f);
			foregroundShapes[0].curveTo(10.089096f, 21.829294f, 11.384857f,
					19.339642f, 19.25f, 19.125f);
			foregroundShapes[0].curveTo(27.115143f, 18.910358f, 25.27649f,
					18.967165f, 34.375f, 11.125f);
			foregroundShapes[0].curveTo(36.096474f, 13.897541f, 36.875f,
					15.621445f, 36.875f, 19.125f);
			// The normal sheen fades from faint black near the middle to transparent at the
			// bottom; the pressed one blends two translucent blue tones.
			foregroundPaints[0] = new GradientPaint(18.55f, 12.175f, new Color(
					0, 0, 0, 28), 18.575f, 36.45f, new Color(0, 0, 0, 0));
			foregroundDarkPaints[0] = new GradientPaint(18.55f, 12.175f,
					new Color(0, 0, 255, 20), 18.575f, 36.45f, new Color(160,
							242, 255, 35));
			foregroundStrokes[0] = null;
			foregroundStrokePaints[0] = null;
		}
		
		// Stroke and stroke paint are null, so each pass only fills.
		for (int index = 0; index < foregroundShapes.length; index++) {
			GeneralPath p = foregroundShapes[index];
			if (isSelected || isMouseDown || isKeyPressed) {
				if (foregroundDarkPaints[index] != null) {
					g.setPaint(foregroundDarkPaints[index]);
					g.fill(p);
				}
			} else if (foregroundPaints[index] != null) {
				g.setPaint(foregroundPaints[index]);
				g.fill(p);
			}
			if (foregroundStrokes[index] != null) {
				g.setPaint(foregroundStrokePaints[index]);
				g.setStroke(foregroundStrokes[index]);
				g.draw(p);
			}
		}
		g.scale(1 / scaleX, 1 / scaleY);
		g.translate(-3, -3);
	}
	
	/**
	 * Calculates an appropriate preferred size based on the button contents and
	 * the given diameter.
	 */
	public Dimension getPreferredSize(JComponent c) {
		// The value is compared exactly against the sentinel; any other value takes the
		// fixed-diameter branch.
		if (this.diameter == DIAMETER_UNDEFINED) {
			if (c instanceof JButton && ((JButton) c).getIcon() != null) {
				JButton b = (JButton) c;
				Icon i = b.getIcon();
				int max = Math.max(i.getIconWidth(), i.getIconHeight());
				// Twice the larger icon side plus the margin, e.g. a 16 by 12 icon gives 38 by 38.
				return new Dimension(max * 2 + 6, max * 2 + 6);
			} else {
				// With no icon the square uses the larger side of the superclass size plus 10,
				// e.g. 30 by 20 gives 40 by 40.
				Dimension d = super.getPreferredSize(c);
				int max = Math.max(d.width, d.height) + 10;
				return new Dimension(max, max);
			}
		} else {
			// Adding 0.5 before the int cast rounds a non-negative diameter to the nearest pixel,
			// e.g. 20 gives (int) 26.5 = 26.
			return new Dimension((int) (diameter + 0.5 + 6),
					(int) (diameter + 0.5 + 6));
		}
	}
	
	protected boolean installDarkenedIcons() {
		return false;
	}
	
}
