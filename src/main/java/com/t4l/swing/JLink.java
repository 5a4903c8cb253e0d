package com.t4l.swing;

import com.t4l.OSTricks;
import com.t4l.awt.MiscAWT;
import com.t4l.border.PaddedLineBorder;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.font.FontRenderContext;
import java.awt.font.LineMetrics;
import java.awt.geom.AffineTransform;

import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.Border;

/**
 * JLink is a button that looks and behaves like a link to the end user. The
 * default border is invisible, and a visible border is shown while the link
 * has focus. The text is drawn blue and underlined, and the cursor changes
 * to a "hand" when the mouse rolls over the link. This class only produces
 * text labels and not image/text labels.
 */
public class JLink extends LabelButton {
	/**
	 * Draw the underline if true, else, don't.
	 */
	boolean drawLine = true;

	/**
	 * This represents the actual link location that is used when the link is
	 * "clicked."
	 */
	String linkLocation;

	/**
	 * This constructor will set the link location and the actual text display
	 * to the same string.
	 *
	 * @param text The text that will be displayed for the link and the actual
	 *     link location.
	 */
	public JLink(String text) {
		this(text, text);
	}

	@Override
	public void setEnabled(boolean b) {
		super.setEnabled(b);

		// setFocusable is caught for NoSuchMethodError so this also runs where that method does
		// not exist; a disabled link then also drops out of keyboard focus traversal.
		try {
			setFocusable(b);
		} catch (NoSuchMethodError e) {
		}
	}

	/**
	 * Creates a link that opens the given address when it is clicked.
	 *
	 * @param realText The text that is shown to the end user.
	 * @param linkAddress The address that is opened when the link is clicked.
	 */
	public JLink(String realText, String linkAddress) {
		this(realText, linkAddress, null);
	}

	/**
	 * The link constructor has all the arguments. A link address and the real
	 * text can differ in this case.
	 *
	 * @param realText The text that is shown to the end user.
	 * @param linkAddress The address that is opened when the link is clicked
	 *     and no listener is given.
	 * @param listener The listener to register with this link. If null, a
	 *     listener that opens the link address is used.
	 */
	public JLink(String realText, String linkAddress,
			ActionListener listener) {
		super(realText);

		linkLocation = linkAddress;

		if (listener == null) {
			// The default listener reads linkLocation when the link is clicked, not at
			// construction, so a later setLinkLocation changes the target; a null location makes a
			// click do nothing.
			listener = new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						if (linkLocation != null) {
							OSTricks.openURL(linkLocation);
						}
					}
				};
		}

		addActionListener(listener);

		setRequestFocusEnabled(true);

		try {
			setFocusable(true);
		} catch (NoSuchMethodError e) {
		}

		// Both borders are padded line borders with the same padding arguments, so swapping them
		// on focus changes only the colour and never the layout size.
		setBorder(plainBorder);

		addFocusListener(new FocusListener() {
				public void focusGained(FocusEvent e) {
					setBorder(focusedBorder);
				}

				public void focusLost(FocusEvent e) {
					setBorder(plainBorder);
				}
			});

		setForeground(Color.blue);
		addMouseListener(new MouseAdapter() {
				@Override public void mouseExited(MouseEvent e) {
					// This assumes the link sits inside a window; getWindowAncestor returns null
					// otherwise, and the cursor change fails then.
					SwingUtilities.getWindowAncestor(JLink.this).setCursor(Cursor.getDefaultCursor());
				}

				@Override public void mouseEntered(MouseEvent e) {
					SwingUtilities.getWindowAncestor(JLink.this).setCursor(Cursor.getPredefinedCursor(
							Cursor.HAND_CURSOR));
				}
			});
	}

	@Override
	public void setForeground(Color c) {
		super.setForeground(c);

		// The pressed colour is one step darker than the given colour, and the rollover colour is
		// a 50/50 blend of that and the given colour, so every state keeps the hue.
		defaultColor = c;
		selectedColor = c.darker();
		indicatedColor = MiscAWT.blendColors(selectedColor,
				defaultColor, .5f);
	}

	public void setDrawLine(boolean b) {
		drawLine = b;
	}

	/**
	 * An identity transform with antialiasing and fractional metrics, shared by every paint call,
	 * so the underline offset does not depend on the Graphics passed in.
	 */
	FontRenderContext frc = new FontRenderContext(new AffineTransform(), true,
			true);

	/**
	 * Paint the text, then calculate the font descent and the insets to draw
	 * an underline at the bottom.
	 */
	@Override
	public void paint(Graphics g) {
		super.paint(g);

		if (drawLine) {
			LineMetrics m = getFont().getLineMetrics(getText(), frc);
			Insets i = getInsets();
			// The descent is truncated to whole pixels, e.g. 3.7 gives 3, placing the underline
			// that far above the inner bottom edge and spanning the inner width.
			int descent = (int) m.getDescent();
			g.setColor(getForeground());
			g.drawLine(i.left, getHeight() - i.bottom - descent,
					getWidth() - i.right - 1,
					getHeight() - i.bottom - descent);
		}
	}

	@Override
	public void setText(String text) {
		super.setText(text);
	}

	public void setLinkLocation(String linkLocation) {
		this.linkLocation = linkLocation;
	}

	/**
	 * These fields are initialized before the constructor body runs, so plainBorder and
	 * focusedBorder exist when the constructor calls setBorder; the focus border is one shade
	 * darker than the panel background, and the plain border is fully transparent.
	 */
	Color bkgnd = UIManager.getColor("Panel.background");
	Border focusedBorder = new PaddedLineBorder(bkgnd.darker(), 2, 1);
	Border plainBorder = new PaddedLineBorder(new Color(200, 200, 200, 0), 2,
			1);
}
