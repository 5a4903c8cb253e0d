/*
 * Keeps a set of named debug switches and the developer tools they turn on. Each Mask stores its
 * on/off state as a boolean under a derived key in PreferenceManager.roaming, or in the in-memory
 * backupStates map while roaming is null. Whenever setActive changes that state, the Mask tells
 * its strongly and weakly held ChangeListeners. Static initializers register the listeners that
 * react to toggles, such as swapping in a logging EventQueue or RepaintManager, opening a thread
 * profiler or browser, and showing a paint trace on F4. The remaining static methods are
 * standalone helpers for borders, pixel dumps, bug attachments and recursion checks.
 */
package com.t4l.debug;

import com.t4l.Application;
import com.t4l.OSTricks;
import com.t4l.SystemConfiguration;
import com.t4l.action.BackgroundRunnableScheduler;
import com.t4l.awt.MiscAWT;
import com.t4l.debug.gui.ThreadProfilerPanel;
import com.t4l.error.ErrorManager;
import com.t4l.graphics.GraphicsWriter;
import com.t4l.graphics.GraphicsWriterDebugger;
import com.t4l.io.FileManager;
import com.t4l.io.MiscIO;
import com.t4l.io.Sandbox;
import com.t4l.io.SessionManager;
import com.t4l.prefs.PreferenceManager;
import com.t4l.swing.JFXBrowser;
import com.t4l.swing.MessageDialog;
import com.t4l.window.WindowManager;

import java.awt.AWTEvent;
import java.awt.Color;
import java.awt.Component;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.AWTEventListener;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.io.File;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.imageio.ImageIO;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.RepaintManager;
import javax.swing.SwingUtilities;
import javax.swing.border.LineBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.apache.commons.lang.StringUtils;

/**
 * Every field and method here is static, so the mask states and the logging event queue are shared
 * across the whole JVM.
 */
public class Debugger {

	/**
	 * Pairs a weakly held listener with the stack trace captured when it was registered, so that
	 * validateReferences can report where a collected listener that was never removed came from.
	 */
	private static class WeakChangeListener {
		WeakReference<ChangeListener> ref;
		String origin = ErrorManager.getStackTrace();

		private WeakChangeListener(ChangeListener l) {
			ref = new WeakReference<ChangeListener>(l);
		}
	}

	/**
	 * Categories for masks; only the alphabetically first group of a mask affects its preference
	 * key.
	 */
	public static enum MaskGroup {
		ACTION, IMAGE, INSPECTOR, LOCKING, LOGGING, PERFORMANCE, COLLABORATION, PAINTING;

	}

	/**
	 * Each constant is a global on/off debug switch with its own listener lists, so registrations
	 * last as long as the constant itself.
	 */
	public static enum Mask {
		CREATE_BUG("Add UI controls to help submit bugs more easily."), //
		DEBUG("Miscellaneous additional output or overhead for developers"), //
		CACHE_IMAGES_AS_BMPS("Cache temp image files as BMPs.", MaskGroup.IMAGE), //
		HIGHLIGHT_REPAINTS("Highlight repainted areas of the window.", MaskGroup.PAINTING), //
		LOG_LARGE_REPAINTS("Show the stack traces of calls to repaint large areas.",
				MaskGroup.PAINTING, MaskGroup.LOGGING), //
		LOG_WINDOW_MANAGER("Log WindowManager activity.", MaskGroup.LOGGING), //
		LOG_CLIPBOARD_ACTIVITY("Log Clipboard activity.", MaskGroup.LOGGING), //
		SHOW_UNREGISTER_BUTTON("Show an \"Unregister\" button in the about dialog."), //
		SHOW_MEMORY_MONITOR(
				"Show the memory monitor (right-click to invoke garbage collection).",
				MaskGroup.PERFORMANCE), //
		WRITE_FILES_WITH_PK_HEADER(
				"Write saved files with \"PK\" as the first two bytes (so they are functional zip archives)."), //
		LOG_IMAGE_ACTIVITY("Log image activity.", MaskGroup.LOGGING, MaskGroup.IMAGE), //
		/**
		 * Built with the no-argument constructor, so it has a null description and no groups;
		 * isDebugging and setDebugging read and write this mask.
		 */
		SHOW_DEBUG_MENU, //
		SHOW_PREFERENCES("Show the preferences."), //
		SHOW_RENDERER_IN_INSPECTOR("Show snapshot rendering info in the inspector.",
				MaskGroup.INSPECTOR, MaskGroup.PERFORMANCE), //
		CREATE_THREAD_PROFILER("Create a new window to help profile threads.",
				MaskGroup.PERFORMANCE), //
		DISABLE_IMAGE_FACTORY(
				"Disable the ImageFactory class that reuses images.",
				MaskGroup.IMAGE, MaskGroup.PERFORMANCE), //
		DISABLE_CLOSET_TIMER("Disable the Closet class."), //
		DISABLE_GRADIENT_OPTIMIZATIONS(
				"Disable certain optimizations related to rendering gradients",
				MaskGroup.PAINTING), //
		LOG_ACTIONS("Log Action-related activity.", MaskGroup.LOGGING,
				MaskGroup.ACTION), //
		LOG_SELECTION_CHANGES("Log changes to SelectionModels.", MaskGroup.LOGGING), //
		WARP_IMAGE("An option to test WarpImageOps.", MaskGroup.PAINTING), //
		ROBOT(
				"Once activated: this records mouse events to be re-played when this option is reactivated."), //
		LOCALIZATION("Insert a \"*\" before localized strings."), //
		RESIZE_TO_MINIMUM_SCREEN_SIZE(
				"Resize all ApplicationFrames to the minimum supported screen resolution."), //
		LOG_EVENT_QUEUE("Log all AWT-level events.", MaskGroup.LOGGING), //
		LOG_MISCAWT_QUEUE("Log the creation of QueuedRunnables", MaskGroup.LOGGING), //
		LOG_REPAINT_MANAGER("Log all RepaintManager activity.", MaskGroup.LOGGING), //
		LOG_VCP_FPS(
				"Log the playback rate of the VisualCanvasPanel.",
				MaskGroup.PERFORMANCE, MaskGroup.LOGGING), //
		LOG_SLIDESHOW_FPS(
				"Log the playback rate of animations in the slideshow.",
				MaskGroup.PERFORMANCE, MaskGroup.LOGGING), //
		RASTERIZE_PRINTING("Always rasterize pages when printing."), //
		SHOW_INSPECTOR_BORDERS(
				"Show borders highlight where inspector components are. Mouse over components to see useful tooltips.",
				MaskGroup.INSPECTOR), //
		SHOW_INSPECTOR_OVERHANG_ZONE("Show the inspector overhang zone.",
				MaskGroup.INSPECTOR), //
		SHOW_PAINTING_HIERARCHY(
				"Press F4 with this enabled to see how the foremost window is painted.",
				MaskGroup.PAINTING), //
		LOG_DOCUMENT_CACHED_STATES(
				"This immediately outputs all the known DocumentNodes and their cached states.",
				MaskGroup.LOGGING), //
		LOG_LOCK_MANAGER("Log LockManager and Lock related activity.",
				MaskGroup.LOCKING, MaskGroup.LOGGING), //
		LOG_LOCK_MANAGER_SAMPLING(
				"Log a repeating sampling of currently held locks every 2 seconds.",
				MaskGroup.LOCKING, MaskGroup.LOGGING), //
		SHOW_LAYER_IMAGE_BLOCKS("Paint affect areas of the LayerImageAction blue.",
				MaskGroup.ACTION, MaskGroup.PAINTING), //
		LOG_ACTION_PRINT_TREE(
				"Log an outline of the document tree before and after actions.",
				MaskGroup.ACTION, MaskGroup.LOGGING), //
		DELAY_ACTIONS("Add a 2-second delay between processing consecutive actions.",
				MaskGroup.ACTION), //
		LOG_COLLABORATION_DISCOVERY("Log collaboration discovery events.",
				MaskGroup.COLLABORATION, MaskGroup.LOGGING), //
		LOG_COLLABORATION_COLLAB("Log collaboration events.",
				MaskGroup.COLLABORATION, MaskGroup.LOGGING), //
		DISABLE_COLLABORATION_HEARTBEATS("Disable collaboration heartbeats.",
				MaskGroup.COLLABORATION), //
		DISABLE_MASTER_ATTRIBUTES("Disable new objects from using MasterAttributes."), //
		DISABLE_ACTION_BUFFERING("Disable action buffering.", MaskGroup.ACTION,
				MaskGroup.COLLABORATION), //
		SHOW_JFX_BROWSER("Show the JFX Browser."), //
		LOG_SSB("Log Security Scoped Bookmarks", MaskGroup.LOGGING), //
		LOG_AUDIO_PLAYBACK("Log audio playback", MaskGroup.LOGGING), //
		;

		/**
		 * Never null, because a null varargs array is replaced by an empty one.
		 */
		private final MaskGroup[] maskGroup;
		private final String prefKey;
		private final String description;
		/**
		 * Strongly held listeners stay registered until removeChangeListener; each list is also
		 * used as its own lock.
		 */
		private List<ChangeListener> listeners = new ArrayList<ChangeListener>();
		/**
		 * Entries are pruned once their referent is collected; validateReferences must run while
		 * holding this list's lock, as every caller here does.
		 */
		private List<WeakChangeListener> weakListeners = new ArrayList<WeakChangeListener>();

		/**
		 * Casting null to String selects the varargs constructor, which leaves the description
		 * null and the groups empty.
		 */
		Mask() {
			this((String) null);
		}

		/**
		 * A null group gives an empty array rather than an array holding null, which
		 * createPreferenceKey could not name.
		 */
		Mask(MaskGroup group) {
			this(null, group == null ? new MaskGroup[0] : new MaskGroup[] { group });
		}

		Mask(final String desc, MaskGroup... group) {
			this.maskGroup = group == null ? new MaskGroup[0] : group;
			this.description = desc;
			// Must come after maskGroup is assigned, since the key is built from the groups.
			this.prefKey = createPreferenceKey();
		}

		/**
		 * The duplicate check uses equals, so adding the same listener twice registers it only
		 * once.
		 */
		public void addStaticChangeListener(ChangeListener l) {
			synchronized (listeners) {
				if (listeners.contains(l)) {
					return;
				}
				listeners.add(l);
			}
		}

		/**
		 * Duplicates are matched by identity against referents that are still alive; the caller
		 * must keep its own strong reference, or the listener can be collected and silently
		 * dropped.
		 */
		public void addWeakChangeListener(ChangeListener l) {
			synchronized (weakListeners) {
				validateReferences(); // drop collected listeners before checking for duplicates
				for (int i = 0; i < weakListeners.size(); i++) {
					WeakChangeListener weakListener = weakListeners.get(i);
					if (weakListener.ref.get() == l) {
						return;
					}
				}
				weakListeners.add(new WeakChangeListener(l));
			}
		}

		/**
		 * Removes entries whose listener has been collected, and prints each one's registration
		 * stack trace while debugging is on.
		 */
		private void validateReferences() {
			Iterator<WeakChangeListener> iter = weakListeners.iterator();
			while (iter.hasNext()) {
				WeakChangeListener weakListener = iter.next();
				if (weakListener.ref.get() == null) {
					if (isDebugging()) {
						System.err
								.println("Removing a weakly referenced ChangeListener. Below is the stack trace of how this listener was added:");
						System.err.println(weakListener.origin);
					}
					iter.remove();
				}
			}
		}

		/**
		 * Removes the listener from both lists; strong entries are matched by equals and weak ones
		 * by identity.
		 */
		public void removeChangeListener(ChangeListener l) {
			synchronized (listeners) {
				listeners.remove(l);
			}
			synchronized (weakListeners) {
				validateReferences();
				Iterator<WeakChangeListener> iter = weakListeners.iterator();
				while (iter.hasNext()) {
					WeakChangeListener weakListener = iter.next();
					if (weakListener.ref.get() == l) {
						iter.remove();
					}
				}
			}
		}

		/**
		 * Notifies strong listeners first, then live weak ones, on the calling thread and while
		 * holding each list's lock. A listener that adds or removes a listener on the same mask
		 * during the loop makes the iteration throw ConcurrentModificationException, and any
		 * exception a listener throws propagates to setActive's caller and skips the rest.
		 */
		private void fireChangeListeners() {
			synchronized (listeners) {
				for (ChangeListener l : listeners) {
					l.stateChanged(new ChangeEvent(Debugger.class));
				}
			}
			synchronized (weakListeners) {
				validateReferences();
				for (WeakChangeListener l : weakListeners) {
					ChangeListener listener = l.ref.get();
					// No validation is done because validateReferences should have
					// removed null references!
					listener.stateChanged(new ChangeEvent(Debugger.class));
				}
			}
		}

		private String createPreferenceKey() {
			String s;
			// With no groups the key is just the prefix and the name, so DEBUG becomes
			// debug.debug.
			if (maskGroup.length == 0) {
				s = ("debug." + name()).toLowerCase();
			} else {
				String[] a = new String[maskGroup.length];
				for (int i = 0; i < a.length; i++) {
					a[i] = maskGroup[i].name();
				}
				// Sorting makes the key independent of the order in which groups are listed, and
				// only a[0] is used; for LOG_LARGE_REPAINTS (PAINTING, LOGGING) it picks LOGGING.
				Arrays.sort(a);
				s = ("debug." + a[0] + "." + name()).toLowerCase();
			}
			StringBuffer sb = new StringBuffer();
			// Each underscore is dropped and the character after it is upper-cased, giving camel
			// case: debug.logging.log_large_repaints becomes debug.logging.logLargeRepaints, and
			// SHOW_DEBUG_MENU becomes debug.showDebugMenu.
			boolean capitalize = false;
			for (int i = 0; i < s.length(); i++) {
				char c = s.charAt(i);
				if (c == '_') {
					capitalize = true;
				} else {
					if (capitalize) {
						sb.append(Character.toUpperCase(c));
						capitalize = false;
					} else {
						sb.append(Character.toLowerCase(c));
					}
				}
			}
			return sb.toString();
		}

		public MaskGroup[] getMaskGroups() {
			return maskGroup;
		}

		public String getDescription() {
			return description;
		}

		public String getPreferenceKey() {
			return prefKey;
		}

		/**
		 * Reads from roaming preferences when they exist, otherwise from backupStates; a mask that
		 * was never set reads as false in both cases.
		 */
		public boolean isActive() {
			if (PreferenceManager.roaming != null) {
				return PreferenceManager.roaming.getBoolean(getPreferenceKey(), false);
			}
			Boolean state = backupStates.get(getPreferenceKey());
			if (state == null) {
				state = Boolean.FALSE;
			}
			return state;
		}

		/**
		 * Returns true only when the state actually changed. An unchanged value neither writes nor
		 * fires listeners, which keeps the thread profiler listener's own setActive(false) from
		 * looping.
		 */
		public boolean setActive(boolean state) {
			boolean oldState = isActive();
			if (oldState == state) {
				return false;
			}
			if (PreferenceManager.roaming != null) {
				PreferenceManager.roaming.setBoolean(getPreferenceKey(), state);
			} else {
				// Held in memory only, so states set before roaming preferences exist are not seen
				// once roaming is available.
				backupStates.put(getPreferenceKey(), new Boolean(state));
			}
			// Listeners run synchronously, before this method returns.
			fireChangeListeners();
			return true;
		}

	}

	/**
	 * Recursively adds borders to components.
	 */
	public static void addDebugBorders(JComponent c) {
		// Depth 0 gets green, 1 blue and 2 dark gray, and then the colors repeat, so neighbouring
		// nesting levels stay distinguishable.
		addDebugBorders(c, 0);
	}

	/**
	 * Replaces each component's existing border; if setBorder throws, that component's children
	 * are not visited.
	 */
	private static void addDebugBorders(JComponent c, int level) {
		try {
			if (level % 3 == 0) {
				c.setBorder(new LineBorder(Color.green));
			} else if (level % 3 == 1) {
				c.setBorder(new LineBorder(Color.blue));
			} else if (level % 3 == 2) {
				c.setBorder(new LineBorder(Color.darkGray));
			}
		} catch (RuntimeException e) {
			// no problem if we cannot display borders
			return;
		}
		for (int i = 0; i < c.getComponentCount(); i++) {
			// Only JComponent children recurse, so a plain AWT child and everything below it is
			// skipped.
			if (c.getComponent(i) instanceof JComponent) {
				JComponent jc = (JComponent) c.getComponent(i);
				addDebugBorders(jc, level + 1);
			}
		}
	}

	/**
	 * Debugging mode is the same thing as SHOW_DEBUG_MENU being active.
	 */
	public static boolean isDebugging() {
		return Mask.SHOW_DEBUG_MENU.isActive();
	}

	public static void toggleActive(Frame host) {
		// Reads the entry after setVisible returns and flips debugging only if it matches a fixed
		// word, ignoring case; otherwise it shows an error dialog and leaves the state unchanged.
		PasswordDialog d = new PasswordDialog(host);
		d.setVisible(true);
		String password = d.getPassword();
		if (password.equalsIgnoreCase("xanadu")) {
			setDebugging(!isDebugging());
		} else {
			MessageDialog.showErrorDialog(host,
					"The password you entered was incorrect.");
		}
	}

	public static void setDebugging(boolean b) {
		if (b) {
			// Enabling prints the caller's stack so the logs show who turned debugging on;
			// disabling prints nothing.
			System.err.println("Debugger.setDebugging( true ) invoked:");
			Thread.dumpStack();
		}
		Mask.SHOW_DEBUG_MENU.setActive(b);
	}

	/**
	 * Prints an image in a humanly readable way.
	 */
	@Deprecated
	public static void printImage(BufferedImage image) {
		// Dumps the whole image, from the origin to its full width and height.
		printImage(image, 0, 0, image.getWidth(), image.getHeight());
	}

	/**
	 * Fallback storage for mask states while PreferenceManager.roaming is null, keyed by
	 * preference key. It is initialized ahead of the static blocks below, which register listeners
	 * that read it through isActive.
	 */
	static private Map<String, Boolean> backupStates = new HashMap<String, Boolean>();
	static {
		// Hands BackgroundRunnableScheduler a task, with 2000 ms and true as its timing arguments,
		// that prunes collected weak listeners from every mask even when nothing is added or
		// fired. Each prune takes that mask's list lock because validateReferences does not lock
		// on its own.
		BackgroundRunnableScheduler.scheduleTimedRunnable(new Runnable() {
			@Override
			public void run() {
				for (Mask mask : Mask.values()) {
					synchronized (mask.weakListeners) {
						mask.validateReferences();
					}
				}
			}
		}, 2000, true);
	}

	static {
		// Installs the F4 key hook whether or not SHOW_PAINTING_HIERARCHY is on; the mask is
		// checked on each key event.
		initializePaintingHierarchyOption();
		// Without roaming preferences the monitor is always created; otherwise the monitorThreads
		// preference decides, defaulting to true.
		boolean monitorThreads = PreferenceManager.roaming == null ? true
				: PreferenceManager.roaming.getBoolean("monitorThreads", true);
		if (monitorThreads) {
			new ThreadSafetyMonitor();
		}

		Mask.ROBOT.addStaticChangeListener(new RobotChangeListener());

		// The field's declaration further down has no initializer, so this assignment is the value
		// the field starts with.
		verboseEventQueue = null;
		// Acts as a one-shot button: turning it on schedules a new profiler frame on the event
		// dispatch thread and flips the mask back off. That setActive(false) fires this listener
		// again, which now sees the mask inactive and does nothing.
		Mask.CREATE_THREAD_PROFILER.addStaticChangeListener(new ChangeListener() {
			@Override
			public void stateChanged(ChangeEvent e) {
				if (Mask.CREATE_THREAD_PROFILER.isActive()) {
					SwingUtilities.invokeLater(new Runnable() {
						@Override
						public void run() {
							JFrame frame = ThreadProfilerPanel
									.createFrame(116);
							frame.pack();
							frame.setVisible(true);
						}
					});
					Mask.CREATE_THREAD_PROFILER.setActive(false);
				}
			}
		});

		// Exceptions are caught so that a failed queue swap does not propagate out of
		// fireChangeListeners into setActive's caller. Passing 1 means only dispatches taking at
		// least 1 ms are printed.
		Mask.LOG_EVENT_QUEUE.addStaticChangeListener(new ChangeListener() {
			@Override
			public void stateChanged(ChangeEvent e) {
				try {
					if (Mask.LOG_EVENT_QUEUE.isActive()) {
						startVerboseEventQueue(1);
					} else {
						stopVerboseEventQueue();
					}
				} catch (Exception ex) {
					System.out.println(ex);
				}
			}
		});

		// Turning this off installs a new default RepaintManager rather than restoring the one
		// that was in place before.
		Mask.LOG_REPAINT_MANAGER.addStaticChangeListener(new ChangeListener() {
			@Override
			public void stateChanged(ChangeEvent e) {
				try {
					if (Mask.LOG_REPAINT_MANAGER.isActive()) {
						startVerboseRepaintManager();
					} else {
						stopVerboseRepaintManager();
					}
				} catch (Exception ex) {
					System.out.println(ex);
				}
			}
		});

		// The browser is created on first activation and reused afterwards; turning the mask off
		// only hides it.
		Mask.SHOW_JFX_BROWSER.addStaticChangeListener(new ChangeListener() {
			JFXBrowser browser;

			@Override
			public void stateChanged(ChangeEvent e) {
				try {
					if (Mask.SHOW_JFX_BROWSER.isActive()) {
						if (browser == null) {
							browser = new JFXBrowser();
						}
						browser.pack();
						browser.setVisible(true);
					} else {
						if (browser != null) {
							browser.setVisible(false);
						}
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		});

	}

	private static void initializePaintingHierarchyOption() {
		Toolkit.getDefaultToolkit().addAWTEventListener(new AWTEventListener() {
			// Event time of the last handled F4 press; -1 lets the first one through.
			long last = -1;

			@Override
			public void eventDispatched(AWTEvent event) {
				// The cast holds because the listener is registered with KEY_EVENT_MASK only.
				KeyEvent e = (KeyEvent) event;
				long time = e.getWhen();
				// Key pressed and key released both carry VK_F4, so the 1000 ms gap keeps one
				// press from opening two windows: a press at 5000 opens one, and the release at
				// 5120 is only 120 ms later and is ignored.
				if (Mask.SHOW_PAINTING_HIERARCHY.isActive() && e.getKeyCode() == KeyEvent.VK_F4
						&& time - last > 1000) {
					last = time;
					// Paints the foremost window into a GraphicsWriter and shows that writer in a
					// new GraphicsWriterDebugger window.
					GraphicsWriter writer = new GraphicsWriter(true);
					Window foremost = WindowManager.getForemostWindow();
					foremost.paint(writer);
					GraphicsWriterDebugger debugger = new GraphicsWriterDebugger(writer);
					debugger.pack();
					debugger.setVisible(true);
				}
			}
		}, AWTEvent.KEY_EVENT_MASK);
	}

	/**
	 * Prints an image in a humanly readable way.
	 * 
	 * @param image
	 *          The image to print
	 * @param rectangle
	 *          The rect to print.
	 */
	public static void printImage(BufferedImage image, Rectangle rectangle) {
		// Delegates with the rectangle's origin and size as the region.
		printImage(image, rectangle.x, rectangle.y, rectangle.width, rectangle.height);
	}

	/**
	 * Prints an image in a humanly readable way.
	 * 
	 * @param image
	 *          The image to print
	 * @param x
	 *          The region to print
	 * @param y
	 *          The region to print
	 * @param w
	 *          The region to print
	 * @param h
	 *          The region to print
	 */
	@SuppressWarnings("deprecation")
	public static void printImage(BufferedImage image, int x, int y, int w, int h) {
		// Printing happens only while the DEBUG mask is inactive.
		if (Mask.DEBUG.isActive()) {
			return;
		}
		System.out.println("Printing image: " + image + " -- " + x + "," + y + " " + w
				+ "x" + h);
		System.out.println("is premultiplied? " + image.isAlphaPremultiplied());
		ColorModel colorModel = ColorModel.getRGBdefault();
		// Prints one output line per image row, from y to y+h-1, and the pixels from x to x+w-1
		// across it; coordinates outside the raster throw.
		for (int y1 = y; y1 < y + h; y1++) {
			for (int x1 = x; x1 < x + w; x1++) {
				// The cast requires a raster whose data elements are ints. The value is then split
				// with the default ARGB color model, so it is read as packed ARGB whatever the
				// image's own model is. Each pixel prints as alpha,red,green,blue left-padded to
				// 16 characters, so 255,0,128,64 gets four leading spaces.
				int[] pixels = (int[]) image.getRaster().getDataElements(x1, y1, null);
				int pixel = pixels[0];
				int alpha = colorModel.getAlpha(pixel);
				int red = colorModel.getRed(pixel);
				int green = colorModel.getGreen(pixel);
				int blue = colorModel.getBlue(pixel);
				String pstring = alpha + "," + red + "," + green + "," + blue;
				pstring = StringUtils.leftPad(pstring, 16);
				System.out.print(pstring);
			}
			System.out.println();
		}
		System.out.println();
	}

	/**
	 * Logs what is pending before each paint pass by reading three private RepaintManager fields
	 * through reflection, then paints as usual.
	 */
	private static class VerboseRepaintManager extends RepaintManager {
		Field dirtyComponentsField = null;
		Field dirtyHWComponentsField = null;
		Field invalidComponentsField = null;

		private VerboseRepaintManager() {
			// The field names are JDK internals; if any lookup or setAccessible call fails,
			// dirtyComponentsField is set to null, which switches off all logging while painting
			// continues.
			try {
				Class repaintManagerClass = RepaintManager.class;
				dirtyComponentsField = repaintManagerClass
						.getDeclaredField("dirtyComponents");
				dirtyHWComponentsField = repaintManagerClass
						.getDeclaredField("hwDirtyComponents");
				invalidComponentsField = repaintManagerClass
						.getDeclaredField("invalidComponents");
				dirtyComponentsField.setAccessible(true);
				dirtyHWComponentsField.setAccessible(true);
				invalidComponentsField.setAccessible(true);
			} catch (Exception e) {
				e.printStackTrace();
				dirtyComponentsField = null;
			}
		}

		@Override
		public void paintDirtyRegions() {
			// The fields are read before super.paintDirtyRegions, so the output lists what this
			// pass is about to handle: d marks dirty components, hw marks entries from
			// hwDirtyComponents, and i marks invalid components.
			if (dirtyComponentsField != null) {
				try {
					System.out.println("repainting:");
					Map dirtyComponents = (Map) dirtyComponentsField.get(this);
					if (dirtyComponents != null) {
						Iterator iter = dirtyComponents.entrySet().iterator();
						while (iter.hasNext()) {
							Map.Entry e = (Map.Entry) iter.next();
							System.out.println("   d:" + e.getKey() + " -- " + e.getValue());
						}
					}
					Map hwComponents = (Map) dirtyHWComponentsField.get(this);
					if (hwComponents != null) {
						Iterator iter = hwComponents.entrySet().iterator();
						while (iter.hasNext()) {
							Map.Entry e = (Map.Entry) iter.next();
							System.out.println("  hw:" + e.getKey() + " -- " + e.getValue());
						}
					}
					List invalidComponents = (List) invalidComponentsField.get(this);
					if (invalidComponents != null) {
						Iterator iter = invalidComponents.iterator();
						while (iter.hasNext()) {
							System.out.println("   i:" + iter.next());
						}
					}
				} catch (Exception e) {
					System.out.println(e);
				}
			}
			super.paintDirtyRegions();
		}
	}

	/**
	 * Times each dispatched event and prints it when it took at least minimumTime milliseconds.
	 */
	private static class VerboseEventQueue extends EventQueue {
		/**
		 * A value of 0 prints every event.
		 */
		long minimumTime = 0;

		@Override
		protected void dispatchEvent(AWTEvent event) {
			long startTime = System.currentTimeMillis();
			super.dispatchEvent(event);
			long elapsedTime = System.currentTimeMillis() - startTime;
			if (elapsedTime >= minimumTime) {
				System.out.println("dispatch: "
						+ (System.currentTimeMillis() - startTime) + " " + event);
			}
		}

		@Override
		public void pop() {
			super.pop();
		}

		public void setMinimumTime(long minimumTime) {
			this.minimumTime = minimumTime;
		}

	}

	/**
	 * A single instance is reused across start and stop.
	 */
	private static VerboseEventQueue verboseEventQueue;

	private static void startVerboseEventQueue(long minimumTime) {
		if (verboseEventQueue == null) {
			verboseEventQueue = new VerboseEventQueue();
		}
		verboseEventQueue.setMinimumTime(minimumTime);
		// Each start pushes the queue onto the system event queue, and stop pops it off again.
		Toolkit.getDefaultToolkit().getSystemEventQueue().push(verboseEventQueue);
	}

	private static void stopVerboseEventQueue() {
		if (verboseEventQueue != null) {
			// Does nothing if logging was never started.
			verboseEventQueue.pop();
		}
	}

	/**
	 * Gathers a screenshot and a copy of the session log into a new folder, then opens the bug
	 * tracker's new-bug page for this application in the browser; each failure along the way is
	 * raised as a RuntimeException.
	 */
	public static void createNewBug(Component componentToCapture) {
		boolean showDirectory = false;
		File parentFile;
		// In the sandbox the folder goes to the temp directory, which is opened for the user at
		// the end; otherwise it goes to the desktop.
		if (Sandbox.isActive()) {
			parentFile = FileManager.getTempDirectory();
			showDirectory = true;
		} else {
			parentFile = new File(SystemConfiguration.desktop);
		}
		if (!parentFile.exists()) {
			throw new RuntimeException("Could not create the \"Bug Attachments\" directory");
		}
		// Colons from Date.toString are replaced because they are not allowed in file names on
		// some systems.
		File container = MiscIO.getUniqueFile(new File(parentFile, ("Bug Attachments "
				+ new Date()).replace(":", "-")));
		if (!container.mkdir()) {
			throw new RuntimeException("Could not create the \"Bug Attachments\" directory");
		}

		File screenshotFile = new File(container, "Screenshot.png");
		BufferedImage screenshot;
		try {
			// A null component captures the union of the bounds of all windows from
			// Window.getWindows; with no windows the rectangle stays null, the capture throws, and
			// that surfaces as a RuntimeException.
			if (componentToCapture == null) {
				// Notice a Robot could not be created if a SecurityManager exists and disallows it.
				Robot robot = new Robot();
				// calculate screen area
				Rectangle sum = null;
				Window[] windows = Window.getWindows();
				for (int i = 0; i < windows.length; i++) {
					if (sum == null) {
						sum = windows[i].getBounds();
					} else {
						sum.add(windows[i].getBounds());
					}
				}
				screenshot = robot.createScreenCapture(sum);
			} else {
				// Otherwise the component paints itself into an ARGB image of its own size; a zero
				// width or height makes the BufferedImage constructor throw.
				screenshot = new BufferedImage(componentToCapture.getWidth(),
						componentToCapture.getHeight(), BufferedImage.TYPE_INT_ARGB);
				Graphics2D g = screenshot.createGraphics();
				componentToCapture.paint(g);
				g.dispose();
			}

			ImageIO.write(screenshot, "png", screenshotFile);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}

		// The log keeps its original file name inside the folder.
		File logFile = new File(container, SessionManager.getFile().getName());
		if (!MiscIO.copyFile(SessionManager.getFile(), logFile)) {
			throw new RuntimeException("Could not copy log.");
		}

		// The product parameter carries the application name.
		String url = "http://bugtracker.example/enter_bug.cgi?product=" + Application.getApplicationName();
		OSTricks.openURL(url);
		if (showDirectory) {
			OSTricks.openFile(container);
		}
	}

	private static void startVerboseRepaintManager() {
		MiscAWT.invokeLater(new Runnable() {
			@Override
			public void run() {
				RepaintManager.setCurrentManager(new VerboseRepaintManager());
			}
		});
	}

	private static void stopVerboseRepaintManager() {
		MiscAWT.invokeLater(new Runnable() {
			@Override
			public void run() {
				RepaintManager.setCurrentManager(new RepaintManager());
			}
		});
	}

	/**
	 * Determine whether the given method that took a lock to enter the current
	 * method was invoked recursively.
	 * 
	 * One usage is to detect whether a lock was already acquired and the method is
	 * invoked recursively. If there is no lock, then this needs to be detected to
	 * prevent a deadlock.
	 * 
	 * Another usage is to detect a recursive lock (if it is possible to detect
	 * it). If it is difficult to deterministically prevent (from using a lock),
	 * then this is another means to detect it.
	 * 
	 * @param t
	 *          The type of the caller (such as the class which is invoked after
	 *          the lock was acquired). This can be null if not important.
	 * @param methodName
	 *          The method of the caller (such as the method which is invoked after
	 *          the lock was acquired). This can be null if not important.
	 * @return true if the current method is invoked recursively. false otherwise.
	 */
	public static boolean isRecursive(Class<?> t, String methodName) {
		// Walks the current thread's stack and reports whether two matching frames are identical.
		Thread currentThread = Thread.currentThread();
		StackTraceElement[] elements = currentThread.getStackTrace();
		Set<StackTraceElement> existingElements = new HashSet<StackTraceElement>();
		for (StackTraceElement element : elements) {
			boolean matchCriteria = true;
			// Null criteria match every frame; method names compare ignoring case, and class names
			// compare exactly against Class.getName.
			if (methodName != null) {
				String name = element.getMethodName();
				if (!name.equalsIgnoreCase(methodName)) {
					matchCriteria = false;
				}
			}
			if (t != null) {
				String className = element.getClassName();
				if (!t.getName().equals(className)) {
					matchCriteria = false;
				}
			}
			if (matchCriteria) {
				if (!existingElements.add(element)) {
					return true;
				}
			}
		}
		return false;
	}

}
