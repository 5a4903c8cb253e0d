/*
 * Base Swing button delegate that gathers a button's interaction state and passes it to subclass
 * hooks. installListeners attaches a ComponentIndicator under a client property, saves and clears
 * default capability, adds a key listener that clicks on typed click keys and can swap in darkened
 * icons; uninstallListeners undoes these and must be paired with it. paint reads the indicator,
 * forces every state flag off for a disabled button, then calls paintBackground, BasicButtonUI's
 * paint and paintForeground in that order.
 */
package com.t4l.plaf;

import com.t4l.awt.ComponentIndicator;
import com.t4l.awt.MiscAWT;
import com.t4l.awt.ShadowIcon;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.util.Vector;

import javax.swing.AbstractButton;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.plaf.basic.BasicButtonUI;

public abstract class AbstractButtonUI extends BasicButtonUI {
	/**
	 * Client property key holding either a single ComponentIndicator or a Vector of them when
	 * several delegates are installed on the same button.
	 */
	private static final String COMPONENT_INDICATORS =
		"component indicators buttonui";
	private static final String WAS_DEFAULT_CAPABLE =
		"was default capable";
	private static final String ORIGINAL_ICONS = "abui original icons";

	/**
	 * When true, installListeners replaces the pressed, rollover and selected icons with
	 * ShadowIcon versions.
	 */
	protected abstract boolean installDarkenedIcons();

	public void paint(Graphics g, JComponent c) {
		Graphics2D g2 = (Graphics2D) g;
		boolean hasFocus = c.hasFocus();
		boolean isSelected = false;
		boolean isEnabled = c.isEnabled();

		if (c instanceof AbstractButton) {
			AbstractButton b = (AbstractButton) c;
			isSelected = b.isSelected();
		}

		boolean isMouseOver = false;
		boolean isMouseDown = false;

		Object obj = c.getClientProperty(COMPONENT_INDICATORS);
		ComponentIndicator indicator = null;

		// When several indicators are stored, use the head one.
		if (obj instanceof Vector) {
			Vector v = (Vector) obj;
			if (v.size() > 0) {
				indicator = (ComponentIndicator) v.get(0); // use head
			} else {
				// Repeated uninstalls can leave an empty Vector; clearing it lets the next install
				// store a single indicator directly again.
				c.putClientProperty(COMPONENT_INDICATORS, null);
			}
		} else if (obj instanceof ComponentIndicator) {
			indicator = (ComponentIndicator) obj;
		}

		if (indicator != null) {
			isMouseOver = indicator.isMouseOver();
			isMouseDown = indicator.isMousePressed();
		}

		// The focus outline is drawn first, so the background and the button content are painted
		// on top of it.
		if (hasFocus) {
			// Get the outline shape.
			Shape focusShape = getFocusOutline(c);
			if (focusShape != null) {
				MiscAWT.paintFocus(g2, focusShape);
			}
		}

		boolean isKeyPressed = false;
		int[] codes = getClickKeyCodes();
		for (int j = 0; j < codes.length; j++) {
			isKeyPressed = isKeyPressed || (indicator != null && indicator.isKeyPressed(codes[j]));
		}

		// Reporting a disabled button as idle means subclasses need only isEnabled to choose the
		// disabled look.
		if (!isEnabled) {
			hasFocus = false;
			isSelected = false;
			isMouseOver = false;
			isMouseDown = false;
			isKeyPressed = false;
		}

		paintBackground(
			g2,
			c,
			isEnabled,
			hasFocus,
			isSelected,
			isMouseOver,
			isMouseDown,
			isKeyPressed,
			indicator);
		super.paint(g, c);
		paintForeground(
			g2,
			c,
			isEnabled,
			hasFocus,
			isSelected,
			isMouseOver,
			isMouseDown,
			isKeyPressed,
			indicator);
	}

	protected void paintIcon(Graphics g, JComponent b, Rectangle r) {
		if (b instanceof JButton) {
			JButton button = (JButton) b;
			// Reusing the disabled icon makes a disabled selected button show the same icon as a
			// disabled unselected one.
			button.setDisabledSelectedIcon(button.getDisabledIcon());
		}
		super.paintIcon(g, b, r);
	}

	protected Shape getFocusOutline(JComponent c) {
		return null;
	}

	protected void paintFocus(
		Graphics g,
		AbstractButton b,
		Rectangle viewRect,
		Rectangle textRect,
		Rectangle iconRect) {
		Shape shape = getFocusOutline(b);
		// Default focus painting runs only when there is no custom outline, since paint has
		// already drawn that outline.
		if (shape == null) {
			super.paintFocus(g, b, viewRect, textRect, iconRect);
		}
	}

	protected abstract void paintBackground(
		Graphics2D g,
		JComponent c,
		boolean isEnabled,
		boolean hasFocus,
		boolean isSelected,
		boolean isMouseOver,
		boolean isMouseDown,
		boolean isKeyPressed,
		ComponentIndicator i);

	protected abstract void paintForeground(
		Graphics2D g,
		JComponent c,
		boolean isEnabled,
		boolean hasFocus,
		boolean isSelected,
		boolean isMouseOver,
		boolean isMouseDown,
		boolean isKeyPressed,
		ComponentIndicator i);

	protected int[] getRepaintKeyCodes() {
		return new int[] { KeyEvent.VK_SPACE, KeyEvent.VK_ENTER };
	}

	/**
	 * Defaults to the repaint codes, space and enter; the same codes drive both the pressed state
	 * in paint and the clicks in keyTyped.
	 */
	protected int[] getClickKeyCodes() {
		return getRepaintKeyCodes();
	}

	protected void installListeners(AbstractButton b) {
		ComponentIndicator indicator =
			new ComponentIndicator(b, false, false, getRepaintKeyCodes());

		// Handle the case when there are multiple
		// UI delegates on the same Component.
		Object obj = b.getClientProperty(COMPONENT_INDICATORS);
		// The first delegate stores its indicator directly; a second one turns the property into a
		// Vector with the existing indicator at the head and the new one at the tail.
		if (obj == null) {
			b.putClientProperty(COMPONENT_INDICATORS, indicator);
		} else if (obj instanceof Vector) {
			Vector v = (Vector) obj;
			v.add(indicator); // Append to tail.
		} else {
			Vector v = new Vector();
			v.add(obj);
			v.add(indicator); // Append to tail.
			b.putClientProperty(COMPONENT_INDICATORS, v);
		}

		b.addKeyListener(keyListener);
		if (installDarkenedIcons()) {
			installDarkenedIcons(b);
		}
		if (b instanceof JButton) {
			JButton jb = (JButton) b;
			// The previous default-capable value is saved before the button is made
			// non-default-capable, so uninstallListeners can restore it.
			boolean wasDefaultCapable = jb.isDefaultCapable();
			jb.putClientProperty(WAS_DEFAULT_CAPABLE, new Boolean(wasDefaultCapable));
			jb.setDefaultCapable(false);
		}

		super.installListeners(b);
	}

	public static void installDarkenedIcons(AbstractButton b) {
		Icon[] originalIcons =
			{ b.getPressedIcon(), b.getRolloverIcon(), b.getSelectedIcon() };

		// This guard stops a second install from saving the ShadowIcons as the originals, which
		// would lose the real icons.
		if (b.getClientProperty(ORIGINAL_ICONS) != null) {
			// Already installed;
			return;
		}

		b.putClientProperty(ORIGINAL_ICONS, originalIcons);
		b.setPressedIcon(new ShadowIcon(b, 0.5f)); // Darken icon when pressed.
		b.setRolloverIcon(new ShadowIcon(b, 0.3f)); // Mildly darken icon when mouse rolls over it.
		b.setSelectedIcon(new ShadowIcon(b, 0.5f)); // Darken icon when selected.
	}

	public static void uninstallDarkenedIcons(AbstractButton b) {
		Icon[] originalIcons = (Icon[]) b.getClientProperty(ORIGINAL_ICONS);
		if (originalIcons != null) {
			b.setPressedIcon(originalIcons[0]);
			b.setRolloverIcon(originalIcons[1]);
			b.setSelectedIcon(originalIcons[2]);
		}
	}

	private final KeyListener keyListener = new KeyListener() {
		public void keyPressed(KeyEvent e) {
		}

		public void keyReleased(KeyEvent e) {
		}

		// A typed key whose character maps to one of the click keys calls doClick on the source
		// button.
		public void keyTyped(KeyEvent e) {
			int[] codes = getClickKeyCodes();
			boolean click = false;
			// The typed character is mapped to a key code, so typing a space yields VK_SPACE and
			// triggers doClick on the source button.
			int keyCode = KeyEvent.getExtendedKeyCodeForChar(e.getKeyChar());
			for (int j = 0; j < codes.length; j++) {
				if (keyCode == codes[j])
					click = true;
			}
			if (click) {
				Object obj = e.getSource();
				if (obj instanceof AbstractButton) {
					((AbstractButton) obj).doClick();
				}
			}
		}
	};

	protected void uninstallListeners(AbstractButton b) {
		Object obj = b.getClientProperty(COMPONENT_INDICATORS);
		if (obj instanceof ComponentIndicator) {
			b.putClientProperty(COMPONENT_INDICATORS, null);
		} else if (obj instanceof Vector) {
			Vector v = (Vector) obj;
			// Removes the last indicator appended, mirroring the tail append in installListeners;
			// if that leaves the Vector empty, paint later clears the property.
			v.remove(v.size() - 1); // Remove from tail.
		}
		b.removeKeyListener(keyListener);
		if (b instanceof JButton) {
			JButton jb = (JButton) b;
			Boolean wasDefaultCapable = (Boolean) jb.getClientProperty(WAS_DEFAULT_CAPABLE);
			// A null value means listeners were never installed on this JButton, so its default
			// capability is left alone.
			if (wasDefaultCapable != null) {
				jb.setDefaultCapable(wasDefaultCapable.booleanValue());
				jb.putClientProperty(WAS_DEFAULT_CAPABLE, null);
			}
		}

		super.uninstallListeners(b);
	}
}
