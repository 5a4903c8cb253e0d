package com.t4l.swing;

import com.t4l.OSTricks;
import com.t4l.awt.MiscAWT;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.i18n.LocalizedButton;
import com.t4l.swing.tabs.AquaTabbedComponentPanelUI;
import com.t4l.swing.tabs.JTab;
import com.t4l.swing.tabs.TabbedComponentPanelUI;
import com.t4l.swing.tabs.WinTabbedComponentPanelUI;
import com.t4l.util.Strings;

import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;

import javax.swing.FocusManager;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * A panel that displays several component, each which has a tab associated with
 * it at the bottom of the panel. Clicking on the tab will display that panel's
 * component.
 */
public class TabbedComponentPanel extends ApplicationFrame.MainPanelComponent {
	// ================================================
	// Common configuration options
	/**
	 * Determines if the tabs are shown when only one item is added to the
	 * panel. A value of false hides the tabs if only one item is added to the
	 * panel. The default for this property is false.
	 */
	protected boolean showOnlyOneTab = false;

	/**
	 * Sets the tab's width to the specified size. The default value for this
	 * property is 110.
	 */
	protected int fixedTabWidth = 110;

	/**
	 * Determines if the selected tab should always be visible. The effect of
	 * this is to make sure that the selected tab is the last one in the list if
	 * there is not enough room for all of them. Default is true.
	 */
	protected boolean forceSelectedTabVisible = true;

	/**
	 * Sets the {@link #forceSelectedTabVisible} property.
	 * 
	 * @param b
	 */
	public void setForceSelectedTabVisible(boolean b) {
		forceSelectedTabVisible = b;
		layoutTabs();
	}

	/**
	 * Returns the {@link #forceSelectedTabVisible} property.
	 */
	public boolean isForceSelectedTabVisible() {
		return forceSelectedTabVisible;
	}

	/**
	 * Sets the tab's width to the specified size. The default value for this
	 * property is 110. Use -1 to keep each tab's preferred width.
	 */
	public void setFixedTabWidth(int i) {
		fixedTabWidth = i;
		layoutTabs();
	}

	/**
	 * Gets the {@link #fixedTabWidth} property.
	 */
	public int getFixedTabWidth() {
		return fixedTabWidth;
	}

	/**
	 * A value of false will cause the panel to hide the tabs if only one item
	 * is added to the panel. The default for this property is false.
	 */
	public void setShowOnlyOneTab(boolean b) {
		showOnlyOneTab = b;
		layoutTabs();
	}

	/**
	 * True if {@link #showOnlyOneTab} is true.
	 * 
	 * @see #showOnlyOneTab
	 */
	public boolean showsOnlyOneTab() {
		return showOnlyOneTab;
	}

	// ================================================
	// fields and constructor
	/**
	 * Card layout for switching between the components when a tab is selected.
	 */
	CardLayout cardLayout = new CardLayout();

	/**
	 * JPanel that shows a collection of components.
	 */
	JPanel mainPanel = new JPanel(cardLayout);

	/**
	 * The panel that shows/holds the tabs.
	 */
	JPanel tabs = new JPanel(new GridBagLayout()) {
		public void paint(Graphics g) {
			getTabbedUI().paintTabRowBackground(g, TabbedComponentPanel.this,
					getBounds());
			paintChildren(g);
		}
	};

	/**
	 * The popup menu shown by the more button.
	 */
	JPopupMenu popup = new JPopupMenu();

	/**
	 * The button that shows the popup of hidden tabs.
	 */
	JButton moreButton = new LocalizedButton(Strings.getDefaultStrings(),
			"TabbedPanel.More") {
		public void paint(Graphics g) {
			getTabbedUI().paintMoreButton(g, TabbedComponentPanel.this,
					isSelected(), hasFocus(), getBounds());
		}
	};

	public JButton getMoreButton() {
		return moreButton;
	}

	/**
	 * An empty panel, used to fill up extra space when no more button is used.
	 */
	JPanel emptyFluff = new JPanel();

	/**
	 * List of all tabs, the other visible/hidden vectors are only involved when
	 * calculating the correct set of tabs.
	 */
	Vector list = new Vector();

	Vector visibleTabs = new Vector();
	Vector hiddenTabs = new Vector();

	/**
	 * Constraints used for the main panel. The insets are taken from the ui.
	 */
	GridBagConstraints mainPanelConstraints = new GridBagConstraints();

	/**
	 * Layout used for the main panel and tab panel.
	 */
	GridBagLayout gridBagLayout = new GridBagLayout();

	/**
	 * A constant string used a the card key for the technical
	 * card that is used when no tabs are selected.
	 */
	private static final String defaultPanelName = "DFSDFKJ H ALKJFHJD HG#*&RT @#$( GDF S";

	/**
	 * Client property key linking a tab to its menu item.
	 */
	private static final String MENU_ITEM_KEY = "menu item";

	/**
	 * Client property key linking a menu item to its tab.
	 */
	private static final String TAB_KEY = "tab";
	
	/**
	 * The panel used when no tabs are selected.
	 */
	JComponent defaultPanel;

	/**
	 * Creates a new tabbed panel with the default 'no selected tabs' panel.
	 * 
	 * @param defaultPanel
	 *            This can be null or a panel. If it is null, then a default
	 *            panel will be created and displayed instead of this one.
	 */
	public TabbedComponentPanel(JComponent defaultPanel) {
		// create a default, empty panel if nothing was specified
		if (defaultPanel == null) {
			defaultPanel = new JPanel();
		}
		this.defaultPanel = defaultPanel;

		// set an overall layout
		setLayout(gridBagLayout);

		// constraints for the tab panel
		GridBagConstraints c = new GridBagConstraints();

		// add the main panel
		mainPanelConstraints.gridx = 0;
		mainPanelConstraints.gridy = 0;
		mainPanelConstraints.weightx = 1.0;
		mainPanelConstraints.weighty = 1.0;
		mainPanelConstraints.fill = GridBagConstraints.BOTH;
		mainPanelConstraints.anchor = GridBagConstraints.CENTER;
		mainPanelConstraints.insets = new Insets(3, 3, 3, 3);
		add(mainPanel, mainPanelConstraints);

		// add the tab panel
		c.weighty = 0;
		c.gridy = 1;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.anchor = GridBagConstraints.EAST;
		add(tabs, c);

		// set the default ui
		if (OSTricks.usingMac)
			setTabbedUI(new AquaTabbedComponentPanelUI());
		else
			setTabbedUI(new WinTabbedComponentPanelUI());

		// listen for the size to be changed
		addComponentListener(new ComponentAdapter() {
			public void componentResized(ComponentEvent e) {
				layoutTabs();
			}

			public void componentShown(ComponentEvent e) {
				componentResized(e);
			}
		});

		// ================================================
		// dropdown menu actions

		/**
		 * Handle the more button clicking.
		 */
		moreButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (!popup.isVisible()) {
					showPopup();
				} else {
					// the popup is already being shown, but nothing was
					// selected
					// try pulling a menu item from the popup. It might have
					// been highlighted
					for (int a = 0; a < popup.getComponentCount(); a++) {
						// This cast relies on the popup holding only JCheckBoxMenuItems, as built
						// by createJMenuItem. Adding any other kind of component would throw here.
						JCheckBoxMenuItem i = (JCheckBoxMenuItem) popup
								.getComponent(a);
						if (i.isArmed()) {
							JTab tab = (JTab) i.getClientProperty("tab");
							selectTab(tab);
							// Setting a past the count ends the loop after the first armed item.
							a = popup.getComponentCount() + 10; // done
						}
					}

					// pretend like the popup was pressed again
					popup.setVisible(false);
				}
			}
		});

		moreButton.addMouseListener(new MouseAdapter() {
			// This method has no MouseEvent parameter, so it does not override MouseAdapter and is
			// never called by mouse events.
			public void mousePressed() {
				moreButton.requestFocus();
			}
		});

		/**
		 * Listen for keystrokes: left/right move the focus, up/down cycle
		 * through the popup, and enter opens the popup or selects the armed
		 * tab.
		 */
		moreButton.addKeyListener(new KeyAdapter() {
			public void keyPressed(KeyEvent e) {
				if (e.getKeyCode() == KeyEvent.VK_RIGHT) {
					// pass focus to next button, hide popup
					popup.setVisible(false);
					FocusManager.getCurrentManager().focusNextComponent(
							(Component) e.getSource());
				} else if (e.getKeyCode() == KeyEvent.VK_LEFT) {
					// pass focus to previous button, hide popup
					popup.setVisible(false);
					FocusManager.getCurrentManager().focusPreviousComponent(
							(Component) e.getSource());
				} else if (e.getKeyCode() == KeyEvent.VK_UP) {
					// go up in the list
					if (!popup.isVisible()) {
						showPopup();
					} else {
						iteratePopup(-1);
					}
				} else if (e.getKeyCode() == KeyEvent.VK_DOWN) {
					// go down in the list
					if (!popup.isVisible()) {
						showPopup();
					} else {
						iteratePopup(1);
					}
				} else if (e.getKeyCode() == KeyEvent.VK_ENTER) {
					// either select tab (in popup) or open popup
					if (popup.isVisible()) {
						// popup is shown, place tab
						for (int a = 0; a < popup.getComponentCount(); a++) {
							Component c = popup.getComponent(a);
							// Unlike the click handler, this loop does not stop at the first armed
							// item; every armed item gets selected in turn.
							if (((JCheckBoxMenuItem) c).isArmed()) {
								JTab tab = (JTab) ((JCheckBoxMenuItem) c)
										.getClientProperty("tab");
								selectTab(tab);
								popup.setVisible(false);
							}
						}
					} else {
						// show popup
						showPopup();
					}
				}

			}
		});

		setBackground(null);
		mainPanel.setBackground(null);

		// The default card is shown whenever no tabs remain. Its name only has to differ from
		// every tab ID string.
		mainPanel.add(defaultPanelName, defaultPanel);
		cardLayout.addLayoutComponent(defaultPanel, defaultPanelName);
	}

	// ================================================
	// getters and setters
	/**
	 * Changes the tabs shown.
	 * 
	 * @param tabs
	 *            An array of tabs shown in index order. Only tabs already in
	 *            this panel are kept, together with their components; the
	 *            components of tabs missing from the array are removed.
	 */
	public void setTabs(final JTab[] tabs) {
		if (tabs == null) {
			return;
		}

		// Calls from other threads are re-posted and run later on the event dispatch thread, so
		// the caller returns before the tabs actually change.
		if (!SwingUtilities.isEventDispatchThread()) {
			Runnable runnable = new Runnable() {
				public void run() {
					setTabs(tabs);
				}
			};

			MiscAWT.invokeLater(runnable);
			return;
		}

		// get the tab that is currently selected
		JTab selectedTab = getSelectedTab();
		int oldSelectedTabIndex = getIndexOfTab(selectedTab);

		// map tabs to panels
		Hashtable map = new Hashtable();
		for (int a = 0; a < list.size(); a++) {
			// Each list entry is a two-element array: index 0 is the JTab, index 1 is its
			// component.
			Object[] obj = (Object[]) list.get(a);
			map.put(obj[0], obj[1]);
		}

		// copy the set, then remove tabs from the set that are in the current
		// set, then remove the panels from
		Set tabsNotAdded = new HashSet(map.keySet());

		// reset all tabs, panel pairs, re-add them to the map if in the array of
		// new tabs
		list.clear();
		// Null entries are skipped. Tabs that are not already in this panel have no component in
		// the map, so they are ignored, not added.
		for (int a = 0; a < tabs.length; a++) {
			if (tabs[a] == null)
				continue;
			tabsNotAdded.remove(tabs[a]);
			Object v = map.get(tabs[a]);
			if (v != null) {
				list.add(new Object[] { tabs[a], v });
			}
		}

		// for all tabs in the set that are not in the table any more, remove
		// the panel
		Iterator iter = tabsNotAdded.iterator();
		while (iter.hasNext()) {
			JTab t = (JTab) iter.next();
			Component c = (Component) map.get(t);
			// Only the removed tab's component is taken off; no item listener is removed from the
			// tab.
			mainPanel.remove(c);
		}

		// select new panle
		if (list.size() == 0) {
			cardLayout.show(mainPanel, defaultPanelName);
		} else if (containsTab(selectedTab)) {
			// can only select tab if already contained in the new tab array
			// this will notify
			// any change listeners if the selected tab is now different
			// if the new selected tab is the same index as the old one,
			// don't select it (might change selection)
			int newSelectedTabIndex = getIndexOfTab(selectedTab);
			// If the selected tab kept its index, selectTab is not called, so no change event
			// fires. A tab that moved to a new index is selected again.
			if (newSelectedTabIndex != oldSelectedTabIndex) {
				selectTab(selectedTab);
			}
		} else {
			// the previous tab got removed
			// select tab at the same index
			// if index is no longer valid, choose the tab before it
			// if still not valid, then choose first tab
			JTab newTab = getTab(oldSelectedTabIndex);
			if (newTab == null) {
				newTab = getTab(oldSelectedTabIndex - 1);
			}
			if (newTab == null) {
				newTab = getTab(0);
			}
			if (newTab == null) {
				// cannot happen, since an empty list is handled above
				throw new RuntimeException(
						"ÀThere was no tab, although the size was not zero?");
			}
			selectTab(newTab);
		}

		// add tabs to panel
		layoutTabs();
	}

	/**
	 * Returns a tab at the specified index.
	 */
	public JTab getTab(int i) {
		if (i < 0) {
			return null;
		}

		if (i >= list.size()) {
			return null;
		}

		Object[] obj = (Object[]) list.get(i);
		return (JTab) obj[0];
	}

	/**
	 * Returns the index of the specified tab, or -1 if it is not set in the
	 * panel.
	 * 
	 * @see #getTab(int)
	 */
	public int getIndexOfTab(JTab t) {
		for (int a = 0; a < list.size(); a++) {
			Object[] obj = (Object[]) list.get(a);
			if (obj[0] == t) {
				return a;
			}
		}
		return -1;
	}

	/**
	 * Returns true if the tab set already contains the specified tab.
	 * 
	 * @see #setTabs(JTab[])
	 */
	public boolean containsTab(JTab t) {
		return getIndexOfTab(t) != -1;
	}

	// ================================================
	// other

	/**
	 * Used to cycle up and down through the set of menu items.
	 * 
	 * @param i
	 */
	private void iteratePopup(int i) {
		// try finding which menu item is armed
		int armedIndex = -1;
		for (int a = 0; a < popup.getComponentCount(); a++) {
			JCheckBoxMenuItem item = (JCheckBoxMenuItem) popup.getComponent(a);
			if (item.isArmed()) {
				armedIndex = a;
				a = popup.getComponentCount() + 10; // done
			}
		}

		// if no armed item found, create one
		if (armedIndex == -1) {
			// When no item is armed, the start point is set so that one step lands on the first
			// item going down, or on the last item going up.
			if (i > 0) {
				armedIndex = popup.getComponentCount() - 1;
			} else {
				armedIndex = 0;
			}
		}

		// switch armed items to the next/previous; wrap around
		armedIndex = (armedIndex + i + popup.getComponentCount())
				% popup.getComponentCount();

		// select the one item chosen
		for (int a = 0; a < popup.getComponentCount(); a++) {
			JCheckBoxMenuItem item = (JCheckBoxMenuItem) popup.getComponent(a);
			item.setArmed(a == armedIndex);
		}
	}

	/**
	 * Removes a tab from this panel.
	 */
	public void removeTab(JTab tab) {
		boolean thisTabWasSelected = tab.isSelected();

		// remove the tab
		int a = 0;
		// a only advances when nothing was removed, so every entry that refers to this tab is
		// removed.
		while (a < list.size()) {
			JTab t2 = (JTab) ((Object[]) list.get(a))[0];
			if (t2 == tab) {
				Component c = (Component) ((Object[]) list.get(a))[1];
				list.remove(a);
				mainPanel.remove(c);

				// select a new tab if necessary
				if (thisTabWasSelected && a == list.size()) {
					if (a == 0) {
						cardLayout.show(mainPanel, defaultPanelName);
					} else {
						t2 = (JTab) ((Object[]) list.get(a - 1))[0];
						selectTab(t2);
					}
				} else if (thisTabWasSelected) {
					t2 = (JTab) ((Object[]) list.get(a))[0];
					selectTab(t2);
				}
			} else {
				a++;
			}
		}

		if (list.size() == 0) {
			cardLayout.show(mainPanel, defaultPanelName);
		}

		// adjust the tab panel layout
		layoutTabs();
	}

	/**
	 * Shows the popup menu above the more button, arming its first item.
	 */
	protected void showPopup() {
		for (int a = 0; a < popup.getComponentCount(); a++) {
			JCheckBoxMenuItem i = (JCheckBoxMenuItem) popup.getComponent(a);
			i.setArmed(a == 0);
		}

		// The popup's right edge is aligned with the more button, and the popup is placed so its
		// bottom sits at the button's top, opening upward.
		popup.show(moreButton, moreButton.getWidth()
				- popup.getPreferredSize().width,
				0 - popup.getPreferredSize().height);
	}

	/**
	 * Adds a new tab with the given title for the component.
	 */
	public Component add(String title, Component component) {
		add(new JTab(this, title), component);
		return component;
	}

	public JTab[] getTabs() {
		JTab[] array = new JTab[list.size()];
		for (int a = 0; a < array.length; a++) {
			JTab tab = (JTab) ((Object[]) list.get(a))[0];
			array[a] = tab;
		}
		return array;
	}

	/**
	 * Selects the given tab.
	 */
	public void selectTab(JTab tab) {
		boolean changed = false;
		// show the component of the tab
		for (int a = 0; a < list.size(); a++) {
			JTab t = (JTab) ((Object[]) list.get(a))[0];
			if (t != tab) {
				// setSelected returns whether the state changed, so listeners are only told about
				// a real change.
				if (t.setSelected(false))
					changed = true;
			} else {
				if (t.setSelected(true))
					changed = true;
			}
		}

		// display the selected card
		cardLayout.show(mainPanel, tab.getID() + "");

		// make necessary adjustments
		updateMenuItems();

		if (forceSelectedTabVisible) {
			// this will find if the newly selected tab is in the list
			layoutTabs();
		}

		if (changed) {
			fireChangeListeners();
		}
	}

	Vector listeners;

	public void addChangeListener(ChangeListener l) {
		if (listeners == null) {
			listeners = new Vector();
		}
		if (!listeners.contains(l)) {
			listeners.add(l);
		}
	}

	public void removeChangeListener(ChangeListener l) {
		if (listeners == null)
			return;
		listeners.remove(l);
	}

	protected void fireChangeListeners() {
		if (listeners == null) {
			return;
		}

		// Each listener gets its own event. An exception from one listener is printed and does not
		// stop the rest.
		for (int a = 0; a < listeners.size(); a++) {
			try {
				((ChangeListener) listeners.get(a))
						.stateChanged(new ChangeEvent(this));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * The only menu item selected should be the one that corresponds to the
	 * tab.
	 */
	protected void updateMenuItems() {
		JTab tab = getSelectedTab();
		for (int a = 0; a < popup.getComponentCount(); a++) {
			JCheckBoxMenuItem i = (JCheckBoxMenuItem) popup.getComponent(a);
			if (tab == null) {
				i.setState(false);
			} else {
				// The link between a tab and its menu item is the client property set in
				// createJMenuItem. Tabs that have never been hidden have no item, so nothing gets
				// checked.
				i.setState(i == tab.getClientProperty(MENU_ITEM_KEY));
			}
		}
	}

	/**
	 * Returns the currently selected tab. If there is no tab selected (which
	 * should never be), then null is returned.
	 */
	public JTab getSelectedTab() {
		for (int a = 0; a < list.size(); a++) {
			JTab tab = (JTab) ((Object[]) list.get(a))[0];
			if (tab.isSelected()) {
				return tab;
			}
		}
		return null;
	}

	/**
	 * Selects a tab when it reports that it became selected.
	 */
	ItemListener tabItemListener = new ItemListener() {
		public void itemStateChanged(ItemEvent e) {
			JTab tab = (JTab) e.getSource();
			if (tab.isSelected()) {
				// Only selection is handled here; deselection events are ignored because selectTab
				// clears the other tabs itself.
				selectTab(tab);
			}
		}
	};

	/**
	 * Adds a tab-panel pair to be shown.
	 * 
	 * @param tab
	 * @param component
	 */
	public void add(JTab tab, Component component) {
		list.add(new Object[] { tab, component });

		// The component is registered with the card layout under the tab ID, which is how
		// selectTab finds it. Two tabs with the same ID would share a card name.
		mainPanel.add(tab.getID() + "", component);
		cardLayout.addLayoutComponent(component, tab.getID() + "");

		tab.addItemListener(tabItemListener);

		// add it to the layout
		layoutTabs();

		// if this is the first panel being added, then select it
		if (list.size() == 1) {
			selectTab(tab);
		}
	}

	/**
	 * The delegate class providing the UI functions for this Component.
	 */
	TabbedComponentPanelUI ui;

	/**
	 * Returns the ui.
	 */
	public TabbedComponentPanelUI getTabbedUI() {
		return ui;
	}

	/**
	 * Changes the ui.
	 */
	public void setTabbedUI(TabbedComponentPanelUI ui) {
		this.ui = ui;
		// The main panel's insets come from the ui, so changing the ui re-applies the constraints
		// before validating.
		mainPanelConstraints.insets = ui.getMainPanelInsets(this);
		gridBagLayout.setConstraints(mainPanel, mainPanelConstraints);
		validate();
		repaint();
	}

	/**
	 * Paints the component; uses the ui object in the creation of the
	 * background & mainBorder.
	 */
	public void paintComponent(Graphics g) {
		// calls to generate background, get insets and draw mainBorder
		ui.paintBackground(g, this);
		ui.paintMainBorder(g, mainPanel.getBounds(), this);
		paintChildren(g);
	}
	

	// ================================================
	// popup menu and tab layout

	protected void adjustPopupMenu() {
		popup.removeAll();

		for (int a = 0; a < hiddenTabs.size(); a++) {
			JTab tab = (JTab) hiddenTabs.get(a);
			JMenuItem i = createJMenuItem(tab);
			popup.add(i);
		}
	}

	protected JMenuItem createJMenuItem(JTab tab) {
		JCheckBoxMenuItem i = new JCheckBoxMenuItem(tab.getName(), tab
				.getIcon(), false);
		i.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				JCheckBoxMenuItem i = (JCheckBoxMenuItem) e.getSource();
				selectTab((JTab) i.getClientProperty(TAB_KEY));
			}
		});
		tab.putClientProperty(MENU_ITEM_KEY, i);
		i.putClientProperty(TAB_KEY, tab);
		return i;
	}

	private final Insets leftInsets = new Insets(0, 0, 0, 0);

	private final Insets rightInsets = new Insets(0, 0, 0, 0);

	private final Insets emptyInsets = new Insets(0, 0, 0, 0);

	/**
	 * Takes all the current components in the tab panel, and recalculates what
	 * components should be shown, and what components should go into the
	 * hidden/showing popup menu. This needs to be called everytime the size
	 * changes, or a tab is added/removed/or changes size (by changing text or
	 * icon on a tab).
	 */
	protected void layoutTabs() {
		// remove current panel
		tabs.removeAll();

		// there is no reason to show the panel if there is only one element,
		// unless the stop was set to do that
		if (list.size() == 1 && !showOnlyOneTab) {
			validate();
			repaint();
			return;
		}

		GridBagConstraints c = new GridBagConstraints();
		c.gridx = 0;
		c.gridy = 0;
		c.weightx = 0;
		c.weighty = 1;
		c.fill = GridBagConstraints.NONE;

		// get our insets to help calculate the right size
		Insets i = ui.getMainPanelInsets(this);
		leftInsets.left = i.left;
		rightInsets.right = i.right;

		// each tab might be a different size, so room for the more button
		// is reserved in case it is needed

		int maxWidth = getWidth() - i.left - i.right;
		maxWidth = (int) (maxWidth - getTabbedUI().getMoreButtonSize()
				.getWidth());

		// for each tab, calculate what tabs will be shown & overflow
		int width = 0;
		hiddenTabs.clear();
		visibleTabs.clear();
		boolean addedMoreButton = false;

		// set the preferred, minimum and maximum size of the tabs so they are
		// all the right size

		for (int a = 0; a < list.size(); a++) {
			JTab tab = (JTab) ((Object[]) list.get(a))[0];
			Dimension d = tab.getPreferredSize();
			// A fixedTabWidth of -1 keeps each tab's own preferred width. Any other value,
			// including 0, replaces it.
			if (fixedTabWidth != -1) {
				d.width = fixedTabWidth;
			}

			d.height = 36; // FIXME: Test what happens when no icon is set?

			// Preferred, minimum and maximum are all set to the same size, so GridBagLayout can
			// neither stretch nor shrink a tab.
			tab.setPreferredSize(d);
			tab.setMinimumSize(d);
			tab.setMaximumSize(d);
		}

		// The first tab gets the left inset and the last tab the right inset, so the row lines up
		// with the main panel's border. With a single tab, the left inset alone is used.
		for (int a = 0; a < list.size(); a++) {
			c.gridx = a;
			if (a == 0) {
				c.insets = leftInsets;
			} else if (a == list.size() - 1) {
				c.insets = rightInsets;
			} else {
				c.insets = emptyInsets;
			}
			JTab tab = (JTab) ((Object[]) list.get(a))[0];
			// This compares against the running width of the tabs placed so far, checked in list
			// order; the first tab that does not fit triggers the overflow handling.
			if (tab.getPreferredSize().width + width > maxWidth) {
				// force the next button to be the more button
				JTab currentTab = getSelectedTab();
				Dimension d = ui.getMoreButtonSize();
				// The tabs placed so far already fit beside the more button, whose width maxWidth
				// reserves, so none is dropped here; k is the grid column the more button (or the
				// forced selected tab) takes. On a very narrow panel the first tab already
				// overflows, so every tab can end up hidden.
				int k = a;

				// add the currently selected tab to the list
				if (currentTab != null && forceSelectedTabVisible
						&& !visibleTabs.contains(currentTab)) {
					// The selected tab's width is taken again here because the first loop may have
					// used a fixed width. A value of 0 or below is treated the same as -1 here,
					// unlike in the first loop, which only skips -1.
					d = currentTab.getPreferredSize();
					if (fixedTabWidth > 0) {
						d.width = fixedTabWidth;
					}

					// If necessary, remove tabs till we can add the current
					// tab.
					while (width + d.width > maxWidth && k > 0) {
						// remove one additional item
						k--;
						JTab extraTab = (JTab) ((Object[]) list
								.get(k))[0];
						width -= extraTab.getPreferredSize().width;
						tabs.remove(extraTab);
						visibleTabs.remove(extraTab);
					}

					c.gridx = k;
					c.insets = emptyInsets;
					c.fill = GridBagConstraints.VERTICAL;
					c.weighty = 1.0;
					tabs.add(currentTab, c);
					visibleTabs.add(currentTab);
					// The more button goes in the column after the selected tab.
					k++;
					// the more button comes after the current tab
				}

				c.gridx = k;
				c.anchor = GridBagConstraints.CENTER;
				c.weightx = 1.0;
				c.fill = GridBagConstraints.BOTH;
				addedMoreButton = true;
				moreButton.setPreferredSize(d);
				c.insets = new Insets(0, 0, 0, 0);
				tabs.add(moreButton, c);
				// Setting a past the end stops the outer loop once the more button is placed, so
				// any later tabs are never added to visibleTabs. The hidden-tab pass below then
				// puts them in the popup.
				a = list.size(); // done cycling
			} else {
				visibleTabs.add(tab);
				c.fill = GridBagConstraints.VERTICAL;
				c.weighty = 1.0;
				tabs.add(tab, c);
				width += tab.getPreferredSize().width;
			}
		}

		// calculate hidden tabs
		for (int a = 0; a < list.size(); a++) {
			JTab tab = (JTab) ((Object[]) list.get(a))[0];
			if (!visibleTabs.contains(tab)) {
				hiddenTabs.add(tab);
			}
		}

		// add fluff to cover the whole screen
		if (!addedMoreButton) {
			// fill remaining space
			c.gridx++;
			c.weightx = 1.0;
			emptyFluff.setPreferredSize(new Dimension(0, 0));
			tabs.add(emptyFluff, c);
		}

		adjustPopupMenu();

		// keep the minimum size of this panel from being set by the tabs
		setMinimumSize(new Dimension(0, 0));
		validate();
		repaint();

		// update the menu items
		updateMenuItems();
	}

	/**
	 * Returns the number of tabs currently shown.
	 * 
	 * @return an int
	 */
	public int getTabCount() {
		return list.size();
	}

	/**
	 * Test case.
	 */
	public static void main(String[] args) {
		final JFrame frame = new JFrame("Tab Test");
		TabbedComponentPanel tabs = new TabbedComponentPanel(null);

		JPanel emptyPanel;

		emptyPanel = createEmptyPanel("Panel 1");
		tabs.add("Tab ABC", emptyPanel);

		emptyPanel = createEmptyPanel("Panel 2");
		tabs.add("Tab XYZ", emptyPanel);

		emptyPanel = createEmptyPanel("Panel 3");
		tabs.add("Tab 123", emptyPanel);

		emptyPanel = createEmptyPanel("Panel 4");
		tabs.add("Tab HIJ", emptyPanel);

		frame.getContentPane().add(tabs);
		frame.pack();
		frame.setVisible(true);
	}

	public static JPanel createEmptyPanel(String name) {
		JPanel p = new JPanel() {
			public void paintComponent(Graphics g) {
				Graphics2D g2 = (Graphics2D) g;
				if (name.indexOf("1") != -1) {
					g2.setPaint(new GradientPaint(0, 0, Color.blue,
							getWidth(), getHeight(), Color.green));
				} else if (name.indexOf("2") != -1) {
					g2.setPaint(new GradientPaint(0, 0, Color.red,
							getWidth(), getHeight(), Color.yellow));
				} else if (name.indexOf("3") != -1) {
					g2.setPaint(new GradientPaint(0, 0, Color.green, getWidth(),
							getHeight(), Color.yellow));
				} else {
					g2.setPaint(new GradientPaint(0, 0, Color.white, getWidth(),
							getHeight(), Color.gray));
				}
				g.fillRect(0, 0, getWidth(), getHeight());
			}
		};
		p.setPreferredSize(new Dimension(300, 300));
		p.setMinimumSize(new Dimension(200, 200));
		return p;
	}
}
