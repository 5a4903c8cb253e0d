package com.t4l.swing.location;

import com.t4l.io.location.GraphicCache;
import com.t4l.io.location.IOLocation;
import com.t4l.io.location.IOLocationFilter;
import com.t4l.io.location.IOSelectionModel;
import com.t4l.io.location.LocationHistory;
import com.t4l.plaf.LocationBrowserUI;
import com.t4l.plaf.TileLocationBrowserUI;
import com.t4l.util.ObservableList;

import java.awt.Window;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.ListModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Shows the contents of the current location of a LocationHistory (as its LocationBrowserUI
 * draws them) and lets the user select and open them. The contents are listed on a background
 * thread, filtered by the filter of the LocationPane the browser belongs to, and kept in the
 * list model.
 */
public class LocationBrowser extends JComponent {
	private static final long serialVersionUID = 1L;

	private final LocationPane pane;
	private final LocationHistory history;
	private final IOSelectionModel selectionModel;
	private final GraphicCache graphicCache;
	private IOLocationFilter filter;
	private Comparator<IOLocation> comparator;
	private final ObservableList<IOLocation> contents = new ObservableList<IOLocation>();
	/**
	 * The loading threads change contents. The UI reads listModel, which mirrors contents and is
	 * changed on the event thread.
	 */
	private final ListModel<IOLocation> listModel = contents.getListModelEDTMirror();
	private int loadingThreads = 0;
	private int refreshCount = 0;
	private boolean refreshOnWindowActivation = true;
	private Window window;

	private final WindowAdapter windowListener = new WindowAdapter() {
		@Override
		public void windowActivated(WindowEvent e) {
			// This passes flushLocation as true, so coming back to the window asks the location
			// for fresh contents rather than its cached ones.
			if (refreshOnWindowActivation) refresh(false, false, true);
		}
	};

	/** A browser that shows the locations of the given pane. */
	public LocationBrowser(LocationPane pane) {
		this(pane, pane.getLocationHistory(), pane.getSelectionModel(), pane.getGraphicCache());
		// A browser that belongs to a pane uses the pane's filter (see getFilter), so it has to
		// list again whenever that filter changes.
		pane.addPropertyChangeListener("filter", new PropertyChangeListener() {
			public void propertyChange(PropertyChangeEvent evt) {
				refresh(false, false, false);
			}
		});
	}

	public LocationBrowser(LocationHistory history, IOSelectionModel selectionModel, GraphicCache graphicCache) {
		this(null, history, selectionModel, graphicCache);
	}

	private LocationBrowser(LocationPane pane, LocationHistory history, IOSelectionModel selectionModel, GraphicCache graphicCache) {
		this.pane = pane;
		this.history = history;
		this.selectionModel = selectionModel;
		this.graphicCache = graphicCache;
		updateUI();
	}

	private final ChangeListener historyListener = new ChangeListener() {
		public void stateChanged(ChangeEvent e) {
			// A new location makes the old selection meaningless, so it is cleared before the new
			// contents are listed.
			selectionModel.setSelection();
			refresh(false, true, false);
		}
	};

	/** While it is shown, the browser follows the history and the activation of its window. */
	@Override
	public void addNotify() {
		super.addNotify();
		// The history listener is added only while the browser is displayable and removed in
		// removeNotify. A browser taken out of its window then stops following the history.
		history.addChangeListener(historyListener);
		// This is null while the browser is in no window; setWindow accepts null.
		setWindow(SwingUtilities.getWindowAncestor(this));
		refresh(false, false, false);
	}

	@Override
	public void removeNotify() {
		history.removeChangeListener(historyListener);
		setWindow(null);
		super.removeNotify();
	}

	private void setWindow(Window w) {
		// The listener is taken off the old window first, so a browser moved between windows only
		// reacts to the window that holds it.
		if (window != null) window.removeWindowListener(windowListener);
		window = w;
		if (window != null) window.addWindowListener(windowListener);
	}

	@Override
	public void updateUI() {
		setUI(new TileLocationBrowserUI(this));
	}

	@Override
	public String getUIClassID() {
		return "LocationBrowserUI";
	}

	public LocationBrowserUI getUI() {
		return (LocationBrowserUI) ui;
	}

	public void setUI(LocationBrowserUI ui) {
		super.setUI(ui);
	}

	/** The pane this browser belongs to, or null. */
	public LocationPane getLocationPane() {
		return pane;
	}

	public LocationHistory getLocationHistory() {
		return history;
	}

	public IOSelectionModel getSelectionModel() {
		return selectionModel;
	}

	public GraphicCache getGraphicCache() {
		return graphicCache;
	}

	/** The filter of the locations shown: the pane's filter, if this browser belongs to a pane. */
	public IOLocationFilter getFilter() {
		// While this browser belongs to a pane, the pane's filter wins and the value given to
		// setFilter is ignored.
		return pane != null ? pane.getFilter() : filter;
	}

	public void setFilter(IOLocationFilter filter) {
		this.filter = filter;
		refresh(false, false, false);
	}

	/** Sets the order of the locations shown (null keeps the order they are listed in). */
	public void setComparator(Comparator<IOLocation> comparator) {
		this.comparator = comparator;
		refresh(false, false, false);
	}

	/** The (filtered and sorted) contents of the current location, changed on the event thread. */
	public ListModel<IOLocation> getListModel() {
		return listModel;
	}

	/** Whether the contents are being listed. */
	public synchronized boolean isLoading() {
		return loadingThreads > 0;
	}

	/** Whether the contents are listed again when the window of this browser is activated. */
	public void setRefreshOnWindowActivation(boolean b) {
		refreshOnWindowActivation = b;
	}

	public boolean isRefreshOnWindowActivation() {
		return refreshOnWindowActivation;
	}

	/**
	 * Lists the contents of the current location again on a background thread.
	 *
	 * @param flushGraphics whether the icons and thumbnails are read again.
	 * @param clearSelection whether the selection is cleared.
	 * @param flushLocation whether the location drops what it has cached (so a server is asked
	 *            again).
	 */
	public void refresh(boolean flushGraphics, boolean clearSelection, boolean flushLocation) {
		final IOLocation loc = history.getLocation();
		if (flushGraphics) graphicCache.clear();
		if (clearSelection) selectionModel.setSelection();
		// Without a location, the contents are emptied at once and no thread is started.
		if (loc == null) {
			contents.clear();
			return;
		}
		if (flushLocation) loc.flush();
		final int myRefresh;
		// Each refresh takes a new number. Only the thread holding the latest number may publish
		// its list, so results from slower, older listings are dropped.
		synchronized (this) {
			myRefresh = ++refreshCount;
			loadingThreads++;
		}
		Thread thread = new Thread("LocationBrowser: " + loc.getName()) {
			@Override
			public void run() {
				try {
					ObservableList<IOLocation> children = new ObservableList<IOLocation>();
					loc.listChildren(children, null);
					// The filter and comparator are read on the loading thread when the listing is
					// done, not when refresh was called.
					IOLocationFilter f = getFilter();
					List<IOLocation> list = new ArrayList<IOLocation>();
					for (IOLocation child : children.toArray(new IOLocation[children.size()])) {
						// A filter may return a different location in place of the child, or null
						// to leave the child out.
						IOLocation l = f == null ? child : f.filter(child);
						if (l != null) list.add(l);
					}
					Comparator<IOLocation> c = comparator;
					if (c != null) Collections.sort(list, c);
					synchronized (LocationBrowser.this) {
						// a later refresh (or another location) replaced this one
						if (myRefresh != refreshCount) return;
					}
					contents.setAll(list);
				} finally {
					synchronized (LocationBrowser.this) {
						loadingThreads--;
					}
					// The old value is always true, so the event fires only when isLoading() has
					// become false, after the last running thread ends. It fires on the loading
					// thread.
					firePropertyChange("loading", true, isLoading());
				}
			}
		};
		// As a daemon, a listing that never returns does not keep the JVM running.
		thread.setDaemon(true);
		thread.start();
	}
}
