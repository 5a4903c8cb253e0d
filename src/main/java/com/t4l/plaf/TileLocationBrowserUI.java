/*
 * Shows a browser's locations as tiles and keeps the tile list's selection and the browser's
 * selection model in step in both directions. A list selection change is copied into the model at
 * once, and a model change is copied back to the list on a later event-dispatch turn. The shared
 * adjustingSelection counter stops a copy running inside the other. installUI sets the renderer,
 * the comparator and three listeners before calling the base installUI, and uninstallUI removes
 * those listeners. A choice other than a single click either opens one navigable folder through
 * the location history or commits the surrounding pane.
 */
package com.t4l.plaf;

import com.t4l.io.location.IOLocation;
import com.t4l.io.location.IOLocationListListener;
import com.t4l.io.location.IOLocationListListener.ListSelectionType;
import com.t4l.io.NaturalStringComparator;
import com.t4l.swing.location.IOLocationTileList;
import com.t4l.swing.location.LocationBrowser;
import com.t4l.swing.location.LocationPane;

import java.awt.BorderLayout;
import java.awt.Rectangle;
import java.util.Comparator;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.ListCellRenderer;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Shows the browser's locations as tiles in an IOLocationTileList. Double clicking a folder opens
 * it; double clicking anything else commits the pane the browser is in.
 */
public class TileLocationBrowserUI extends LocationBrowserUI {

	protected final IOLocationTileList list;
	/** The label the list's renderer draws each tile with. */
	protected final JLabel thumbnail = new JLabel();
	protected final JScrollPane scrollPane;
	/**
	 * Above zero while a selection copy is running; listSelectionListener and synchronizeSelection
	 * then skip their work, so the list changes made by synchronizeSelection are not written back
	 * into the model.
	 */
	private int adjustingSelection = 0;

	private final ListSelectionListener listSelectionListener = new ListSelectionListener() {
		public void valueChanged(ListSelectionEvent e) {
			// Skips events fired while the selection is still being dragged out, and those caused
			// by synchronizeSelection itself.
			if (adjustingSelection > 0 || e.getValueIsAdjusting()) return;
			adjustingSelection++;
			try {
				List<?> selected = list.getSelectedValuesList();
				// The list elements must be IOLocations for this array copy; an empty list
				// selection clears the model.
				browser.getSelectionModel().setSelection(selected.toArray(new IOLocation[selected.size()]));
			} finally {
				adjustingSelection--;
			}
		}
	};

	private final ChangeListener selectionModelListener = new ChangeListener() {
		public void stateChanged(ChangeEvent e) {
			// Deferred with invokeLater, so the list is changed on the event-dispatch thread after
			// the current event has finished.
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					synchronizeSelection();
				}
			});
		}
	};

	private final IOLocationListListener chosenListener = new IOLocationListListener() {
		public boolean locationChosen(IOLocation[] locations, ListSelectionType type) {
			if (type == ListSelectionType.SINGLE_CLICK) return false;
			// Only a single navigable folder is opened; choosing two folders, or any file, falls
			// through to committing the pane.
			if (locations.length == 1 && locations[0].isDirectory() && locations[0].isNavigable()) {
				browser.getLocationHistory().append(locations[0]);
				return true;
			}
			// The result of commit is returned; with no pane or no pane UI the choice is reported
			// as not handled.
			LocationPane pane = getLocationPane();
			if (pane != null && pane.getLocationPaneUI() != null) {
				return pane.getLocationPaneUI().commit();
			}
			return false;
		}
	};

	public TileLocationBrowserUI(LocationBrowser browser) {
		super(browser);
		list = new IOLocationTileList(browser.getListModel());
		// The mode is read once here, so the list never allows more than one selection when the
		// model does not.
		list.setSelectionMode(browser.getSelectionModel().isMultipleSelection() ? ListSelectionModel.MULTIPLE_INTERVAL_SELECTION
				: ListSelectionModel.SINGLE_SELECTION);
		scrollPane = new JScrollPane(list, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
	}

	public JList getList() {
		return list;
	}

	/** The pane the browser is in, or null. */
	protected LocationPane getLocationPane() {
		// Prefers the pane set on the browser and otherwise looks up the nearest LocationPane
		// ancestor; the result is null when neither exists.
		if (browser.getLocationPane() != null) return browser.getLocationPane();
		return (LocationPane) SwingUtilities.getAncestorOfClass(LocationPane.class, browser);
	}

	/** The order of the tiles: folders first, then the names in natural order. */
	protected Comparator<IOLocation> getLocationComparator() {
		final NaturalStringComparator names = new NaturalStringComparator();
		names.setCaseSensitive(false);
		return new Comparator<IOLocation>() {
			public int compare(IOLocation l1, IOLocation l2) {
				// This is the same folder test that chosenListener uses, so the tiles sorted first
				// are exactly the ones a double click opens.
				boolean d1 = l1.isDirectory() && l1.isNavigable();
				boolean d2 = l2.isDirectory() && l2.isNavigable();
				if (d1 && !d2) return -1;
				if (d2 && !d1) return 1;
				return names.compare(l1.getName(), l2.getName());
			}
		};
	}

	protected ListCellRenderer getListCellRenderer() {
		return new IOLocationTileList.BasicTileCellRenderer(browser.getGraphicCache(), thumbnail);
	}

	@Override
	protected void installGUI(JComponent c) {
		c.setLayout(new BorderLayout());
		c.add(scrollPane, BorderLayout.CENTER);
	}

	@Override
	public void installUI(JComponent c) {
		list.setCellRenderer(getListCellRenderer());
		browser.setComparator(getLocationComparator());
		list.addListSelectionListener(listSelectionListener);
		list.addIOLocationListListener(chosenListener);
		// Everything is wired before super.installUI runs.
		browser.getSelectionModel().addChangeListener(selectionModelListener);
		super.installUI(c);
	}

	@Override
	public void uninstallUI(JComponent c) {
		list.removeListSelectionListener(listSelectionListener);
		list.removeIOLocationListListener(chosenListener);
		browser.getSelectionModel().removeChangeListener(selectionModelListener);
		super.uninstallUI(c);
	}

	/** Selects in the list what the browser's selection model holds. */
	private void synchronizeSelection() {
		if (adjustingSelection > 0) return;
		adjustingSelection++;
		try {
			IOLocation[] selection = browser.getSelectionModel().getSelection();
			list.clearSelection();
			for (IOLocation loc : selection) {
				for (int i = 0; i < list.getModel().getSize(); i++) {
					if (list.getModel().getElementAt(i).equals(loc)) {
						list.addSelectionInterval(i, i);
						list.ensureIndexIsVisible(i);
					}
				}
			}
		} finally {
			adjustingSelection--;
		}
	}

	@Override
	public int getVisibleLocationSize() {
		Rectangle r = list.getVisibleRect();
		int w = Math.max(1, list.getFixedCellWidth());
		int h = Math.max(1, list.getFixedCellHeight());
		// Ceiling divisions count partly visible cells: a 250 by 130 view with 100 by 60 cells
		// gives 3 columns times 3 rows, so 9. The Math.max calls keep a fixed size of 0 or -1 from
		// dividing by zero.
		int n = ((r.width + w - 1) / w) * ((r.height + h - 1) / h);
		return Math.min(n, list.getModel().getSize());
	}

	@Override
	protected void synchronizeDirectoryContents() {
		// Indexes may have shifted with the new contents, so the selection is applied again before
		// layout and repaint.
		synchronizeSelection();
		list.revalidate();
		list.repaint();
	}

	@Override
	protected void repaint(IOLocation loc, boolean thumbnail) {
		// Only the bounds of cells whose element equals loc are repainted; getCellBounds gives
		// null for an index that is out of range.
		for (int i = 0; i < list.getModel().getSize(); i++) {
			if (list.getModel().getElementAt(i).equals(loc)) {
				Rectangle r = list.getCellBounds(i, i);
				if (r != null) list.repaint(r);
			}
		}
	}
}
