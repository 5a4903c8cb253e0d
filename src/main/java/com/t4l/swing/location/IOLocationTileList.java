package com.t4l.swing.location;

import com.t4l.io.location.GraphicCache;
import com.t4l.io.location.IOLocation;
import com.t4l.io.location.IOLocationFilter;
import com.t4l.io.location.IOLocationListListener;
import com.t4l.io.location.IOLocationListListener.ListSelectionType;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.ListCellRenderer;
import javax.swing.ListModel;
import javax.swing.SwingConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * A list that shows locations as tiles (a thumbnail with the name below it), wrapping in rows.
 * A click, a double click or the Enter key hands the selected locations to the
 * IOLocationListListeners, in the order they were added, until one of them takes them.
 */
public class IOLocationTileList extends JList {
	private static final long serialVersionUID = 1L;

	/**
	 * Draws a location as its thumbnail (or its icon, while there is no thumbnail) above its name,
	 * in the one label it is given. The label is also told, through the client properties
	 * "isSelected" and "cellHasFocus", how the cell is drawn. Subclasses change the label in
	 * format().
	 */
	public static class BasicTileCellRenderer implements ListCellRenderer<Object> {
		protected final GraphicCache graphicCache;
		protected final JLabel thumbnail;
		/**
		 * Used as a weak set of the lists this renderer has drawn, so a list no longer referenced
		 * elsewhere can still be collected.
		 */
		private final Map<JList<?>, Boolean> lists = new WeakHashMap<JList<?>, Boolean>();

		public BasicTileCellRenderer(GraphicCache graphicCache, JLabel thumbnail) {
			this.graphicCache = graphicCache;
			this.thumbnail = thumbnail;
			thumbnail.setHorizontalAlignment(SwingConstants.CENTER);
			thumbnail.setVerticalTextPosition(SwingConstants.BOTTOM);
			thumbnail.setHorizontalTextPosition(SwingConstants.CENTER);
			graphicCache.addChangeListener(new ChangeListener() {
				public void stateChanged(ChangeEvent e) {
					// Iterates over a copy, since the weak map may drop entries at any time.
					for (JList<?> list : new ArrayList<JList<?>>(lists.keySet())) {
						list.repaint();
					}
				}
			});
		}

		/** The label this renderer draws with. */
		public JLabel getThumbnail() {
			return thumbnail;
		}

		public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
			// Each list is registered as it is drawn, so it repaints whenever the cache changes.
			lists.put(list, Boolean.TRUE);
			thumbnail.putClientProperty("isSelected", Boolean.valueOf(isSelected));
			thumbnail.putClientProperty("cellHasFocus", Boolean.valueOf(cellHasFocus));
			thumbnail.setEnabled(list.isEnabled());
			thumbnail.setFont(list.getFont());
			thumbnail.setForeground(isSelected ? list.getSelectionForeground() : list.getForeground());
			thumbnail.setBackground(isSelected ? list.getSelectionBackground() : list.getBackground());
			if (value instanceof IOLocation) {
				IOLocation loc = (IOLocation) value;
				thumbnail.setText(loc.getName());
				Icon icon = null;
				// While the thumbnail is not ready (null), the icon is shown instead. The cache's
				// change event repaints the list once the thumbnail can be shown.
				BufferedImage bi = graphicCache.requestThumbnail(loc);
				if (bi != null) {
					icon = new ImageIcon(bi);
				} else {
					icon = graphicCache.requestIcon(loc);
				}
				thumbnail.setIcon(icon);
				if (list instanceof IOLocationTileList) {
					IOLocationFilter filter = ((IOLocationTileList) list).getFilter();
					// A location the filter maps to null cannot be chosen, so it is drawn
					// disabled.
					if (filter != null && filter.filter(loc) == null) thumbnail.setEnabled(false);
				}
				format(loc, thumbnail);
			} else {
				thumbnail.setText(value == null ? "" : value.toString());
				thumbnail.setIcon(null);
			}
			return thumbnail;
		}

		/** Makes the last changes to the label drawn for loc. */
		protected void format(IOLocation loc, JLabel label) {
		}
	}

	private final List<IOLocationListListener> listListeners = new ArrayList<IOLocationListListener>();
	private IOLocationFilter filter;

	public IOLocationTileList(ListModel model) {
		super(model);
		// With a row count of -1, tiles flow left to right and wrap at the list's width.
		setLayoutOrientation(JList.HORIZONTAL_WRAP);
		setVisibleRowCount(-1);
		setFixedCellWidth(100);
		setFixedCellHeight(100);
		// The cache makes 64x64 thumbnails to fit inside the 100x100 cells.
		setCellRenderer(new BasicTileCellRenderer(new GraphicCache(new Dimension(64, 64)), new JLabel()));
		addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				int index = locationToIndex(e.getPoint());
				// locationToIndex returns the nearest cell, so only clicks inside a tile count.
				if (index == -1 || !getCellBounds(index, index).contains(e.getPoint())) return;
				// Only the first and second clicks fire; a third click does nothing.
				if (e.getClickCount() == 2) {
					fireLocationChosen(ListSelectionType.DOUBLE_CLICK);
				} else if (e.getClickCount() == 1) {
					fireLocationChosen(ListSelectionType.SINGLE_CLICK);
				}
			}
		});
		addKeyListener(new KeyAdapter() {
			@Override
			public void keyPressed(KeyEvent e) {
				if (e.getKeyCode() == KeyEvent.VK_ENTER) fireLocationChosen(ListSelectionType.KEY);
			}
		});
	}

	/** The filter of the locations that may be chosen; others are drawn disabled (null: all). */
	public IOLocationFilter getFilter() {
		return filter;
	}

	public void setFilter(IOLocationFilter filter) {
		this.filter = filter;
		repaint();
	}

	public void addIOLocationListListener(IOLocationListListener l) {
		// Null and duplicate listeners are ignored.
		if (l != null && !listListeners.contains(l)) listListeners.add(l);
	}

	public void removeIOLocationListListener(IOLocationListListener l) {
		listListeners.remove(l);
	}

	/** Hands the selection to the listeners until one of them takes it; returns whether one did. */
	protected boolean fireLocationChosen(ListSelectionType type) {
		List<?> selected = getSelectedValuesList();
		if (selected.isEmpty()) return false;
		List<IOLocation> chosen = new ArrayList<IOLocation>();
		for (Object obj : selected) {
			// Every selected value must be an IOLocation, or this cast throws.
			IOLocation loc = (IOLocation) obj;
			// Locations the filter maps to null are dropped. If none are left, no listener is
			// called.
			if (filter == null || filter.filter(loc) != null) chosen.add(loc);
		}
		if (chosen.isEmpty()) return false;
		IOLocation[] array = chosen.toArray(new IOLocation[chosen.size()]);
		// Calls a copy, so a listener may add or remove listeners during the call.
		for (IOLocationListListener l : new ArrayList<IOLocationListListener>(listListeners)) {
			if (l.locationChosen(array, type)) return true;
		}
		return false;
	}

	/** Sets the number of rows to show all the tiles in rows no wider than maxWidth. */
	public void updateVisibleRowCount(int maxWidth) {
		int cellWidth = getFixedCellWidth();
		// With no fixed width set, a width of 100 is used.
		if (cellWidth <= 0) cellWidth = 100;
		// With maxWidth 350 and 100-pixel cells there are 3 columns, and 7 tiles take 3 rows.
		// Widths under one cell still give one column, and an empty model still shows one row.
		int columns = Math.max(1, maxWidth / cellWidth);
		int size = getModel().getSize();
		int rows = (size + columns - 1) / columns;
		setVisibleRowCount(Math.max(1, rows));
		revalidate();
	}
}
