package com.t4l.datatransfer;

import com.t4l.awt.Cacheable;
import com.t4l.awt.MiscAWT;
import com.t4l.awt.Paintable;
import com.t4l.debug.Debugger;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.error.ErrorManager;
import com.t4l.text.HasAttributedString;
import com.t4l.text.Paragraph;
import com.t4l.visual.VisualMember;

import java.awt.Color;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.ClipboardOwner;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.image.BufferedImage;
import java.io.File;
import java.text.AttributedString;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.Vector;

/**
 * Static entry point for clipboard reads and writes. Every public operation calls initialize()
 * first, so the toolkit list is filled before use. Toolkits added later are tried first.
 */
public class ClipboardManager {

	// these types are regarded as the "high level" types:
	public static final String TYPE_JAVA_OBJECT = "java object";
	public static final String TYPE_FILES = "files";
	public static final String TYPE_ALL = "all";

	// these types represent the "low level" types:
	public static final String TYPE_IMAGE = "image";
	public static final String TYPE_PLAIN_TEXT = "plain text";
	public static final String TYPE_ANIMATION = "animation";
	public static final String TYPE_STYLED_TEXT = "styled text";
	public static final String TYPE_IMAGE_FILES = "image files";

	/**
	 * Holds the object passed to postClipboardContents until its CopyThread has committed it. The
	 * thread clears it only if the committed object is this same instance.
	 */
	public static Object javaObjects = null;

	public static boolean debugging = true;

	protected static Clipboard clipboard;

	private static Vector<TransferableToolkit> toolkits = new Vector<TransferableToolkit>();

	/**
	 * Kept sorted by File's natural ordering. It only grows: nothing here ever removes entries.
	 */
	private static Set<File> cachedFilesToKeep = new TreeSet<File>();

	public static Set<File> getCachedFilesToKeep() {
		// Returns a copy, so callers cannot change the remembered set.
		return new TreeSet<File>(cachedFilesToKeep);
	}

	/**
	 * Runs once, keyed on clipboard being null. The unsynchronized check means two threads calling
	 * it at the same moment could both add toolkits.
	 */
	protected static void initialize() {
		if (clipboard == null) {
			clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
			try {
				// Each toolkit is added in its own try block, so one that fails to load leaves the
				// others in place. Order matters, because decoding and encoding scan from the end
				// of the list.
				toolkits.add(new DefaultJavaClipboardToolkit());
			} catch (Throwable t) {
				// technical problem instantiating the class, such as lack of
				// dependent class
				// code, etc.
			}

			try {
				toolkits.add(new ImageTransferableToolkit());
			} catch (Throwable t) {
				// technical problem instantiating the class, such as lack of
				// dependent class
				// code, etc.
			}

			try {
				toolkits.add(new SerializedTransferableToolkit());
			} catch (Throwable t) {
				// technical problem instantiating the class, such as lack of
				// dependent class
				// code, etc.
			}

			try {
				toolkits.add(new FileTransferableToolkit());
			} catch (Throwable t) {
				// technical problem instantiating the class, such as lack of
				// dependent class
				// code, etc.
			}

			try {
				toolkits.add(new ClipboardJ141ImageToolkit());
			} catch (Throwable t) {
				// technical problem instantiating the class, such as lack of
				// dependent class
				// code, etc.
			}

			try {
				toolkits.add(new AttributedStringTransferableToolkit());
			} catch (Throwable t) {
				// Failure of this toolkit alone is logged. The others fail silently.
				ErrorManager.println(t);
			}

			try {
				toolkits.add(new JavaClipboardToolkit());
			} catch (Throwable t) {
				// technical problem instantiating the class, such as lack of
				// dependent class
				// code, etc.
			}
		}
	}

	/**
	 * Returns null when reading or decoding fails, and also when no toolkit recognizes the
	 * contents.
	 */
	public static Object getClipboardContents(String[] preferredTypes) {

		initialize();

		try {
			// Break the clipboard contents into named parts:
			Transferable transferable = clipboard.getContents(null);
			return decodeTransferable(transferable, preferredTypes);
		} catch (Exception e) {
			ErrorManager.println(e);
			return null;
		}
	}

	/**
	 * Replaces the requested types with the full list of known types if any of them is {@link #TYPE_ALL}.
	 * 
	 * @param types
	 * @return
	 */
	private static String[] expandTypes(String[] types) {

		boolean hit = false;
		for (int q = 0; q < types.length; q++) {
			// The match ignores case, so "ALL" also expands to every type.
			if (types[q].equalsIgnoreCase(TYPE_ALL)) {
				hit = true;
			}
		}

		if (hit) {
			// The order of this list sets the priority when everything is requested. Java objects
			// are tried first and plain text last.
			return new String[] { TYPE_JAVA_OBJECT, TYPE_STYLED_TEXT, TYPE_IMAGE_FILES, TYPE_ANIMATION, TYPE_FILES,
					TYPE_IMAGE, TYPE_PLAIN_TEXT };
		} else {
			return types;
		}
	}

	/**
	 * Returns the first non-null result. The outer loop is over types in preference order, the
	 * inner loop over toolkits from newest to oldest. So a less preferred type is never returned
	 * while any toolkit can produce a more preferred one.
	 */
	public static Object decodeTransferable(Transferable transferable, String[] preferredTypes) {

		initialize();

		DataFlavor[] flavors = transferable.getTransferDataFlavors();

		// The flavor summary is always built, even though it is printed only when clipboard
		// logging is active.
		String info = "";
		for (int q = 0; q < flavors.length; q++) {
			if (flavors[q] == null) {
				info += "\n" + "Flavor: " + (q + 1) + " / " + flavors.length + " : " + "null";
			} else {
				info += "\n" + "Flavor: " + (q + 1) + " / " + flavors.length + " : " + flavors[q].getMimeType();
				String macType = ImageTransferableToolkit.getMacFileType(flavors[q].getMimeType());
				if (!macType.equals("????")) {
					info += "\n(Mac file type: \"" + macType + "\")";
				}
			}
		}

		if (Debugger.Mask.LOG_CLIPBOARD_ACTIVITY.isActive()) {
			if (preferredTypes != null) {
				info += "\n\n Looking for Preferred Types:";
				for (int q = 0; q < preferredTypes.length; q++) {
					info += "\n  " + preferredTypes[q];
				}
			}

			// Prints the caller's stack, which shows who requested the clipboard read.
			Thread.dumpStack();

			System.out.println("Asked to interpret one of the following data flavors:" + "\n" + info);
		}

		// A null or empty preference list means every type.
		if (preferredTypes == null || preferredTypes.length == 0) {
			preferredTypes = new String[] { TYPE_ALL };
		}

		preferredTypes = expandTypes(preferredTypes);

		for (int i = 0; i < preferredTypes.length; i++) {

			// The toolkit will only do one type of conversion at a time.
			String[] thisType = { preferredTypes[i] };

			for (int q = toolkits.size() - 1; q >= 0; q--) // process backwards,
			// so most recently
			// added toolkits
			// are given
			// priority
			{
				try {
					TransferableToolkit toolkit = toolkits.get(q);
					Object obj = toolkit.decodeTransferable(transferable, thisType);
					// A null result, like UnsupportedOperationException, just passes the type on
					// to the next toolkit.
					if (obj == null) {
						continue;
					}
					if (Debugger.Mask.LOG_CLIPBOARD_ACTIVITY.isActive()) {
						System.out.println("The toolkit \"" + toolkit + "\" decoded the clipboard into a \"" + obj.getClass().getName() + "\".");
					}
					return obj;
				} catch (UnsupportedOperationException e) {
					// The toolkit didn't wrap it: that's all
				} catch (Throwable t) {
					ErrorManager.println(t);
					// don't let other bad toolkits interfere with the proper
					// operation of later toolkits
				}
			}
		}
		if (Debugger.Mask.LOG_CLIPBOARD_ACTIVITY.isActive()) {
			System.err.println("None of the available toolkits could decode the transferable object that came in the following flavors:" + info);
		}
		return null;
	}

	/**
	 * 
	 * @param obj
	 * @return null if no transfer supported
	 */
	public static CombinedTransferable encodeTransferable(Object obj) {

		initialize();

		CombinedTransferable combination = new CombinedTransferable();

		Vector<Object> objects = new Vector<Object>();
		// A Paragraph and an AttributedString each produce the other form plus plain text, so
		// styled text always carries a plain-string fallback.
		if (obj instanceof Paragraph) {
			objects.add(obj);
			AttributedString attr = ((Paragraph) obj).createAttributedString();
			objects.add(attr); // this is the important transfer
			objects.add(MiscAWT.getString(attr));
		} else if (obj instanceof AttributedString) {
			objects.add(new Paragraph((AttributedString) obj).clone());
			objects.add(obj); // this is the important transfer
			objects.add(MiscAWT.getString(obj));
		} else {
			objects.add(obj); // this is the important transfer, other than
			// strings
		}
		if (obj instanceof HasAttributedString) {
			AttributedString as = ((HasAttributedString) obj).getAttributedString();
			objects.add(as); // write the HasAttributedString interface to the
			// clipboard
			objects.add(MiscAWT.getString(as)); // write a string just
			// to be super safe
		}
		if (obj instanceof Paintable) {
			final Paintable paintable = (Paintable) obj;

			// The objects vector is shared with this runnable. It is filled in on the event
			// dispatch thread, and the true argument presumably makes the caller wait, so the
			// image is in the list before encoding starts.
			Runnable paintRunnable = new Runnable() {
				public void run() {
					// Zero-sized paintables are skipped, so no empty image is produced.
					if (paintable.getWidth() > 0 && paintable.getHeight() > 0) {
						BufferedImage bi = MiscAWT.paint(new Object[] { paintable }, Color.white, false, false, false);
						objects.add(bi);
					}
				}
			};
			MiscAWT.runInEventDispatchThread(true, paintRunnable);
		}
		// Caching happens after the derived forms are built but before any toolkit encodes.
		if (obj instanceof Cacheable) {
			((Cacheable) obj).cache(); // let's make sure it's really ready to
			// be encoded...
		}

		for (int i = 0; i < objects.size(); i++) {
			obj = objects.get(i);
			// Every toolkit is offered every object, so one object can add several transferables.
			for (int q = toolkits.size() - 1; q >= 0; q--) // process
			// backwards,
			// so most
			// recently
			// added
			// toolkits
			// are given
			// priority
			{
				try {
					TransferableToolkit toolkit = toolkits.get(q);
					Transferable transferable = toolkit.encodeTransferable(obj);
					combination.addTransferable(transferable);
				} catch (UnsupportedOperationException e) {
					// nothing: the toolkit couldn't strip it
				} catch (Throwable t) {
					ErrorManager.println(t);
					// don't let other bad toolkits interfere with the proper
					// operation of later toolkits
				}
			}
		}

		// Only null transferables were offered, or all toolkits refused, so there is nothing to
		// copy.
		if (combination.getDataFlavorCount() == 0) {
			return null;
		} else {
			return combination;
		}
	}

	public static Set<String> getSupportingClassNames(DataFlavor[] flavors) {

		initialize();

		Set<String> classNames = new HashSet<String>();

		// The results are merged into a set, so scan order does not change the outcome.
		for (int q = toolkits.size() - 1; q >= 0; q--) // process backwards, so
		// most recently added
		// toolkits are given
		// priority
		{
			try {
				TransferableToolkit toolkit = toolkits.get(q);
				classNames.addAll(toolkit.getSupportingClassNames(flavors));
			} catch (UnsupportedOperationException e) {
				// the toolkit didn't support the type: that's all
			} catch (Throwable t) {
				ErrorManager.println(t);
				// don't let other bad toolkits interfere with the proper
				// operation of later toolkits
			}
		}
		return classNames;
	}

	public static boolean setClipboardContents(File file, String mimeType, boolean deleteWhenFinished) {

		initialize();

		try {
			Transferable transferable = new FileTransferable(file, mimeType, deleteWhenFinished);
			return setClipboardContents(transferable);
		} catch (Throwable t) {
			t.printStackTrace();
			return false;
		}
	}

	public static boolean setClipboardContents(byte[] bytes, String mimeType) {

		initialize();

		try {
			Transferable transferable = new ByteArrayTransferable(bytes, mimeType);
			return setClipboardContents(transferable);
		} catch (Throwable t) {
			t.printStackTrace();
			return false;
		}
	}

	/**
	 * An object that is already a Transferable is used as it is. Anything else goes through
	 * encodeTransferable, and this returns false when nothing could be encoded.
	 */
	public static boolean setClipboardContents(Object obj) {

		initialize();

		Transferable transferable;
		if (obj instanceof Transferable) // if they've given us a [Transferable]
		// then point to it
		{
			transferable = (Transferable) obj;
		} else {
			transferable = encodeTransferable(obj);
			if (transferable == null) {
				return false;
			}
		}

		if (Debugger.Mask.LOG_CLIPBOARD_ACTIVITY.isActive()) {
			DataFlavor[] flavors = transferable.getTransferDataFlavors();
			System.out.println("Copied " + obj.getClass().getName() + " using the following data flavors:");
			for (int q = 0; q < flavors.length; q++) {
				System.out.println("flavor[" + q + "] = " + flavors[q]);
			}
		}

		try {
			// A transferable that owns itself receives lostOwnership. For a CombinedTransferable,
			// that call is passed on to each of its parts.
			if (transferable instanceof ClipboardOwner) {
				clipboard.setContents(transferable, (ClipboardOwner) transferable);
			} else {
				clipboard.setContents(transferable, null);
			}

			// Cached files are recorded only after setContents succeeds.
			rememberRelatedCachedFiles(obj);
			return true;
		} catch (Exception e) {
			ErrorManager.println(e);
			return false;
		}
	}

	/**
	 * Copies on a background thread. The object is exposed through javaObjects until that thread
	 * finishes.
	 */
	public static void postClipboardContents(Object object) {
		javaObjects = object;
		Thread copyThread = new CopyThread(object);
		copyThread.start();
	}

	public static void postClipboardContents(Object obj, ApplicationFrame<?> parent, boolean wait) {
		javaObjects = obj;
		Thread copyThread = new CopyThread(obj, parent);
		if (wait) {
			// With wait set, run() is called on the current thread, so the copy is finished on
			// return.
			copyThread.run();
		} else {
			copyThread.start();
		}
	}

	public static void rememberRelatedCachedFiles(Object clipboardContents) {

		List list = null;
		// A List is scanned element by element, one level deep. Any other object is treated as a
		// single item.
		if (clipboardContents instanceof List) {
			list = (List) clipboardContents;
		} else {
			list = new ArrayList();
			list.add(clipboardContents);
		}

		for (Object o : list) {
			if (o instanceof VisualMember) {
				VisualMember visualMember = (VisualMember) o;
				cachedFilesToKeep.addAll(visualMember.getCachedFilesForClipboard());
			}
		}
	}
}
