/*
 * Builds a scrolling column of sections, each made of a header, a tile list of IOLocation children
 * and a small gray label for the empty case, plus a second card for browsing into a chosen
 * directory. insertSection keeps three parallel lists (headers, components, emptyLabels) and
 * places section i in GridBag rows 3i to 3i+2 of scrollContents, re-adding every later section
 * whenever one is inserted or removed. Each LocationSection loads its root's children on a
 * background thread into an observable list, whose event-thread mirror drives the tile list and
 * the section's visibility. Choosing a directory tile switches the CardLayout to the nested card;
 * the nested panel's back action, and each new showing of this component, switch back to the root
 * card.
 */
package com.t4l.swing.pm;

import com.t4l.Tech4Learning;
import com.t4l.awt.MiscAWT;
import com.t4l.doc.RecentDocumentList;
import com.t4l.i18n.Localizable;
import com.t4l.i18n.LocalizedLabel;
import com.t4l.i18n.LocalizedString;
import com.t4l.io.MiscIO;
import com.t4l.io.location.CombinedLocation;
import com.t4l.io.location.FileLocation;
import com.t4l.io.location.GraphicCache;
import com.t4l.io.location.IOLocation;
import com.t4l.io.location.IOLocationFilter;
import com.t4l.io.location.IOLocationListListener;
import com.t4l.io.location.MediaServerLocation;
import com.t4l.io.location.OpenWindowListLocation;
import com.t4l.io.location.Pics4LearningLocation;
import com.t4l.io.location.RecentDocumentListLocation;
import com.t4l.io.location.cloud.K12ShareLocation;
import com.t4l.io.location.cloud.K12ShareProjectLocation;
import com.t4l.plaf.AquaThumbnailLabelUI;
import com.t4l.plaf.SpinningProgressBarUI;
import com.t4l.prefs.PreferenceManager;
import com.t4l.swing.JLink;
import com.t4l.swing.ScrollablePanel;
import com.t4l.swing.location.IOLocationTileList;
import com.t4l.util.ObservableList;
import com.t4l.util.Strings;

import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.HierarchyBoundsListener;
import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.ListCellRenderer;
import javax.swing.ListModel;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class LocationSubpanel extends JComponent {

	
	
	private static final long serialVersionUID = 1L;
	
	/**
	 * Overlays painted over tile icons: the remote one at the icon's top-left corner, the
	 * directory one at its bottom-right corner.
	 */
	static protected Icon REMOTE_OVERLAY = Tech4Learning.getIcon("swing/library/resources/iconMediaServer18.png");
	static protected Icon DIRECTORY_OVERLAY = Tech4Learning.getIcon("swing/library/resources/buttonLibraryFolder.png");
	
	/**
	 * Wraps an icon and paints REMOTE_OVERLAY over its top-left corner; it reports the wrapped
	 * icon's size, so the overlay never changes tile layout.
	 */
	static class RemoteOverlayIcon implements Icon {
		Icon src;
		
		public RemoteOverlayIcon (Icon src) { this.src = src; }
		public void paintIcon(Component c, Graphics g, int x, int y) {
			src.paintIcon(c, g, x, y);
			REMOTE_OVERLAY.paintIcon(c, g, x, y);
		}
		public int getIconWidth() { return src.getIconWidth(); }
		public int getIconHeight() { return src.getIconHeight(); }
	};
	
	static class DirectoryOverlayIcon implements Icon {
		Icon src;
		
		public DirectoryOverlayIcon (Icon src) { this.src = src; }
		public void paintIcon(Component c, Graphics g, int x, int y) {
			src.paintIcon(c, g, x, y);
			// The offsets line up the bottom-right corners of both icons: with a 64x64 source and
			// a 16x16 overlay drawn at (0,0), the overlay is painted at (48,48).
			DIRECTORY_OVERLAY.paintIcon(c, g, x + getIconWidth() - DIRECTORY_OVERLAY.getIconWidth() , y + getIconHeight() - DIRECTORY_OVERLAY.getIconHeight());
		}
		public int getIconWidth() { return src.getIconWidth(); }
		public int getIconHeight() { return src.getIconHeight(); }
	};
	
	/**
	 * Model of one section: allChildren holds everything the root location lists, filteredChildren
	 * is either that same list or the filter's view of it, and listModel mirrors filteredChildren
	 * on the event thread for the tile list.
	 */
	public static class LocationSection {
		final Header header;
		
		final ObservableList<IOLocation> allChildren = new ObservableList<IOLocation>();
		final ObservableList<IOLocation> filteredChildren;
		final ListModel<IOLocation> listModel;
		final IOLocationTileList list;
		IOLocation rootLocation;
		final IOLocationFilter filter;
		final JLabel thumbnail = new JLabel();
		
		
		/**
		 * do absolutely NOTHING - return a dummy section
		 */
		LocationSection() {
			// Java requires every final field to be assigned in each constructor, so the
			// place-holder section sets them all to null.
			header = null; 
			filteredChildren = null;
			listModel = null;
			list = null;
			filter = null;
		}
		
		LocationSection(LocalizedString localizedString, boolean collapsible, IOLocation location, IOLocationFilter filter, boolean removable, LocationSubpanel panel, LocalizedLabel emptyLabel) {
			// Builds a Header with no extra remove listener; if removable, its remove link calls
			// back into the given panel.
			this(new Header(localizedString, collapsible, removable, panel, null), location, filter, emptyLabel);
		}
		

		/**
		 * The caller's wish, kept apart from Swing visibility; updateVisibility combines it with
		 * the list size and the header's expanded state.
		 */
		boolean visible = true;
		
			
		LocationSection(Header header, IOLocation location, IOLocationFilter filter, LocalizedLabel emptyLabel) {
			// With no filter the filtered list is the same object as allChildren, so the loader's
			// clear and setAll reach the tile list directly.
			if (filter == null)
				this.filteredChildren = allChildren;
			else
				this.filteredChildren = filter.filter(allChildren);
			// An event-thread mirror lets the background loader change allChildren while the JList
			// only sees the changes on the EDT.
			listModel = filteredChildren.getListModelEDTMirror();
			list = new IOLocationTileList(listModel);
			// emptyLabel and header are assigned before refreshListContents runs at the end,
			// because the loader posts updateLoadingWidgetsRunnable, which reads both.
			this.emptyLabel = emptyLabel;
		
			this.header = header;
			list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
			rootLocation = location;
			this.filter = filter;
			// Any change reported by RecentDocumentList, and changes to the roaming preferences,
			// reach this section through the two listeners declared below.
			RecentDocumentList.addStaticChangeListener(recentDocsRefresher);
			PreferenceManager.roaming.addPropertyChangeListener(recentDocsLimitListener);
			// The first load passes requireFlush=true, so for the location types that
			// refreshListContents flushes, cached children are dropped before listing.
			refreshListContents(true);

			{
				// when the list contents change, resize the list and update visibility
				
				list.getModel().addListDataListener(new ListDataListener() {
					public void contentsChanged(ListDataEvent e) {
						// Runs for every change of the mirrored model, including the clear and
						// setAll done by the loader, so row count and list/empty-label visibility
						// follow the data.
						refreshListSize();
						updateVisibility();
					}
					public void intervalAdded(ListDataEvent e) { contentsChanged(e); }
					public void intervalRemoved(ListDataEvent e) { contentsChanged(e); }
				});					
				// Sizes the list once before any data event arrives.
				refreshListSize();

				// Moving or resizing an ancestor can change the viewport width that
				// refreshListSize reads.
				list.addHierarchyBoundsListener(new HierarchyBoundsListener() {
					public void ancestorMoved(HierarchyEvent e) { refreshListSize(); }
					public void ancestorResized(HierarchyEvent e) { refreshListSize(); }
				});
				list.addHierarchyListener(new HierarchyListener() {
					// Reloads only on the change from hidden to showing: hide, show, hide, show
					// gives two reloads, while further events during one showing give none.
					boolean wasShowing = false;
					public void hierarchyChanged(HierarchyEvent e) {
						// Events while the list has no parent are ignored and leave wasShowing as
						// it was.
						if (list.getParent() != null) {
							boolean isShowing = isShowing(list.getParent());
							if (isShowing != wasShowing && isShowing) {
								// don't rebuild while hierarchy is changing, because some components
								// may not be valid yet (screen size, etc)
								SwingUtilities.invokeLater(new Runnable() {
									// requireFlush=false lets the location decide through
									// requestFlush whether its cache, and the shown list, are
									// cleared.
									public void run() { refreshListContents(false); } 
								});
							}
							wasShowing = isShowing;
						}
					}
					
				});
			}
			
		}
		
		/**
		 * Sets the flag so the next load also flushes a RecentDocumentListLocation root, then
		 * reloads on the EDT only if the list is on screen; a hidden list gets its reload when it
		 * next becomes showing.
		 */
		private ChangeListener recentDocsRefresher = new ChangeListener() {
			public void stateChanged(ChangeEvent e){
				wasDocumentRecentlySaved = true;
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						if (list.isShowing())
							refreshListContents(false);
					}
				});
			}
		};
		
		private PropertyChangeListener recentDocsLimitListener = new PropertyChangeListener() {
			public void propertyChange(PropertyChangeEvent evt){
				// Reacts only to the limit preference and skips when the flag is already set,
				// since a reload for the recent list is then already scheduled or waiting for the
				// list to show.
				if ((evt.getPropertyName().equals("RecentDocumentsLimitPreference"))&&(wasDocumentRecentlySaved==false)) {
					wasDocumentRecentlySaved = true;
					
					SwingUtilities.invokeLater(new Runnable() {
						public void run() {
							if (list.isShowing())
								refreshListContents(false);
						}
					});
				}
			}
		};
		/**
		 * Shared by both listeners and the loader thread; the loader resets it once it has handled
		 * a root of one of the flush-capable types.
		 */
		private boolean wasDocumentRecentlySaved = false;
		
		/**
		 * Returns at once and loads on a new thread per call, so several loaders for the same
		 * section can run at the same time.
		 */
		public void refreshListContents(final boolean requireFlush) {
			// A section created with a null location shows nothing until setLocation supplies one.
			if (rootLocation == null)// return immediately
				return;
			
			Thread thread = new Thread() {
				public void run() {
					// flush these location types and clear the list if the flush requires it
					boolean clearChildren = false;
					// Only these root types are flushed, a RecentDocumentListLocation only after a
					// listener set the flag; other roots keep their children and are just listed
					// again.
					if (
							(rootLocation instanceof K12ShareLocation) || 
							(rootLocation instanceof FileLocation) || 
							((rootLocation instanceof RecentDocumentListLocation)&&(wasDocumentRecentlySaved)) || 
							(rootLocation instanceof OpenWindowListLocation)
					) {
						// A forced refresh always flushes and clears; otherwise requestFlush's
						// result says whether the location dropped its cache, and only then is the
						// shown list emptied first.
						if (requireFlush) {
							clearChildren = true;
							rootLocation.flush();
						}
						else {
							clearChildren = rootLocation.requestFlush();
						}
						wasDocumentRecentlySaved = false;
					}
					if (clearChildren) {
						allChildren.clear();
					}
				
					try {
						// The counter drives the spinner and the empty-label text; the finally
						// block lowers it even if listChildren throws, so the spinner is hidden
						// again.
						incrementLoadingThreads(1);
						// a list that was not cleared is replaced, not appended to, so a second
						// showing does not list every child twice
						ObservableList<IOLocation> children = new ObservableList<IOLocation>();
						// Listing runs off the event thread, so a slow location does not block the
						// interface.
						rootLocation.listChildren(children, null);
						allChildren.setAll(children);
					}
					finally {
						incrementLoadingThreads(-1);
					}
				}
			};
			thread.start();
			
			
			// Runs on the calling thread right after the loader starts, so it reflects the model
			// before the new children arrive; the data listener updates visibility again
			// afterwards.
			updateVisibility();
			
			
		}
		
		
		private int loadingThreads = 0;
		/**
		 * Posted after each counter change. On its first run it remembers the empty label's own
		 * text; while the counter is above 0 the spinner shows and the label reads the loading
		 * text, and at 0 the spinner hides and the saved text returns.
		 */
		Runnable updateLoadingWidgetsRunnable = new Runnable() {
			LocalizedString originalText;
			LocalizedString loadingText = new LocalizedString.Basic("MyK12SharePane.NameLabelLoading");
			public void run() {
				header.spinningWidget.setVisible(loadingThreads > 0);
				if (originalText == null) 
					originalText = emptyLabel.getLocalizedText();
				emptyLabel.setText(loadingThreads > 0 ? loadingText : originalText);
			};
		};		
		/**
		 * Called from loader threads; only the counter changes here, while the widgets are updated
		 * on the EDT.
		 */
		private void incrementLoadingThreads(int amount) {
			loadingThreads += amount;
			SwingUtilities.invokeLater(updateLoadingWidgetsRunnable);
		}
		
		
		/**
		 * Replaces the root and reloads with a forced flush.
		 */
		public void setLocation(IOLocation newLocation) {
			rootLocation = newLocation;
			refreshListContents(true);
		}
		public Header getHeader() { return header; }
		
		
		/**
		 * Tile wrapping uses the viewport width of the nearest enclosing scroll pane, or the
		 * list's own width if there is none: a list inside a 400-pixel viewport wraps at 400 even
		 * when it is narrower itself.
		 */
		private void refreshListSize() {
			int maxWidth = -1;
			Component c = list;
			
			// look for any nearby scroll panes - if so then get the width of their viewport
			while ((c != null)&&(maxWidth == -1)) {
				c = c.getParent();
				if (c instanceof JScrollPane)
					maxWidth = ((JScrollPane)c).getViewport().getWidth();
			}
			if (maxWidth == -1)
				maxWidth = list.getWidth();
			
			list.updateVisibleRowCount(maxWidth);
		}
		
		/**
		 * Walks up while each component is visible: true on reaching a Window, false at a hidden
		 * component or at a parentless root that is not a Window; whether the window is on screen
		 * is not checked.
		 */
		private boolean isShowing(Component c) {
			while (c.isVisible()) {
				if (c instanceof Window)
					return true;
				Container parent = c.getParent();
				if (parent == null)
					return false;
				c = parent;
			}
			return false;
		}
		
		/**
		 * LocationSection is not a component, so this only records the flag and reapplies
		 * visibility to the header, list and empty label.
		 */
		public void setVisible(boolean b) {
			visible = b;
			updateVisibility();
			
		}
		public boolean isVisible() { return visible; }
		LocalizedLabel emptyLabel;
		/**
		 * When visible, the header is shown and the list only when it has items and the header is
		 * expanded, with the empty label as its inverse: three items under a collapsed header hide
		 * the list and show the empty label.
		 */
		private void updateVisibility() {
			if (visible) {
				header.setVisible(true);
				boolean listVisible = list.getModel().getSize() > 0;
				listVisible = listVisible&&(header.isExpanded());
				list.setVisible(listVisible);
				if (emptyLabel != null)
					emptyLabel.setVisible(!listVisible);
			}
			else {
				header.setVisible(false);
				list.setVisible(false);
				emptyLabel.setVisible(false);
			}
		}
	
	}
	
	/**
	 * Relies on the constructor that leaves every field null; used only as a place-holder entry in
	 * sections.
	 */
	private class DummyLocationSection extends LocationSection {
		
	}
	/**
	 * A section header with a label, a show/hide link and an optional remove link.
	 */
	public static class Header extends JComponent implements Localizable {
		private static final long serialVersionUID = 1L;
		LocalizedLabel label;
		JLink link = new JLink("", null);
		JLink removeLink = new JLink("", null);
		/**
		 * Shown by updateLoadingWidgetsRunnable while loads run; only the localized-string
		 * constructor puts it in the layout.
		 */
		JProgressBar spinningWidget = SpinningProgressBarUI.create();
		
		/**
		 * Keys for the link's text and tooltip while expanded; null selects the default hide
		 * strings.
		 */
		String linkTextKey = null, linkTooltipKey = null;
		
		boolean expanded = true;
		boolean collapsible = false;
		boolean removable = false;
		
		/**
		 * Link-only header with no label: it is not collapsible, its link runs the given action,
		 * and because label is null no expanded state is stored and no rule is painted.
		 */
		public Header(String linkTextKey, String linkTooltipKey, ActionListener linkActionListener) {
			label = null;
			collapsible = false;
			this.linkTextKey = linkTextKey;
			this.linkTooltipKey = linkTooltipKey;
			
			setLayout(new GridBagLayout());
			add(link, new GridBagConstraints(0, 0, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
			
			initCommon();
			link.addActionListener(linkActionListener);
		}
		/**
		 * Lays out the label in column 0 taking all extra width, then the spinner, the show/hide
		 * link and, if removable, the remove link on the right.
		 */
		public Header(LocalizedString localizedString, boolean collapsible, boolean removable, LocationSubpanel panel, ActionListener removeListener) {
			
			label = new LocalizedLabel(localizedString);
			this.collapsible = collapsible;
			this.removable = removable;
			
			setLayout(new GridBagLayout());
			GridBagConstraints c = new GridBagConstraints();
			c.gridx = 0; c.gridy = 0;
			c.weightx = 1;
			c.anchor = GridBagConstraints.WEST;
			
			add(label, c);
			c.weightx = 0;
			c.insets.right = 5;
			c.gridx++;
			c.anchor = GridBagConstraints.EAST;
			add(spinningWidget, c);
			c.gridx++;
			c.insets.right = 10;
			add(link, c);
			if (removable) {
				c.gridx++;
				add(removeLink, c);
				
				// The remove link takes the section out of the given panel, and removeListener is
				// also notified when it is not null.
				removeLink.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent e) { panel.removeSectionWithHeader(Header.this); }
				});
				removeLink.addActionListener(removeListener);
			}
			
			spinningWidget.setVisible(false);
			label.setBorder(new EmptyBorder(0, 2, 1, 0));
			// The show/hide link is always added but only shown for collapsible headers.
			link.setVisible(collapsible);
			
			initCommon();
			
			
		}
		/**
		 * Short form for a non-removable header with no panel.
		 */
		public Header(String localizationKey, boolean collapsible) { this(new LocalizedString.Basic(localizationKey), collapsible, false, null, null); }
		
		
		
		/**
		 * Returns a check that reads the expanded flag at the time it is invoked, not when it is
		 * created.
		 */
		public MiscAWT.Invocation<Boolean> createExpandedCondition() {
			return new MiscAWT.Invocation<Boolean>() {
				public Boolean invoke() { return isExpanded(); }
			};
		}
		/**
		 * Shared by both constructors and must run after label and collapsible are set, since it
		 * decides on the toggle listener and builds the preference key from the label.
		 */
		private void initCommon() {
			link.setDrawLine(false);
			removeLink.setDrawLine(false);
			link.setBorder(new EmptyBorder(0, 0, 4, 2));
			removeLink.setBorder(new EmptyBorder(0, 0, 4, 2));
			setBorder(new EmptyBorder(5, 0, 5, 0));
			setOpaque(false);

			Font smallFont = UIManager.getFont("TableHeader.font");
			if (smallFont != null) {
				link.setFont(smallFont);
				removeLink.setFont(smallFont);
			}
			
			if (collapsible) {
				link.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent e) { setExpanded(!isExpanded()); }
				});
			}
			// Sets the link texts first; a restored state calls setExpanded, which updates them
			// again.
			updateLocale(null);
			String prefKey = getPrefKey();
			// Restores the saved state, defaulting to expanded; setExpanded also writes the value
			// back.
			if (prefKey != null)
				setExpanded(PreferenceManager.roaming.getBoolean(prefKey, true));	// default to expanded
		}
		
		public boolean isCollapsible() { return collapsible; }
		
		Component collapsibleComponent;
		/**
		 * The component whose visibility follows expanded; insertSection passes the section's list
		 * here for collapsible headers.
		 */
		public void setCollapsibleComponent(Component c) { 
			collapsibleComponent = c;
			updateCollapsibleComponentVisibility();
		}
		
		@Override
		protected void paintComponent(Graphics g) {
			super.paintComponent(g);
			if (label != null) {
				g.setColor(Color.DARK_GRAY);
				// Draws a rule from 10 pixels right of the label to the right edge, 5 pixels above
				// the bottom: a label 80 wide in a 300x30 header gives a line from (90,25) to
				// (300,25).
				g.drawLine(label.getWidth() + 10, getHeight() - 5, getWidth(), getHeight() - 5);
			}
			
		}
		
		public boolean isExpanded() { return expanded; }

		/**
		 * Applies the state to the collapsible component, stores it under the label's key and
		 * switches the link between hide and show text.
		 */
		public void setExpanded(boolean b) {
			expanded = b;
			updateCollapsibleComponentVisibility();
			String prefKey = getPrefKey();
			if (prefKey != null)
				PreferenceManager.roaming.setBoolean(prefKey, b);
			updateLocale(null);
		}
		private void updateCollapsibleComponentVisibility() {
			if (collapsibleComponent != null) 
				collapsibleComponent.setVisible(expanded);
			
		}
		private String getPrefKey() {
			if (label == null)
				return null;
			// The key is "Header." plus the label's text key plus ".collapsed"; the boolean stored
			// under it is the expanded flag.
			return "Header." + label.getTextKey() + ".collapsed";
		}
		
		
		/**
		 * A null locale means the default. The custom link keys apply only while expanded;
		 * collapsed headers always use the standard show strings.
		 */
		public void updateLocale(Locale l) {
			if (l == null)
				l = Locale.getDefault();
			if (label != null)
				label.updateLocale(l);
			if (isExpanded()) {
				link.setText(Strings.Get((linkTextKey == null) ? "PowerMenu.hideLink" : linkTextKey));
				link.setToolTipText(Strings.Get((linkTooltipKey == null) ? "PowerMenu.hideLinkTip" : linkTooltipKey));
			}
			else {
				link.setText(Strings.Get("PowerMenu.showLink"));
				link.setToolTipText(Strings.Get("PowerMenu.showLinkTip"));
			}
			removeLink.setText(Strings.Get("PowerMenu.removeLink"));
			removeLink.setToolTipText(Strings.Get("PowerMenu.removeLinkTip"));
		}
	}
	
	/**
	 * All sections sit in one GridBag column inside a pane that scrolls only vertically.
	 */
	ScrollablePanel scrollContents = new ScrollablePanel(new GridBagLayout());
	JScrollPane scrollPane = new JScrollPane(scrollContents, JScrollPane.VERTICAL_SCROLLBAR_ALWAYS, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
	
	/**
	 * Parallel lists: entry i of each belongs to section i, which occupies rows 3i, 3i+1 and 3i+2.
	 */
	List<Header> headers = new ArrayList<Header>();
	List<JComponent> components = new ArrayList<JComponent>();
	List<JLabel> emptyLabels = new ArrayList<JLabel>();
	private static final int SECTION_MEMBER_COUNT = 3;
	/**
	 * One constraints object is reused by all layout code; GridBagLayout copies it on each add, so
	 * later changes do not move components already placed, but fill and weightx set in the
	 * constructor carry into every add.
	 */
	private GridBagConstraints gbc = new GridBagConstraints();
	
	/**
	 * Keeps a selection in at most one section list: a change in one JList clears the others, and
	 * the counter ignores the events those clearSelection calls fire back.
	 */
	ListSelectionListener isolateSelectionListener = new ListSelectionListener() {
		int adjustingSelection = 0;
		public void valueChanged(ListSelectionEvent e) {
			if (adjustingSelection > 0)
				return;
			adjustingSelection++;
			try {
				for (JComponent jc : components) {
					if (jc instanceof JList) {
						JList list = (JList)jc;
						if (list != e.getSource())
							list.getSelectionModel().clearSelection();
					}
				}
				
			}
			finally {
				adjustingSelection--;
			}
		}
	};
	
	CardLayout cardLayout = new CardLayout();
	JPanel rootPanel = new JPanel(new GridBagLayout());
	/**
	 * The nested panel's back action returns to the root card.
	 */
	NestedLocationPanel nestedPanel = new NestedLocationPanel(new AbstractAction(){
		private static final long serialVersionUID = 1L;
		public void actionPerformed(ActionEvent e) { showRoot(); }
	});
	/**
	 * Shared by sections that give no thumbnail size; its GraphicCache is built with a null size.
	 */
	SubpanelTileCellRenderer listCellRenderer = new SubpanelTileCellRenderer(null);
	private boolean fillContents = false;
	public LocationSubpanel() { this(false); }
	/**
	 * With fillContents, section components stretch vertically and no filler is added; without it,
	 * a filler row takes the spare height so sections stay at the top.
	 */
	public LocationSubpanel(boolean fillContents) {
		this.fillContents = fillContents;
		setLayout(cardLayout);
		
		add(rootPanel, "root");
		add(nestedPanel, "nested");
		
		AquaThumbnailLabelUI labelUI = new AquaThumbnailLabelUI();
		listCellRenderer.getThumbnail().setUI(labelUI);
		nestedPanel.list.setCellRenderer(listCellRenderer);
		
		rootPanel.setLayout(new GridBagLayout());
		gbc.gridx = 0;
		gbc.gridy = 0;
		gbc.fill = GridBagConstraints.BOTH;
		gbc.weightx = 1;
		gbc.weighty = 1;
		
		
		rootPanel.add(scrollPane, gbc);
		scrollPane.setPreferredSize(new Dimension(10, 10));
		
		// filler placed after all sections when the contents don't fill the space
		{
			// Row 1000 keeps the filler below up to 333 sections, since section 332 ends at row
			// 998.
			gbc.gridy = 1000;
			JPanel fluff = new JPanel();
			fluff.setOpaque(false);
			fluff.setPreferredSize(new Dimension(1, 1));
			
			// The filler gets the weighty 1 and fill BOTH set above, so it absorbs the leftover
			// space.
			if (!fillContents)
				scrollContents.add(fluff, gbc);
		}
		scrollContents.setOpaque(true);
		scrollContents.setBackground(Color.white);
		scrollContents.setBorder(BorderFactory.createEmptyBorder(0, 10, 0, 0));
		scrollPane.setOpaque(true);
		scrollPane.setBackground(Color.white);
		
		// Each time the panel becomes showing it returns to the root card, so an earlier nested
		// browse is not shown again.
		addHierarchyListener(new HierarchyListener() {
			boolean wasShowing = false;
			public void hierarchyChanged(HierarchyEvent e) {
				boolean isShowing = LocationSubpanel.this.isShowing();
				if (isShowing != wasShowing && isShowing) {
					showRoot();
				}
				wasShowing = isShowing;
			}
			
		});
	}
	
	/**
	 * Fills the nested panel, flips the card, and requests focus for the back button later, after
	 * the card switch has been processed.
	 */
	public void showNestedPanel(IOLocation loc, IOLocationFilter filter, IOLocationListListener commitListener) { 
		nestedPanel.show(loc, filter, commitListener);
		cardLayout.show(this, "nested"); 
		SwingUtilities.invokeLater(new Runnable() {
			public void run() { nestedPanel.backButton.requestFocus(); }
		});
	}
	public void showRoot() { cardLayout.show(this, "root"); }
	
	/**
	 * Reloads every section without forcing a flush; place-holder sections have no root location,
	 * so their refresh returns at once.
	 */
	public void refreshLocations() {
		for (LocationSection section : sections) 
			section.refreshListContents(false);
	}
	
	/**
	 * Appends a non-removable section at the end.
	 */
	public LocationSection addSection(LocalizedString localizedString, boolean collapsible, IOLocation location, LocalizedString emptyLabelText, IOLocationFilter filter, IOLocationListListener commitListener) {
		return insertSection(localizedString, collapsible, location, null, emptyLabelText, filter, commitListener, getSectionCount(), false);
	}
	public LocationSection addSection(LocalizedString localizedString, boolean collapsible, IOLocation location, Dimension locationThumbnailSize, LocalizedString emptyLabelText, IOLocationFilter filter, IOLocationListListener commitListener) {
		return insertSection(localizedString, collapsible, location, locationThumbnailSize, emptyLabelText, filter, commitListener, getSectionCount(), false);
	}
	public LocationSection addSection(Header header, IOLocation location, IOLocationFilter filter, LocalizedString emptyLabelText, IOLocationListListener commitListener) {
		return insertSection(header, location, null, emptyLabelText, filter, commitListener, getSectionCount());
	}
	public LocationSection insertSection(  final LocalizedString localizedString, final boolean collapsible, final IOLocation location, Dimension locationThumbnailSize, LocalizedString emptyLabelText, final IOLocationFilter filter, final IOLocationListListener commitListener, int index, boolean removable) {
		return insertSection(new Header(localizedString, collapsible, removable, this, null), location, locationThumbnailSize, emptyLabelText, filter, commitListener, index);
	}
	
	/**
	 * Builds the section, adds selection isolation, a renderer, directory navigation and the
	 * commit listener, then places it in the layout and in sections at the same index.
	 */
	public LocationSection insertSection(  final Header header, final IOLocation location, Dimension locationThumbnailSize, LocalizedString emptyLabelText, final IOLocationFilter filter, final IOLocationListListener commitListener, int index) {
		LocalizedLabel emptyLabel = createEmptyLabel(emptyLabelText);
		final LocationSection section = new LocationSection(header, location, filter, emptyLabel);
	
		section.list.addListSelectionListener(isolateSelectionListener);
		// A section with a thumbnail size gets its own renderer and cells 20% larger: a 100x80
		// thumbnail gives 120x96 cells.
		section.list.setCellRenderer(locationThumbnailSize == null? listCellRenderer : new SubpanelTileCellRenderer(locationThumbnailSize));
		if (locationThumbnailSize != null) {
			section.list.setFixedCellHeight((int)(locationThumbnailSize.height * 1.2));
			section.list.setFixedCellWidth((int)(locationThumbnailSize.width * 1.2));
		}
		
		// For the first chosen directory that is not a K12ShareProjectLocation, the nested panel
		// takes this section's renderer, cell size and filter, and true is returned; if none is a
		// directory it returns false.
		section.list.addIOLocationListListener(new IOLocationListListener() {
			public boolean locationChosen(IOLocation[] locations, ListSelectionType type) {
				for (IOLocation l : locations) {
					if (l.isDirectory()&&!(l instanceof K12ShareProjectLocation)) {
						ListCellRenderer<?> cellRenderer = section.list.getCellRenderer();
						nestedPanel.list.setCellRenderer(cellRenderer);
						if (locationThumbnailSize != null) {
							nestedPanel.list.setFixedCellHeight((int)(locationThumbnailSize.height * 1.2));
							nestedPanel.list.setFixedCellWidth((int)(locationThumbnailSize.width * 1.2));
						}
						else {
							// Without a thumbnail size the nested list uses 100x100 cells.
							nestedPanel.list.setFixedCellHeight(100);
							nestedPanel.list.setFixedCellWidth(100);
						}
						showNestedPanel(l, filter, commitListener);
						return true;
					}
				}
				return false;
			}
		});
		section.list.addIOLocationListListener(commitListener);
		
		// Layout uses the header and list; sections gets the same index so both stay aligned.
		insertSection(section.header, section.list, emptyLabel, index);
		sections.add(index, section);
		return section;
	}
	private ArrayList<LocationSection> sections = new ArrayList<LocationSection>();
	
	/**
	 * Adds a section holding any component; the place-holder keeps sections indexed like headers.
	 */
	public void addSection(Header header, JComponent component, LocalizedString emptyLabelText) {
		insertSection(header, component, createEmptyLabel(emptyLabelText), getSectionCount());
		sections.add(new DummyLocationSection());	// place-holder
	}
	/**
	 * Removes sections index and later from the layout, places the new one at rows 3*index onward
	 * and re-adds the rest three rows lower: inserting at 1 of 2 puts the new section in rows 3-5
	 * and moves the old section 1 to rows 6-8.
	 */
	private void insertSection(Header header, JComponent component, LocalizedLabel emptyLabel, int index) {
		if (header == null)
			throw new NullPointerException();
		if (component == null)
			throw new NullPointerException();

		

		// throw out old stuff so that the new stuff can fill in the space
		for (int i = index; i < headers.size(); i++) {
			scrollContents.remove(headers.get(i));
			scrollContents.remove(components.get(i));
			scrollContents.remove(emptyLabels.get(i));
		}

		
		
		
		int indexFromEnd = headers.size() - index;
		// This works out to SECTION_MEMBER_COUNT * index.
		gbc.gridy = SECTION_MEMBER_COUNT * (headers.size() - indexFromEnd);
		
		

		// The component row gets weight 1 only with fillContents; header and empty-label rows stay
		// at 0.
		gbc.weighty = 0;	// header at top should not expand to fill, but should be balanced out by JList
		scrollContents.add(header, gbc);
		gbc.gridy++;
		
		if (fillContents) {
			gbc.weighty = 1;
			gbc.fill = GridBagConstraints.BOTH;
		}
		
		scrollContents.add(component, gbc);
		gbc.gridy++;
		
		if (fillContents) {
			gbc.weighty = 0;
			gbc.fill = GridBagConstraints.HORIZONTAL;
		}

		scrollContents.add(emptyLabel, gbc);
		
		for (int i = index; i < headers.size(); i++) {
			gbc.gridy++;
			scrollContents.add(headers.get(i), gbc);
			gbc.gridy++;
			
			
			
			if (fillContents) {
				gbc.weighty = 1;
				gbc.fill = GridBagConstraints.BOTH;
			}
			scrollContents.add(components.get(i), gbc);
			
			if (fillContents) {
				gbc.weighty = 0;
				gbc.fill = GridBagConstraints.HORIZONTAL;
			}

			
			gbc.gridy++;
			scrollContents.add(emptyLabels.get(i), gbc);
		}
		
		// Only collapsible headers hide their component when collapsed.
		if (header.isCollapsible())
			header.setCollapsibleComponent(component);
		
		
		
		// The lists are updated last because the loop above still reads the old entries from index
		// onward.
		headers.add(index, header);
		components.add(index, component);
		emptyLabels.add(index, emptyLabel);
	}
	
	private LocalizedLabel createEmptyLabel( LocalizedString emptyLabelText) {
		LocalizedLabel label = new LocalizedLabel(emptyLabelText);
		Font currentFont = label.getFont();
		// Two points smaller and italic: a 13-point font becomes 11.
		label.setFont(currentFont.deriveFont(Font.ITALIC, currentFont.getSize() - 2));
		label.setForeground(Color.GRAY);
		
		label.setBorder(BorderFactory.createEmptyBorder(0, 10, 10, 0));
		return label;
	}
	
	/**
	 * Counts every section, place-holders included, since each adds a header.
	 */
	public int getSectionCount() { return headers.size(); }
	
	/**
	 * Reverse of insertion: takes sections index and later out of the layout, drops the entries at
	 * index from the three lists and re-adds the rest three rows higher.
	 */
	public void removeSectionWithHeader(Header header) {
		int index = headers.indexOf(header);
		
		
		// throw out old stuff so that the new stuff can fill in the space
		for (int i = index; i < headers.size(); i++) {
			scrollContents.remove(headers.get(i));
			scrollContents.remove(components.get(i));
			scrollContents.remove(emptyLabels.get(i));
		}
		
		
		int indexFromEnd = headers.size() - index;
		// Again 3*index: removing section 0 of 3 moves the old section 1 to rows 0-2 and section 2
		// to rows 3-5.
		gbc.gridy = SECTION_MEMBER_COUNT * (headers.size() - indexFromEnd);
		
		headers.remove(index);
		components.remove(index);
		emptyLabels.remove(index);
		
		for (int i = index; i < headers.size(); i++) {
			scrollContents.add(headers.get(i), gbc);
			gbc.gridy++;
			
			if (fillContents) {
				gbc.weighty = 1;
				gbc.fill = GridBagConstraints.BOTH;
			}
			scrollContents.add(components.get(i), gbc);
			if (fillContents) {
				gbc.weighty = 0;
				gbc.fill = GridBagConstraints.HORIZONTAL;
			}
			
			gbc.gridy++;
			scrollContents.add(emptyLabels.get(i), gbc);
			gbc.gridy++;
		}
		
		// The layout changed, so the panel is revalidated and repainted.
		revalidate();
		repaint();
		
	}

	/**
	 * Tile renderer that drops the file suffix from the label, marks remote locations with an
	 * overlay and centers the text under the icon.
	 */
	private class SubpanelTileCellRenderer extends IOLocationTileList.BasicTileCellRenderer {
		public SubpanelTileCellRenderer(Dimension thumbnailSize) {
			super(new GraphicCache(thumbnailSize), new JLabel());
		}
	
		protected void format(IOLocation l, JLabel label) {
			
			
			
			
			// The base renderer has already set the label's text and icon before format runs.
			String text = label.getText();
			text = MiscIO.getFileNameWithoutSuffix(text);
			label.setText(text);
			
			boolean isRemote = (l instanceof MediaServerLocation) || (l instanceof Pics4LearningLocation);
			// A combined directory counts as remote if any of its source directories is a
			// MediaServerLocation or a Pics4LearningLocation.
			if ((l instanceof CombinedLocation)&&(l.isDirectory())) {
				IOLocation[] srcDirectories = ((CombinedLocation)l).getSourceDirectories();
				for (IOLocation t : srcDirectories) {
					if ((t instanceof MediaServerLocation) || (t instanceof Pics4LearningLocation)) {
						isRemote = true;
						
					}
				}
			}
			
			Icon origIcon = label.getIcon();
			// Only labels that have an icon get the overlay; the wrapper keeps the original size.
			if (isRemote && (origIcon != null))
				label.setIcon(new RemoteOverlayIcon(origIcon));
			label.setVerticalTextPosition(JLabel.BOTTOM);
			label.setHorizontalTextPosition(JLabel.CENTER);
		}
	};
	
	
}
