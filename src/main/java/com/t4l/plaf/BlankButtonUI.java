/*
 * Button delegate whose background and foreground hooks draw nothing, so the button shows only its
 * label and darkened icons, plus a focus outline that follows the icon's shape. The outline is
 * traced once from the icon's pixels and cached in a client property, which a property listener
 * clears whenever the icon changes.
 */
package com.t4l.plaf;

import com.t4l.awt.ComponentIndicator;
import com.t4l.awt.MiscAWT;
import com.t4l.awt.ShrinkingLasso;
import com.t4l.image.ImageUtilities;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.AbstractButton;
import javax.swing.Icon;
import javax.swing.JComponent;

/**
 * A BlankButtonUI paints no background or foreground; only a focus outline
 * traced around the icon.  It simply allows us to derive other simple Button UI's.
 */
public class BlankButtonUI extends AbstractButtonUI {
	/**
	 * Client property key for the cached GeneralPath outline; null means the outline must be
	 * traced again.
	 */
	public static final String OUTLINE_PROPERTY = "shape outline";

	protected boolean installDarkenedIcons() {
		return true;
	}

	protected void installListeners(AbstractButton b) {
		super.installListeners(b);
		b.addPropertyChangeListener(new PropertyChangeListener() {
			public void propertyChange(PropertyChangeEvent e) {
				String s = e.getPropertyName();
				if (s.equals("icon")) {
					AbstractButton b = (AbstractButton) e.getSource();
					// Clearing the cache forces paintIcon to retrace the outline from the new
					// icon.
					b.putClientProperty(OUTLINE_PROPERTY, null);
				}
			}
		});
		// Drops any outline cached by an earlier install.
		b.putClientProperty(OUTLINE_PROPERTY, null);
	}

	protected void paintBackground(
		Graphics2D g,
		JComponent c,
		boolean isEnabled,
		boolean hasFocus,
		boolean isSelected,
		boolean isMouseOver,
		boolean isMouseDown,
		boolean isKeyDown,
		ComponentIndicator i) {
	}

	protected void paintForeground(
		Graphics2D g,
		JComponent c,
		boolean isEnabled,
		boolean hasFocus,
		boolean isSelected,
		boolean isMouseOver,
		boolean isMouseDown,
		boolean isKeyDown,
		ComponentIndicator i) {
	}

	protected void paintIcon(Graphics g, JComponent b, Rectangle r) {
		BufferedImage bi;
		// An outline is drawn only for a focused button that has an icon.
		if (b instanceof AbstractButton && b.hasFocus()) {
			AbstractButton button = (AbstractButton) b;
			Icon icon = button.getIcon();
			if (icon != null) {
				GeneralPath path =
					(GeneralPath) button.getClientProperty(OUTLINE_PROPERTY);
				if (path == null) {
					// The icon is painted at 0,0 into an ARGB image of its own size, obtained from
					// checkoutImage and returned with checkinImage once the traced path is cached.
					bi =
						ImageUtilities.checkoutImage(
							icon.getIconWidth(),
							icon.getIconHeight(),
							BufferedImage.TYPE_INT_ARGB,
							true);

					Graphics2D g2 = bi.createGraphics();
					icon.paintIcon(b, g2, 0, 0);
					g2.dispose();

					path = new GeneralPath();

					// Trace out the outline of the button.
					ShrinkingLasso.tracePixels(
						path,
						bi,
						null,
						200,
						ShrinkingLasso.TOLERANCE_RGB_DISTANCE);

					// Shifts the traced path by half a pixel on both axes before caching it.
					path.transform(
						AffineTransform.getTranslateInstance(-0.5, -0.5));

					button.putClientProperty(OUTLINE_PROPERTY, path);

					ImageUtilities.checkinImage(bi);
				}

				// Draws a 4-pixel stroke in the focus color, then a 2-pixel stroke of the same
				// color at alpha 100, both relative to the icon rectangle's origin; the
				// translation is undone afterwards.
				Color focusColor = MiscAWT.getFocusColor(0.15f);

				((Graphics2D) g).setRenderingHint(
					RenderingHints.KEY_ANTIALIASING,
					RenderingHints.VALUE_ANTIALIAS_ON);
				((Graphics2D) g).translate(r.x, r.y);
				((Graphics2D) g).setStroke(
					new BasicStroke(4.f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
				((Graphics2D) g).setColor(focusColor);
				((Graphics2D) g).draw(path);
				// Lighter inner line.
				focusColor =
					new Color(
						focusColor.getRed(),
						focusColor.getGreen(),
						focusColor.getBlue(),
						100);
				((Graphics2D) g).setStroke(
					new BasicStroke(2.f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
				((Graphics2D) g).setColor(focusColor);
				((Graphics2D) g).draw(path);
				((Graphics2D) g).translate(-r.x, -r.y);

			}
		}
		// The icon itself is painted after the outline, so it sits on top.
		super.paintIcon(g, b, r);
	}
}
