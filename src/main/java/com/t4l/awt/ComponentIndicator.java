package com.t4l.awt;

import java.awt.Component;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.HashSet;
import java.util.Set;

/**
 * Tells whether the mouse is over a component, whether it is pressed on it,
 * and which keys are held down while it has the focus. It can repaint the
 * component whenever one of those changes.
 */
public class ComponentIndicator implements MouseListener, KeyListener {
	private final Component component;
	private final boolean repaintOnMouseOver;
	private final boolean repaintOnMousePress;
	private final int[] repaintKeyCodes;
	private boolean mouseOver = false;
	private boolean mousePressed = false;
	private final Set<Integer> keysPressed = new HashSet<Integer>();

	/**
	 * @param component the component to watch
	 * @param repaintOnMouseOver repaint it when the mouse enters or leaves
	 * @param repaintOnMousePress repaint it when the mouse is pressed or
	 *        released
	 * @param repaintKeyCodes repaint it when one of these keys is pressed or
	 *        released
	 */
	public ComponentIndicator(Component component, boolean repaintOnMouseOver,
			boolean repaintOnMousePress, int[] repaintKeyCodes) {
		this.component = component;
		this.repaintOnMouseOver = repaintOnMouseOver;
		this.repaintOnMousePress = repaintOnMousePress;
		// The caller's array is copied, so changing it later does not change which keys repaint. A
		// null array means no key repaints.
		this.repaintKeyCodes = (repaintKeyCodes == null) ? new int[0] : repaintKeyCodes.clone();
		// The indicator listens from construction on, and the component holds a reference to it.
		component.addMouseListener(this);
		component.addKeyListener(this);
	}

	/**
	 * @param repaintKeys repaint the component when the key of one of these
	 *        characters is pressed or released
	 */
	public ComponentIndicator(Component component, boolean repaintOnMouseOver,
			boolean repaintOnMousePress, char[] repaintKeys) {
		this(component, repaintOnMouseOver, repaintOnMousePress, toKeyCodes(repaintKeys));
	}

	/**
	 * Gives one extended key code per character, in the same order.
	 */
	private static int[] toKeyCodes(char[] chars) {
		int[] codes = new int[chars.length];
		for (int i = 0; i < chars.length; i++) {
			codes[i] = KeyEvent.getExtendedKeyCodeForChar(chars[i]);
		}
		return codes;
	}

	public boolean isMouseOver() {
		return mouseOver;
	}

	public boolean isMousePressed() {
		return mousePressed;
	}

	/** @return true if the key with this code is held down */
	public boolean isKeyPressed(int keyCode) {
		return keysPressed.contains(keyCode);
	}

	public void mouseEntered(MouseEvent e) {
		mouseOver = true;
		if (repaintOnMouseOver)
			component.repaint();
	}

	public void mouseExited(MouseEvent e) {
		mouseOver = false;
		if (repaintOnMouseOver)
			component.repaint();
	}

	public void mousePressed(MouseEvent e) {
		mousePressed = true;
		if (repaintOnMousePress)
			component.repaint();
	}

	public void mouseReleased(MouseEvent e) {
		mousePressed = false;
		if (repaintOnMousePress)
			component.repaint();
	}

	public void mouseClicked(MouseEvent e) {
	}

	public void keyPressed(KeyEvent e) {
		// The set ignores auto-repeated presses of a key that is already held down, so a held key
		// repaints once, not on every repeat.
		if (keysPressed.add(e.getKeyCode()))
			repaintForKey(e.getKeyCode());
	}

	public void keyReleased(KeyEvent e) {
		// A release with no recorded press leaves the set as it is and does not repaint. This
		// happens when the key went down while another component had the focus.
		if (keysPressed.remove(e.getKeyCode()))
			repaintForKey(e.getKeyCode());
	}

	public void keyTyped(KeyEvent e) {
	}

	/**
	 * Repaints at most once, even if the code is listed more than once.
	 */
	private void repaintForKey(int keyCode) {
		for (int code : repaintKeyCodes) {
			if (code == keyCode) {
				component.repaint();
				return;
			}
		}
	}
}
