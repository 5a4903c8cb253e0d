/*
 * ColorWell is a toolbar holding one button whose icon is a swatch of the current color. When the
 * well is clickable, a press on the button is timed: a second press within the double-click delay
 * opens a dialog, and otherwise a deferred runnable waits out the delay and then shows the popup
 * color grid, or the touchscreen dialog on touch screens. Colors from the grid, the dialogs and
 * callers all pass through setColor, which drops alpha, ignores null and unchanged colors,
 * repaints and notifies action listeners. Open dialogs are counted, so dialog listeners hear one
 * activation and one deactivation around each stretch of dialogs. While the popup shows, the
 * ancestor ApplicationFrame can be blocked, depending on the blockWindow flag.
 */
package com.t4l.swing;

import com.t4l.Application;
import com.t4l.OSTricks;
import com.t4l.SystemConfiguration;
import com.t4l.Tech4Learning;
import com.t4l.awt.MiscAWT;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.editor.gui.TouchscreenPalette;
import com.t4l.i18n.Localizable;
import com.t4l.i18n.LocalizedButton;
import com.t4l.i18n.LocalizedString;
import com.t4l.prefs.PreferenceManager;
import com.t4l.prefs.general.UIPreference;
import com.t4l.util.Strings;
import com.t4l.window.WindowManager;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Component;
import java.awt.Composite;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionAdapter;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelEvent;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

import javax.swing.AbstractButton;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPopupMenu;
import javax.swing.JToolBar;
import javax.swing.RootPaneContainer;
import javax.swing.SwingUtilities;
import javax.swing.event.MouseInputAdapter;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;
import javax.swing.plaf.basic.BasicToolBarUI;

/**
 * A color swatch button. A single click shows a popup color grid, a double
 * click opens a color dialog.
 */
public class ColorWell extends JToolBar implements Localizable {

	private static final long serialVersionUID = 1L;

	protected AbstractButton button;
	protected javax.swing.JPopupMenu popup;
	/**
	 * Current color, opaque once set through setColor because alpha is dropped there; it stays
	 * null only if the constructor receives null.
	 */
	protected Color myColor;
	/**
	 * Icon size in pixels; the four-argument constructor replaces either value only when it is
	 * zero or more.
	 */
	protected int iconWidth = 25, iconHeight = 15;
	/**
	 * Created on the first addActionListener; while null, fireActionEvent does nothing.
	 */
	protected Vector listeners;
	/**
	 * When false, the constructor installs no mouse, key or popup handling, and palette and popup
	 * stay null.
	 */
	protected boolean clickable;

	public ColorWell(Color c) {
		this(c, true);
	}

	/**
	 * The inner button must be disabled too, because the icon paints at 30% opacity when the
	 * component it is painted on is disabled.
	 */
	public void setEnabled(boolean b) {
		super.setEnabled(b);
		button.setEnabled(b);
	}

	/**
	 * Only the inner button gets the text; the toolbar itself never gets a tooltip here.
	 */
	public void setToolTipText(String s) {
		button.setToolTipText(s);
	}

	LocalizedString tooltipText = null;
	public ColorGrid palette;

	public void setToolTipText(LocalizedString ls) {
		tooltipText = ls;
		updateLocale(null);
	}

	/**
	 * The locale argument is ignored; the text is re-read from the stored LocalizedString, which
	 * is why setToolTipText can pass null.
	 */
	public void updateLocale(Locale l) {
		if (tooltipText != null) {
			button.setToolTipText(tooltipText.getLocalizedText());
		}
	}

	public ColorWell(Color c, boolean clickable) {
		this(c, clickable, -1, -1);
	}

	/**
	 * Negative sizes keep the defaults, so (c, true, 30, -1) gives a 30 by 15 icon.
	 */
	public ColorWell(Color c, boolean clickable, int iw, int ih) {
		this.clickable = clickable;
		if (ih > -1)
			iconHeight = ih;
		if (iw > -1)
			iconWidth = iw;

		// Runs before the button, palette and listeners exist, so no action listener can hear the
		// initial color.
		setColor(c);

		Icon icon = new Icon() {
			public int getIconWidth() {
				return iconWidth;
			}

			public int getIconHeight() {
				return iconHeight;
			}

			// getMargin here is the toolbar's margin. With zero margins and width 25, the fill is
			// 24 pixels wide and drawRect outlines 25 pixels, so the border covers the fill's
			// edge.
			public void paintIcon(Component c, Graphics g, int x, int y) {
				Insets i = getMargin();
				Graphics2D g2 = (Graphics2D) g;
				Composite oldComposite = g2.getComposite();
				// The saved composite is restored at the end so the 30% alpha does not leak into
				// later painting.
				if (c != null && !c.isEnabled()) {
					g2.setComposite(AlphaComposite.getInstance(
							AlphaComposite.SRC_OVER, 0.3f));
				}

				g.setColor(getColor());
				g.fillRect(x + i.left, y + i.top, getIconWidth() - 1 - i.left
						- i.right, getIconHeight() - 1 - i.top - i.bottom);
				g.setColor(Color.darkGray);
				g.drawRect(x + i.left, y + i.top, getIconWidth() - 1 - i.left
						- i.right, getIconHeight() - 1 - i.top - i.bottom);
				g2.setComposite(oldComposite);
			}
		};

		// Passed to createButton; it is 4 on Mac with a Java version above 1.3999, and 2
		// everywhere else.
		int inset = 2;
		if (OSTricks.usingMac && SystemConfiguration.getJavaVersion() > 1.3999) {
			inset = 4;
		}
		button = createButton(icon, inset);
		add(button);
		setFloatable(false);
		if (clickable) {
			button.addMouseListener(mouseListener);
			button.addMouseMotionListener(mouseMotionListener);

			popup = new JPopupMenu("Color Wheel");

			popup.setCursor(ColorGrid.eyeDropperCursor);
			palette = new ColorGrid(20, 10, 9, 9);
			// Picking in the grid copies the grid's color into the well, which fires the well's
			// action listeners if the color changed.
			palette.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					setColor(palette.getColor());
				}
			});

			popup.insert(palette, 0);
			popup.insert(new JLabel(" "), 1);
			// Registering the shared mouse listener on the grid makes a release over the grid
			// close the popup.
			palette.addMouseListener(mouseListener);
			palette.setRequestFocusEnabled(true);
			palette.addFocusListener(new FocusListener() {
				public void focusGained(FocusEvent e) {
				}

				// Losing focus closes the popup; the button stays selected only if a subclass
				// makes deselectButton return false.
				public void focusLost(FocusEvent e) {
					popup.setVisible(false);
					if (deselectButton()) {
						button.setSelected(false);
					}
				}
			});

			button.addKeyListener(new KeyAdapter() {
				public void keyPressed(KeyEvent e) {
					// While the popup shows, space or Enter closes it and every other key is
					// re-sent with the grid as source. While it is hidden, an arrow key opens the
					// popup and space opens the dialog.
					if (popup.isVisible()) {
						if (e.getKeyChar() == ' ' || e.getKeyCode() == KeyEvent.VK_ENTER) { // naturally accept
							popup.setVisible(false);
						}
						else {
							palette.processKeyEvent(new KeyEvent(palette, e
									.getID(), e.getWhen(), e.getModifiers(), e
									.getKeyCode(), e.getKeyChar()));
						}
					} else {
						if (e.getKeyCode() == KeyEvent.VK_UP
								|| e.getKeyCode() == KeyEvent.VK_DOWN
								|| e.getKeyCode() == KeyEvent.VK_LEFT
								|| e.getKeyCode() == KeyEvent.VK_RIGHT)
							showPopup();
						else if (e.getKeyChar() == ' ')
							showDialog();

					}
				}
			});

			// Blocks the ancestor frame while the popup is visible and unblocks it on hide or
			// cancel; blockingFrame decides whether anything happens.
			popup.addPopupMenuListener(new PopupMenuListener() {

				public void popupMenuCanceled(PopupMenuEvent e) {
					blockingFrame(false);
				}

				public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
					blockingFrame(false);
				}

				public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
					blockingFrame(true);
				}

			});
		}
		if (OSTricks.usingWindows) {
			setUI(new BasicToolBarUI());
		}
	}


	/**
	 * Acts only when the frame ancestor is an ApplicationFrame and blockWindow is true. A press
	 * sets blockWindow, and a release while the popup is hidden clears it. So when a quick click's
	 * release arrives before the delayed runnable opens the popup, the frame is neither blocked
	 * nor unblocked.
	 */
	public void blockingFrame(boolean block) {
		Frame p = MiscAWT.getFrameAncestor(this);
		if (p != null && p instanceof ApplicationFrame && blockWindow) { 
			if (block && blockWindow) {
				((ApplicationFrame) p).block(ColorGrid.eyeDropperCursor);
			} else {
				((ApplicationFrame) p).unBlock();
			}
		}
	}

	/**
	 * If no listener was ever added this returns quietly, even on a non-clickable well; otherwise
	 * a non-clickable well throws.
	 */
	public void removeActionListener(ActionListener listener) {
		if (listeners == null)
			return;
		if (!clickable)
			throw new UnsupportedOperationException(
					"Illegal attempt to assign an ActionListener to a ColorWell that does not initiate actions."
							+ "  When this ColorWell was constructed, it was constructed with \"false\" as one of its parameters.  Use \"true\" instead.");
		listeners.remove(listener);
	}

	/**
	 * Duplicates are not filtered, so a listener added twice is called twice per change.
	 */
	public void addActionListener(ActionListener listener) {
		if (listeners == null)
			listeners = new Vector();
		if (!clickable)
			throw new UnsupportedOperationException(
					"Illegal attempt to assign an ActionListener to a ColorWell that does not initiate actions."
							+ "  When this ColorWell was constructed, it was constructed with \"false\" as one of its parameters.  Use \"true\" instead.");
		listeners.add(listener);
	}

	/**
	 * Each listener gets its own ActionEvent with id 0 and command "Color changed"; size is
	 * re-read every pass, so a listener added during dispatch is reached too.
	 */
	protected void fireActionEvent() {
		if (listeners == null)
			return;
		for (int i = 0; i < listeners.size(); i++) {
			((ActionListener) listeners.elementAt(i)).actionPerformed(new ActionEvent(
					this, 0, "Color changed", 0));
		}
	}

	// ===================================================================
	// MouseMotionListener
	MouseMotionListener mouseMotionListener = new MouseMotionAdapter() {
		Point p = new Point();

		// Subtracting the well's height turns button coordinates into grid coordinates, because
		// showPopup places the popup just below the button. With a well 20 high, a drag at y=35
		// reaches the grid at y=15.
		public void mouseDragged(MouseEvent e) {
			if (popup.isVisible()) {
				e.setSource(palette);
				int x = e.getX();
				int y = e.getY() - getHeight(); // preparing for popup
				MouseEvent m = new MouseEvent(palette, e.getID(), e.getWhen(),
						e.getModifiers(), x, y, e.getClickCount(),
						e.isPopupTrigger(), e.getButton());
				palette.processMouseMotionEvent(m);
			}
		}
	};

	/**
	 * Hook for subclasses: returning false keeps the button selected whenever the popup closes.
	 */
	protected boolean deselectButton() {
		return true;
	}

	private boolean blockWindow = true;
	// ===================================================================
	// MouseListener
	MouseListener mouseListener = new MouseAdapter() {
		Point p = new Point();

		// A release while the popup shows ends a press-drag-release pick and closes it. A release
		// while it is hidden clears blockWindow, and a release on the grid always closes the
		// popup.
		public void mouseReleased(MouseEvent e) {
			if (popup.isVisible()) {
				popup.setVisible(false);
				if (deselectButton())
					button.setSelected(false);
			} else
				blockWindow = false;
			if (e.getSource() == palette) {
				popup.setVisible(false);
				if (deselectButton())
					button.setSelected(false);
			}
		}

		// The press, not the release, drives the single and double click timing, and only when it
		// lands inside the button's bounds.
		public void mousePressed(MouseEvent e) {
			blockWindow = true;			
			if (e.getSource() == button) {
				if (button.contains(e.getPoint()))
					ColorWell.this.doClick(System.currentTimeMillis());
			}
		}
	};

	/**
	 * Hides the popup color grid.
	 */
	public void deactivate() {
		popup.setVisible(false);
	}

	public Color getColor() {
		return myColor;
	}

	/**
	 * Factory called once from the constructor before any listener is attached; all three shadow
	 * amounts are set to zero.
	 */
	public AbstractButton createButton(Icon icon, int inset) {
		ToolbarButton b = new ToolbarButton(icon, null, inset, true, false);
		b.indicatedShadow = 0.f;
		b.selectedShadow = 0.f;
		b.focusedShadow = 0.f;
		b.setSuppressDoubleClickEvents(false);
		return b;
	}

	public AbstractButton getButton() {
		return button;
	}

	/**
	 * The button is null until the constructor creates it, so a listener added earlier reaches
	 * only the toolbar.
	 */
	public void addMouseListener(java.awt.event.MouseListener listener) {
		super.addMouseListener(listener);
		if (button != null)
			button.addMouseListener(listener);
	}

	public void addMouseMotionListener(
			java.awt.event.MouseMotionListener listener) {
		super.addMouseMotionListener(listener);
		if (button != null)
			button.addMouseMotionListener(listener);
	}

	public void addKeyListener(java.awt.event.KeyListener listener) {
		super.addKeyListener(listener);
		if (button != null)
			button.addKeyListener(listener);
	}

	public void setColor(Color c) {
		setColor(c, true);
	}

	/**
	 * Rebuilding from RGB drops alpha, so setColor(new Color(255,0,0,128)) stores opaque red, and
	 * a second call with opaque red does nothing and fires nothing. Exceptions from repainting or
	 * listeners are printed here, but swallowed in the deferred branch.
	 */
	public void setColor(Color c, final boolean fireEvents) {
		if (c != null) {
			c = new Color(c.getRed(), c.getGreen(), c.getBlue());
			if (!c.equals(myColor)) {
				myColor = c;
				repaint();
				if (SwingUtilities.isEventDispatchThread()) {
					try {
						if (palette != null)
							palette.repaint();
						if (fireEvents)
							fireActionEvent();
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else {
					// Off the event dispatch thread, repainting the grid and notifying listeners
					// are handed to MiscAWT.invokeLater instead of running on the calling thread.
					MiscAWT.invokeLater(new Runnable() {
						public void run() {
							try {
								palette.repaint();
								if (fireEvents)
									fireActionEvent();
							} catch (Exception e) {
							}
						}
					});
				}
			}
		}
	}

	/**
	 * Walks up the parents and returns null when no Window encloses the well.
	 */
	public Window getWindow() {
		Container c = this;
		while (!(c instanceof java.awt.Window) && c != null) {
			c = c.getParent();
		}
		return (Window) c;
	}

	public void doClick() {
		if (!button.isEnabled())
			return;
		button.doClick();
	}

	/**
	 * Time of the last press in milliseconds; doClick(long) compares each new press against it.
	 */
	private long mousePressedAt = 0;
	/**
	 * Zero after a single press, and raised by each press that arrives within the delay of the one
	 * before it.
	 */
	private int mouseClickCount = 0;
	private final long DOUBLE_CLICK_DELAY = PreferenceManager.roaming.getLong(
			"doubleClickMillis", 500);
	/**
	 * Re-queues itself until the delay since the last press has passed. With a 500 ms delay and a
	 * press at t=1000, it opens the popup at about t=1500 if no press followed; a second press at
	 * t=1300 raises the count, so the runnable later does nothing.
	 */
	private final Runnable runnable = new Runnable() {
		public void run() {
			long t = System.currentTimeMillis();
			if (t - mousePressedAt < DOUBLE_CLICK_DELAY) {
				MiscAWT.invokeLater(this);
				Thread.yield();
			} else if (mouseClickCount == 0) {
				if (UIPreference.isTouchScreen())
					showTouchscreenDialog();
				else
					showPopup();
			}
		}
	};

	/**
	 * Puts the popup just under the button, moved left so its right edge stays inside the window.
	 * With the button at screen x 900, the window's right edge at 1000 and a popup 250 wide, x
	 * becomes 750. The grid's width is also checked because the popup may report zero width before
	 * it has been shown.
	 */
	public void showPopup() {
		palette.setColor(getColor());
		Point p = new Point(0, button.getHeight());
		SwingUtilities.convertPointToScreen(p, button);
		Window window = SwingUtilities.getWindowAncestor(this);
		Rectangle windowBounds = window.getBounds();
		Point bottomRight = new Point(windowBounds.width, windowBounds.height);
		SwingUtilities.convertPointToScreen(bottomRight, window);

		p.x = Math.min(p.x, bottomRight.x - popup.getWidth());
		p.x = Math.min(p.x, bottomRight.x - palette.getWidth());

		SwingUtilities.convertPointFromScreen(p, button);
		popup.show(button, p.x, p.y);
	}

	/**
	 * A press within the delay of the previous one counts as a double click and opens the dialog
	 * at once; otherwise the count resets and the runnable is queued.
	 */
	public void doClick(long when) {
		if (!button.isEnabled())
			return;
		if (when - mousePressedAt < DOUBLE_CLICK_DELAY) {
			mousePressedAt = when;
			mouseClickCount++;
			if (deselectButton()) {
				button.setSelected(false);
			}
			showDialog();
		} else {
			mousePressedAt = when;
			mouseClickCount = 0;
			MiscAWT.invokeLater(runnable);
		}
	}

	/*
	 * One color chooser panel per window, shared by all color wells in it.
	 */
	static Hashtable colorChooserTable = new Hashtable();
	/**
	 * Hashtable rejects null keys, so wells without a window ancestor share this placeholder key.
	 */
	static Object nullKey = new Object();

	/**
	 * Creates a panel starting at black the first time a window asks, then returns the same panel
	 * to every well in that window.
	 */
	private static SimpleColorChooserPanel getColorChooserPanel(JComponent c) {
		Window w = SwingUtilities.getWindowAncestor(c);
		Object hashKey = w;
		if (hashKey == null)
			hashKey = nullKey;
		SimpleColorChooserPanel p = (SimpleColorChooserPanel) colorChooserTable.get(hashKey);
		if (p == null) {
			p = new SimpleColorChooserPanel(Color.black);
			colorChooserTable.put(hashKey, p);
		}
		return p;
	}

	/**
	 * Counts open dialogs for this well; listeners fire only when it moves from 0 to 1 and from 1
	 * to 0, posted later to the event queue.
	 */
	int visibleDialogCount = 0;

	private void notifyDialogActivation() {
		visibleDialogCount++;
		if (visibleDialogCount == 1) {
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					fireDialogListeners(true);
				}
			});
		}
	}

	private void notifyDialogDeactivation() {
		visibleDialogCount--;
		if (visibleDialogCount == 0) {
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					fireDialogListeners(false);
				}
			});
		}
	}

	/**
	 * The popup is hidden first so it is not left open behind the dialog.
	 */
	public void showDialog() {
		popup.setVisible(false);
		if (UIPreference.isTouchScreen()) {
			showTouchscreenDialog();
		} else {
			showColorWheelDialog();
		}
	}

	public static interface DialogListener {
		public void dialogActivated();

		public void dialogDeactivated();
	}

	/**
	 * A listener already registered is not added again.
	 */
	public void addDialogListener(DialogListener l) {
		if (!dialogListeners.contains(l)) dialogListeners.add(l);
	}

	public void removeDialogListener(DialogListener l) {
		dialogListeners.remove(l);
	}

	List<DialogListener> dialogListeners = new Vector<DialogListener>();

	/**
	 * An exception from one listener is printed and the remaining listeners are still called.
	 */
	protected void fireDialogListeners(boolean active) {
		for (DialogListener l : dialogListeners) {
			try {
				if (active) {
					l.dialogActivated();
				} else {
					l.dialogDeactivated();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Client property that is TRUE while the eyedropper is picking a screen color, and set on the
	 * more-colors button when it is pressed.
	 */
	protected static final String ACTIVATED_KEY = ColorWell.class.getName()
			+ ".moreColorsActivated";

	protected void showTouchscreenDialog() {

		final Color oldColor = getColor();
		// True when the application name contains "share" in any letter case; it is passed to the
		// TouchscreenPalette constructor.
		boolean isShare = Application.getApplicationName() != null
				&& Application.getApplicationName().toLowerCase()
						.contains("share");
		final TouchscreenPalette tp = new TouchscreenPalette(isShare, null);
		TouchscreenPalette.TouchableColorSwatch eyedropperSwatch = new TouchscreenPalette.TouchableColorSwatch(tp,
				Color.white) {
			private static final long serialVersionUID = 1L;

			Icon EYEDROPPER_ICON = Tech4Learning
					.getIcon("resources/eyedropper.gif");

			Window dialog;
			Window parent;

			// Installed on the blocked owner window: it swallows every mouse event, and on release
			// it reads the screen pixel under the pointer, puts it into the swatch and the
			// palette, and leaves eyedrop mode.
			MouseInputAdapter blockingPaneMouseListener = new MouseInputAdapter() {
				public void mouseClicked(MouseEvent e) {
					e.consume();
				}

				public void mouseDragged(MouseEvent e) {
					e.consume();
				}

				public void mouseEntered(MouseEvent e) {
					e.consume();

				}

				public void mouseExited(MouseEvent e) {
					e.consume();
				}

				public void mouseMoved(MouseEvent e) {
					e.consume();
				}

				public void mousePressed(MouseEvent e) {
					e.consume();
				}

				public void mouseReleased(MouseEvent e) {
					e.consume();
					Point p = e.getLocationOnScreen();
					Color color = MiscAWT.getScreenPixelColor(p.x, p.y);

					setBaseColor(color);
					tp.setColor(color);
					setEyedropMode(false);
				}

				public void mouseWheelMoved(MouseWheelEvent e) {
					e.consume();
				}
			};

			// Turning it on blocks the owner, sets the flag and hides the dialog, which makes the
			// dialog call in the loop below return. Turning it off unblocks the owner and clears
			// the flag, which ends the wait loop.
			private void setEyedropMode(boolean b) {
				if (b) { // activate
					WindowManager.block((RootPaneContainer) parent,
							ColorGrid.eyeDropperCursor,
							blockingPaneMouseListener);
					putClientProperty(ACTIVATED_KEY, Boolean.TRUE);
					dialog.setVisible(false);
				} else { // deactivate
					WindowManager.unblock((RootPaneContainer) parent);
					putClientProperty(ACTIVATED_KEY, Boolean.FALSE);
				}
			}

			protected void paintComponent(Graphics g) {
				super.paintComponent(g);
				EYEDROPPER_ICON.paintIcon(this, g, getWidth() / 2 - EYEDROPPER_ICON.getIconWidth() / 2, getHeight() / 2
						- EYEDROPPER_ICON.getIconHeight() / 2);
			}

			// The swatch's window is the open dialog, and that dialog's owner is the window that
			// gets blocked for picking.
			public void doClick() {
				dialog = SwingUtilities.getWindowAncestor(this);
				parent = dialog.getOwner();
				setEyedropMode(true);
			}
		};
		tp.installUI(eyedropperSwatch);
		Window window = SwingUtilities.getWindowAncestor(ColorWell.this);
		String dialogTitle = Strings.Get("ColorDialog.title");
		LocalizedButton moreColorsButton = new LocalizedButton(
				"ColorDialog.moreColors");
		JComponent[] leftControls = new JComponent[] { moreColorsButton };
		// The loop checks only the eyedropper's flag, so hiding the dialog here ends it for good
		// and the color wheel dialog opens afterwards.
		moreColorsButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				AbstractButton button = (AbstractButton) e.getSource();
				Window w = SwingUtilities.getWindowAncestor(button);
				button.putClientProperty(ACTIVATED_KEY, Boolean.TRUE);
				w.setVisible(false);
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						showColorWheelDialog();
					}
				});
			}
		});
		// the eyedropper blocks the owner window, so it is only offered
		// when that window is a RootPaneContainer
		eyedropperSwatch.setVisible(window instanceof RootPaneContainer);
		tp.setColor(oldColor);
		// Holds the last showing's result and starts as cancel, so only an explicit OK applies a
		// color.
		int option = DialogFooter.CANCEL_OPTION;
		boolean showDialog = true;
		// Each pass counts as its own dialog, so dialog listeners hear a deactivation while the
		// eyedropper picks and an activation when the dialog reappears.
		while (showDialog) {
			showDialog = false;
			notifyDialogActivation();
			try {
				if (window instanceof Frame) {
					Frame frame = (Frame) window;
					option = QDialog.showDialog(frame, dialogTitle,
							QDialog.PLAIN_MESSAGE, tp, leftControls,
							DialogFooter.OK_CANCEL_OPTION,
							DialogFooter.OK_OPTION, null, null,
							DialogFooter.EscapeKeyBehavior.TRIGGERS_CANCEL);
				} else {
					Dialog dialog = (Dialog) window;
					option = QDialog.showDialog(dialog, dialogTitle,
							QDialog.PLAIN_MESSAGE, tp, leftControls,
							DialogFooter.OK_CANCEL_OPTION,
							DialogFooter.OK_OPTION, null, null,
							DialogFooter.EscapeKeyBehavior.TRIGGERS_CANCEL);
				}
			} finally {
				notifyDialogDeactivation();
			}

			// Events keep being handled through MiscAWT.pumpEDTEvents until the picking release
			// clears the flag, and then the dialog is shown again.
			if (Boolean.TRUE.equals(eyedropperSwatch
					.getClientProperty(ACTIVATED_KEY))) {
				while (Boolean.TRUE.equals(eyedropperSwatch
						.getClientProperty(ACTIVATED_KEY))) {
					MiscAWT.pumpEDTEvents();
				}
				showDialog = true;
			}
		}
		// A color picked with the eyedropper only updates the palette; it reaches the well only
		// through OK.
		if (option == DialogFooter.OK_OPTION) {
			this.setColor(tp.getColor());
		}
	}

	/**
	 * The shared panel is seeded with this well's color, and its saved color is read back once
	 * showDialog returns.
	 */
	protected void showColorWheelDialog() {

		SimpleColorChooserPanel colorChooserPanel = getColorChooserPanel(this);
		final Color oldColor = getColor();
		colorChooserPanel.setSavedColor(oldColor);
		notifyDialogActivation();
		try {
			colorChooserPanel.showDialog(getWindow(),
					colorChooserPanel.getDialogTitle(), true, false);
		} finally {
			notifyDialogDeactivation();
		}
		// The color is applied only when it differs, so closing without a change fires no action
		// event.
		if (!oldColor.equals(colorChooserPanel.getSavedColor())) {
			this.setColor(colorChooserPanel.getSavedColor());
		}

	}
}
