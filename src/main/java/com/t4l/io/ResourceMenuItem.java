/*
 * A localized menu item that opens a help resource, which is either a URL or a file name read from
 * a Strings key. On selection it tries the URL, then the file found by name. If neither opens, it
 * shows a warning dialog that offers to locate the file and, when the backup URL key resolves to a
 * URL, to go online. updateLocale re-reads the resource, falls back to a failsafe key, and can
 * disable the item when nothing is found. Each click runs on a new thread, and the file chooser is
 * moved onto the event dispatch thread.
 */
package com.t4l.io;

import com.t4l.OSTricks;
import com.t4l.Tech4Learning;
import com.t4l.awt.MiscAWT;
import com.t4l.error.ErrorManager;
import com.t4l.i18n.LocalizedMenuItem;
import com.t4l.prefs.PreferenceManager;
import com.t4l.swing.MessageDialog;
import com.t4l.util.Strings;

import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Locale;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

public class ResourceMenuItem extends LocalizedMenuItem {

	/**
	 * One listener is shared by every instance and casts the event source back to
	 * ResourceMenuItem, so it must be attached only to these items.
	 */
	private static ActionListener actionListener = new ActionListener() {

		public void actionPerformed(ActionEvent e) {
			openResource((ResourceMenuItem) e.getSource());
		}
	};

	String fileNameKey;

	/**
	 * Attempts run in this order: URL, then file by name, then dialog. Each step returns as soon
	 * as the OS open call reports success.
	 */
	protected static void openResource(final ResourceMenuItem src) {
		Thread thread = new Thread() {
			// Held as a thread field rather than a local so that the Runnables below can assign
			// the file the user picks.
			File file;

			public void run() {
				// Show warning window if file does not exist.

				URL url = src.getURL();
				if (url != null && OSTricks.openURL(url))
					return;

				String fileName = src.getFileName();
				file = MiscFile.findFile(fileName, System.err);

				if (file != null) {
					if (OSTricks.openFile(file))
						return;
				}

				// The backup key's string decides which dialog appears: if getURL accepts it, the
				// three-choice dialog is shown; otherwise the null result selects the two-choice
				// dialog.
				url = getURL(Strings.getDefaultStrings().get(
						src.backupURLKey));

				/* find something to put the dialog into */
				Frame srcframe = MiscAWT.getJFrame(src);
				// Without a parent frame, a bare JFrame is created only when an icon image exists,
				// so the dialog carries that icon; otherwise frame stays null.
				if (srcframe == null
						&& Tech4Learning.frameIconImage != null) {
					srcframe = new JFrame();
					srcframe.setIconImage(Tech4Learning.frameIconImage);
				}
				// Copied into a variable that is assigned once so the inner Runnables can capture
				// it; srcframe is assigned twice.
				Frame frame = srcframe;

				/* checkbox key */
				String key = "resouceMenuItem.findFile:" + fileName;

				/* user will be given choice */
				if (url != null) {
					String[] options = {
							Strings.Get("ResourceMenuItem.Cancel"),
							Strings.Get("ResourceMenuItem.LocateFile"),
							Strings.Get("ResourceMenuItem.GoOnline") };

					// The returned index follows the order of options: 0 Cancel, 1 Locate, 2 Go
					// Online.
					int c = MessageDialog
							.showDialog(
									frame,
									Strings.Get("ResourceMenuItem.DialogTitle"),
									MessageDialog.WARNING_ICON,
									Strings.Get(
											"ResourceMenuItem.MissingFile",
											fileName, options[1]), null,
									options, null, key, null, true);

					// Cancel removes the checkbox key from the roaming preferences.
					if (c == 0) {
						PreferenceManager.roaming.remove(key);
					} else if (c == 1) {
						Runnable r = new Runnable() {
							public void run() {
								file = MiscFileDialog
										.letUserLocateFile(frame, fileName);
							}
						};
						// letUserLocateFile must run on the event dispatch thread. When already on
						// it, the Runnable runs directly; otherwise invokeAndWait blocks this
						// worker until file is assigned. Exceptions from the wait are swallowed,
						// leaving file unchanged.
						if (SwingUtilities.isEventDispatchThread())
							r.run();
						else
							try {
								MiscAWT.invokeAndWait(r);
							} catch (Exception e) {
							}

						// A null file means the user picked nothing. Otherwise the result of the
						// open call is ignored.
						if (file != null)
							OSTricks.openFile(file);

					} else if (c == 2) {
						// A failed openURL just lets the thread end, with no further message.
						if (OSTricks.openURL(url))
							return;
					}

				} else {
					// user will NOT be given choice
					String[] options = {
							Strings.Get("ResourceMenuItem.LocateFile"),
							Strings.Get("ResourceMenuItem.OK") };
					// The returned index follows the order of options: 0 Locate, 1 OK.
					int c = MessageDialog
							.showDialog(
									frame,
									Strings.Get("ResourceMenuItem.DialogTitle"),
									MessageDialog.WARNING_ICON,
									Strings.Get(
											"ResourceMenuItem.FileMissing",
											fileName, options[0]), null,
									options, null, key, null, true);
					// Only Locate acts; OK or any other result ends the thread.
					if (c == 0) {
						Runnable r = new Runnable() {
							public void run() {
								file = MiscFileDialog
										.letUserLocateFile(frame, fileName);
							}
						};
						if (SwingUtilities.isEventDispatchThread())
							r.run();
						else
							try {
								MiscAWT.invokeAndWait(r);
							} catch (Exception e) {
							}

						if (file != null)
							OSTricks.openFile(file);
					}
				}
			}
		};
		// A new thread is started for each click, and nothing joins or tracks it.
		thread.start();
	}

	boolean disableIfMissing = true;
	String fileName;
	URL url;
	String backupURLKey;

	public URL getURL() {
		return url;
	}

	public String getFileName() {
		return fileName;
	}

	/**
	 * Shared by the public constructors; it sets the label key and attaches the shared listener.
	 */
	private ResourceMenuItem(Strings strings, String itemKey) {
		super(itemKey);
		addActionListener(actionListener);
	}
	public void setBackupURLKey(String urlKey){
		backupURLKey = urlKey;
	}

	/**
	 * Same as the five-argument form, with no failsafe key.
	 */
	public ResourceMenuItem(Strings strings, String menuItemNameKey,
			String fileNameKey, boolean disableIfMissing) {
		this(strings, menuItemNameKey, fileNameKey, null, disableIfMissing);
	}

	/**
	 * No failsafe key, and the item stays enabled when the resource is missing.
	 */
	public ResourceMenuItem(Strings strings, String menuItemNameKey,
			String fileNameKey) {
		this(strings, menuItemNameKey, fileNameKey, null, false);
	}

	/**
	 * The keys are stored before updateLocale so that the first resolution can see them.
	 */
	public ResourceMenuItem(Strings strings, String menuItemNameKey,
			String fileNameKey, String failsafeFileNameKey,
			boolean disableIfMissing) {
		this(strings, menuItemNameKey);

		this.fileNameKey = fileNameKey;
		this.failsafeFileNameKey = failsafeFileNameKey;
		this.disableIfMissing = disableIfMissing;

		updateLocale(strings.getLocale());
	}

	/**
	 * Resolution order is fileNameKey first, then failsafeFileNameKey only when the first gives
	 * nothing available.
	 */
	public void updateLocale(Locale l) {
		super.updateLocale(l);

		if (fileNameKey != null) {
			setResourceFromKey(fileNameKey);
			if (isResourceAvailable() == false && failsafeFileNameKey != null)
				setResourceFromKey(failsafeFileNameKey);
			if (isResourceAvailable() == false && disableIfMissing)
				setEnabled(false);
		}
	}

	/**
	 * Indicates whether the current resource is available. Returns true if
	 * a URL is set or the file can be found, and false otherwise.
	 * 
	 * @return true if the resource exists
	 */
	private boolean isResourceAvailable() {
		// A URL counts as available without being contacted; only file names are checked on disk.
		if (url != null) {
			return true;
		} else if (fileName == null) {
			return false;
		}

		File theFile = MiscFile.findFile(fileName, null);
		return theFile == null ? false : theFile.exists();
	}

	String failsafeFileNameKey;

	/**
	 * A looked-up value starting with https:/ becomes the URL, while a value such as
	 * help/Guide.pdf, or a null lookup result, becomes the file name.
	 */
	private void setResourceFromKey(String key) {
		if (key == null)
			return;
		String localizedResource = Strings.getDefaultStrings().get(key);

		URL localizedURL = ResourceMenuItem.getURL(localizedResource);

		if (localizedURL != null) {
			setURL(localizedURL);
		} else {
			setFileName(localizedResource);
		}
	}

	/**
	 * Setting either fileName or url clears the other, so the availability check and openResource
	 * see exactly one source.
	 */
	public void setFileName(String fileName) {
		this.fileName = fileName;
		url = null;
	}

	public void setURL(URL url) {
		this.url = url;
		this.fileName = null;
	}

	private static String[] URLPrefixes = { "http:/", "https:/", "file:/", "mailto:" };

	/**
	 * Returns the URL equivalent of the {@code s} string. If the string does
	 * not start with a known URL prefix or is malformed, null is returned.
	 * 
	 * @param s
	 * @return
	 */
	public static URL getURL(String s) {
		if (s == null) {
			return null;
		}

		boolean likely = false;
		// The lower-cased copy is used only for matching; the original s is what gets parsed.
		String lower = s.toLowerCase();
		for (int prefixIndex = 0; prefixIndex < URLPrefixes.length; prefixIndex++) {
			if (lower.startsWith(URLPrefixes[prefixIndex]))
				likely = true;
		}
		if (!likely)
			return null;

		// A string that passes the prefix test but fails to parse is logged and treated as not a
		// URL, so setResourceFromKey then uses it as a file name.
		try {
			return new URL(s);
		} catch (MalformedURLException e) {
			ErrorManager.println(e);
			return null;
		}
	}

}
