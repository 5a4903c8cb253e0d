package com.t4l.plaf;

import com.t4l.io.location.IOLocation;
import com.t4l.swing.location.LocationBrowser;

import javax.swing.JComponent;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;
import javax.swing.plaf.ComponentUI;

/**
 * The look of a LocationBrowser. It is told when the browser's contents change
 * (synchronizeDirectoryContents()) and when the graphic cache has read an icon or thumbnail
 * (repaint()).
 */
public abstract class LocationBrowserUI extends ComponentUI {

	protected final LocationBrowser browser;

	/**
	 * Every kind of list change leads to the same full resynchronization.
	 */
	private final ListDataListener contentsListener = new ListDataListener() {
		public void intervalAdded(ListDataEvent e) {
			synchronizeDirectoryContents();
		}

		public void intervalRemoved(ListDataEvent e) {
			synchronizeDirectoryContents();
		}

		public void contentsChanged(ListDataEvent e) {
			synchronizeDirectoryContents();
		}
	};

	private final ChangeListener graphicListener = new ChangeListener() {
		public void stateChanged(ChangeEvent e) {
			// Only events whose source is a location are passed on, always as a thumbnail.
			if (e.getSource() instanceof IOLocation) repaint((IOLocation) e.getSource(), true);
		}
	};

	public LocationBrowserUI(LocationBrowser browser) {
		this.browser = browser;
	}

	/** Lays out the browser's component. */
	protected abstract void installGUI(JComponent c);

	/** How many locations can be seen at once. */
	public abstract int getVisibleLocationSize();

	/** Called when the contents of the browser changed. */
	protected abstract void synchronizeDirectoryContents();

	/** Called when the thumbnail (or the icon) of loc was read. */
	protected abstract void repaint(IOLocation loc, boolean thumbnail);

	@Override
	public void installUI(JComponent c) {
		// Cleared first, so installing again does not add the controls twice.
		c.removeAll();
		installGUI(c);
		// Listeners are added after installGUI, so the first events find the controls in place.
		browser.getListModel().addListDataListener(contentsListener);
		browser.getGraphicCache().addChangeListener(graphicListener);
		// Picks up contents the model held before the listener was added.
		synchronizeDirectoryContents();
	}

	@Override
	public void uninstallUI(JComponent c) {
		// The same final listener instances are removed that installUI added.
		browser.getListModel().removeListDataListener(contentsListener);
		browser.getGraphicCache().removeChangeListener(graphicListener);
		c.removeAll();
	}
}
