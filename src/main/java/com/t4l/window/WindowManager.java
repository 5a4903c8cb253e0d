/*
 * Tracks the foremost frame and window from every AWT window event, and runs the application's
 * close and quit sequence. A closing frame goes to tryToClose, which asks about unsaved documents
 * through askToClose. When no frame is left showing, a closed-windows event either lets registered
 * listeners react or calls tryToQuit. tryToQuit closes each frame in turn, stops if one refuses,
 * and otherwise ends in forceQuit, which cleans up and exits. The flags tryingToQuit and
 * cancelClosing, the foremost fields and the listener vectors are static state read from both the
 * event dispatch thread and worker threads. Helpers cover screen geometry, centering, unique
 * titles, modal-dialog lookup and glass-pane blocking.
 */
package com.t4l.window;

import com.google.common.base.Predicate;
import com.t4l.DebuggerException;
import com.t4l.OSTricks;
import com.t4l.Tech4Learning;
import com.t4l.UserCancelledException;
import com.t4l.action.BackgroundRunnableScheduler;
import com.t4l.audio.AudioUtilities;
import com.t4l.awt.MiscAWT;
import com.t4l.debug.Debugger;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.DocumentManager;
import com.t4l.doc.HasDocumentEditor;
import com.t4l.doc.MutableDocumentManager;
import com.t4l.doc.Saveable;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.doc.swing.MDIApplicationFrame;
import com.t4l.error.ErrorManager;
import com.t4l.io.FileManager;
import com.t4l.io.Sandbox;
import com.t4l.io.location.FileLocation;
import com.t4l.io.location.IOLocation;
import com.t4l.mac.jni.SecurityScopedBookmark;
import com.t4l.swing.BlockingPane;
import com.t4l.swing.DialogFooter;
import com.t4l.swing.MessageDialog;
import com.t4l.swing.QDialog;
import com.t4l.util.Nameable;
import com.t4l.util.Strings;
import com.t4l.util.WeaklyReferencedListener;

import java.awt.AWTEvent;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsEnvironment;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.AWTEventListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.File;
import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Set;
import java.util.Vector;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLayeredPane;
import javax.swing.RootPaneContainer;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.MouseInputAdapter;

public class WindowManager {
	
	/*
	 * On Mac, windows can end up taller than the screen.  The listener below watches
	 * window events; when a window is taller than both 768 pixels and the screen,
	 * it logs the window, shrinks oversized combo boxes and repacks the window
	 * (at most once every 5 seconds per window).
	 */
	static {
		// Registered only on Mac (see the end of this static block), and it receives every
		// WindowEvent. Each event re-checks the source window's height.
		AWTEventListener windowHeightListener = new AWTEventListener() {
			
			public void checkWindowHeight(Window w) {
				if (w != null) {
					int height = w.getHeight();
					int maxHeight = Toolkit.getDefaultToolkit().getScreenSize().height;
					// Both limits must be exceeded. A 900-pixel window on an 800-pixel screen is
					// fixed. A 700-pixel window on a 600-pixel screen is not, because 700 is not
					// above 768.
					if (height > 768 && height > maxHeight) {
						fixWindowHeight(w);
					}
				}
			}
			
			private void fixWindowHeight(Window w) {
				String title = null;
				if (w instanceof Frame) {
					title = ((Frame) w).getTitle();
				} else if (w instanceof Dialog) {
					title = ((Dialog) w).getTitle();
				}
				// The title stays null for windows that are neither Frame nor Dialog, and for a
				// frame or dialog whose title is null.
				if (title == null) {
					System.err.println("A window height of " + w.getHeight() + " was detected for a " + w.getClass().getName());
				} else {
					System.err.println("A window height of " + w.getHeight() + " was detected for \"" + title + "\" (a " + w.getClass().getName() + ")");
				}
				
				// Only RootPaneContainer windows are repaired, because the throttle timestamp is
				// kept in the layered pane's client properties; other windows are only logged.
				if (w instanceof RootPaneContainer) {
					// the layered pane stores when this window was last fixed
					JLayeredPane pane = ((RootPaneContainer) w).getLayeredPane();
					String timeKey = "WindowManager.windowHeightFixTimeStamp";
					Number n = (Number) pane.getClientProperty(timeKey);
					long t = System.currentTimeMillis();
					// Throttle at 5000 ms per window. If a window was fixed at t=10000, an event
					// at 14000 is skipped and one at 15001 runs the fix again.
					if (n == null || t - n.longValue() > 5000) {
						String profileKey = "WindowManager.windowHeightFixProfiledYet";
						Object obj = pane.getClientProperty(profileKey);
						// The component tree is dumped only when the profile property already
						// holds a value. That property is then set to TRUE.
						if (obj != null) {
							pane.putClientProperty(profileKey, Boolean.TRUE);
							profile(w, "");
						}
						// The timestamp is stored before the repair, so the throttle applies even
						// to window events caused by the repair itself.
						pane.putClientProperty(timeKey, new Long(t));
						
						boolean recenter = false;
						
						// For a JFrame the walk starts at the content pane; for any other window
						// it starts at the window itself.
						if (w instanceof JFrame) {
							recenter = fixPanelHeight(((JFrame) w).getContentPane());
						} else {
							recenter = fixPanelHeight(w);
						}
						
						// Revalidating before pack makes pack use the combo boxes' new preferred
						// heights when it computes the window size.
						w.invalidate();
						w.validate();
						w.pack();
						
						// The window is re-centered on screen only when at least one combo box was
						// shrunk.
						if (recenter) {
							w.setLocationRelativeTo(null);
						}
					}
				}
			}
			
			// Walks the whole component tree and keeps going after a hit, so every combo box
			// taller than 100 pixels is fixed. Returns true if any was.
			private boolean fixPanelHeight(Component c) {
				boolean returnValue = false;
				if (c instanceof JComboBox && c.getHeight() > 100) {
					// Writes the current thread's stack to stderr, showing the call path that
					// noticed the tall combo box.
					Thread.dumpStack();
					
					// custom workaround
					Dimension d = c.getPreferredSize();
					// Only the preferred height is forced to 27; the preferred width is kept.
					d.height = 27;
					((JComboBox) c).setPreferredSize(d);
					((JComboBox) c).invalidate();
					((JComboBox) c).revalidate();
					((JComboBox) c).validate();
					((JComboBox) c).invalidate();
					((JComboBox) c).revalidate();
					((JComboBox) c).validate();
					
					returnValue = true;
				}
				
				// Components taller than 1000 pixels are logged but not changed.
				if (c.getHeight() > 1000) {
					System.err.println(c.getClass() + " " + c.getHeight());
				}
				
				if (c instanceof Container) {
					Container c2 = (Container) c;
					for (int i = 0; i < c2.getComponentCount(); i++) {
						if (fixPanelHeight(c2.getComponent(i))) {
							returnValue = true;
						}
					}
				}
				return returnValue;
			}
			
			// Prints one line per component: indented class name, height and any tooltip. Each
			// nesting level adds a tab. A RootPaneContainer is entered through its content pane,
			// so the root-pane layers are not printed.
			private void profile(Component c, String indent) {
				if (c instanceof RootPaneContainer) {
					profile(((RootPaneContainer) c).getContentPane(), indent);
					return;
				}
				
				String t = indent + c.getClass().getName() + " " + c.getHeight();
				if (c instanceof JComponent) {
					JComponent jc = (JComponent) c;
					if (jc.getToolTipText() != null) {
						t += " " + jc.getToolTipText();
					}
				}
				
				System.err.println(t);
				if (c instanceof Container) {
					Container c2 = (Container) c;
					for (int i = 0; i < c2.getComponentCount(); i++) {
						profile(c2.getComponent(i), indent + "\t");
					}
				}
			}
			
			public void eventDispatched(AWTEvent e) {
				if (e instanceof WindowEvent) {
					Window w = (Window) e.getSource();
					checkWindowHeight(w);
				}
			}
			
		};
		if (OSTricks.usingMac) {
			Toolkit.getDefaultToolkit().addAWTEventListener(windowHeightListener, AWTEvent.WINDOW_EVENT_MASK);
		}
	}
	
	/** Throttle to limit how often sheets/dialogs are opened. */
	private static long lastBigDialog = -1;
	
	/**
	 * Filled lazily by getScreenBounds; nothing in this class refreshes it later.
	 */
	private static Rectangle screenBounds;
	
    /**
     * Returns the usable area of the first screen device: screen size minus the insets. A 1440x900
     * screen with a top inset of 22 gives (0, 22, 1440, 878). The work runs through
     * MiscAWT.runInEventDispatchThread, and the one-element array lets the inner Runnable hand its
     * rectangle back.
     */
    public static Rectangle createScreenBounds() {
		final Rectangle[] result = new Rectangle[1];
		MiscAWT.runInEventDispatchThread(true, new Runnable() {
			public void run() {
				GraphicsConfiguration gc = GraphicsEnvironment.getLocalGraphicsEnvironment().getScreenDevices()[0].getDefaultConfiguration();
				Insets insets = Toolkit.getDefaultToolkit().getScreenInsets(gc);
				Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
				
				Rectangle r = new Rectangle();
				r.x = insets.left;
				r.y = insets.top;
				r.width = screenSize.width - insets.left - insets.right;
				r.height = screenSize.height - insets.top - insets.bottom;
				result[0] = r;
			}
		});
		return result[0];
    }
    
    /**
     * This method returns a copy of the cached {@link Rectangle}. 
     */
    public synchronized static Rectangle getScreenBounds() {
        // Synchronized, so concurrent first calls compute the bounds once. Callers get a copy and
        // cannot change the cache.
        if( screenBounds == null ) {
            screenBounds = createScreenBounds();
        }
        return new Rectangle( screenBounds);
	}
	
	/** Threads that must finish before the application quits. */
	private static ThreadGroup savingThreads = new ThreadGroup("Saving Threads");
	
	/** WindowManager provides debugging statements for WindowManager events	 */
	public static boolean debugging = Debugger.Mask.LOG_WINDOW_MANAGER.isActive();
	static {
		// Keeps debugging in step with the log mask whenever the mask changes at runtime.
		Debugger.Mask.LOG_WINDOW_MANAGER.addStaticChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				debugging = Debugger.Mask.LOG_WINDOW_MANAGER.isActive();
			}
		});
	}
	
	/**
	 * Set when a quit sequence starts and cleared when a frame refuses to close or the closer
	 * throws. While it is set, windowClosed ignores events, so frames closed by the quit do not
	 * start another quit.
	 */
	private static boolean tryingToQuit = false;
	/**
	 * Set by forceQuit just before cleanup finishes and the program exits; any later forceQuit
	 * call returns immediately.
	 */
	public static boolean systemClosing = false;
	
	/**
	 * Set only when a Frame is activated or opened. getForemostWindow reads it to find modal
	 * dialogs.
	 */
	protected static Frame foremostFrame;
	protected static Window foremostWindow;
	
	/**
	 * When cleared, tryToQuit returns at once, so neither the closed-windows path nor an MDI
	 * frame's close button ends the program.
	 */
	private static boolean automaticExitEnabled = true;
	public static void disableAutomaticExit() { automaticExitEnabled = false; }
	

	/** only one shutdown can be running at any time
	 */
	private static Object quittingLock = new Object();

	
	/** Close requests waiting to be run on the closing thread. */
	private static Vector<Runnable> waitingRunnables = new Vector<Runnable>();
	/**
	 * Drains the queue in FIFO order on the closing thread. Requests added while it runs are
	 * picked up by the same loop.
	 */
	private static Runnable closingRunnable = new Runnable() {
		public void run() {
			while (waitingRunnables.size() > 0) {
				Runnable r;
				
				synchronized (waitingRunnables) {
					r = waitingRunnables.remove(0);
				}
				
				r.run();
			}
		}
	};
	/**
	 * Recreated by tryToClose whenever it is null or has finished.
	 */
	private static Thread closingThread;
	
	/**
	 * These three vectors stay null until the first add; the fire and remove methods return early
	 * while they are null.
	 */
	private static Vector<ClosedWindowsListener> closedWindowsListeners;
	private static Vector<ChangeListener> windowChangeListeners;
	private static Vector<WindowListener> windowClosingListeners;
	
	/**
	 * Registered for all windows in the static block below. It sends activated and opened events
	 * to windowActivated, and closed and closing events to their handlers.
	 */
	private static AWTEventListener windowListener = new AWTEventListener() {
		public void eventDispatched(AWTEvent event) {
			if (event instanceof WindowEvent) {
				WindowEvent windowEvent = (WindowEvent) event;
				
				if (event.getID() == WindowEvent.WINDOW_ACTIVATED || event.getID() == WindowEvent.WINDOW_OPENED) {
					windowActivated(windowEvent);
					
				} else if (event.getID() == WindowEvent.WINDOW_CLOSED) {
					windowClosed(windowEvent);
					
				} else if (event.getID() == WindowEvent.WINDOW_CLOSING) {
					windowClosing(windowEvent);
					
				}
			} else {		//     unrecognized event:
				System.err.println( "Unrecognized event type: "+event.getClass().getName());
			}
		}
		
		// Window Listener methods
		public void windowActivated(WindowEvent e) {		
			Window window = e.getWindow();
			if (window instanceof Frame) {
				foremostFrame = (Frame) window;
				setForemostWindow(window);
				fireWindowChangeListener(new ChangeEvent(foremostFrame));
			} else if (window instanceof Dialog) {
				setForemostWindow(window);
			}
			paint(window);
		}
		
		// Components that already have a delayed repaint pending, so a second activation does not
		// queue another.
		Vector<Component> v = new Vector<Component>();
		
		// Queues a runnable through MiscAWT.invokeLater that waits until 100 ms have passed since
		// it began, then requests a full repaint within 50 ms. The remaining time is recomputed
		// each pass, so an interrupted sleep still waits out the full delay.
		private void paint(final Component c) {
			if (v.contains(c)) { return; }
			
			v.add(c);
			Runnable runnable = new Runnable() {
				public void run() {
					long start = System.currentTimeMillis();
					long delay = 100;
					while (System.currentTimeMillis() - start < delay) {
						try {
							long k = delay - (System.currentTimeMillis() - start);
							if (k <= 0) { k = 1; }
							Thread.sleep(k);
						} catch (InterruptedException e) {
							Thread.yield();
						}
					}
					c.repaint(50, 0, 0, c.getWidth(), c.getHeight());
					v.remove(c);
				}
			};
			
			MiscAWT.invokeLater(runnable);
		}
		
		public void windowClosed(WindowEvent e) {
			if (debugging) { System.out.println("WindowClosed.  TryingToQuit: " + tryingToQuit); }
			// During a quit, frames closing one by one must not fire the closed-windows event,
			// which could start a second quit.
			if (tryingToQuit) { return; }
			
			Frame[] f = Frame.getFrames();
			boolean windowVisible = false;
			for (int i = 0; i < f.length; i++) {
				if (f[i].isShowing()) {
					windowVisible = true;
				}
			}
			
			// Fires only when no frame at all is still showing.
			if (! windowVisible && ! tryingToQuit) {
				fireClosedWindowsEvent();
			}
			
			if (getForemostWindow() != null) {
				fireWindowChangeListener(new ChangeEvent(getForemostWindow()));
			}
		}
		
		// Closing listeners run first; any of them may call cancelClosing() to veto this close,
		// and the flag is consumed here. Only JFrames set to DO_NOTHING_ON_CLOSE are handled. An
		// MDIApplicationFrame quits the whole application on a new thread, since tryToQuit is
		// blocking here. Other frames go to non-blocking tryToClose.
		public void windowClosing(WindowEvent e) {			
			fireWindowClosingListener(e);
			
			if (cancelClosing) {
				cancelClosing = false;
				System.out.println("Cancelled window closing");
				return;
			}
			
			if (debugging) { System.out.println("windowClosing... (w instanceof JFrame): " + (e.getWindow() instanceof JFrame)); }
			Window w = e.getWindow();
			if (w instanceof JFrame) {
				if (((JFrame) w).getDefaultCloseOperation() == JFrame.DO_NOTHING_ON_CLOSE) {
					if (w instanceof MDIApplicationFrame) {
						Thread t = new Thread() {
							public void run() {
								WindowManager.tryToQuit(true, true);
							}
						};
						t.start();
					} else {
						WindowManager.tryToClose(w, true);
					}
				}
			}
		}
	};
	static {
		// add window listener to window toolkit
		Toolkit.getDefaultToolkit().addAWTEventListener(windowListener, AWTEvent.WINDOW_EVENT_MASK);
	}
	
	/**
	 * Unlike the other two listener kinds, these listeners are stored directly rather than wrapped
	 * in WeaklyReferencedListener.
	 */
	public static void addClosedWindowsListener(ClosedWindowsListener listener) {
		if (closedWindowsListeners == null) { closedWindowsListeners = new Vector<ClosedWindowsListener>(); }
		closedWindowsListeners.add(listener);
	}
	
	private static void setForemostWindow(Window w) {
		// Listeners are notified only when the foremost window actually changes.
		if (foremostWindow == w) { return; }
		foremostWindow = w;
		fireWindowChangeListener(new ChangeEvent(foremostWindow));
	}
	
	public static void removeClosedWindowsListener(ClosedWindowsListener listener) {
		if (closedWindowsListeners == null) { return; }
		closedWindowsListeners.remove(listener);
	}

	/**
	 * With no listeners registered, the application quits through tryToQuit(true, false). With
	 * listeners, they alone decide what happens and no quit starts here.
	 */
	protected static void fireClosedWindowsEvent() {
		if (debugging) { System.out.println("Firing closedWindows event... "); }
		
		Runnable runnable = new Runnable() {
			public void run() {
				if (closedWindowsListeners == null || closedWindowsListeners.size() == 0) {
					WindowManager.tryToQuit(true, false);
					return;
				}
				
				for (int i = 0; i < closedWindowsListeners.size(); i++) {
					closedWindowsListeners.get(i).windowsClosed();
				}
			}
		};
		
		MiscAWT.runOffEventDispatchThread(false, true, runnable);
	}
	
	public static void addWindowChangeListener(ChangeListener l) {
		if (windowChangeListeners == null) {
			windowChangeListeners = new Vector<ChangeListener>();
		}
		// Wrapped in WeaklyReferencedListener. Removal builds a fresh wrapper, so Vector.remove
		// finds the entry only through the wrapper's equals.
		windowChangeListeners.add(new WeaklyReferencedListener(l));
	}
	
	public static void removeWindowChangeListener(ChangeListener l) {
		if (windowChangeListeners == null) { return; }
		windowChangeListeners.remove(new WeaklyReferencedListener(l));
	}
	
	public static void fireWindowChangeListener(ChangeEvent e) {
		if (windowChangeListeners == null) { return; }
		
		// Indexed loop with a null check, reading the vector's size on every pass.
		for (int i = 0; i < windowChangeListeners.size(); i++) {
			ChangeListener changeListener = windowChangeListeners.get(i);
			if (changeListener != null) {
				changeListener.stateChanged(e);
			}
		}
	}
	
	public static void addWindowClosingListener(WindowListener l) {
		if (windowClosingListeners == null) {
			windowClosingListeners = new Vector<WindowListener>();
		}
		windowClosingListeners.add(new WeaklyReferencedListener(l));
	}
	
	public static void removeWindowClosingListener(WindowListener l) {
		if (windowClosingListeners == null) { return; }
		windowClosingListeners.remove(new WeaklyReferencedListener(l));
	}
	
	public static void fireWindowClosingListener(WindowEvent e) {
		if (windowClosingListeners == null) { return; }
		
		for ( WindowListener windowListener : windowClosingListeners)
			{
			windowListener.windowClosing( e);
			}
	}
	
	/**
	 * One-shot veto. The next windowClosing handler or tryToQuit call that sees it clears it and
	 * stops.
	 */
	private static boolean cancelClosing = false;
	public static void cancelClosing() {
		cancelClosing = true;
	}
	
	/**
	 * Centers a window with the given dimensions.
	 * @see WindowManager#centerWindow(Window, float, float, int, int)
	 */
	public static void centerWindow(Window w, int width, int height) {
		// Both fractions are 0.5, so the window sits at the middle of the space left over on each
		// axis.
		centerWindow(w, 0.5f, 0.5f, width, height);
	}   
	
	/**
	 * Centers the window
	 * @see WindowManager#centerWindow(Window, int, int)
	 */
	public static void centerWindow(Window w) {
		centerWindow(w, w.getWidth(), w.getHeight());
	}
	
	/**
	 * Places the upper-left corner of the window such that the window proportionally takes up the screen.
	 * @param horizontalPosition Horizontal positioning as a fraction of the screen space left over beside the window. 
	 * 0 = left edge, 0.5 = centered, 1 = right edge
	 * @param verticalPosition Vertical positioning as a fraction of the screen space left over beside the window. 
	 * 0 = top edge, 0.5 = centered, 1 = bottom edge
	 */
	public static void centerWindow(Window w, float horizontalPosition, float verticalPosition, int width, int height) {
		Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
		// Screen 1920x1080 and window 800x600 at 0.5: x = 1120*0.5 + 0.5 = 560.5, truncated to
		// 560, and y = 240. The added 0.5 rounds non-negative results to the nearest pixel. Full
		// screen size is used, not the inset-adjusted bounds.
		java.awt.Point p = new java.awt.Point((int) (((float) (screenSize.width - width) * horizontalPosition) + 0.5f), (int) (((float) (screenSize.height - height) * verticalPosition) + 0.5f));
		w.setBounds(p.x, p.y, width, height);
	}
	
	/**
	 * Returns an array including the entire tree of windows that are (directly or indirectly) children of this window.
	 */
	private static Window[] getWindows(Window w) {
		Set<Window> set = new HashSet<Window>();
		getWindows(w, set);
		return set.toArray(new Window[set.size()]);
	}
	
	private static void getWindows(Window owner, Set<Window> dest) {
		Window[] array = owner.getOwnedWindows();
		for (int i = 0; i < array.length; i++) {
			// Set.add returns false for a window already collected, so a window is never walked
			// twice.
			if (dest.add(array[i])) {
				getWindows(array[i], dest);
			}
		}
	}
	
	/**
	 * Throws DebuggerException when called within 800 ms of the last call that passed; only
	 * passing calls move the timestamp. With calls at 1000, 1500 and 1900, the second throws and
	 * the third passes because 900 is at least 800. The initial -1 lets the first call through.
	 */
	public static void preparingDialog() throws DebuggerException {
		long t = System.currentTimeMillis();
		if (t - lastBigDialog < 800) {
			throw new DebuggerException();
		}
		lastBigDialog = t;
	}
	
	/**
	 * Method isTryingToQuit.
	 * @return boolean
	 */
	public static boolean isTryingToQuit() {
		return tryingToQuit;
	}
	
	
	
	public static boolean isForemostFrameFocused() {
		return isForemostFocused(foremostFrame);
	}
	
	/**
	 * True if the frame, or a visible owned window, has focus. Only owned Frames are searched
	 * further down; owned dialogs' own children are not checked.
	 */
	private static boolean isForemostFocused(Frame f) {
		if (f == null) { return false; }
		
		if (f.isFocused()) {
			return true;
		}
		
		Window[] w = f.getOwnedWindows();
		for (int i = 0; i < w.length; i++) {
			if (w[i].isVisible() && w[i].isFocused()) {
				return true;
			}
			if (w[i] instanceof Frame) {
				Frame f2 = (Frame) w[i];
				boolean focused = isForemostFocused(f2);
				if (focused) {
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * Method getOpenWindowCount.
	 * @return int
	 */
	public static int getOpenWindowCount() {
		int ctr = 0;
		Frame[] frames = Frame.getFrames();
		for (int i = 0; i < frames.length; i++) {
			if (frames[i].isShowing()) { ctr++; }
		}
		return ctr;
	}
	
	/**
	 * Runs the quit sequence. If letUserSaveWindows is true, each showing frame is closed through
	 * tryToClose with cancelling allowed, and a frame that stays showing stops the quit. If false,
	 * no frames are closed and forceQuit follows directly, once saving threads finish.
	 */
	public static void tryToQuit(final boolean letUserSaveWindows, final boolean blocking) {
		if (! automaticExitEnabled) { return; }
		
		if (cancelClosing) {
			cancelClosing = false;
			return;
		}
		if (debugging) { System.out.println("tryToQuit(" + letUserSaveWindows + "," + blocking + ")"); }
		if (debugging) { Thread.dumpStack(); }
		
		// A second caller does not start another sequence. A blocking caller polls every 100 ms
		// until the current attempt ends in exit or refusal.
		if (WindowManager.tryingToQuit) {
			// wait for a bit
			while (blocking && tryingToQuit) {
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					Thread.yield();
				}
			}
			return;
		}
		
		// Set before any frame is closed, so windowClosed ignores the closes this sequence causes.
		WindowManager.tryingToQuit = true;
		
		Thread closer = new Thread("Closing Windows") {
			public void run() {
				try {
					if (debugging) { System.out.println("Running the thread to close windows... letUsersSaveWindows=" + letUserSaveWindows); }
					if (letUserSaveWindows) {
						Window[] frames = WindowList.getFrames(true, false, true);
						
						// Frames are visited from the end of the list WindowList returns. The loop
						// also stops as soon as tryingToQuit is cleared.
						for (int i = frames.length - 1; i >= 0 && tryingToQuit; i--) {
							boolean frameWasVisible = false;
							if (frames[i].isShowing()) {
								if (debugging) { System.out.println("Trying to close: " + frames[i]); }
								WindowManager.tryToClose(frames[i], true, blocking);
								frameWasVisible = true;
							}
							
							// A frame that is still showing was not closed, for example because
							// the user cancelled or saving failed. Clearing tryingToQuit ends the
							// loop and keeps the finally block from quitting.
							if (frames[i].isShowing()) {
								if (debugging) { System.out.println("Refused to close that window..."); }
								i = frames.length;
								WindowManager.tryingToQuit = false;
							} else if (frameWasVisible && debugging) {
								System.out.println("That window closed successfully...");
							}
						}
					}
					
				} catch (Exception e) {
					e.printStackTrace();
					WindowManager.tryingToQuit = false;
				} finally {
					
					// Reached after a normal loop or an exception. Exit happens only if no frame
					// refused and no exception cleared the flag.
					if (tryingToQuit) {
						// wait until all saving threads have finished
						while (WindowManager.savingThreads.activeCount() > 0) {
							try {
								Thread.sleep(60);
							} catch (Exception e) {
								Thread.yield();
							}
						}
						
						forceQuit();
					}
				}
			}
		};
		
		// When blocking, the closer's run() runs on the calling thread and no new thread is
		// started.
		if (blocking) {
			if (debugging) { System.out.println("The closer runnable was called run..."); }
			closer.run();
		} else {
			if (debugging) { System.out.println("The closer thread was called started..."); }
			closer.start();
		}
	} 	
	
	/**
	 * Each cleanup step has its own try, so one failing step does not stop the exit. The lock lets
	 * only one caller through the cleanup at a time.
	 */
	public static void forceQuit() {
		if (WindowManager.systemClosing) {
			return;
		}
		
		synchronized (quittingLock) {
			
			try {
				if( debugging) {  System.out.println( "WindowManager: asking FileManager to delete temp files."); }
				FileManager.deleteTempFiles();
			} catch (Throwable t) {
				t.printStackTrace();
			}
			
			// Bookmarks are released only while the sandbox is active.
			if (Sandbox.isActive() ) {
				try {
					if( debugging) {  System.out.println( "WindowManager: asking SecurityScopedBookmark to release all bookmarks."); }
					SecurityScopedBookmark.releaseAll();
				} catch (Throwable t) {
					t.printStackTrace();
				}				
			}
			
			WindowManager.systemClosing = true;
			
			try {
				if( debugging) {  System.out.println( "WindowManager: cancelling BackgroundRunnableScheduler timed events."); }
				BackgroundRunnableScheduler.cancelTimedEvents();
			} catch (Throwable t) {
				t.printStackTrace();
			}
			
			// Stop audio rendering.
			try {
				if( debugging) {  System.out.println( "WindowManager: shutting down AudioUtilities."); }
				AudioUtilities.shutdown();
			}
			catch( Throwable exc) {	exc.printStackTrace();  }
			
			if( debugging) {  System.out.println( "WindowManager: calling System.exit(0)."); }

			System.out.println("SessionManager: end of session");
			
			System.exit( 0);
					
		}
					
	}
	
	
	/**
	 * Tries to close the given object, asking the user to save changes where needed.
	*/
	public static void tryToClose(final Object obj, final boolean canCancel) {
		tryToClose(obj, canCancel, false);
	}
	
	/**
	 * The object may be an ApplicationFrame, a Window, a DocumentEditor or any Saveable. A
	 * non-blocking call made on the event dispatch thread is queued for the closing thread. Any
	 * other call runs the work on the current thread.
	 */
	public static void tryToClose(final Object obj, final boolean canCancel, final boolean blocking) {
		if (debugging) { System.out.println("tryToClose(" + obj + "," + canCancel); }
		
		Runnable runnable = new Runnable() {
			public void run() {
				if (obj instanceof ApplicationFrame) {
					Frame frame = null;
					if (obj instanceof Frame) {
						frame = (Frame) obj;
					}
					DocumentManager t = ((ApplicationFrame) obj).getDocumentManager();
					// An ApplicationFrame that is not itself a Frame uses its manager's root frame
					// as the dialog parent.
					if (frame == null) { frame = t.getRootFrame(); }
					
					if (t instanceof MutableDocumentManager) {
						final MutableDocumentManager docManager = (MutableDocumentManager) t;
						if (debugging) { System.out.println("tryToClose a DocumentManager: closing " + docManager.getDocumentEditorCount() + " DocumentEditors..."); }
						
						LinkedList<DocumentEditor> dirtyDocs = new LinkedList<DocumentEditor>();
						for (int i = 0; i < docManager.getDocumentEditorCount(); i++) {
							DocumentEditor e = docManager.getDocumentEditor(i);
							if (e.isDirty()) {
								dirtyDocs.add(e);
							}
						}
						
						// With two or more unsaved documents, one Cancel / No All / Yes All dialog
						// replaces per-document prompts. A return of -1 (dialog dismissed) or 0
						// (Cancel) leaves everything open.
						if (dirtyDocs.size() > 1) {
							String title = Strings.Get("WindowManager.SaveBeforeClosingMessageDialogTitle");
							String text = Strings.Get("WindowManager.SaveAllBeforeClosingMessage");
							String[] options = new String[] { MessageDialog.getCancelText(), Strings.Get("MessageDialog.NoAll"), Strings.Get("MessageDialog.YesAll") };
							int choice = MessageDialog.showDialog(frame, title, MessageDialog.QUESTION_ICON, text, null, options, null, null, null, true);
							if (choice == -1 || choice == 0) {
								// it was the cancel button
								return;
							} else if (choice == 1) {
								// it was the "No All" button
								docManager.removeAllDocumentEditors();
							} else {
								// it was the "Yes All" button
								
								int i = dirtyDocs.indexOf(docManager.getSelectedDocumentEditor());
								// The selected editor is moved to the front so it is saved first.
								// If it is not dirty, indexOf gives -1 and the order is kept.
								if (i > 0) {
									dirtyDocs.remove(i);
									dirtyDocs.add(0, docManager.getSelectedDocumentEditor());
								}
								
								DocumentEditor dirtyEditor;
								for (Iterator iter = dirtyDocs.iterator(); iter.hasNext(); ) {
									dirtyEditor = (DocumentEditor) iter.next();
									// Each editor is selected before requestSave so its content is
									// the one shown. An exception stops the loop and returns,
									// leaving the rest of the editors and the frame open.
									try {
										docManager.setSelectedDocumentEditor(dirtyEditor);
										dirtyEditor.requestSave(true);
										docManager.removeDocumentEditor(dirtyEditor);
									} catch (Exception e) {
										e.printStackTrace();
										return;
									}
								}
								
								docManager.removeAllDocumentEditors();
							}
							// This path hides and disposes the frame itself and returns, skipping
							// the askToClose on the frame below.
							frame.setVisible(false);
							frame.dispose();
							return;
							
						}
						
						System.out.println("WindowManager: route 3");
						// With exactly one unsaved document, the normal save prompt is used with
						// the frame as host; a refusal leaves everything open. With none, no
						// prompt is shown.
						if (dirtyDocs.size() > 0) {
							DocumentEditor e = dirtyDocs.get(0);
							docManager.setSelectedDocumentEditor(e);
							boolean closed = WindowManager.askToClose(e, canCancel, frame);
							if (! closed) {
								return;
							}
							if (debugging) { System.out.println("calling docManager.removeDocumentEditor()..."); }
						}
						
						// The editors are removed through MiscAWT.invokeAndWait, and this thread
						// waits for that to finish.
						MiscAWT.invokeAndWait(new Runnable() {
							public void run() {
								docManager.removeAllDocumentEditors();
							}
						});
						if (debugging) { System.out.println("tryToClose a DocumentManager: closed all DocumentEditors"); }
					}
				}
				// Non-Saveable objects return true here, so an ApplicationFrame that is not
				// Saveable is always closed once its editors are gone.
				boolean b = WindowManager.askToClose(obj, canCancel, null);
				if (obj instanceof Window && b) {
					if (debugging) { System.out.println("tryToClose: the obj is a Window, and askToClose returned true"); }
					final Window w = (Window) obj;
					Runnable r = new Runnable() {
						public void run() {
							w.setVisible(false);
							try {
								w.dispose();
							} catch (Throwable t) {
								System.err.println("The window \"" + w + "\" (" + w.getClass().getName() + ") could not be disposed:");
								ErrorManager.println(t);
							}
						}
					};
					// If invokeAndWait throws, the hide and dispose are run directly on the
					// current thread instead.
					try {
						MiscAWT.invokeAndWait(r);
					} catch (Throwable t) {
						r.run();
					}
				} else if (obj instanceof DocumentEditor && b) {
					final DocumentEditor docEditor = (DocumentEditor) obj;
					final DocumentManager m = docEditor.getDocumentManager();
					if (m instanceof MutableDocumentManager) {
						// Like the windows above, the editor is removed on the event dispatch thread.
						MiscAWT.invokeAndWait(new Runnable() {
							public void run() {
								((MutableDocumentManager) m).removeDocumentEditor(docEditor);
							}
						});
					}
				}
			}
		};
		
		// The runnable is added and the thread liveness is checked under one lock, so a queued
		// request is not stranded between the two checks.
		if (!blocking && EventQueue.isDispatchThread()) {
			
			if (debugging) { System.out.println("tryToClose invoked runnable in a separate thread"); }
			synchronized (waitingRunnables) {
				waitingRunnables.add(runnable);
				if (closingThread == null || !closingThread.isAlive()) {
					closingThread = new Thread(closingRunnable);
					closingThread.start();
				}
			}	
			
		} else {
			if (debugging) { System.out.println("tryToClose invoked runnable in the thread \"" + Thread.currentThread().getName() + "\""); }
			runnable.run();
		}
	}
	
	
	/**
	 * Matches editors whose FileSaveModel file is equal under File.equals, which compares abstract
	 * paths without resolving them. A null file returns null before any search.
	 */
	public static DocumentEditor getDocumentEditor(File file) {
		if (file == null) { return null; }
		
		return getDocumentEditor(new Predicate<DocumentEditor>() {
			public boolean apply(DocumentEditor e) {
				if (e == null) { return false; }
				
				if (e.getSaveModel() instanceof DocumentEditor.FileSaveModel) {
					DocumentEditor.FileSaveModel f = (DocumentEditor.FileSaveModel) e.getSaveModel();
					// check to see if this file matches
					File file2 = f.getFile();
					if (file2 != null && file2.equals(file)) {
						return true;
					}
				}
				return false;
			}
		});
	}
	
	/**
	 * A FileLocation is looked up by its file. Any other location is compared against the project
	 * location of a K12ShareSaveModel.
	 */
	public static DocumentEditor getDocumentEditor(final IOLocation loc) {
		if (loc == null) { return null; }
		
		if (loc instanceof FileLocation) {
			return getDocumentEditor(((FileLocation) loc).getFile());
		}
		
		return getDocumentEditor(new Predicate<DocumentEditor>() {
			public boolean apply(DocumentEditor e) {
				if (e == null) { return false; }
				
				if (e.getSaveModel() instanceof DocumentEditor.K12ShareSaveModel) {
					DocumentEditor.K12ShareSaveModel k = (DocumentEditor.K12ShareSaveModel) e.getSaveModel();
					IOLocation loc2 = k.getK12ShareProject();
					if (loc2 != null && loc2.equals(loc)) {
						return true;
					}
				}
				return false;
			}
		});
	}
	
	/**
	 * Matches the first editor whose collaboration group has this ID; editors with no group never
	 * match.
	 */
	public static DocumentEditor getDocumentEditorByCollaborationGroupID(final String groupID) {
		if (groupID == null) {
			return null;
		}
		return getDocumentEditor(new Predicate<DocumentEditor>() {
			public boolean apply(DocumentEditor e) {
				if (e.getCollaborationGroup() != null
						&& e.getCollaborationGroup().getGroupID().equals(groupID)) {
					return true;
				}
			
				return false;
			}
		});
	}


	/**
	 * Searches only showing frames, in Frame.getFrames order, and returns the first match. A frame
	 * that implements HasDocumentEditor has only its single editor tested, even if it is also an
	 * ApplicationFrame.
	 */
	public static DocumentEditor getDocumentEditor(Predicate<DocumentEditor> predicate) {
		Frame[] f = Frame.getFrames();
		for (int i = 0; i < f.length; i++) {
			if (f[i].isShowing() && f[i] instanceof HasDocumentEditor) {
				DocumentEditor e = ((HasDocumentEditor) f[i]).getDocumentEditor();
				if (predicate.apply(e)) {
					return e;
				}
			} else if (f[i].isShowing() && f[i] instanceof ApplicationFrame) {
				DocumentManager m = ((ApplicationFrame) f[i]).getDocumentManager();
				for (int j = 0; j < m.getDocumentEditorCount(); j++) {
					DocumentEditor e = m.getDocumentEditor(j);
					if (predicate.apply(e)) {
						return e;
					}
				}
			}
		}
		
		return null;
	}
	
	
	
	/**
	 * Module for asking the user about closing, supports Save/Don't Save/Cancel window.
	 */	
	public static boolean askToClose(Object obj, final boolean canCancel, Frame host) {

		if (debugging) {	System.out.println( "askToClose(" + obj + "," + canCancel + "), (obj instanceof Saveable): " + (obj instanceof Saveable));		}
			
		final Frame frame;
		
		if( ! (obj instanceof Saveable)) {
			return true;
		}

		// saveable:
		final Saveable saveable = (Saveable) obj;
		if( saveable.handleCloseRequest()) {
			// allow independent handling of save request:
			System.out.println("WM: close request independently consumed");
			return false;  // consume
		}

		// document not dirty:
		if(! saveable.isDirty()) {
			if (debugging) {	System.out.println("leaving askToClose()... document not dirty.");		}
			return true;
		}

		// not the owner:
		if (saveable instanceof DocumentEditor) {
			DocumentEditor docEditor = (DocumentEditor) obj;
			
			if (!docEditor.getSaveModel().isOwner()) {
				if (debugging) {	System.out.println("leaving askToClose()... current SaveModel is not the owner of the document");		}
				return true;
			}
		}

		//--- time to actually show the dialog:

		final boolean useFrameTitle;
		// The dialog parent is the host if given, else the Saveable itself when it is a Frame,
		// whose title then names the document. Failing both, a new untitled Frame carrying the
		// application icon is created.
		if (host == null && saveable instanceof Frame) {
			frame = (Frame) saveable;
			useFrameTitle = true;
		} else if (host == null) {
			frame = new Frame();
			if (Tech4Learning.frameIconImage != null) {
				frame.setIconImage(Tech4Learning.frameIconImage);
			}
			useFrameTitle = false;
		} else {
			frame = host;
			useFrameTitle = false;
		}
		
		// holds the user's response from the save-changes dialog
		class SaveResponse {
			Frame frame;
			boolean saved, cancelled;
			public String title;
			public SaveResponse(Frame frame, boolean saved, boolean cancelled, String title) {
				this.frame = frame;
				this.saved = saved;
				this.cancelled = cancelled;
				this.title = title;
			}
		};
		
		// The dialog is shown through MiscAWT.invokeAndWait, and its outcome is handed back as a
		// SaveResponse.
		SaveResponse response = MiscAWT.invokeAndWait(new MiscAWT.Invocation<SaveResponse>() {
			public SaveResponse invoke() {
				if (saveable instanceof java.awt.Window) {
					((Window) saveable).toFront();
				} else if (frame != null) {
					frame.toFront();
				}
				
				String documentName = null;
				if (useFrameTitle) {
					documentName = frame.getTitle();
				}
				// A Nameable's name takes precedence over the frame title.
				if (saveable instanceof Nameable) {
					documentName = ((Nameable) saveable).getName();
				}
				
				int i = QDialog.showSaveChangesDialog(frame, documentName, false, canCancel);
				
				boolean saved = false;
				boolean cancelled = false;
				// Any result other than Save or Don't Save, such as closing the dialog, counts as
				// cancel.
				if (i == DialogFooter.SAVE_OPTION) {
					saved = true;
				} else if (i == DialogFooter.DONT_SAVE_OPTION) {
				} else {
					// user cancelled
					cancelled = true;
				}
				
				return new SaveResponse(frame, saved, cancelled, documentName);
			}
		});
		
		// A save that returns false, or throws UserCancelledException, keeps the object open.
		// Other exceptions are logged and reported with the trimmed document name added to the
		// message.
		if (response.saved) {
			try {
				boolean b = saveable.save();
				if (!b) {
					return false;
				}
			} catch (UserCancelledException e) {
				return false;
			} catch (Exception e) {
				ErrorManager.println(e);
				MessageDialog.showErrorDialog(response.frame, Strings.Get("WindowManager.SaveError1") + (response.title == null ? "" : response.title.trim()));
				if (debugging) {	System.out.println("leaving askToClose()... error while saving; returning false");		}
				return false;
			}
			if (debugging) {	System.out.println("leaving askToClose()... save successful.  returning true");		}
			return true;
		} else if (response.cancelled) {
			if (debugging) {	System.out.println("leaving askToClose()... user cancelled close.  returning false");		}
			return false;
		} else {
			if (debugging) {	System.out.println("leaving askToClose()... no action taken.  returning true");		}
			return true;
		}	
	}
	
	public static Frame getForemostFrame() {
		return foremostFrame;
	}
	
	/**
	 * Prefers the last visible modal dialog among the foremost frame's directly owned windows, in
	 * getOwnedWindows order. If there is none and the current foremost window is hidden, it falls
	 * back to the frame. With no foremost frame, the stored value is returned as is.
	 */
	public static Window getForemostWindow() {
		if (foremostFrame != null) {
			Vector<Dialog> v = new Vector<Dialog>();
			Window[] w = foremostFrame.getOwnedWindows();
			Window lastVisibleModalDialog = null;
			for (int i = 0; i < w.length; i++) {
				if (w[i].isVisible() && w[i] instanceof Dialog && ((Dialog) w[i]).isModal()) {
					lastVisibleModalDialog = w[i];
				}
			}
			if (lastVisibleModalDialog != null) {
				setForemostWindow(lastVisibleModalDialog);
			} else if (! foremostWindow.isVisible()) {
				setForemostWindow(foremostFrame);
			}
		}
		return foremostWindow;
	}
	
	/**
	 * Two passes: the first nulls hidden entries in the array from Frame.getFrames and counts
	 * showing ones; the second copies the survivors into an array of exactly that size.
	 */
	public static Frame[] getVisibleFrames() {
		Frame[] frames = Frame.getFrames();
		int ctr = 0;
		for (int i = 0; i < frames.length; i++) {
			if (! frames[i].isShowing()) {
				frames[i] = null;
			} else {
				ctr++;
			}
		}
		Frame[] visibleFrames = new Frame[ctr];
		ctr = 0;
		for (int i = 0; i < frames.length; i++) {
			if (frames[i] != null) {
				visibleFrames[ctr++] = frames[i];
			}
		}
		return visibleFrames;
	}
	
	/** Exposes whether or not a modal Dialog with this type (or a subclass of it) is currently
	 * showing over any visible frame. */
	public static boolean isModalDialogShowing(Class<? extends Dialog> dialogType) {
		Frame[] frames = getVisibleFrames();
		for (int i = 0; i < frames.length; i++) {
			if (isModalDialogShowing(frames[i], dialogType)) {
				return true;
			}
		}
		return false;
	}
			
	/** Exposes whether or not a modal Dialog is currently blocking the specified component. */
	public static boolean isModalDialogShowing(Component c) {
		return isModalDialogShowing(c, null);
	}
	
	/** Returns whether a modal dialog of the given type (any type if null) is showing within the
	 * window tree of the given component's highest owner. */
	public static boolean isModalDialogShowing(Component c, Class<? extends Dialog> dialogType) {
		
		// Matches only showing modal dialogs whose top owner is the same as the component's, so
		// dialogs of an unrelated window tree are ignored. A null type matches any modal dialog.
		Window highestComponentOwner = getHighestOwner(c);
		
		Window[] windows = getWindows(highestComponentOwner);
		for (int i = 0; i < windows.length; i++) {
			if (windows[i] instanceof Dialog) {
				Dialog dialog = (Dialog) windows[i];
				
				if (dialog.isModal() && dialog.isShowing()) {
					Window dialogOwner = getHighestOwner(dialog);
					
					if (dialogOwner == highestComponentOwner &&
							(dialogType == null || dialogType.isInstance(dialog))) {
						return true;
					}
				}
			}
		}
		return false;
	}
	
	/**
	 * Starts from the component's window ancestor, or from the component itself when it is an
	 * ownerless window, and climbs getOwner to the root.
	 */
	private static Window getHighestOwner(Component c) {
		Window w = SwingUtilities.getWindowAncestor(c);
		if (w == null && c instanceof Window) { w = (Window) c; }
		if (w == null) { return null; }
		
		while (w.getOwner() != null) {
			w = w.getOwner();
		}
		return w;
	}
	
	/** This method sets the title of a frame which will appear on all menus.
	 * It is used for Frames-- primarily application windows.
	 * If the window is taken by another window of the same title, it adds
	 * a number next to it (e.g. My Window,  My Window 2,  My Window 3...)
	 * If the given title is empty clears the frame title.*/
	public static String setFrameTitle(Frame f, String s) {
		if (f == null) {
			return "";
		}
		
		if (s == null || s.equals("")) {
			f.setTitle("");
			WindowMenu.updateMenus();
			return "";
		}
		
		Frame[] list = Frame.getFrames();
		int run = 1;  
		String t = s;
		for (int i = 0; i < list.length; i++) {
			if (list[i] != f) {
				while (i != -1 && list[i].isShowing() && list[i].getTitle().equals(t)) {
					run++;
					t = s + " " + run; 
					i = -1;
				}  
			}
		}		
		f.setTitle(t);  
		
		WindowMenu.updateMenus();		
		return t;
	}
	
	/**
	 * Cached from the class of the first window passed in. getDeclaredMethod finds only a method
	 * declared on that exact class.
	 */
	private static Method focusable;
	
	/** This allows a sheet or floating window to overlap with the main window */ 
	static public void makeFloating( Window w) {
		try {
			if (focusable == null) {
				Class c = w.getClass();
				Class[] t = new Class[1];
				t[0] = boolean.class;
				focusable = c.getDeclaredMethod("setFocusableWindowState", t);
			}
			Object[] t2 = new Object[1];
			t2[0] = new Boolean(true);
			focusable.invoke(w, t2);
		} catch (Throwable t) {
			// do nothing
		}
	}
	
	/**
	 * An empty adapter, so every window event sent to it is ignored.
	 */
	public static WindowListener inactiveWindowListener = new WindowAdapter() {
	};
	
	
	/***
	 * 	blockXXX:
	 *  Methods dealing with RootPaneContainers that need to be 'blocked' during events.
	 *  A BlockingPane is set as the glass pane to keep the user from interrupting.
	 */
	static public boolean isBlocking( RootPaneContainer rpc) {
		Component glassPane = rpc.getGlassPane();
		if( glassPane instanceof BlockingPane) {
			BlockingPane blockingPane = (BlockingPane) glassPane;
			return blockingPane.isVisible();
		}
		return false;
	}
	/**
	 * Blocks every RootPaneContainer returned by WindowList.getWindows(false, false) with the
	 * default cursor, and returns and prints how many were blocked.
	 */
	static public int blockAll() {
		Window[] windows = WindowList.getWindows( false, false);
		int sum = 0;
		for( Window w : windows) {
			if( w instanceof RootPaneContainer) {
				sum++;
				block( (RootPaneContainer) w, null);
			}
		}
		System.out.println( "WindowManager.blockAllWindows:: " + sum);
		return sum;
	}
	static public void block( RootPaneContainer rpc, Cursor cursor) {
		block( rpc, cursor, null);
	}
	/**
	 * Every call installs a new BlockingPane, replacing the current glass pane. A null cursor uses
	 * the pane's default block().
	 */
	static public void block( RootPaneContainer rpc, Cursor cursor, MouseInputAdapter mouseListener) {
		BlockingPane blockingPane = new BlockingPane( mouseListener);
		rpc.setGlassPane( blockingPane);
		if( cursor == null) {
			blockingPane.block();
		} else {
			blockingPane.block( cursor);
		}
	}
	/**
	 * Calls unblock on every RootPaneContainer returned by WindowList.getWindows(false, false).
	 */
	static public void unblockAll() {
		Window[] windows = WindowList.getWindows( false, false);
		for( Window w : windows) {
			if( w instanceof RootPaneContainer) {
				unblock( (RootPaneContainer) w);
			}
		}
	}
	/**
	 * The BlockingPane stays installed as the glass pane and is only told to unblock. Any other
	 * kind of glass pane is left untouched.
	 */
	static public void unblock( RootPaneContainer rpc) {
		Component glassPane = rpc.getGlassPane();
		if( glassPane instanceof BlockingPane) {
			BlockingPane blockingPane = (BlockingPane) glassPane;
			blockingPane.unblock();
		}
	}
}
